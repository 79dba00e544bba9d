/*
 * Plays one video, taken from the "url" intent extra, in a VideoView with the standard media
 * controller, and lets the user change playback speed or close from the options menu. Speed and
 * playback position are kept in fields. Choosing a speed pauses the video, stores the new speed
 * and the current position, and then resumes. The prepared listener applies the stored speed and
 * seeks to the stored position each time the player is prepared, which covers both the first start
 * and each resume.
 */
package com.pelvilio.base.activity;

import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvilio.base.IdRes;
import com.pelvilio.base.LayoutIds;
import com.pelvilio.base.ResourceIds;
import com.pelvilio.base.helpers.UrlHelper;
import com.pelvilio.base.log.DebugLog;
import com.pelvilio.base.styles.StyleFactory;

import java.io.File;

public class VideoActivity extends AppCompatActivity {

    private VideoView videoView;
    private MenuItem speedMenuItem;
    /**
     * Playback rate applied on each prepare; 1 is normal speed.
     */
    private float speed=1;
    /**
     * Position in milliseconds to seek to on each prepare; 0 starts from the beginning.
     */
    private int position=0;

    /**
     * Called before playVideo sets the content view, so the chosen theme is in place before the
     * layout is inflated.
     */
    private void applyTheme() {
        //load the theme selected for the user
        setTheme(StyleFactory.getStyle().getThemeId());

        //apply the theme in the title bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(StyleFactory.getStyle().getActionBarColor()));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(StyleFactory.getStyle().getHomeIndicator());
            getSupportActionBar().setHomeButtonEnabled(true);
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
       }
    }

    private void playVideo(String videoUrl) {
        Uri video;
        // Paths under the local base become file Uris, and anything else is parsed as a URI
        // string.
        if (UrlHelper.startsWithLocalBase(videoUrl)) {
            video = Uri.fromFile(new File(videoUrl));
        } else {
            video = Uri.parse(videoUrl);
        }

        // The layout is inflated here rather than in onCreate, so videoView exists only after
        // playVideo has run.
        setContentView(LayoutIds.activity_video);
        videoView = findViewById(IdRes.video_view);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Runs on the first prepare with speed 1 and position 0, and again after every
                // applySpeed resume with the stored values.
                PlaybackParams myPlayBackParam = new PlaybackParams();
                myPlayBackParam.setSpeed(speed);
                mp.setPlaybackParams(myPlayBackParam);
                videoView.seekTo(position);
            }
        });
        videoView.setVideoURI(video);
        videoView.setMediaController(new MediaController(this));
        videoView.requestFocus();
        // Start is requested at once, and playback begins when the media is prepared.
        videoView.start();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applyTheme();

        //get the video url
        String videoUrl = getIntent().getStringExtra("url");
        DebugLog.info("[VIDEO] Pine vídeo " + videoUrl);
        playVideo(videoUrl);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(ResourceIds.video_menu, menu);
        // Kept so that picking a speed can copy that item's label onto this menu entry.
        speedMenuItem = menu.findItem(IdRes.speed_menu);
        return true;
    }

    /**
     * Pausing first and reading the position afterwards means the seek in onPrepared returns to
     * the point where the user chose the new speed.
     */
    private void applySpeed(float speed){
        videoView.pause();
        this.speed = speed;
        DebugLog.debug("[VIDEO] set video speed to: " + this.speed);
        this.position = videoView.getCurrentPosition();
        // resume reopens the video, and the prepared listener then applies this.speed and
        // this.position.
        videoView.resume();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Each speed item sets its rate and copies its own title onto the speed menu. Items that
        // match no known id return false to report them as unhandled.
        if (itemId == IdRes.close_video) {
            finish();
        }else if(itemId == IdRes.speed_0_5){
            applySpeed(0.5f);
            speedMenuItem.setTitle(item.getTitle());
        } else if(itemId == IdRes.speed_0_75){
            applySpeed(0.75f);
            speedMenuItem.setTitle(item.getTitle());
        } else if(itemId == IdRes.speed_1){
            applySpeed(1);
            speedMenuItem.setTitle(item.getTitle());
        } else if(itemId == IdRes.speed_1_25){
            applySpeed(1.25f);
            speedMenuItem.setTitle(item.getTitle());
        } else if(itemId == IdRes.speed_1_5){
            applySpeed(1.5f);
            speedMenuItem.setTitle(item.getTitle());
        } else if(itemId == IdRes.speed_1_75){
            applySpeed(1.75f);
            speedMenuItem.setTitle(item.getTitle());
        } else if(itemId == IdRes.speed_2){
            applySpeed(2);
            speedMenuItem.setTitle(item.getTitle());
        } else {
            return false;
        }

        return true;
    }
}
