/*
 * Decodes image files downscaled to fit a bounding box: readBounds reads the pixel size without
 * decoding pixels, computeSampleScale picks the ratio, and decodeScaled or scaledSize applies it.
 */
package com.pelvilio.base.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public abstract class BitmapSampler {

	/**
	 * Uses the larger of the two ratios so both sides fit, e.g. 4000x3000 into 1000x1000 gives 4
	 * and 3, so 4; an image already within bounds gets 1.0.
	 */
	private static double computeSampleScale(int srcWidth, int srcHeight, int dstWidth,
												int dstHeight) {
		if (srcWidth <= dstWidth && srcHeight <= dstHeight) {
			return 1.0;
		}

		double widthRatio = ((float) srcWidth) / ((float) dstWidth);
		double heightRatio = ((float) srcHeight) / ((float) dstHeight);

		double scale = widthRatio > heightRatio ? widthRatio : heightRatio;
		return scale;
	}


	public static Bitmap decodeScaled(String path, int maxWidth, int maxHeight) {
		int[] size = readBounds(path);

		BitmapFactory.Options opts = new BitmapFactory.Options();

		double scale = computeSampleScale(size[0], size[1], maxWidth, maxHeight);

		// Rounded up to a power of two, the only sizes the decoder uses, so the decoded image never
		// exceeds the bounds, e.g. a scale of 2.5 becomes 4.
		opts.inSampleSize = Integer.highestOneBit((int) Math.ceil(scale) - 1) << 1;

		opts.outWidth = size[0];
		opts.outHeight = size[1];
		opts.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		return bitmap;

	}

	private static int[] readBounds(String path) {

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);

		int[] size = new int[2];
		size[0] = opts.outWidth;
		size[1] = opts.outHeight;
		return size;
	}

	public static int[] scaledSize(String path, int maxWidth, int maxHeight) {
		int[] size = readBounds(path);

		double scale = computeSampleScale(size[0], size[1], maxWidth, maxHeight);
		// Divides by the exact scale, not by the power of two decodeScaled samples with, and
		// truncates to int, e.g. 3000 wide at a scale of 2.5 gives 1200 here.
		size[0] /= scale;
		size[1] /= scale;

		return size;
	}

}
