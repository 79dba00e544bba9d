/*
 * Shows an image from a file path in a preview container inside a host view and frees its bitmap
 * when cleared. showImage first clears any previous image, tells the listener to release, decodes
 * the file scaled to the host view and sizes the container to fit within 90% of that view. The
 * close button, wired by bindCloseButton, and any later showImage both go through clearImage.
 */
package com.pelvilio.base.classes;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelvilio.base.IdRes;
import com.pelvilio.base.helpers.BitmapSampler;
import com.pelvilio.base.interfaces.ViewLifecycle;

public class ImagePreview
{
	private View view = null;
	private ViewLifecycle listener = null;
	private Bitmap bitmap = null;

	public ImagePreview(View view, ViewLifecycle listener)
	{
		this.view = view;
		this.listener = listener;
	}

	public void clearImage()
	{
		view.findViewById(IdRes.previewContainer).setVisibility(View.GONE);
		((ImageView) view.findViewById(IdRes.previewImage)).setImageResource(0);
		// onDestroy fires only when a decoded bitmap was held, not on every clear.
		if (bitmap != null)
		{
			if (listener!= null)
			{
				listener.onDestroy();
			}
			bitmap.recycle();
			bitmap = null;
		}
	}

	public void bindCloseButton()
	{
		view.findViewById(IdRes.previewClose).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				view.findViewById(IdRes.previewContainer).setVisibility(View.GONE);
				clearImage();
			}
		});
	}

	public void showImage(final String src)
	{
		clearImage();
		if (listener != null)
		{
			listener.release();
		}

		// Uses the host view's current size, which is 0 by 0 until it has been laid out.
		bitmap = BitmapSampler.decodeScaled(src, view.getWidth(), view.getHeight());
		((ImageView) view.findViewById(IdRes.previewImage)).setImageBitmap(bitmap);

		// For a 1000 by 800 host view the bounds passed are 900 by 720; size[0] and size[1] become
		// the container's width and height.
		int[] size = BitmapSampler.scaledSize(src, (int) (((double) view.getWidth()) * 0.9), (int) (((double) view.getHeight()) * 0.9));
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.findViewById(IdRes.previewContainer).getLayoutParams();
		params.width = size[0];
		params.height = size[1];
		view.findViewById(IdRes.previewContainer).setLayoutParams(params);

		view.findViewById(IdRes.previewContainer).setVisibility(View.VISIBLE);
	}
}
