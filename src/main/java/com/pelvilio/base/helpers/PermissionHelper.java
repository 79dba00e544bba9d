/*
 * Dialogs around the camera, audio and storage runtime permissions. Each request method asks
 * ActivityCompat.shouldShowRequestPermissionRationale. If it is true, the method shows the
 * rationale dialog, whose accept button calls requestPermissions with the caller's requestCode, so
 * the outcome arrives in the activity's permission-result callback. If it is false, the method
 * shows the denied dialog, which offers the app settings screen, and logs a report. Cancelling
 * either dialog finishes the activity only when the finish flag is set.
 */
package com.pelvilio.base.helpers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.pelvilio.base.StringRes;
import com.pelvilio.base.log.DebugLog;

public abstract class PermissionHelper {

    /**
     * Used as both the exception message and the log prefix when the user cancels the rationale
     * dialog. permissionDeniedSettingsKey plays the same role when a request goes to the denied
     * dialog.
     */
    static String permissionDeniedKey = "blink.permission.denied";
    static String permissionDeniedSettingsKey = "blink.permission.denied.settings";


    /**
     * The three request methods differ only in the permission constant they pass on.
     */
    public static  void requestCameraPermission(final Activity activity,final int requestCode,final boolean closeOnDenied) {
        String permission = Manifest.permission.CAMERA;
        // Should we show an explanation?
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            showPermissionRationaleDialog(activity, permission, requestCode, closeOnDenied);
        } else {
            showPermissionDeniedDialog(activity, permission, closeOnDenied);
            // The exception is created only to be logged. It is never thrown.
            DebugLog.logException(new Exception(permissionDeniedSettingsKey), permissionDeniedSettingsKey + " " + permission, true);
        }
    }


    public static void requestAudioPermission(final Activity activity,final int requestCode,final boolean closeOnDenied) {
        String permission = Manifest.permission.RECORD_AUDIO;

        // Should we show an explanation?
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            showPermissionRationaleDialog(activity, permission, requestCode, closeOnDenied);
        } else {
            showPermissionDeniedDialog(activity, permission, closeOnDenied);
            DebugLog.logException(new Exception(permissionDeniedSettingsKey), permissionDeniedSettingsKey + " " + permission, true);
        }
    }


    public static void requestStoragePermission(final Activity activity,final int requestCode,final boolean closeOnDenied) {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // Should we show an explanation?
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            showPermissionRationaleDialog(activity, permission, requestCode, closeOnDenied);
        } else {
            showPermissionDeniedDialog(activity, permission, closeOnDenied);
            DebugLog.logException(new Exception(permissionDeniedSettingsKey), permissionDeniedSettingsKey + " " + permission, true);
        }
    }



    /**
     * The dialog cannot be cancelled, so the user must press one of the two buttons. Accept opens
     * this app's settings screen and leaves the activity running even when finish is true.
     */
    public static void showPermissionDeniedDialog(final Activity activity, final String permission, final boolean finish) {

        DialogInterface.OnClickListener onConfirmClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DebugLog.debug("showDialogPermissionDenied open app settings");

                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A "package" URI carrying this app's package name makes the settings screen open
                // this app's details page.
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivity(intent);
            }
        };
        DialogInterface.OnClickListener onDeny = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                DebugLog.debug("showDialogPermissionDenied Permission denied by user");
                dialog.dismiss();
                if (finish)
                    activity.finish();
            }
        };

        //Pick the type of permission
        int title;
        int message;
        // Any permission other than camera or audio falls through to the storage title and
        // message.
        switch (permission) {
            case Manifest.permission.CAMERA:
                title = StringRes.cameraPermissionTitle;
                message = StringRes.cameraPermissionDeniedMessage;
                break;
            case Manifest.permission.RECORD_AUDIO:
                title = StringRes.audioPermissionTitle;
                message = StringRes.audioPermissionDeniedMessage;
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
            default:
                title = StringRes.storagePermissionTitle;
                message = StringRes.storagePermissionDeniedMessage;
        }


        // title and message are int resource IDs, so the resource-ID overloads of setTitle and
        // setMessage are the ones used.
        new AlertDialog.Builder(activity).setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(StringRes.acceptLabel, onConfirmClick)
                .setNegativeButton(StringRes.cancelLabel, onDeny).show();
    }

    /**
     * Accept passes only this one permission to requestPermissions. Cancel logs the refusal under
     * permissionDeniedKey before it dismisses the dialog.
     */
    public static void showPermissionRationaleDialog(final Activity activity, final String permission, final int requestCode, final boolean finish) {

        final String[] permissions = {permission};

        DialogInterface.OnClickListener onConfirmClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DebugLog.debug("showDialogRationale request permission");
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            }
        };
        DialogInterface.OnClickListener onDeny = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                DebugLog.debug("showDialogRationale Permission denied by user");
                DebugLog.logException(new Exception(permissionDeniedKey), permissionDeniedKey + " " + permission, true);
                dialog.dismiss();
                if (finish)
                    activity.finish();
            }
        };

        //Pick the type of permission
        int title;
        int message;
        switch (permission) {
            case Manifest.permission.CAMERA:
                title = StringRes.cameraPermissionTitle;
                message = StringRes.cameraPermissionRationaleMessage;
                break;
            case Manifest.permission.RECORD_AUDIO:
                title = StringRes.audioPermissionTitle;
                message = StringRes.audioPermissionRationaleMessage;
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
            default:
                title = StringRes.storagePermissionTitle;
                message = StringRes.storagePermissionRationaleMessage;
        }

        new AlertDialog.Builder(activity).setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(StringRes.acceptLabel, onConfirmClick)
                .setNegativeButton(StringRes.cancelLabel, onDeny).show();
    }


}
