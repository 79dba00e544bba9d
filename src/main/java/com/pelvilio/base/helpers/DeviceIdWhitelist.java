/*
 * Reports whether the device's ANDROID_ID equals any value in a fixed static map of labelled ids;
 * only the values are compared, never the labels.
 */
package com.pelvilio.base.helpers;

import android.content.Context;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;

public abstract class DeviceIdWhitelist {

    private static void initDeviceIds() {
        deviceIds.put("DEV_LOCAL_ANDROID_STUDIO", "e9a2ffce8fadd584");
        deviceIds.put("DEV_LOCAL_JENKINS", "abdfa15cd2f8068a");
        deviceIds.put("PUBLISHER_UAT", "da253795623a5811");
    }

    public static boolean isTestDevice(Context context) {
        // Refills the map on every call; the same three keys are overwritten, so it stays at three
        // entries. A null device id never matches.
        initDeviceIds();
        String currentDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        for (Map.Entry<String,String> entry : deviceIds.entrySet()) {
            String id = entry.getValue();
            if (id.equals(currentDeviceId))
                return true;
        }
        return false;
    }

    private static final Map<String, String> deviceIds = new HashMap<>();

}
