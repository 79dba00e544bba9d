/*
 * Handles a login-error Message: shows its errorMessage as a long toast, blocks the current user
 * data, saves the session, then starts the bridge's login activity and finishes the calling
 * activity.
 */
package com.pelvilio.base.helpers;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.widget.Toast;

import com.pelvilio.base.bridge.BridgeLoader;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.db.DbManager;
import com.pelvilio.base.log.DebugLog;

public abstract class LoginRedirectHandler {

    public static void handleLoginError (Message msg, Activity activity) {
        BlinkApp app = BlinkApp.getInstance();
        String message = msg.getData().getString("errorMessage");
        DebugLog.debug("Error 3 (go to login):" + message);
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        app.userData.block();
        DbManager.saveSession();
        Intent intent = new Intent(activity, BridgeLoader.loadBridge().getLoginActivityClass());
        activity.startActivity(intent);
        activity.finish();
    }

}
