/*
 * Turns a file into a Bitmap for the bitmap cache, throwing an Exception for a null file or when
 * BitmapFactory cannot decode the path, so it never returns null.
 */
package com.pelvilio.base.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

class BitmapFileDecoder implements FileDecoder {

	@Override
	public Object decode(File file) throws Exception {

		if (file == null) {
			throw new Exception("Decoding BitmpaFactory.decodeFile file is null");
		}

		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());

		if (bitmap == null) {
			throw new Exception("Decoding BitmpaFactory.decodeFile is null for path:" + file.getPath());
		}
		return bitmap;
	}
}
