/*
 * Runs an audio player bar inside an activity's layout, with an optional popup that shows HTML
 * transcripts. open releases any previous player and starts a background thread that fills the
 * transcript map from JSON, reading each file locally or over HTTP. It then shows the bar and
 * builds a MediaPlayer on an "AudioCreate" thread; when that succeeds, the UI is configured and an
 * "AudioProgress" thread polls the playback position. setupListeners wires the controls and caches
 * the seek bar and time labels, which open and applyTheme use without null checks, so it must run
 * before them. The mediaPlayer field is shared by all these threads, and release ends the polling
 * by setting it to null.
 */
package com.pelvilio.base.classes;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.pelvilio.base.AppColors;
import com.pelvilio.base.Themes;
import com.pelvilio.base.IdRes;
import com.pelvilio.base.LayoutIds;
import com.pelvilio.base.ResourceIds;
import com.pelvilio.base.StringRes;
import com.pelvilio.base.Drawables;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.helpers.DisplayHelper;
import com.pelvilio.base.helpers.FileUtils;
import com.pelvilio.base.helpers.UrlHelper;
import com.pelvilio.base.http.HttpRequestTask;
import com.pelvilio.base.interfaces.ViewLifecycle;
import com.pelvilio.base.log.DebugLog;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds at most one MediaPlayer and one transcript map at a time; both are replaced by each open
 * and cleared by release.
 */
public class AudioTranscriptPlayer {
    private Activity activity;
    private ViewLifecycle listener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView durationView;
    private TextView speedView;
    /**
     * Null means no player. The AudioCreate thread assigns it and release nulls it. Every click
     * and seek handler checks it first, and the polling loop stops once it is null.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Error dialog built by showTranscriptError; kept so that closeDialog and release can dismiss
     * it.
     */
    private Dialog dialog = null;
    private PopupMenu speedMenu;
    private PopupMenu transcriptMenu;
    /**
     * Speed and label that resetSpeed writes back when the player is released.
     */
    private final float defaultSpeed = 1.0f;
    private final String defaultSpeedLabel = "1X";
    /**
     * Chooses both whether playback starts once the player is ready and what the close button and
     * completion do: true releases the player and hides the bar, false rewinds and keeps the
     * player.
     */
    private boolean autoPlay = true;
    private JSONArray transcriptsArray = null;
    private PopupWindow transcriptPopup;
    /**
     * Transcript name to content. LinkedHashMap keeps insertion order, so the menu lists names in
     * JSON order. A value is null when its file could not be read. The loader thread fills the map
     * and release clears it.
     */
    private LinkedHashMap transcripts = new LinkedHashMap<String,String>();
    private boolean transcriptsLoaded = false;

    /**
     * Compared as exact strings after sanitizeHtml lowercases each tag and strips its whitespace,
     * so "<BR />" matches "<br/>". Any tag with attributes, such as <p class="x">, becomes
     * "<pclass="x">" and is removed.
     */
    private static final String[] allowedHtmlTags =
            {"<b>", "<i>", "<u>", "<sup>", "<sub>",
                    "<strong>", "<br>", "<p>", "</b>", "</i>",
                    "</u>", "</sup>", "</sub>", "</strong>",
                    "<br/>", "</br>", "</p>",};

    public AudioTranscriptPlayer(Activity activity, ViewLifecycle listener){
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Dismisses only the popups that have been created; any that were never shown stay null and
     * are skipped.
     */
    private void dismissMenus() {
        if (this.speedMenu != null) {
            this.speedMenu.dismiss();
        }

        if (this.transcriptMenu != null) {
            this.transcriptMenu.dismiss();
        }

        if (this.transcriptPopup != null) {
            this.transcriptPopup.dismiss();
        }
    }

    /**
     * Exact match only; the caller must lowercase the tag and remove its whitespace first.
     */
    private static boolean isKnownTag (String tag) {
        for (String knowTag: allowedHtmlTags) {
            if (knowTag.equals(tag)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when there is no activity or when any of the three player views is absent from its
     * current layout. open and release use it to avoid touching a layout that has no player, and
     * the polling loop skips work while it holds.
     */
    private boolean areViewsMissing() {
        return this.activity == null ||
                this.activity.findViewById(IdRes.audio_play) == null ||
                this.activity.findViewById(IdRes.audio_pause) == null ||
                this.activity.findViewById(IdRes.audio_player) == null;
    }

    /**
     * Searches the live threads by name, so any running thread called "AudioCreate" counts. open
     * uses the result to drop a request that arrives while a player is still being created.
     */
    public boolean isAudioCreating(){
        boolean response;
        Thread threadAudio = findThreadByName("AudioCreate");
        if (threadAudio == null){
            response = false;
        }else{
            response = threadAudio.isAlive();
        }

        return response;
    }

    /**
     * Hides the transcript button through the UI thread, since the loader thread calls it.
     */
    private void hideTranscriptButton() {
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.findViewById(IdRes.audio_transcript).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Runs on the background thread started by open, so every visibility change is posted to the
     * UI thread. A file that fails to read is still stored, with null content. showTranscript then
     * returns false for it and the error dialog is shown.
     */
    private void loadTranscripts(String transcriptFiles) {
        // No transcript JSON means there is nothing to show, so the button is hidden and the map
        // stays empty.
        if (transcriptFiles == null || transcriptFiles.isEmpty()) {
            hideTranscriptButton();
            return;
        }

        try{
            DebugLog.debug("populating transcriptsMap");
            // Expects an array of objects, each with "url" and "name". getString throws when
            // either is missing; the outer catch then hides the button and stops the loop, leaving
            // the earlier entries in the map.
            this.transcriptsArray = new JSONArray(transcriptFiles);
            DebugLog.debug("jsonArray:" + this.transcriptsArray);

            DebugLog.debug("Reading transcripts");
            for (int i=0;i < this.transcriptsArray.length() ;i++){
                JSONObject item = this.transcriptsArray.getJSONObject(i);
                String fileUrl = item.getString("url");
                String fileName = item.getString("name");

                DebugLog.verbose("name:" + fileName);
                DebugLog.verbose("url:" + fileUrl);

                String content = null;
                try {
                    // A copy at the mapped local path is preferred. Only when no such file exists
                    // is the URL made secure and fetched, with 7 passed to
                    // HttpRequestTask.getString.
                    String localFilePath = UrlHelper.toLocalFilePath(fileUrl);
                    File file = new File(localFilePath);
                    if (file.exists()) {
                        DebugLog.verbose(" read transcrypt local");
                        content = FileUtils.readFileAsString(localFilePath);
                    } else
                    {
                        String remoteUrl = UrlHelper.buildSecureUrl(fileUrl);
                        DebugLog.verbose(" read transcrypt online:" + remoteUrl);
                        content = HttpRequestTask.getString(remoteUrl, 7);
                    }
                } catch (Exception ex) {
                    // The loop continues after a failed read. The visibility step after the loop
                    // shows the button again whenever the map has any entry, including the null
                    // one stored for this file.
                    hideTranscriptButton();
                    DebugLog.error("Error reading transcrypt file:" + ex.getMessage());
                }

                DebugLog.verbose("content:" + content);
                // A repeated name replaces the earlier content but keeps that name's original
                // position in the map.
                this.transcripts.put(fileName, content);
            }

            this.transcriptsLoaded = true;

            DebugLog.debug("Finish populating transcripts");

            this.activity.runOnUiThread(new Runnable() {
                public void run() {
                    // The final visibility depends only on whether any entry was stored, whatever
                    // its content.
                    activity.findViewById(IdRes.audio_transcript).setVisibility(transcripts.isEmpty() ? View.GONE : View.VISIBLE);
                }
            });
        } catch (Exception e) {
            hideTranscriptButton();
            DebugLog.error("Exception creating json array from audio transcripts" + e.getMessage());
        }
    }

    /**
     * Runs before formatHtml because Html.fromHtml treats raw newlines as plain whitespace;
     * "<br/>" is on the whitelist, so it survives sanitizing. Example: "a\nb" becomes "a<br/>b".
     */
    private String convertNewlinesToBr(String text) {
        return text.replace("\n", "<br/>");
    }

    /**
     * Runs on the thread that isAudioCreating looks for. MediaPlayer.create returns a prepared
     * player, or null on failure. Both done and error run on this background thread, so they must
     * post their own UI work.
     */
    private void preparePlayer(Uri soundUri, Runnable done, Runnable error){
        new Thread(new Runnable() {
            public void run() {
                // A leftover player is released before it is replaced, so that its resources are
                // not held.
                if (mediaPlayer !=null){
                    DebugLog.error("mp not null in thread");
                    mediaPlayer.release();
                }

                mediaPlayer = MediaPlayer.create(activity, soundUri);

                if (mediaPlayer == null) {
                    error.run();
                    return;
                }
                mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    }
                });
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                    }
                });
                mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    }
                });

                // Completion follows the same rule as the close button: with autoPlay the player
                // is released, otherwise it is rewound and kept.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        if(autoPlay){
                            release();
                        }else{
                            resetPlayerState();
                        }
                    }
                });
                done.run();
            }
        },"AudioCreate").start();
    }

    /**
     * Must run before open, applyTheme and resetTimeLabel, because it assigns seekBar,
     * currentTimeView and durationView, which they use without null checks.
     */
    public void setupListeners() {
        this.activity.findViewById(IdRes.audio_play).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mediaPlayer == null){
                    return;
                }

                // The visibility of the pause button doubles as the "playing" flag, which the
                // polling thread and onStopTrackingTouch both read.
                activity.findViewById(IdRes.audio_play).setVisibility(View.GONE);
                activity.findViewById(IdRes.audio_pause).setVisibility(View.VISIBLE);

                mediaPlayer.start();
            }
        });

        this.activity.findViewById(IdRes.audio_speed).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mediaPlayer == null){
                    return;
                }
                // Cached so that resetSpeed can restore the label. Until the first tap it is null,
                // and resetSpeed then skips the label.
                speedView = activity.findViewById(IdRes.audio_speed);

                showSpeedMenu(speedView);
            }
        });

        this.activity.findViewById(IdRes.audio_pause).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mediaPlayer == null){
                    return;
                }

                activity.findViewById(IdRes.audio_play).setVisibility(View.VISIBLE);
                activity.findViewById(IdRes.audio_pause).setVisibility(View.GONE);

                mediaPlayer.pause();
            }
        });

        this.activity.findViewById(IdRes.audio_close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (autoPlay){
                    release();
                }else{
                    resetPlayerState();
                }
            }
        });

        // Clears any listener on the bar. View.setOnClickListener also makes the view clickable,
        // so taps on the bar are consumed there and do not reach views behind it.
        this.activity.findViewById(IdRes.audio_player).setOnClickListener(null);

        seekBar = this.activity.findViewById(IdRes.audio_seekbar);
        currentTimeView = this.activity.findViewById(IdRes.audio_current_time);
        durationView = this.activity.findViewById(IdRes.audio_duration);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Progress is in milliseconds because open sets the maximum to the duration. Example:
            // 125000 ms gives min 2 and sec 125 − 120 = 5, shown as "02:05".
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mediaPlayer == null){
                    seekBar.setProgress(0);
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        long min = TimeUnit.MILLISECONDS.toMinutes( progress);
                        long sec = TimeUnit.MILLISECONDS.toSeconds( progress) -
                                TimeUnit.MINUTES.toSeconds(min);

                        currentTimeView.setText(String.format("%02d:%02d", min, sec));
                    }
                });
            }

            // Playback pauses while the thumb is dragged. The pause button stays visible, which
            // tells onStopTrackingTouch to resume afterwards.
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mediaPlayer!= null && mediaPlayer.isPlaying()){
                    mediaPlayer.pause();
                }
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mediaPlayer == null){
                    seekBar.setProgress(0);
                    return;
                }
                // Seeks to the position where the thumb was released, then resumes only if
                // playback was running before the drag.
                mediaPlayer.seekTo(seekBar.getProgress());
                if (activity.findViewById(IdRes.audio_pause).getVisibility()==View.VISIBLE){
                    mediaPlayer.start();
                }
            }
        });

        this.activity.findViewById(IdRes.audio_transcript).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // A second tap on the transcript button closes the open popup instead of opening
                // another.
                if (transcriptPopup !=null && transcriptPopup.isShowing()) {
                    transcriptPopup.dismiss();
                    return;
                }

                // A single transcript opens directly, without a menu; the loop just picks up the
                // only key.
                if (transcripts.keySet().size() == 1) {
                    DebugLog.verbose("Only one transcript");
                    String selectedName = null;

                    for (Object fileName: transcripts.keySet()) {
                        selectedName = (String)fileName;
                    }

                    DebugLog.verbose("Selected name:" + selectedName);
                    // False when that file's content is null or the popup cannot be built, and the
                    // error dialog is then shown.
                    if (!showTranscript(selectedName)) {
                        showTranscriptError();
                    }
                } else {
                    showTranscriptMenu(v);
                }
            }
        });
    }

    /**
     * The pattern matches each <...> and lets quoted attribute values contain '>'. Text between
     * tags is copied unchanged, whitelisted tags are written back in their normalized form, and
     * all other tags are dropped. Example: "Hi <B >x</b><a href='y'>z</a>" becomes "Hi <b>x</b>z".
     */
    private static String sanitizeHtml(String html) {
        Pattern pattern = Pattern.compile("<(\"[^\"]*\"|'[^']*'|[^'\">])*>");
        Matcher matcher = pattern.matcher(html);

        StringBuilder cleanedHtml = new StringBuilder();
        int outerStart = 0;

        while(matcher.find())
        {
            String match = matcher.group().toLowerCase().replaceAll("\\s+","");
            if (match == null || isKnownTag(match)) {
                if (match != null) {
                    cleanedHtml.append(html, outerStart, matcher.start());
                    cleanedHtml.append(match);
                    outerStart = matcher.end();

                }
            } else {
                cleanedHtml.append(html, outerStart, matcher.start());
                outerStart = matcher.end();
            }
        }

        // Copies the text after the last tag, or the whole input when there is no tag.
        cleanedHtml.append(html.substring(outerStart));

        return cleanedHtml.toString();
    }

    /**
     * Sanitizes the input first, so only whitelisted tags reach Html.fromHtml. From API N the
     * legacy mode flag is passed, and older versions use the one-argument form.
     */
    public static Spanned formatHtml(String html){
        html = sanitizeHtml(html);
        Spanned formattedHtml;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            formattedHtml = Html.fromHtml(html,Html.FROM_HTML_MODE_LEGACY);
        } else {
            formattedHtml = Html.fromHtml(html);
        }

        return formattedHtml;
    }

    /**
     * Returns true only once the popup is shown. It returns false when the name is null, the
     * content is null, or the inflater or anchor is unavailable. The popup matches the bar's width
     * and is half the usable window height.
     */
    private boolean showTranscript(String selectedName) {
        if (selectedName == null) {
            return false;
        }

        String content = (String)transcripts.get(selectedName);
        if (content == null) {
            return false;
        }

        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return false;
        }

        View popupView = inflater.inflate(LayoutIds.layout_transcript_popup, null);
        TextView textView = popupView.findViewById(IdRes.transcript_text);
        ImageButton popupCloseBtn = popupView.findViewById(IdRes.transcript_close);
        popupCloseBtn.setColorFilter(ContextCompat.getColor(activity, AppColors.transcript_close_icon));

        textView.setText(formatHtml(convertNewlinesToBr(content)));

        View anchorView = activity.findViewById(IdRes.audio_player);

        if (anchorView == null) {
            return false;
        }

        int width = anchorView.getWidth();

        WindowManager wm = (WindowManager)this.activity.getSystemService(Context.WINDOW_SERVICE);

        int height;
        // From API R, the height is the window bounds minus the system bar insets, counted even
        // while the bars are hidden. Older versions use the display's full pixel height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = wm.getCurrentWindowMetrics();
            Insets insets = windowMetrics.getWindowInsets()
                    .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            height = windowMetrics.getBounds().height()
                    - insets.top
                    - insets.bottom;
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            height = displayMetrics.heightPixels;
        }

        // Example: a usable height of 2000 px gives a popup 1000 px tall.
        height = height / 2;

        // Created without focus, so it does not take key focus from the activity.
        transcriptPopup = new PopupWindow(popupView, width, height, false);

        // Set a background
        transcriptPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        // Keep the popup open on touches outside it
        transcriptPopup.setOutsideTouchable(false);

        transcriptPopup.setElevation(15f);

        popupCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (transcriptPopup !=null && transcriptPopup.isShowing()) {
                    transcriptPopup.dismiss();
                }
            }
        });

        // showAsDropDown puts the popup's top at the anchor's bottom, so moving it up by its own
        // height plus the anchor's height places it directly above the bar. Example: a height of
        // 1000 and an anchor of 150 give −1150.
        int yOffset = -(height + anchorView.getHeight());

        // Finally, show the popup window
        transcriptPopup.showAsDropDown(anchorView, 0, yOffset);

        return true;
    }

    /**
     * Item titles are the map's keys, and a click passes the title back to showTranscript, so the
     * names also serve as lookup keys.
     */
    private void showTranscriptMenu(View v) {
        transcriptMenu = new PopupMenu(new ContextThemeWrapper(this.activity, Themes.PopupMenuTheme), v);
        for (Object fileName: transcripts.keySet()) {
            transcriptMenu.getMenu().add(fileName.toString());
        }

        transcriptMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                boolean response = showTranscript(menuItem.getTitle().toString());
                if (!response) {
                    showTranscriptError();
                }
                return response;
            }
        });
        transcriptMenu.show();
    }

    /**
     * Posted to the UI thread and stored in the dialog field, so that closeDialog and release can
     * dismiss it.
     */
    private void showTranscriptError() {
        DebugLog.error("Error opening transcript content");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (activity != null) {
                    String title = activity.getString(StringRes.error);
                    String content =  activity.getString(StringRes.transcript_error);
                    String buttonText =  activity.getString(StringRes.player_error_button);
                    dialog = BlinkApp.createMessageDialog(activity, title, content, buttonText, new View.OnClickListener() {
                        public void onClick(View v) {
                                closeDialog();
                        }
                    }, null, null);
                }
            }
        });
    }

    /**
     * Each known item id maps to a fixed speed, and the label copies the item's title. An unknown
     * id returns false and leaves the speed and label unchanged.
     */
    private void showSpeedMenu(TextView speedView){

        speedMenu = new PopupMenu(new ContextThemeWrapper(this.activity, Themes.PopupMenuTheme), speedView);
        speedMenu.getMenuInflater().inflate(ResourceIds.resIdFirst, speedMenu.getMenu());

        speedMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() ==  IdRes.speed_halfx){
                    setPlaybackSpeed(0.5f);
                    speedView.setText(item.getTitle());
                }else if (item.getItemId() ==  IdRes.speed_threequatersx){
                    setPlaybackSpeed(0.75f);
                    speedView.setText(item.getTitle());
                }else if (item.getItemId() ==  IdRes.speed_onex){
                    setPlaybackSpeed(defaultSpeed);
                    speedView.setText(item.getTitle());
                }else if (item.getItemId() ==  IdRes.speed_onequaterx){
                    setPlaybackSpeed(1.25f);
                    speedView.setText(item.getTitle());
                }else if (item.getItemId() ==  IdRes.speed_onehalfx){
                    setPlaybackSpeed(1.5f);
                    speedView.setText(item.getTitle());
                }else if (item.getItemId() ==  IdRes.speed_onethreequatersx){
                    setPlaybackSpeed(1.75f);
                    speedView.setText(item.getTitle());
                }else if (item.getItemId() ==  IdRes.speed_doublex){
                    setPlaybackSpeed(2f);
                    speedView.setText(item.getTitle());
                }else{
                    return false;
                }

                // Widens the label for long titles: five or more characters get 3 ems, and four or
                // fewer get 2.
                if (item.getTitle().length() > 4){
                    speedView.setEms(3);
                }else{
                    speedView.setEms(2);
                }
                return true;
            }
        });

        // Not shown once the activity is finishing.
        if(!activity.isFinishing()){
            speedMenu.show();
        }
    }

    /**
     * Reads the current PlaybackParams and changes only the speed, so any other settings are kept.
     * Callers reach it only while a player exists: release checks first, and the speed menu opens
     * only when there is a player.
     */
    private void setPlaybackSpeed(float speed){
        PlaybackParams myPlayBackParams;
        myPlayBackParams = mediaPlayer.getPlaybackParams();
        myPlayBackParams.setSpeed(speed);
        DebugLog.debug("[VIDEO] set AudioPlayer speed to: " + speed );
        mediaPlayer.setPlaybackParams(myPlayBackParams);
    }

    /**
     * Scans every live thread in the process and returns the first one with a matching name, or
     * null.
     */
    private Thread findThreadByName(String threadName) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(threadName)) return t;
        }
        return null;
    }

    /**
     * Nulls the field after dismissing, so a second call does nothing.
     */
    private void closeDialog(){
        if (dialog!=null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Opens without transcripts, so the loader thread hides the transcript button.
     */
    public void play(Uri soundUri,boolean autoPlay){
        this.open(soundUri, autoPlay, null);
    }

    /**
     * Uses currentTimeView and durationView, so setupListeners must have run first. Colors come
     * from the application context rather than the activity.
     */
    public void applyTheme(){
             DisplayHelper.setBackgroundColor(ContextCompat.getColor(BlinkApp.getInstance().getBaseContext(),AppColors.audio_player_background),
                            activity.<ConstraintLayout>findViewById(IdRes.audio_player).getBackground());

        // Set the multimedia's icons colors.
        int iconColor = ContextCompat.getColor( BlinkApp.getInstance().getBaseContext(),AppColors.audio_player_icon);
        activity.<ImageView>findViewById(IdRes.audio_play).setColorFilter(iconColor);
        activity.<ImageView>findViewById(IdRes.audio_pause).setColorFilter(iconColor);
        ImageView icon =  activity.<ImageView>findViewById(IdRes.audio_close);
        icon.setImageDrawable(ContextCompat.getDrawable(BlinkApp.getInstance().getBaseContext(),Drawables.ic_audio_close));
        icon.setColorFilter(iconColor);

        int textColor = ContextCompat.getColor(BlinkApp.getInstance().getBaseContext(),AppColors.audio_player_text);
        // Set the time label's text colors.
        this.currentTimeView.setTextColor(textColor);
        this.durationView.setTextColor(textColor);

        SeekBar seekBar = activity.findViewById(IdRes.audio_seekbar);
        seekBar.setProgressDrawable(ContextCompat.getDrawable(BlinkApp.getInstance().getBaseContext(), Drawables.audio_seekbar_progress));
        textColor = ContextCompat.getColor( BlinkApp.getInstance().getBaseContext(),AppColors.audio_player_thumb);

        Drawable thumb = ContextCompat.getDrawable(BlinkApp.getInstance().getBaseContext(), Drawables.audio_seekbar_thumb);
        // The thumb color, held in the reused textColor variable, is applied with MULTIPLY, so it
        // tints the drawable's existing pixels.
        thumb.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
        seekBar.setThumb(thumb);
    }

    /**
     * Must run while the player is still valid, because it sets the speed on it.
     */
    private void resetSpeed(){
        this.setPlaybackSpeed(defaultSpeed);
        if (this.speedView != null){
            this.speedView.setText(defaultSpeedLabel);
        }
    }

    /**
     * With 0 ms this always produces "00:00".
     */
    private void resetTimeLabel(){
        long min = TimeUnit.MILLISECONDS.toMinutes( 0);
        long sec = TimeUnit.MILLISECONDS.toSeconds( 0) -
                TimeUnit.MINUTES.toSeconds(min);
        this.currentTimeView.setText(String.format("%02d:%02d", min, sec));
    }

    /**
     * Rewinds and pauses but keeps the player, so Play starts again from the beginning. Without a
     * player it does nothing.
     */
    private void resetPlayerState(){
        if (this.mediaPlayer != null){
            this.mediaPlayer.pause();
            this.mediaPlayer.seekTo(0);

            if (this.seekBar != null){
                seekBar.setProgress(0);
            }

            if (activity.findViewById(IdRes.audio_play) != null &&
                    activity.findViewById(IdRes.audio_pause) != null) {
                activity.findViewById(IdRes.audio_play).setVisibility(View.VISIBLE);
                activity.findViewById(IdRes.audio_pause).setVisibility(View.GONE);
            }
        }

    }

    /**
     * release comes first, so a second open replaces the player instead of running next to it. The
     * transcript thread starts before the view and connectivity checks, so it runs even when those
     * checks end the call early.
     */
    public void open(Uri soundUri,boolean autoPlay, String transcriptFiles){
        this.autoPlay = autoPlay;
        // release clears the transcript map, so it must come before the loader thread starts
        // filling it.
        release();

        DebugLog.debug("Start thread transcripts");
        new Thread(new Runnable() {
            public void run() {
                try{
                    loadTranscripts(transcriptFiles);
                }catch(Exception e){
                    hideTranscriptButton();
                    DebugLog.error("reading transcript audio files:" + e.getMessage());
                }
            }
        }).start();

        DebugLog.debug("Continue");

        // A layout without the player views cannot host playback, so everything is released.
        if (areViewsMissing()){
            DebugLog.error("Error opening audio");
            release();
            return;
        }

        // Only remote URLs need a connection; local URIs still play offline. The earlier release
        // has already run at this point.
        if (!BlinkApp.getInstance().isConnected() && UrlHelper.isHttpUrl(soundUri.toString())){
            Toast.makeText(activity, activity.getString(StringRes.internet_required),Toast.LENGTH_LONG).show();
            return;
        }

        DebugLog.info("Open audio " + soundUri.getPath());

        // A request that arrives while a player is being created is dropped instead of starting a
        // second AudioCreate thread.
        if (this.isAudioCreating()){
            DebugLog.error("thread audio alive");
            return;
        }

        seekBar.setVisibility(View.VISIBLE);
        currentTimeView.setVisibility(View.VISIBLE);

        // On tablets the duration label is hidden.
        if (DisplayHelper.isTablet()){
            durationView.setVisibility(View.GONE);
        }

        seekBar.setProgress(0);
        activity.findViewById(IdRes.audio_play).setVisibility(View.VISIBLE);
        activity.findViewById(IdRes.audio_pause).setVisibility(View.GONE);

        // The lower alpha marks the bar as loading until the ready callback sets it back to 1.
        activity.findViewById(IdRes.audio_player).setAlpha(0.6f);
        activity.findViewById(IdRes.audio_player).setVisibility(View.VISIBLE);

        this.preparePlayer(soundUri, new Runnable() {
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Runs later on the UI thread, so the activity may already be finishing,
                        // or release may already have cleared the player.
                        if (activity.isFinishing()) {
                            return;
                        }
                        if (mediaPlayer == null){
                            DebugLog.error("Mp audio null");
                            return;
                        }

                         if (AudioTranscriptPlayer.this.autoPlay){
                             mediaPlayer.start();
                             activity.findViewById(IdRes.audio_play).setVisibility(View.GONE);
                             activity.findViewById(IdRes.audio_pause).setVisibility(View.VISIBLE);
                         }

                        activity.findViewById(IdRes.audio_player).setAlpha(1f);

                        // The maximum is the duration in milliseconds, so seek positions and
                        // labels all work in milliseconds.
                        seekBar.setMax(mediaPlayer.getDuration());
                        seekBar.setProgress(0);

                        // The listener's release is called when playback is ready, and its
                        // onDestroy is called from release.
                        if (listener !=null){
                            listener.release();
                        }

                        int ms = mediaPlayer.getDuration();
                        long min = TimeUnit.MILLISECONDS.toMinutes(ms);
                        long sec = TimeUnit.MILLISECONDS.toSeconds(ms) -
                                TimeUnit.MINUTES.toSeconds(min);

                        durationView.setText(String.format("%02d:%02d", min, sec));
                    }
                });

                // Polls the playback position while the pause button is visible
                new Thread(new Runnable() {
                    public void run() {
                        // The loop ends once release sets mediaPlayer to null. Any exception,
                        // such as reading a released player, also ends the polling thread.
                        while (mediaPlayer !=null){
                            if (activity.isFinishing() || areViewsMissing()){
                                continue;
                            }
                            // Updates only while the pause button is visible, which means playback
                            // is running.
                            if (activity.findViewById(IdRes.audio_pause).getVisibility()==View.VISIBLE){
                                try{
                                    // The seek bar is set from this thread, and only the text
                                    // label is posted to the UI thread.
                                    seekBar.setProgress(mediaPlayer.getCurrentPosition());
                                    int ms = mediaPlayer.getCurrentPosition();
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            long min = TimeUnit.MILLISECONDS.toMinutes( ms);
                                            long sec = TimeUnit.MILLISECONDS.toSeconds( ms) -
                                                    TimeUnit.MINUTES.toSeconds(min);

                                            currentTimeView.setText(String.format("%02d:%02d", min, sec));
                                        }
                                    });

                                    // With a 200 ms sleep, the position updates about five times
                                    // per second while playing.
                                    Thread.sleep(200);
                                }catch(Exception ex){
                                    DebugLog.logException(ex, "Error audio.setProgress", false);
                                    return;
                                }
                            }
                        }
                    }
                },"AudioProgress").start();
            }
        },new Runnable() {
            // Reached when MediaPlayer.create returned null, so mediaPlayer is already null and
            // release here only notifies the listener. The bar is then hidden and a connection
            // message is shown.
            public void run() {
                DebugLog.debug("ERROR Runnable audio");

                if (activity.isFinishing()){
                    return;
                }

                release();
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        activity.findViewById(IdRes.audio_player).setVisibility(View.GONE);
                        Toast.makeText(activity, activity.getString(StringRes.internet_required),Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * The order matters: the speed is reset while the player is still valid, and the field is
     * nulled after the player is released, which ends the polling loop. Hiding the bar is posted
     * to the UI thread. The listener's onDestroy runs on every call, even when there is no player.
     */
    public void release(){
        if (this.mediaPlayer != null){
            resetSpeed();
            closeDialog();
            dismissMenus();
            // Clears the transcripts, so open must call release before its loader thread starts
            // filling the map.
            this.transcripts.clear();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
            resetTimeLabel();

            if (!areViewsMissing()) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        activity.findViewById(IdRes.audio_player).setVisibility(View.GONE);
                    }
                });
            }
        }

        if (this.listener != null){
            this.listener.onDestroy();
        }
    }
}
