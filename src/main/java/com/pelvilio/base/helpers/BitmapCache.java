/*
 * Keeps one process-wide cache of bitmaps decoded from files, built on ResourceCache with a
 * BitmapFileDecoder; getBitmap casts whatever getResource returns and passes null through.
 */
package com.pelvilio.base.helpers;

import android.graphics.Bitmap;

/**
 * Caché de bitmaps decodificados desde archivo.
 */
public class BitmapCache extends ResourceCache {


	private static BitmapCache instance = null;


	private BitmapCache() {

		super(new BitmapFileDecoder());

	}

	public static BitmapCache getInstance() {
		if (instance == null) {
			instance = new BitmapCache();
		}
		return instance;
	}


	public Bitmap getBitmap(String url) {
		Object resource = super.getResource(url);
		return resource != null ? (Bitmap) resource : null;

	}


}
