/*
 * Drives the audio recorder from a web window under Robolectric. Each test first lets the page
 * navigate to the saveAudio REST address, takes the activity the window started for result, and
 * builds the recorder activity from that same intent. The recording test checks the recorder's
 * output path, limit and state, plays the maximum-duration event, saves, and passes the recorder's
 * result back to the window so the page's callback runs. The other tests cover leaving in the
 * middle of a recording and a refused microphone permission, all under the signed-in rule and the
 * platform server from TestSupport.
 */
package com.pelvilio.base.activity;

import static com.pelvilio.TestSupport.navigate;
import static com.pelvilio.TestSupport.openWindow;
import static com.pelvilio.TestSupport.webView;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.pelvilio.ShadowSpeedMediaPlayer;
import com.pelvilio.TestSupport;
import com.pelvilio.base.IdRes;
import com.pelvilio.base.StringRes;
import com.pelvilio.base.common.BlinkApp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import platformserver.PlatformServer;

/** /rest/saveAudio: the recorder window records, plays back, uploads and hands the page its callback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeedMediaPlayer.class)
public class RecordAudioActivityTest {

	/**
	 * The query carries the file name, upload script, a 30 s limit, the page callback and two ids;
	 * the tests expect maxsecs=30 to become a 30000 ms recorder limit, id 7 to be the callback's
	 * first argument and idActivity 55 to appear in the recording path.
	 */
	private static final String SAVE_AUDIO = "http://127.0.0.1:53456/rest/saveAudio?name=take1.m4a&script=/LMS/uploadAudio.php"
			+ "&maxsecs=30&callback=audioSaved&id=7&idActivity=55";

	private BlinkApp app;
	private PlatformServer platform;
	private Webview2Activity window;
	/**
	 * The for-result start captured in setUp; its intent builds every recorder window and is
	 * handed back in receiveResult.
	 */
	private IntentForResult started;

	@Rule
	public final ExternalResource signedIn = TestSupport.signedIn();

	@Before
	public void openRecorderFromPage() throws Exception {
		app = BlinkApp.getInstance();
		platform = TestSupport.platform();
		window = openWindow(app.getLocalServerUrl() + "/LMS/home_.htm");
		navigate(window, SAVE_AUDIO);
		// Robolectric's receiveResult later finds the request code by this same intent, so the
		// code 4 asserted here is the one the window's result handling gets.
		started = shadowOf(window).getNextStartedActivityForResult();
		assertEquals(4, started.requestCode);
		assertEquals(RecordAudioActivity.class.getName(), started.intent.getComponent().getClassName());
	}

	private RecordAudioActivity recorderWindow() {
		// setup() runs create, start, resume and visible, so the record button can be clicked as
		// soon as this returns.
		return Robolectric.buildActivity(RecordAudioActivity.class, started.intent).setup().get();
	}

	@Test
	public void recordingStopsAtMaxPlaysBackUploadsAndPageRunsCallback() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		RecordAudioActivity rec = recorderWindow();
		rec.findViewById(IdRes.record_start).performClick();
		// The private recorder field is read by reflection, so renaming it in RecordAudioActivity
		// breaks this test.
		MediaRecorder recorder = ReflectionHelpers.getField(rec, "recorder");
		ShadowMediaRecorder mic = shadowOf(recorder);
		// The path is the app's data folder, then localdata/r/w/, then the idActivity value 55 and
		// the name parameter.
		File take = new File(app.dataFolder + "localdata/r/w/55/take1.m4a");
		assertEquals(take.getAbsolutePath(), mic.getOutputPath());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, mic.getState());
		// maxsecs=30 from the URL becomes 30 × 1000 = 30000 ms.
		assertEquals(30000, mic.getMaxDuration());
		assertFalse(rec.findViewById(IdRes.button_save).isEnabled());

		// The microphone fills the file; the recorder reports the 30 s limit.
		byte[] sound = {9, 8, 7, 6, 5};
		// These bytes are compared later with the upload body, proving the file on disk is what
		// gets sent.
		Files.write(take.toPath(), sound);
		// The player is told this path lasts 30000 ms, which the window later shows as 00:30.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(rec, Uri.parse(take.getAbsolutePath())), new ShadowMediaPlayer.MediaInfo(30000, 0));
		// Calling the info listener directly plays the recorder's side; the activity must react by
		// releasing the recorder and showing the max-duration dialog.
		mic.getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, mic.getState());
		assertEquals(rec.getString(StringRes.record_max_duration_reached),
				((TextView) ShadowDialog.getLatestDialog().findViewById(IdRes.dialogMessage)).getText().toString());
		// The duration label is filled asynchronously, so it is awaited rather than asserted at
		// once.
		TestSupport.await(() -> "00:30".equals(((TextView) rec.findViewById(IdRes.audio_duration)).getText().toString()));
		assertEquals(View.VISIBLE, rec.findViewById(IdRes.audio_play).getVisibility());

		// Saving is possible now that the recording has stopped; the click uploads the file and
		// finishes the recorder.
		rec.findViewById(IdRes.button_save).performClick();
		assertTrue(rec.isFinishing());
		assertArrayEquals(sound, platform.lastUpload("/LMS/uploadAudio.php").bytes());
		assertEquals("take1.m4a", platform.lastUpload("/LMS/uploadAudio.php").filename());
		String callback = shadowOf(rec).getResultIntent().getStringExtra("jscallback");
		// The callback is audioSaved with id 7 and a stored name of the form
		// u101-digits-take1.m4a; the digits vary, so only the shape is matched.
		assertTrue(callback, callback.matches("audioSaved\\(7,\"u101-\\d+-take1\\.m4a\"\\)"));

		// Hands the recorder's result to the window as the system would when it finishes, using
		// the intent captured in setUp.
		shadowOf(window).receiveResult(started.intent, shadowOf(rec).getResultCode(), shadowOf(rec).getResultIntent());
		assertEquals(Activity.RESULT_OK, shadowOf(rec).getResultCode());
		assertEquals(callback, shadowOf(webView(window)).getLastEvaluatedJavascript());
	}

	@Test
	public void leavingWhileRecordingFreesTheMicrophoneAndTheTimer() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// The controller is kept so the lifecycle can be driven all the way to destroy.
		ActivityController<RecordAudioActivity> controller = Robolectric.buildActivity(RecordAudioActivity.class, started.intent).setup();
		RecordAudioActivity rec = controller.get();
		rec.findViewById(IdRes.record_start).performClick();
		MediaRecorder recorder = ReflectionHelpers.getField(rec, "recorder");
		// The timer thread is read before leaving, since it must have ended once the activity is
		// destroyed.
		Thread timer = ReflectionHelpers.getField(rec, "timerThread");
		rec.onBackPressed();
		// Back is followed by pause, stop and destroy, so the microphone must be released by
		// whichever of these steps does it.
		controller.pause().stop().destroy();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
		// join waits at most one second; a thread still alive after that fails the test.
		timer.join(1000);
		assertFalse(timer.isAlive());
	}

	@Test
	public void refusedMicrophoneShowsMessageAndCancelReturnsNothing() {
		shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
		RecordAudioActivity rec = recorderWindow();
		rec.findViewById(IdRes.record_start).performClick();
		ShadowActivity.PermissionsRequest asked = shadowOf(rec).getLastRequestedPermission();
		// The activity asks with request code 2, and the results below are sent back with that
		// same code.
		assertEquals(2, asked.requestCode);
		// The denial is delivered by hand because Robolectric does not answer permission requests
		// itself.
		rec.onRequestPermissionsResult(2, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
		AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(rec.getString(StringRes.audioPermissionDeniedMessage), shadowOf(denied).getMessage().toString());
		// A refused permission leaves the recorder unmade.
		assertNull(ReflectionHelpers.getField(rec, "recorder"));
		// Refused once more while Android offers an explanation: the rationale, whose accept asks again.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
		// The same denial now leads to the rationale dialog instead, because
		// shouldShowRequestPermissionRationale returns true.
		rec.onRequestPermissionsResult(2, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
		AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(rec.getString(StringRes.audioPermissionRationaleMessage), shadowOf(rationale).getMessage().toString());
		rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets any work posted by the button run before the check.
		TestSupport.idleMain();
		// A different request object proves that a fresh permission request was made.
		assertNotSame(asked, shadowOf(rec).getLastRequestedPermission());
		assertEquals(2, shadowOf(rec).getLastRequestedPermission().requestCode);

		rec.findViewById(IdRes.button_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(rec).getResultCode());
		// Cancelling returns an empty callback string rather than leaving the extra out.
		assertEquals("", shadowOf(rec).getResultIntent().getStringExtra("jscallback"));
		shadowOf(window).receiveResult(started.intent, Activity.RESULT_CANCELED, shadowOf(rec).getResultIntent());
		// String.valueOf turns a null last script into "null", so the check holds whether nothing
		// or something else was evaluated.
		assertFalse(String.valueOf(shadowOf(webView(window)).getLastEvaluatedJavascript()).startsWith("audioSaved"));
	}
}
