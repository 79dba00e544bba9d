/*
 * Reads the restriction entries declared in the app manifest through RestrictionsManager and turns
 * the comma-separated values of urls_white_list and urls_black_list into lists. Each value comes
 * from the managed restrictions bundle when it holds that key. Otherwise it comes from the
 * manifest entry's selected string, unless BlinkApp.isProVersion() is true. The lists go to the
 * app's UrlBlocker, and the session is flagged expired when both are empty.
 */
package com.pelvilio.base.common;

import android.content.Context;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.pelvilio.base.log.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loads the application restrictions from the
 * manifest file and the device configuration menu
 *
 */
public class RestrictionsLoader {

    /**
     * Returns an empty list when no value is found. Only the ends of the whole string are trimmed
     * before the split, so "a.org, b.org " gives ["a.org", " b.org"]. An empty string gives one
     * element "", which isEmptyList treats as a non-empty list.
     */
    private ArrayList parseUrlList(RestrictionEntry restriction,
                                   Bundle restrictions, String restrictionName) {
        DebugLog.debug("update url white list from restriction:");
        String restrictionString = null;

        // it is a bundle
        if (restrictions != null &&
                restrictions.containsKey(restrictionName)) {
            restrictionString = restrictions.getString(restrictionName);
        }
        else if (!BlinkApp.isProVersion()) {
            restrictionString = restriction.getSelectedString();
        }

        if (restrictionString == null) {
            DebugLog.debug(restrictionName + " restriction not declared in device");
            return new ArrayList<>();
        }

        restrictionString = restrictionString.trim();
        DebugLog.debug(" update list " + restrictionName +
                "with:" + restrictionString);

        String[] parts = restrictionString.split(",");
        return new ArrayList<>(Arrays.asList(parts));
    }

    private boolean isEmptyList(List list){
        return (list == null || list.isEmpty());
    }

    /**
     * Applies the restrictions using the native restrictions api.
     */
    public void applyRestrictions() {
        DebugLog.debug("Resolving restrictions");
        RestrictionsManager restrictionsManager =
                (RestrictionsManager) BlinkApp.getInstance()
                        .getSystemService(Context.RESTRICTIONS_SERVICE);

        List restrictions = restrictionsManager.getManifestRestrictions(BlinkApp.getInstance().getPackageName());

        // Lists are replaced only when the manifest declares restrictions; otherwise UrlBlocker
        // keeps what it loaded from preferences.
        if (restrictions != null) {
            Bundle restrictionsBundle = restrictionsManager.getApplicationRestrictions();
            ArrayList urlWhiteList = null;
            ArrayList urlBlackList = null;

            // Entries with other keys are skipped, and if a key appeared twice the later entry's
            // list replaces the earlier one. A key missing from the manifest leaves its list null,
            // which setLists turns into an empty list.
            for (Object restriction : restrictions) {
                RestrictionEntry entry = (RestrictionEntry) restriction;
                String key = entry.getKey();
                DebugLog.debug("restrictions KEY: " + key);
                if (key.equals("urls_white_list")) {
                    urlWhiteList = parseUrlList(entry, restrictionsBundle, "urls_white_list");
                }
                if (key.equals("urls_black_list")) {
                    urlBlackList = parseUrlList(entry, restrictionsBundle, "urls_black_list");
                }
            }

            BlinkApp.getInstance().getUrlBlocker().setLists(urlWhiteList, urlBlackList);
            BlinkApp.getInstance().setSessionExpired(isEmptyList(urlWhiteList) && isEmptyList(urlBlackList));
        } else {
            DebugLog.debug("No restrictions in manifest");
        }
    }
}
