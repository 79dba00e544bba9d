package com.pelvilio.base.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvilio.base.classes.AudioTranscriptPlayer;
import com.pelvilio.base.classes.ImagePreview;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.helpers.DisplayHelper;
import com.pelvilio.base.helpers.LocaleHelper;

/**
 * Common Class with the common base methods for the activities used
 */
public abstract class BaseActivity extends AppCompatActivity {

    public Dialog dialog;
    public AudioTranscriptPlayer audioPlayer;
    public ImagePreview imagePreview=null;

    /*
    The root view of the activity
     */
    protected abstract View getContentView();

    public abstract void refreshContent();

    /**
     * creates and shows a dialog info
     */
    public void showDialog(Context notifyingContext, String title, String message,
                           String btnText, View.OnClickListener btnListener, String cancelButtonText, View.OnClickListener cancelListener) {

        // At most one dialog is kept. The old one is dismissed even when a null context means no
        // new dialog is built.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        //we create the dialog
        if (notifyingContext == null) return;
        dialog = BlinkApp.createMessageDialog(notifyingContext, title, message, btnText, btnListener, cancelButtonText, cancelListener);
    }

    /**
     * Creates and starts the audio player if there is none yet
     */
    public void initAudioPlayer(){
        // Idempotent: a second call keeps the running controller instead of starting another.
        if(audioPlayer==null){
            audioPlayer = new AudioTranscriptPlayer(this, null);
            audioPlayer.setupListeners();
        }
    }

    public void initImagePreview(){
        if(imagePreview==null){
            imagePreview = new ImagePreview(getContentView(), null);
            imagePreview.bindCloseButton();
        }
    }
    /**
     * Remove the audio player if necessary
     */
    public void releaseAudioPlayer() {
        if (audioPlayer != null) {
            audioPlayer.release();

            // A busy controller keeps its reference. The releases in onStop and onDestroy then try
            // again, and initAudioPlayer will not create a second one.
            if(audioPlayer.isAudioCreating()){
                //still in use, keep it
                return;
            }

            audioPlayer = null;
        }
    }

    /**
     * Remove the image preview if necessary
     */
    public void releaseImagePreview() {
        if (imagePreview != null) {
            imagePreview.clearImage();
            imagePreview = null;
        }
    }

    //#####ACTIVITY LIFECYCLE################//

    @Override
    protected void onResume() {
        super.onResume();

        BlinkApp.getInstance().setCurrentActivity(this);

        BlinkApp.getInstance().handlePowerSaveMode(this);

        DisplayHelper.setLightStatusBarIcons(this);

        // Edge-to-edge: skip padding fix for the responsive WebView
        if (!(this instanceof Webview1Activity) || !"responsive".equals(BlinkApp.getInstance().userData.getLayout())) {
            // Insets are applied for every activity except Webview1Activity in "responsive" view
            // mode.
            DisplayHelper.applyEdgeToEdge(getContentView());
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The audio player is released as early as pause; the image preview only goes at stop.
        releaseAudioPlayer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        releaseAudioPlayer();
        releaseImagePreview();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseAudioPlayer();
        releaseImagePreview();
    }
    /////////////////DISPLAY LANGUAGE////////////////

    @Override
    public void applyOverrideConfiguration(Configuration newConfig) {
        // Below API 25 the override configuration is ignored

        if (Build.VERSION.SDK_INT >= 25) {
            super.applyOverrideConfiguration(newConfig);
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        // Every resource lookup from this activity goes through the context returned by
        // LocaleHelper.
        super.attachBaseContext(LocaleHelper.wrapContext(context));
    }

}
