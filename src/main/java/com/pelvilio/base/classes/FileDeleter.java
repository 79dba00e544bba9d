/*
 * Singleton that removes a downloaded element's files, folders and database rows on a background
 * thread and reports progress to a Handler. addElement records which relative file paths each
 * element owns, and deletion removes only the files no other element also records. init opens the
 * database that addElement and row deletion use, so it must run first with a non-null handler.
 * Each deletion holds a permit from SelectiveDownloadManager's semaphore while it runs. It sends
 * DELETING before the thread starts and DELETED or ERROR when the thread ends.
 */
package com.pelvilio.base.classes;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelvilio.base.Database.FilesDatabaseHelper;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.config.AppConfig;
import com.pelvilio.base.helpers.FileUtils;
import com.pelvilio.base.log.DebugLog;

import java.io.File;

public class FileDeleter
{
	/**
	 * Receivers get the ordinal, not the name, so DELETING is 0, DELETED 1 and ERROR 2, and
	 * reordering these constants changes what they read.
	 */
	public enum DeleteStatus
	{
		DELETING,
		DELETED,
		ERROR
	}

	private FilesDatabaseHelper dbHelper = null;
	private SQLiteDatabase database = null;
	private static FileDeleter instance;
	private Thread worker;
	private Handler handler;

	/**
	 * Lazily creates the one shared instance that holds the handler and database set by init.
	 */
	public static FileDeleter getInstance()
	{
		if (FileDeleter.instance == null)
		{
			FileDeleter.instance = new FileDeleter();
		}

		return FileDeleter.instance;
	}

	public void init(Handler handler)
	{
		this.handler = handler;

		// With a null handler no database is opened, and later status messages are skipped.
		if (handler != null)
		{
			DebugLog.debug("Create or init BBDD");
			dbHelper = new FilesDatabaseHelper(BlinkApp.getInstance());
			database = dbHelper.getWritableDatabase();
		}
	}

	public void startDeletion(DownloadItem element)
	{
		// Each status message names the element of its own deletion, so a later start cannot
		// relabel an earlier one's result.
		sendStatus(element, DeleteStatus.DELETING);

		// The thread goes into the shared worker field, so a second startDeletion replaces it and
		// isRunning then tracks only the newest thread.
		worker = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Waits for a permit on SelectiveDownloadManager's semaphore, so deletion
					// cannot overlap whatever else holds it; finally returns the permit through
					// releasePermit.
					SelectiveDownloadManager.getInstance().getSemaphore().acquire();

					// Files go first because deleteFiles reads this element's rows to choose what
					// to remove and then deletes those rows; the folders are emptied afterwards.
					deleteFiles(element.getKey());

					deleteFolders(element.getKey());

					sendStatus(element, DeleteStatus.DELETED);
				}
				catch (Exception e)
				{
					worker.interrupt();
					DebugLog.error("Error in BDeleter");
					sendStatus(element, DeleteStatus.ERROR);
				}
				finally
				{
					SelectiveDownloadManager.getInstance().releasePermit();
				}
			}
		}, "deleteFilesThread");

		// As a daemon thread it does not keep the process alive.
		worker.setDaemon(true);
		worker.setPriority(Thread.MIN_PRIORITY);
		worker.start();
	}

	private void deleteFolders(String path)
	{
		DebugLog.debug("Deleting element folders: " + getFolderPath(path) + " " + getInstallPath(path));
		FileUtils.deleteContents(new File(getFolderPath(path)), false);
		FileUtils.deleteContents(new File(getInstallPath(path)), false);
	}

	/**
	 * Removes every row of the element, including rows for files that were kept because another
	 * element shares them.
	 */
	private boolean deleteRows(String path)
	{
		DebugLog.verbose("Delete from bbdd the rows with idUnique " + path);
		return database.delete("files_table", "idUnique =?", new String[]{path}) > 0;
	}

	/**
	 * Walks upward while each directory is empty: if removing a/b/c.png leaves b empty, b is
	 * deleted, then a is checked, and the walk stops at the first non-empty directory.
	 */
	private void deleteEmptyDirectories(String path)
	{
		File scanDir = new File(path);
		if (scanDir.list().length == 0 && scanDir.isDirectory())
		{
			scanDir.delete();
			DebugLog.verbose("Empty directory deleted: " + scanDir.getName());
			deleteEmptyDirectories(scanDir.getParent());
		}
	}

	/**
	 * The same fullPath stored under several idUnique values is what keeps a file from being
	 * deleted with any one of them; deleteFiles prefixes it with BlinkApp's baseFolder.
	 */
	public boolean addElement(String idUnique, String fullPath)
	{
		DebugLog.debug("adding element to BBDD - " + idUnique + " - " + fullPath);

		ContentValues values = new ContentValues();
		values.put("idUnique", idUnique);
		values.put("fullPath", fullPath);
		return database.insert("files_table", null, values) > 0;
	}

	/**
	 * Opens the database itself when init never did, and only logs a failure.
	 */
	public void clearDatabase()
	{
		try
		{
			if (dbHelper == null)
			{
				dbHelper = new FilesDatabaseHelper(BlinkApp.getInstance());
				database = dbHelper.getWritableDatabase();
			}

			DebugLog.debug("Deleting data base content");

			dbHelper.dropAndRecreate(database);
		}
		catch (Exception e)
		{
			DebugLog.error("Deleting database content" + e.getMessage());
		}
	}

	private String getFolderPath(String idElement)
	{
		return ContentUpdater.getInstance().getLocalDir(idElement);
	}

	private String getInstallPath(String idElement)
	{
		return ContentUpdater.getInstance().getInstallDir(idElement);
	}

	// Files of this element that no other element references
	private Cursor queryFilesByUniqueId(String idUnique)
	{
		// If elements A and B both own img/x.png, that path counts 2 and survives A's deletion;
		// once A's rows are gone it counts 1, so deleting B removes it.
		String query = "SELECT * FROM files_table WHERE fullPath IN(SELECT fullPath FROM files_table GROUP BY fullPath HAVING COUNT(fullPath) = 1) AND idUnique =?";
		return dbHelper.getWritableDatabase().rawQuery(query, new String[]{idUnique});
	}

	private void deleteFiles(String idUnique)
	{
		DebugLog.verbose("Deleting files...");
		Cursor cursor = queryFilesByUniqueId(idUnique);
		File file;
		String absolutePath;
		try
		{
			// For an empty cursor the loop is skipped but the element's rows are still deleted
			// below.
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				absolutePath = BlinkApp.getInstance().baseFolder + cursor.getString(cursor.getColumnIndex("fullPath"));
				file = new File(absolutePath);
				if (file.exists())
				{
					if (!file.delete())
					{
						DebugLog.verbose("File " + file.getName() + "not deleted");
					}

					// Runs only after an existing file, whether or not its delete succeeded.
					deleteEmptyDirectories(file.getParent());
				}
				else
				{
					DebugLog.verbose("File doesn't exists");
				}
				cursor.moveToNext();
			}
		}
		finally
		{
			// Closing in finally releases the cursor even if a file operation throws.
			cursor.close();
		}
		deleteRows(idUnique);
	}

	/**
	 * The bundle carries idUnique, the status ordinal, the element id under elemid and the element
	 * kind ordinal under elem; what is FROM_BDELETER's ordinal.
	 */
	private void sendStatus(DownloadItem element, DeleteStatus status)
	{
		if (handler != null)
		{
			Message msg = new Message();
			msg.what = AppConfig.DownloadTrigger.FROM_BDELETER.ordinal();
			Bundle bundle = new Bundle();
			bundle.putString("idUnique", element.getKey());
			bundle.putInt("status", status.ordinal());
			bundle.putInt("elemid", element.getId());
			bundle.putInt("elem", element.getKind().ordinal());
			msg.setData(bundle);
			DebugLog.verbose("Sended message from Bdeleter");
			handler.sendMessage(msg);
		}
	}

	/**
	 * False before any deletion has started and after the latest worker thread ends.
	 */
	public boolean isRunning()
	{
		return ((worker != null) && (worker.isAlive()));
	}
}
