/*
 * Parses the server's JSON replies into app objects: parseUpdate builds a SyncState of zips, files
 * and course elements to check, and parseLogin builds a UserSession and, on request, refreshes the
 * URL white and black lists. Required keys are read with get methods, so a missing one throws
 * JSONException, while optional keys are checked with has and given defaults. fetchJson retrieves
 * the JSON over HTTP, and isError and getMessage read the result and msg fields.
 */
package com.pelvilio.base.helpers;

import com.pelvilio.base.analytics.AnalyticsTracker;
import com.pelvilio.base.classes.DownloadItem;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.config.AppConfig;
import com.pelvilio.base.http.HttpRequestTask;
import com.pelvilio.base.log.AppLogger;
import com.pelvilio.base.log.DebugLog;
import com.pelvilio.base.structs.FileAsset;
import com.pelvilio.base.structs.FileEntry;
import com.pelvilio.base.structs.MenuEntry;
import com.pelvilio.base.structs.SElementToCheckUpdate;
import com.pelvilio.base.structs.SyncState;
import com.pelvilio.base.structs.UserSession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ResponseParser {

	public static SyncState parseUpdate(String json) throws JSONException {
		JSONObject data = new JSONObject(json);
		// A result of "ERROR" gives null rather than an exception; last_update and zips are
		// required, while files and new_messages are optional, with messages set to -1 when
		// absent.
		if (isError(data)) {
			return null;
		}
		long updateTime = data.getLong("last_update");
		int messages = -1;
		if (data.has("new_messages")) {
			messages = data.getInt("new_messages");
		}
		JSONArray jsonZips = data.getJSONArray("zips");
		JSONArray jsonFiles = new JSONArray();
		if (data.has("files")) {
			jsonFiles = data.getJSONArray("files");
		}
		ArrayList<FileAsset> zips = new ArrayList<FileAsset>();
		ArrayList<FileEntry> files = new ArrayList<FileEntry>();
		for (int i = 0; i < jsonZips.length(); i++) {
			JSONObject jsonFileValues = jsonZips.getJSONObject(i);
			String url = jsonFileValues.getString("url");
			String key = jsonFileValues.getString("key");
			// direct is false when the key is missing; prefix stays null without its key.
			boolean direct = jsonFileValues.has("direct") && jsonFileValues.getBoolean("direct");
			long size = jsonFileValues.getLong("size");
			String hash = jsonFileValues.getString("hash");
			String prefix = null;
			if (jsonFileValues.has("prefix")) {
				prefix = jsonFileValues.getString("prefix");
			}

			zips.add(new FileAsset(url, key, size, hash, direct, prefix));
		}
		for (int i = 0; i < jsonFiles.length(); i++) {
			JSONObject jsonFileValues = jsonFiles.getJSONObject(i);
			String url = jsonFileValues.getString("url");
			boolean direct = jsonFileValues.has("direct") && jsonFileValues.getBoolean("direct");
			long size = jsonFileValues.getLong("size");
			String path = jsonFileValues.getString("path");
			String hash = jsonFileValues.getString("hash");
			files.add(new FileEntry(url, size, path, hash, direct));
		}
		// Stays null without elements, but becomes an empty list when elements has no courses, so
		// the two cases give different results.
		ArrayList<SElementToCheckUpdate> toBeChecked = null;
		if (data.has("elements")) {
			JSONArray jsonCourses = new JSONArray();

			if (data.getJSONObject("elements").has("courses")) {
				jsonCourses = data.getJSONObject("elements").getJSONArray("courses");
			}

			// Every entry is recorded as a course.
			DownloadItem.ItemKind type = DownloadItem.ItemKind.course;
			toBeChecked = new ArrayList<SElementToCheckUpdate>();
			for (int i = 0; i < jsonCourses.length(); i++) {
				JSONObject jsonFileValues = jsonCourses.getJSONObject(i);
				int id = jsonFileValues.getInt("id");
				long dateUpdated = jsonFileValues.getLong("global_date_updated");
				boolean supportsLightDownload = false;
				if (jsonFileValues.has("supportsLightDownload")) {
					supportsLightDownload = jsonFileValues.getBoolean("supportsLightDownload");
				}
				toBeChecked.add(new SElementToCheckUpdate(id, type, dateUpdated, supportsLightDownload));
			}

		}
		return new SyncState(-1, updateTime, zips, files, messages, toBeChecked);
	}

	public static UserSession parseLogin(String json, boolean updateInternalLists)
		throws JSONException {

		JSONObject data = new JSONObject(json);

		// Anything but a result of exactly "OK", including a missing result, gives null.
		if (!data.has("result") || !data.getString("result").equals("OK")) {
			return null;
		}
		AppLogger.log("result.login: " + data.getString("result"));

		int id = data.getInt("userId");
		// The user id and analytics listeners are set before the remaining required fields are
		// read, so a later JSONException still leaves them set.
		AppLogger.setUserId(id);
		AnalyticsTracker.notifyListeners(Integer.toString(id));
		int validModes = data.getInt("valid_modes");
		long modePeriod = data.getLong("mode_expiration_period");
		// mode_expiration_period is taken as seconds, e.g. 3600 gives now plus 3,600,000 ms.
		long modeExpDate = System.currentTimeMillis() + (1000l * modePeriod);

		String modePrefix = null;
		String homePath = data.getString("homePath");
		String token = data.getString("userToken");
		String domain = data.getString("domain");

		int timerInterval = data.getInt("timerInterval");
		int maxSizeOver3GB = data.getInt("maximumSizeOver3G");
		String lang = data.getString("lang");

		boolean allowExit = true;
		// A missing allowExitButton means true; any non-zero value is true.
		if (data.has("allowExitButton")) {
			allowExit = data.getInt("allowExitButton") != 0;
		}
		// isResponsive is required and only 1 counts as true; goonlineActive is optional and
		// follows the same rule.
		boolean responsive = data.getInt("isResponsive") == 1;

		String logMode = null;

		if (data.has("logMode")) {
			logMode = data.getString("logMode");
		}

		String resourcesCdnPrefix = null;
		if (data.has("resources_cdn_prefix")) {
			resourcesCdnPrefix = data.getString("resources_cdn_prefix");
		}
		String themeApp = null;
		if (data.has("themeApp")) {
			themeApp = data.getString("themeApp");
		}

		boolean goOnlineActive = false;
		if (data.has("goonlineActive")) {
			goOnlineActive =  data.getInt("goonlineActive") == 1;
		}

		List<String> goonlineAllowedPaths = new ArrayList<String>();

		// A bad item is logged and skipped; any other failure keeps the paths parsed so far and is
		// logged.
		try {
			JSONArray goonlineAllowedPathsJson = new JSONArray();
			if (data.has("goonlineAllowedPaths")) {
				goonlineAllowedPathsJson = data.getJSONArray("goonlineAllowedPaths");
			}

			if (goonlineAllowedPathsJson != null) {
				for (int i=0; i<data.getJSONArray("goonlineAllowedPaths").length(); i++) {
					try {
						String path = data.getJSONArray("goonlineAllowedPaths").getString(i);
						goonlineAllowedPaths.add(path);
					} catch(Exception ie) {
						DebugLog.error("Error parsing goonlineAllowedPaths from json login: " + ie.getMessage());
					}
				}
			}
		}catch(Exception e){
			DebugLog.error("ERROR goonlineAllowedPaths, assuming empty" + e.getMessage());
		}
		DebugLog.debug("goonlineAllowedPaths LIST parsed from json login:" + goonlineAllowedPaths);

		// The key comes from BlinkApp.GenerarKey on each login, not from the response.
		byte[] decryptedKey = BlinkApp.GenerarKey();
		UserSession userSession = new UserSession(id, token, validModes, modeExpDate, modePeriod,
		homePath, AppConfig.CourseScope.LMS, 0, 0, timerInterval, decryptedKey, false, 0, 0, 0, domain, maxSizeOver3GB,
		lang, allowExit, responsive, 0, logMode, modePrefix, resourcesCdnPrefix,
		BlinkApp.getInstance().baseFolder, token, themeApp, goOnlineActive, goonlineAllowedPaths);

		// tabbar is required. Each entry becomes a MenuEntry of the tabs.
		JSONArray tabbarJson = data.getJSONArray("tabbar");

		for (int i = 0; i < tabbarJson.length(); i++) {

			JSONObject currTab = tabbarJson.getJSONObject(i);

			userSession.tabs.add(new MenuEntry(currTab));
		}

		// Replaces the URL blocker's lists; a missing list is passed to toStringList as null.
		if (updateInternalLists) {

			JSONArray urlsWhiteList = data.has("urls_white_list") ?
			data.getJSONArray("urls_white_list") : null;
			JSONArray urlsBlackList = data.has("urls_black_list") ?
			data.getJSONArray("urls_black_list") : null;

			BlinkApp.getInstance().getUrlBlocker().setLists(ParseUtils.toStringList
																				 (urlsWhiteList), ParseUtils.toStringList(urlsBlackList));
		}

		return userSession;
	}

	/**
	 * Returns "" when msg is missing or not readable as a string.
	 */
	public static String getMessage(JSONObject data) {
		try {
			if (data.has("msg")) {
				return data.getString("msg");
			}
		} catch (JSONException e) {
		}
		return "";
	}

	/**
	 * Only a result of exactly "ERROR" counts; null data or an unreadable result gives false.
	 */
	public static boolean isError(JSONObject data) {
		try {
			return data != null && data.has("result")
				   && data.getString("result").equals("ERROR");
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * Logs the URL at verbose level and delegates to HttpRequestTask.getJson; its failures
	 * propagate.
	 */
	public static JSONObject fetchJson(String url) throws Exception {
		DebugLog.verbose("Cargar JSON: " + url);

		return HttpRequestTask.getJson(url, 7);
	}

}
