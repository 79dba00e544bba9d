/*
 * Checks that a page's video REST request opens the video activity on the local copy of the file,
 * that picking 1.5X from its action-bar menu resumes playback at that speed without losing the
 * position, and that the close item finishes it. The test writes the clip where UrlHelper maps the
 * path, navigates the window there, builds the activity from the intent the window started, and
 * calls the player's prepared callback by hand.
 */
package com.pelvilio.base.activity;

import static com.pelvilio.TestSupport.navigate;
import static com.pelvilio.TestSupport.openWindow;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.VideoView;

import androidx.appcompat.widget.ActionMenuView;

import com.pelvilio.ShadowSpeedMediaPlayer;
import com.pelvilio.TestSupport;
import com.pelvilio.base.IdRes;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.helpers.UrlHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;

/** /rest/video: the video window plays the local file, changes speed from its menu keeping the position, closes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeedMediaPlayer.class)
public class VideoActivityTest {

	@Rule
	public final ExternalResource signedIn = TestSupport.signedIn();

	@Test
	public void playsLocalVideoAndChangesSpeedKeepingPosition() throws Exception {
		BlinkApp app = BlinkApp.getInstance();
		// The clip must exist at the local path UrlHelper computes, since the activity plays it
		// from a file URI.
		File clip = new File(UrlHelper.toLocalFilePath("/LMS/media/clip.mp4"));
		clip.getParentFile().mkdirs();
		Files.write(clip.toPath(), new byte[]{1, 2, 3});
		Webview2Activity window = openWindow(app.getLocalServerUrl() + "/LMS/home_.htm");
		navigate(window, "http://127.0.0.1:53456/rest/video?url=" + Uri.encode("/LMS/media/clip.mp4"));
		Intent intent = shadowOf(window).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());

		VideoActivity a = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
		VideoView video = a.findViewById(IdRes.video_view);
		ShadowVideoView shadow = shadowOf(video);
		assertEquals(Uri.fromFile(clip).toString(), shadow.getVideoURIString());
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		// 42000 ms is the position that must survive the speed change.
		video.seekTo(42000);

		// The action bar's menu is built by posted work, so the looper is idled before its
		// ActionMenuView is searched.
		TestSupport.idleMain();
		Menu menu = TestSupport.find(a.getWindow().getDecorView(), ActionMenuView.class).getMenu();
		assertTrue(menu.performIdentifierAction(IdRes.speed_1_5, 0));
		assertEquals("1.5X", menu.findItem(IdRes.speed_menu).getTitle().toString());
		assertEquals(ShadowVideoView.RESUME, shadow.getCurrentVideoState());
		// resume() reopens the video from the start; once prepared it gets the speed and the old position.
		video.seekTo(0);
		// The seekTo(0) above mimics the restart, so reading 42000 afterwards can only come from
		// the prepared listener restoring it on this new player.
		MediaPlayer player = new MediaPlayer();
		shadow.getOnPreparedListener().onPrepared(player);
		assertEquals(1.5f, player.getPlaybackParams().getSpeed(), 0);
		assertEquals(42000, video.getCurrentPosition());

		assertTrue(menu.performIdentifierAction(IdRes.close_video, 0));
		assertTrue(a.isFinishing());
	}
}
