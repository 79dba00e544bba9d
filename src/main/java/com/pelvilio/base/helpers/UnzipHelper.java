/*
 * Unpacks a zip archive into a folder, giving each file entry a ".tmp" suffix, and reports success
 * as a boolean instead of throwing. Entries are read one by one from a single ZipInputStream and
 * each is copied through one shared 8 KB buffer into its own output file. Before an entry is
 * written, its target's canonical path is checked against the destination's canonical path. An
 * unreadable archive, a failed write or an escaping entry stops the loop and returns false. Files
 * already written stay on disk.
 */
package com.pelvilio.base.helpers;

import com.pelvilio.base.log.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class UnzipHelper {

	/**
	 * The unzip step behind BlinkApp.unzipToTmpFiles: ZipHelper.unzipAndProcess then reads each
	 * entry from "<destDir>/<entryName>.tmp".
	 */
	public static abstract class TmpFileExtractor {

		/**
		 * Writes every file entry of the zip to "<destDir>/<entryName>.tmp", creating the parent
		 * folders. Returns false when the zip cannot be read, an entry cannot be written, or an
		 * entry name resolves outside destDir.
		 */
		public static boolean extract(String zipPath, String destDir) {
			File destination = new File(destDir);
			ZipInputStream zis = null;

			try {
				// The separator is appended so that a sibling such as "/data/dest2" does not pass
				// a startsWith check against "/data/dest".
				String prefix = destination.getCanonicalPath() + File.separator;
				zis = new ZipInputStream(new FileInputStream(zipPath));
				byte[] buffer = new byte[8192];
				ZipEntry entry;

				while ((entry = zis.getNextEntry()) != null) {
					// Directory entries produce no file; their folders come from the mkdirs call
					// on each file's parent instead.
					if (entry.isDirectory()) {
						continue;
					}

					File out = new File(destination, entry.getName() + ".tmp");
					// Example: with destDir "/a/b", the entry "../c" resolves to "/a/c.tmp", which
					// does not start with "/a/b/", so extraction stops here.
					if (!out.getCanonicalPath().startsWith(prefix)) {
						DebugLog.error("Zip entry outside destination: " + entry.getName());
						return false;
					}
					// Creates the folders of nested names such as "x/y.js" before the output
					// stream opens; otherwise the FileOutputStream would fail.
					out.getParentFile().mkdirs();

					OutputStream os = new FileOutputStream(out);
					try {
						int count;
						// The stream reports the end of the current entry, not of the archive, so
						// this loop copies only this entry's bytes.
						while ((count = zis.read(buffer)) > 0) {
							os.write(buffer, 0, count);
						}
					} finally {
						// Closed in finally so that a failed read or write still releases the file
						// before the IOException reaches the outer catch.
						os.close();
					}
				}

				return true;
			} catch (IOException e) {
				DebugLog.logException(e, "Error unzipping " + zipPath, true);
				return false;
			} finally {
				// Closing the ZipInputStream also closes the FileInputStream it wraps; zis is
				// still null here when the archive could not be opened.
				FileUtils.closeQuietly(zis);
			}
		}
	}
}
