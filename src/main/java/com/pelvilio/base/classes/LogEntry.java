/*
 * Builds typed diagnostic log entries and sends each to a log URL on its own background thread.
 * Every static log factory stamps the date, sets a code, URL-encodes the path and calls send. send
 * skips an entry equal to one already sent successfully, so identical reports go out once per
 * process. logNotFound first passes through shouldLogNotFound, which combines the user's log mode
 * with prefix and extension rules on the path.
 */
package com.pelvilio.base.classes;

import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.helpers.UrlHelper;
import com.pelvilio.base.http.HttpRequestTask;
import com.pelvilio.base.log.DebugLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LogEntry
{
	private enum LogType
	{
		LOG_APP_OPEN_PDF,
		LOG_APP_OPEN_DIGITAL_BOOK,
		LOG_APP_UNZIP,
		LOG_APP_ENCRYPT_PDF,
		LOG_APP_SYNCHRONIZE,
		LOG_APP_ERROR_JAVASCRIPT,
		LOG_APP_ERROR_ONLINE_FILE_NOT_FOUND,
		LOG_APP_ERROR_LOGIN,
		LOG_APP_FILES,
		LOG_APP_GENERAL
	}

	/**
	 * Only entries whose request succeeded are added and nothing here removes them; the
	 * copy-on-write list lets send threads add while callers iterate in isDuplicate.
	 */
	private static List<LogEntry> sentEntries = new CopyOnWriteArrayList<>();
	/**
	 * Checked against the host-stripped path in shouldLogNotFound, where a match means the 404 is
	 * logged.
	 */
	private static List<String> ignoredPrefixes = new ArrayList<>(Arrays.asList("coursePlayer/", "domains/", "include/", "LMS/", "portal/", "themes/"));
	private static List<String> uploadPrefixes = new ArrayList<>(Arrays.asList("useruploads/", "useruploads2/"));
	/**
	 * Compared to the extension by exact, case-sensitive equality.
	 */
	private static List<String> htmlExtensions = new ArrayList<>(Arrays.asList("js", "html", "json", "xml", "htm"));

	private LogType type;
	private String code = null;
	private String path;
	/**
	 * Holds the creation date and is passed whole to buildLogUrl.
	 */
	private JSONObject json = new JSONObject();
	private String extra = null;

	private LogEntry(LogType type)
	{
		this.type = type;
		// Locale.US keeps the day/month/year and 24-hour digits independent of the device locale.
		SimpleDateFormat dFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
		Date date = new Date();
		try
		{
			json.put("date", dFormat.format(date));
		}
		catch (JSONException e)
		{
			DebugLog.logException(e, "Error json", true);
		}
	}

	/**
	 * JavaScript errors count as equal on path alone; every other type must also match code and
	 * extra.
	 */
	@Override
	public boolean equals(Object o)
	{
		LogEntry other = (LogEntry) o;

		if (type != other.type)
		{
			return false;
		}

		if (type == LogType.LOG_APP_ERROR_JAVASCRIPT)
		{
			return equalsNullable(path, other.path);
		}
		else
		{
			return (equalsNullable(path, other.path)) && (equalsNullable(code, other.code)) && (equalsNullable(extra, other.extra));
		}
	}

	/**
	 * Treats two nulls as equal: ("a", "a") is true, (null, "a") is false, (null, null) is true.
	 */
	private boolean equalsNullable(String s1, String s2)
	{
		if (s1 != null)
		{
			return s1.equals(s2);
		}
		else if (s2 != null)
		{
			return s2.equals(s1);
		}
		else
		{
			return true;
		}
	}

	private static String getExtension(String url)
	{
		return UrlHelper.getExtension(url);
	}

	/**
	 * A string starting with http loses its first eight characters and then everything through the
	 * first slash; a string with no scheme, such as LMS/x.js, still loses its first segment and
	 * becomes x.js.
	 */
	private static String stripHost(String url)
	{
		String resource;

		if (url.startsWith("http"))
		{
			resource = url.substring("https://".length());
		}
		else
		{
			resource = url;
		}

		int pos = resource.indexOf('/');
		if (pos != -1)
		{
			resource = resource.substring(pos + 1);
		}

		return resource;
	}

	/**
	 * Linear scan over every sent entry using equals.
	 */
	private boolean isDuplicate()
	{
		for (LogEntry entry : sentEntries)
		{
			if (equals(entry))
			{
				return true;
			}
		}

		return false;
	}

	public static void logNotFound(final String fullPath)
	{
		if (!shouldLogNotFound(fullPath))
		{
			return;
		}

		LogEntry entry = new LogEntry(LogType.LOG_APP_ERROR_ONLINE_FILE_NOT_FOUND);
		// The code is always 404 for this type.
		entry.code = "404";
		entry.path = UrlHelper.urlEncode(fullPath);

		entry.send();
	}

	/**
	 * Each of the following factories sets the given error as code and the encoded file as path;
	 * only the type differs.
	 */
	public static void logGeneral(final String file, final String error)
	{
		LogEntry entry = new LogEntry(LogType.LOG_APP_GENERAL);
		entry.code = error;
		entry.path = UrlHelper.urlEncode(file);

		entry.send();
	}

	public static void logLoginError(final String file, final String error)
	{
		LogEntry entry = new LogEntry(LogType.LOG_APP_ERROR_LOGIN);
		entry.code = error;
		entry.path = UrlHelper.urlEncode(file);

		entry.send();
	}

	public static void logOpenDigitalBook(final String file, final String error)
	{
		LogEntry entry = new LogEntry(LogType.LOG_APP_OPEN_DIGITAL_BOOK);
		entry.code = error;
		entry.path = UrlHelper.urlEncode(file);

		entry.send();
	}

	public static void logOpenPdf(final String file, final String error)
	{
		LogEntry entry = new LogEntry(LogType.LOG_APP_OPEN_PDF);
		entry.code = error;
		entry.path = UrlHelper.urlEncode(file);

		entry.send();
	}

	public static void logSynchronize(final String file, final String error)
	{
		LogEntry entry = new LogEntry(LogType.LOG_APP_SYNCHRONIZE);
		entry.code = error;
		entry.path = UrlHelper.urlEncode(file);

		entry.send();
	}

	public static void logUnzip(final String file, final String error)
	{
		LogEntry entry = new LogEntry(LogType.LOG_APP_UNZIP);
		entry.code = error;
		entry.path = UrlHelper.urlEncode(file);

		entry.send();
	}

	private void send()
	{
		// An entry equal to an earlier successful one is dropped before any thread starts.
		if (isDuplicate())
		{
			return;
		}

		final LogEntry entry = this;

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The fields are read when the thread runs, not when send is called.
				String type = LogEntry.this.type.name();
				String code = LogEntry.this.code;
				String path = LogEntry.this.path;
				String extra = LogEntry.this.extra;

				String uri = UrlHelper.buildLogUrl(type, code, path, extra, LogEntry.this.json);

				try
				{
					HttpRequestTask.sendRequestSimple(uri, 5);
					// Recorded only after the request returns without throwing, so a failed entry
					// can be sent again by a later identical one.
					sentEntries.add(entry);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}

	private static boolean shouldLogNotFound(String fullPath)
	{
		// A definite answer from the user's log mode overrides the path rules.
		Boolean shouldLog = getLogPolicy();
		if (shouldLog != null)
		{
			return shouldLog;
		}

		// Prefixes are matched on the host-stripped path, while the extension below is taken from
		// the full path.
		String relativePath = stripHost(fullPath);

		if (hasIgnoredPrefix(relativePath))
		{
			return true;
		}

		String extension = getExtension(fullPath);

		return (hasUploadPrefix(relativePath)) && (isHtmlFile(extension));
	}

	private static boolean isHtmlFile(String path)
	{
		if (path == null)
		{
			return false;
		}

		for (String extension : htmlExtensions)
		{
			if (path.equals(extension))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns false when offline, true or false when logMode is "all" or "none", and null when
	 * userData is absent or logMode is anything else, which leaves the decision to the path rules.
	 */
	private static Boolean getLogPolicy()
	{
		BlinkApp app = BlinkApp.getInstance();

		if (!app.isConnected())
		{
			return false;
		}
		else if (app.userData == null)
		{
			return null;
		}
		else
		{
			String logMode = app.userData.logMode;
			if (logMode != null)
			{
				if (logMode.equals("none"))
				{
					return false;
				}
				else if (logMode.equals("all"))
				{
					return true;
				}
			}
		}

		return null;
	}

	private static boolean hasIgnoredPrefix(String filePath)
	{
		if (filePath == null)
		{
			return false;
		}

		for (String prefix : ignoredPrefixes)
		{
			if (filePath.startsWith(prefix))
			{
				return true;
			}
		}

		return false;
	}

	private static boolean hasUploadPrefix(String filePath)
	{
		if (filePath == null)
		{
			return false;
		}

		for (String prefix : uploadPrefixes)
		{
			if (filePath.startsWith(prefix))
			{
				return true;
			}
		}

		return false;
	}
}
