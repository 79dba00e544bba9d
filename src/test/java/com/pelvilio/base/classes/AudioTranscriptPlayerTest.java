/*
 * Tests the audio bar inside a web window, started either by the page's audio REST address or by
 * PinViewController running an audio resource. setUp records every MediaPlayer Robolectric creates
 * so a test can inspect the one the bar uses; localAudio puts a file where UrlHelper maps the path
 * and registers a 95 s duration for it. tapMenuItem clicks an entry in the newest popup window's
 * list, and the text helpers read labels from an activity or any root view. The tests cover play,
 * speed, pause, seek and close, then the transcript menu with an encrypted local file and a text
 * from the server.
 */
package com.pelvilio.base.classes;

import static com.pelvilio.TestSupport.navigate;
import static com.pelvilio.TestSupport.openWindow;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvilio.ShadowSpeedMediaPlayer;
import com.pelvilio.TestSupport;
import com.pelvilio.base.IdRes;
import com.pelvilio.base.activity.Webview2Activity;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.config.AppConfig;
import com.pelvilio.base.helpers.UrlHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The audio bar of a web window: play, speed menu, pause, seek, close, and its transcripts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeedMediaPlayer.class)
public class AudioTranscriptPlayerTest {

	private static final String REST = "http://127.0.0.1:53456/rest/";

	private BlinkApp app;
	/**
	 * Filled by the create listener in setUp in creation order, so index 0 is the first player the
	 * bar made.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();

	@Rule
	public final ExternalResource signedIn = TestSupport.signedIn();

	@Before
	public void setUp() throws Exception {
		app = BlinkApp.getInstance();
		// The listener is set before any window opens so no player is missed.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/** A local audio file the media player knows, 95 s long. */
	private void localAudio(String path) throws Exception {
		File audio = new File(UrlHelper.toLocalFilePath(path));
		audio.getParentFile().mkdirs();
		Files.write(audio.toPath(), new byte[]{1, 2, 3});
		// The 95000 ms registered for this path is what the bar shows as 01:35.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(audio.getPath())), new ShadowMediaPlayer.MediaInfo(95000, 0));
	}

	/** The list of the popup menu shown last, tapped on the item with this title. */
	private static void tapMenuItem(String title) {
		TestSupport.idleMain();
		// The popup is a window of its own; the last window view is taken as the newest one.
		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		ListView list = TestSupport.find(windows.get(windows.size() - 1), ListView.class);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i).toString().equals(title)) {
				// The click passes a null view and uses the position as the row id.
				list.performItemClick(null, i, i);
				TestSupport.idleMain();
				return;
			}
		}
		// Reached only when no adapter item's text equals the title.
		fail("no menu item " + title);
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void barPlaysPausesSeeksChangesSpeedAndCloses() throws Exception {
		localAudio("/LMS/media/lesson.mp3");
		Webview2Activity a = openWindow(app.getLocalServerUrl() + "/LMS/home_.htm");
		navigate(a, REST + "audio?url=" + Uri.encode("/LMS/media/lesson.mp3"));
		// Playback begins after preparing, so a visible pause button is the sign that the player
		// has started.
		TestSupport.await(() -> a.findViewById(IdRes.audio_pause).getVisibility() == View.VISIBLE);
		MediaPlayer player = players.get(0);
		assertEquals(State.STARTED, shadowOf(player).getState());
		// 95000 ms is 1 minute 35 seconds, shown as 01:35.
		assertEquals("01:35", text(a, IdRes.audio_duration));

		a.findViewById(IdRes.audio_speed).performClick();
		tapMenuItem("1.5X");
		assertEquals(1.5f, player.getPlaybackParams().getSpeed(), 0);
		assertEquals("1.5X", text(a, IdRes.audio_speed));

		a.findViewById(IdRes.audio_pause).performClick();
		assertEquals(State.PAUSED, shadowOf(player).getState());
		SeekBar seekBar = a.findViewById(IdRes.audio_seekbar);
		// The bar's 30000 ms is applied only when the touch ends, which the listener call below
		// plays.
		seekBar.setProgress(30000);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		TestSupport.idleMain();
		assertEquals(30000, player.getCurrentPosition());
		// Seeking while paused leaves the player paused.
		assertEquals(State.PAUSED, shadowOf(player).getState());

		a.findViewById(IdRes.audio_close).performClick();
		TestSupport.idleMain();
		// Closing releases the player, hides the bar and resets the speed label to 1X.
		assertEquals(State.END, shadowOf(player).getState());
		assertEquals(View.GONE, a.findViewById(IdRes.audio_player).getVisibility());
		assertEquals("1X", text(a, IdRes.audio_speed));
	}

	@Test
	public void pinTranscriptsOpenLocalDecryptedAndServerText() throws Exception {
		localAudio("/LMS/media/lesson.mp3");
		// Every data source, including the one the player uses through the local server, is given
		// the same 95 s info.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(95000, 0));
		File plain = File.createTempFile("transcript", ".htm");
		// The transcript holds markup, a malformed closing tag and a link; only its text, Hola
		// mundo!, is expected on screen.
		Files.write(plain.toPath(), "Hola <B>mundo</ b><a href='x'>!</a>".getBytes(StandardCharsets.UTF_8));
		String local = UrlHelper.toLocalFilePath("/LMS/media/lesson_es.htm");
		new File(local).getParentFile().mkdirs();
		// The plain file is encrypted into the local path of lesson_es.htm, which the menu must
		// later decrypt to show.
		assertTrue(BlinkApp.encryptFileToPath(plain.getPath().getBytes(), local.getBytes(), null));
		// The first transcript is the local encrypted file, the second is fetched from the server.
		String transcripts = "[{\"url\":\"/LMS/media/lesson_es.htm\",\"name\":\"Español\"},{\"url\":\"/coursePlayer/notes_12.txt\",\"name\":\"English\"}]";
		Webview2Activity a = openWindow(app.getLocalServerUrl() + "/LMS/home_.htm");
		// An audio pin: its subtitles travel in the transcripts parameter of its URL.
		new PinViewController(null, a, null).runResource("/LMS/media/lesson.mp3?transcripts=" + Uri.encode(transcripts),
				AppConfig.ResourceKind.AUDIO, null, "Lesson", "11", false, null);
		TestSupport.await(() -> a.findViewById(IdRes.audio_transcript).getVisibility() == View.VISIBLE
				&& a.findViewById(IdRes.audio_pause).getVisibility() == View.VISIBLE);
		// The player streams through the local server; the query is cleared before comparing.
		assertEquals(app.getLocalServerUrl() + "/LMS/media/lesson.mp3", shadowOf(players.get(0)).getSourceUri().buildUpon().clearQuery().toString());

		View button = a.findViewById(IdRes.audio_transcript);
		button.performClick();
		tapMenuItem("English");
		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		// The English entry shows the text served for notes_12.txt.
		assertTrue(text(windows.get(windows.size() - 1), IdRes.transcript_text).startsWith("Notes of the replacement"));
		button.performClick(); // closes the popup
		// A second click reopens the menu so the other transcript can be chosen.
		button.performClick();
		tapMenuItem("Español");
		windows = WindowManagerGlobal.getInstance().getWindowViews();
		assertEquals("Hola mundo!", text(windows.get(windows.size() - 1), IdRes.transcript_text));
		a.findViewById(IdRes.audio_close).performClick();
	}
}
