/*
 * File and stream helpers for copying, moving, deleting, downloading and reading app files.
 * copyStream is the shared copy loop and closes both streams it is given, so copyFile and
 * writeStreamToFile rely on it for cleanup. Paths with a known extension, per
 * DigestUtils.hasKnownExtension, are encrypted on download and decrypted on read through BlinkApp
 * with the user's decrypted key, while other files are handled as plain bytes.
 */
package com.pelvilio.base.helpers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.http.HttpRequestTask;
import com.pelvilio.base.log.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class FileUtils {

	/**
	 * Null counts as success; a failed close is logged and reported as false rather than thrown.
	 */
	public static boolean closeQuietly(Closeable stream) {
		if (stream == null) {
			return true;
		}
		try {
			stream.close();
			return true;
		} catch (IOException e) {
			DebugLog.logException(e, "Error al cerrar stream", true);
			return false;
		}
	}

	public static boolean copyFile(File source, File target) throws IOException {
		// A directory target is created if needed, and the copy lands inside it under the source's
		// name.
		if (target.isDirectory()) {
			target.mkdirs();
			target = new File(target, source.getName());
		}
		return copyStream(new FileInputStream(source), new FileOutputStream(target));
	}

	public static boolean writeStreamToFile(InputStream input, File target) {
		FileOutputStream output = null;
		try {
			output = new FileOutputStream(target);
			boolean copied = copyStream(input, output);
			// Non-short-circuit & makes every close run even when an earlier term is false; the
			// finally block closes both streams once more.
			return closeQuietly(input) & copied & closeQuietly(output);
		} catch (Exception e) {
			DebugLog.logException(e, "Error al copiar stream a archivo", true);
		} finally {
			closeQuietly(input);
			closeQuietly(output);
		}
		return false;
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1, then closes both streams, so callers must
	 * not use them afterwards; false means a close failed, not the copy.
	 */
	public static boolean copyStream(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[1024];
		int read;

		while(true) {
			read = input.read(buffer);
			if (read < 0) {
				break;
			}
			output.write(buffer, 0, read);
		}
		boolean ok = true;

		ok &= closeQuietly(input);

		ok &= closeQuietly(output);

		return ok;
	}

	/**
	 * Directories are recreated under target and filled recursively, then a delete of the source
	 * directory is attempted; an existing target file is deleted before copyFile writes it. A
	 * directory that cannot be listed is logged and skipped.
	 */
	public static void copyRecursively(File source, File target) throws IOException {
		if (source.isDirectory()) {
			if (target.exists() == false) {
				target.mkdirs();
			}

			String[] list = source.list();
			if (list == null) {
				DebugLog.error("error listing folder " + source.getAbsolutePath());
				return;
			}
			for (String file: list) {
				copyRecursively(new File(source, file), new File(target, file));
			}
			source.delete();
		} else {
			if (target.exists()) {
				target.delete();
			}
			copyFile(source, target);
		}
	}

	public static void saveToDownloads(Context context, String mimeType, File file, String fileName)
	throws IOException {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

		try {
			ContentResolver resolver = context.getContentResolver();
			// Inserts a new row in external MediaStore files under Downloads, with the given
			// display name and MIME type, and writes the file into its output stream.
			OutputStream out = resolver.openOutputStream(resolver.insert(MediaStore.Files.getContentUri("external"), values));
			FileInputStream in = new FileInputStream(file);

			byte[] buf  = new byte[4096];
			int len;
			while((len = in.read(buf))>0){
				out.write(buf,0,len);
			}
			out.close();
			in.close();
			DebugLog.debug("Successful download file in external download directory");
		}finally {
			// The source file is deleted whether or not the copy succeeded.
			file.delete();
		}
	}

	public static void deleteRecursively(File dir) {
		deleteContents(dir, true);
	}

	/**
	 * With recreate, as deleteRecursively passes, dir is made again, so it ends up empty rather
	 * than gone.
	 */
	public static void deleteContents(File dir, boolean recreate) {

		if (dir.isDirectory() && dir.exists()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {

				// On interruption the flag is restored and deletion stops, leaving the directory
				// partly emptied.
				if (Thread.interrupted()) {
					Thread.currentThread().interrupt();
					return;
				}
				File child = new File(dir, children[i]);
				if (child.isDirectory()) {
					// Subdirectories pass recreate false, so they are removed rather than remade.
					deleteContents(child, false);
				} else {
					child.delete();
				}
			}
			dir.delete();
		}
		if (recreate) {
			dir.mkdirs();
		}
	}

	/**
	 * Downloads to path + ".tmp" first, so a partial download never sits at the final path. Files
	 * with a known extension go through encryptFileToPath with the user key; other files are renamed.
	 */
	public static boolean downloadToFile(String url, String path) {
		// Returns false without touching the disk when offline.
		if (!BlinkApp.getInstance().isConnected()) {
			return false;
		}
		File dstFile = new File(path);
		File tmpFile = new File(path + ".tmp");

		try {
			HttpRequestTask.downloadFile(url, 7, tmpFile.getAbsolutePath());

			if (DigestUtils.hasKnownExtension(path)) {

				byte[] dst = dstFile.getAbsolutePath().getBytes();
				byte[] src = tmpFile.getAbsolutePath().getBytes();
				boolean ok = BlinkApp.encryptFileToPath(src, dst, BlinkApp.getInstance().userData.getDecryptedKey());
				// The temporary plain copy is removed whether or not encryption succeeded.
				tmpFile.delete();

				if (!ok) {
					DebugLog.error("Error al encriptar archivo " + tmpFile.getAbsolutePath());
					return false;
				}

			} else {
				tmpFile.renameTo(dstFile);
			}
		} catch (Exception e) {
			DebugLog.logException(e, "Error al intentar descargar recurso " + url, false);
			return false;
		}
		return true;
	}

	public static boolean fileExists(String path) {
		// The query is dropped, so "a.png?v=2" checks "a.png"; a directory at the path gives
		// false.
		path = UrlHelper.stripQuery(path);
		File file = new File(path);
		return file.exists() && file.isFile();
	}


	public static long folderSize(File directory) {
		long length = 0;
		for (File file : directory.listFiles()) {
			// Sums file sizes, recursing into subdirectories.
			length += file.isFile() ? file.length() : folderSize(file);
		}
		return length;
	}

	public static File getDownloadDir() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	}

	public static File getTempFile(Context context, String fileName) {
		// Files go in a tmp folder under the app's baseFolder, not in Downloads.
		return new File(BlinkApp.getInstance().baseFolder + File.separator + "tmp", fileName);
	}

	public static String readFileAsString(String path) throws IOException {
		// Known-extension files are stored encrypted and are decrypted whole with the user key;
		// other files are read raw. Both become a String in the platform default charset.
		if (DigestUtils.hasKnownExtension(path)) {
			byte[] src = path.getBytes();
			byte[] rawFile = BlinkApp.decryptFileToBytes(src, BlinkApp.getInstance().userData.getDecryptedKey());
			return new String(rawFile);
		}

		ByteArrayOutputStream ous = new ByteArrayOutputStream();
		InputStream ios = new FileInputStream(path);
		byte[] buffer = new byte[1024];
		int read;
		while ((read = ios.read(buffer)) >= 0) {
			ous.write(buffer, 0, read);
		}
		ous.close();
		ios.close();
		String res = ous.toString();
		return res;
	}

	public static File copyToDownloads(Context context, File dataFile, String name) {
		File file;
		// From Android Q on, the copy goes to the app's temp folder instead of the public
		// Downloads directory; the file is returned only if the copy succeeded, otherwise null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			file = FileUtils.getTempFile(context, name);
		}else{
			file = new File(FileUtils.getDownloadDir(), name);
		}
		try {
			if (FileUtils.copyFile(dataFile, file)) {
				return file;
			}
		} catch (Exception e) {
			DebugLog.error("Error saving file in external download directory");
		}
		return null;
	}
}
