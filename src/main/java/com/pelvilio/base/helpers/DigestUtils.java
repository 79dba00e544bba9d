/*
 * Hashing and path helpers: md5 hex-encodes a string's digest, toHashedPath turns a resource path
 * into a two-level directory path named by that hash, and the file digests go through BlinkApp.
 */
package com.pelvilio.base.helpers;

import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.config.AppConfig;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class DigestUtils {
	/**
	 * The file name goes in as platform-default bytes; the returned bytes become a String, or null
	 * when BlinkApp returns null.
	 */
	public static String md5OfFile(String fileName) {
		byte[] bytes = BlinkApp.GetMD5FromFile(fileName.getBytes());
		return bytes == null ? null : new String(bytes);
	}
	public static String sha1OfFile(String fileName) {
		byte[] bytes = BlinkApp.GetSHA1FromFile(fileName.getBytes());
		return bytes == null ? null : new String(bytes);
	}

	private static String toHex(byte[] bytes) {
		String r = "";
		for (int i = 0; i < bytes.length; ++i) {
			// Adding 0x100 forces three hex digits and dropping the first keeps two, e.g. 0x0a
			// becomes "10a", then "0a".
			r += Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1);
		}
		return r;
	}

	public static String md5(String value) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(value.getBytes());
			byte[] digest = md.digest();
			return toHex(digest);
		} catch (NoSuchAlgorithmException nsae) {
			return null;
		}

	}

	/**
	 * False for localdata paths or when there is no user data; otherwise true when the path ends
	 * in a dot plus a TextWebFileType name.
	 */
	public static boolean hasKnownExtension(String path) {
		if (path.contains("localdata/")) {
			return false;
		}

		if (BlinkApp.getInstance().userData == null) {
			return false;
		}
		AppConfig.TextWebFileType[] allowedTypes = AppConfig.TextWebFileType.values();
		for (AppConfig.TextWebFileType type: allowedTypes) {
			if (path.endsWith("." + type.name())) {
				return true;
			}
		}
		return false;
	}

	public static String toHashedPath(String path) {

		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		// Adds a leading slash and collapses repeated slashes, e.g. "a//b.js" becomes "/a/b.js";
		// the already-hashed check then returns earlier output unchanged.
		path = path.replaceAll("/+", "/");

		boolean isHashedPath = path.matches("/[0-9a-f]{2}/[0-9a-f]{2}/[0-9a-f]{28}\\..+");

		if (isHashedPath) {
			return path;
		}
		String ext = UrlHelper.getExtension(path);

		boolean isOnLocalDataFolder = path.startsWith("/localdata/");

		if (ext.isEmpty() || isOnLocalDataFolder) {
			return path;
		}
		String md5 = md5(path);

		// The 32 hex digits split 2/2/28 into two folder levels and a file name, which keeps the
		// original extension.
		String hashPath = "/" + md5.substring(0, 2) + "/" + md5.substring(2, 4) + "/"
						  + md5.substring(4);
		return hashPath + "." + ext;
	}
}
