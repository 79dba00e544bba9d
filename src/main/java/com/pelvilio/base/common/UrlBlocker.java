/*
 * Keeps a whitelist and a blacklist of url patterns, restores them when constructed from a JSON
 * string in a private SharedPreferences entry, and rewrites that entry each time setLists replaces
 * them. isUrlBlocked picks a rule based on which lists are empty. It tests urls with
 * matchesAnyPattern, which turns each wildcard pattern into a regular expression and searches for
 * it anywhere in the url. Both lists start empty, so with nothing saved no url is blocked.
 */
package com.pelvilio.base.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvilio.base.classes.LogEntry;
import com.pelvilio.base.helpers.ParseUtils;
import com.pelvilio.base.log.DebugLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decides from persisted lists of allowed and unallowed url patterns
 * whether a url is blocked.
 */

public class UrlBlocker {
    private final String preferencesName = "UrlBlockerPreference";
    private final String preferenceKey = "url_blocker_json";

    private String whitelistKey = "whitelist";
    private String blacklistKey = "blacklist";

    /**
     * Held as raw lists; matchesAnyPattern casts each element to String.
     */
    private List whitelist = new ArrayList();
    private List blacklist = new ArrayList();


    public UrlBlocker(){
        this.loadFromPreferences();
    }

    /**
     * Builds {"whitelist": [...], "blacklist": [...]}, the shape loadFromPreferences reads back.
     * It returns null if a put fails, and saveToPreferences then writes nothing.
     */
    private JSONObject toJson() {
        final JSONObject urlBlockerJson = new JSONObject();
        final JSONArray whitelistJson = new JSONArray(whitelist);
        final JSONArray blacklistJson = new JSONArray(blacklist);

        try{
            urlBlockerJson.put(whitelistKey, whitelistJson);
            urlBlockerJson.put(blacklistKey, blacklistJson);

            return urlBlockerJson;

        } catch (JSONException e) {
            DebugLog.error("creating urlblocker json to persist:" + e.getMessage());
            return null;
        }
    }

    private void loadFromPreferences() {

        SharedPreferences prefs = BlinkApp.getInstance().getApplicationContext().
                                        getSharedPreferences(preferencesName, Context.MODE_PRIVATE);

        String urlBlockerJsonString = prefs.getString(preferenceKey, null);


        if (urlBlockerJsonString == null) {
            DebugLog.debug("No URLBlocker json");
            return;
        }

        // getJSONArray throws when a key is absent, so a saved object lacking either key lands in
        // the catch and keeps both current lists. A null from ParseUtils.toStringList keeps only
        // that one list.
        try {
            JSONObject urlBlockerJson = new JSONObject(urlBlockerJsonString);
            ArrayList whitelist = ParseUtils.toStringList(urlBlockerJson.getJSONArray(whitelistKey));
            ArrayList blacklist = ParseUtils.toStringList(urlBlockerJson.getJSONArray(blacklistKey));
            if(whitelist != null) {
                this.whitelist = whitelist;
            } else{
                DebugLog.error("Loading whitelist. Keep the previous one");
                LogEntry.logGeneral("WhiteList is null", "LOADING_WHITELIST_URLBLOCKED");
            }
            if(blacklist != null) {
                this.blacklist = blacklist;
            } else{
                DebugLog.error("Loading blacklist. Keep the previous one");
                LogEntry.logGeneral("BlackList is null", "LOADING_BLACKLIST_URLBLOCKED");
            }
        } catch (JSONException e) {
            DebugLog.error("loading URLBlocker persisted json: " + e.getMessage());
            LogEntry.logGeneral(e.getMessage(), "LOADING_JSON_URLBLOCKED");
        }
        DebugLog.debug("loaded URLBlocker whitelist: " + this.whitelist);
        DebugLog.debug("loaded URLBlocker blacklist: " + this.blacklist);
    }

    /**
     * Only "*" and "?" are translated; any other regex character in a pattern, such as ".", keeps
     * its regex meaning. Because find searches for a substring, "a*b" becomes "a.*b" and matches
     * "xaxxbx". A pattern that fails to compile is logged and skipped, and a null url matches
     * nothing.
     */
    private boolean matchesAnyPattern(String url, List patterns) {
        // "*" is a possible wildcard in url pattern, change it to ".*" then
        // Handle also "?" wildcard (match any single character)
        if(url == null) return false;
        Pattern pattern = null;

        for(Iterator it = patterns.iterator(); it.hasNext();){
            String stringPattern = ((String)it.next()).replace("*",".*").replace("?",".");
            // matching compares with whole string by default. Seek option to seek also substring
            try{
                pattern = Pattern.compile(stringPattern);
            } catch (PatternSyntaxException exception) {
                DebugLog.error("url pattern syntax exception: " + exception.getMessage());
                continue;
            }
            if(pattern.matcher(url).find()) return true;
        }

        return false;
    }

    private void saveToPreferences() {
        SharedPreferences prefs = BlinkApp.getInstance().getApplicationContext().
                getSharedPreferences(preferencesName, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        JSONObject urlBlockerJson = toJson();

        if(urlBlockerJson == null){
            DebugLog.error("URLBlocker not saved");
            return;
        }

        editor.putString(preferenceKey, urlBlockerJson.toString());
        // The write happens in the background, but the in-memory lists already hold the new
        // values.
        editor.apply();
        DebugLog.debug("saved URLBlocker:" + urlBlockerJson.toString());
    }


    /**
     * With only a blacklist, a url is blocked when it matches. With only a whitelist, it is
     * blocked unless it matches. With both, a whitelist match always allows the url, otherwise the
     * blacklist decides, so a url matching neither is allowed. A null url is therefore blocked
     * only when the whitelist alone is set.
     */
    public boolean isUrlBlocked(String url){

        if(this.blacklist.isEmpty() && this.whitelist.isEmpty()) return false;

        if(!this.blacklist.isEmpty() && this.whitelist.isEmpty()) return this.matchesAnyPattern(url, this.blacklist);

        if(!this.whitelist.isEmpty() && this.blacklist.isEmpty()) return ! this.matchesAnyPattern(url, this.whitelist);

        if(this.matchesAnyPattern(url, this.whitelist)) {
            return false;
        } else {
            return this.matchesAnyPattern(url, this.blacklist);
        }
    }

    /**
     * Null becomes an empty list so isUrlBlocked can call isEmpty. The given lists are held as
     * passed and persisted at once.
     */
    public void setLists(ArrayList whitelist, ArrayList blacklist){
        if(whitelist == null) whitelist = new ArrayList();
        if(blacklist == null) blacklist = new ArrayList();

        this.whitelist = whitelist;
        this.blacklist = blacklist;
        this.saveToPreferences();
    }
}
