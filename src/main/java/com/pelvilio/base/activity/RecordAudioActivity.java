/*
 * Records a microphone clip into a per-activity folder, plays it back, and returns a JavaScript
 * callback string in the result intent. Intent extras supply the file name, upload script,
 * duration limit and callback. The start button builds a MediaRecorder. The stop button and the
 * recorder's max-duration event both end in finalizeRecording, which releases the recorder and
 * replays the take. Save uploads the file when online and returns RESULT_OK, and cancel deletes
 * the file and returns RESULT_CANCELED. A background thread animates the timer dots until
 * stopTimer interrupts it.
 */
package com.pelvilio.base.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelvilio.base.IdRes;
import com.pelvilio.base.LayoutIds;
import com.pelvilio.base.StringRes;
import com.pelvilio.base.StyleRes;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.helpers.DisplayHelper;
import com.pelvilio.base.helpers.PermissionHelper;
import com.pelvilio.base.helpers.UrlHelper;
import com.pelvilio.base.http.HttpRequestTask;
import com.pelvilio.base.log.DebugLog;

import java.io.File;
import java.io.IOException;

public class RecordAudioActivity extends BaseActivity
{
	
	/**
	 * Absolute path of the single output file, set in onCreate before any button can act. Each new
	 * take first deletes the old file at this path.
	 */
	private String outputPath = null;
	private String fileName, scriptName;
	
	private int maxDurationMs;

	private String callbackName, callbackId, activityId;

	private ImageView startButton, stopButton;
	private Button cancelButton, saveButton;
	/**
	 * Non-null only while a take is in progress. Every path that releases it also sets it back to
	 * null.
	 */
	private MediaRecorder recorder;
	
	private int defaultMaxSeconds = 5;
	
	private final String[] permissions = new String[] { Manifest.permission.RECORD_AUDIO };
    private final String logTag = "RecordAudio: ";
	
	/**
	 * Null when no animation is running. This is how startTimerAnimation avoids starting a second
	 * thread.
	 */
	private Thread timerThread;

    /**
     * Listener Method which is triggered by the Recorder when maximum duration is reached,
     */
    private MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder recorder, int what, int extra) {

            // Only the max-duration notice is acted on, and other info codes are ignored. Reaching
            // the limit shows a notice and then ends the take as the stop button would.
            if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                showErrorDialog(StringRes.record_max_duration_reached);
                finalizeRecording();
            }
        }

    };

    private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mediaRecorder, int what, int extra) {
            // Every recorder error code shows the same start-error message.
            showErrorDialog(StringRes.record_start_error);
        }
    };

	private void showErrorDialog(int message_id)
	{
		// Kept in the shared dialog field so that dismissDialog can close it when the OK button is
		// tapped.
		dialog = BlinkApp.createMessageDialog(this, getString(StringRes.error_title), getString(message_id), getString(StringRes.button_ok), new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismissDialog();
			}
		}, null, null);
	}
	
	private void cancelAndFinish()
	{
		// Deleting first means a cancelled take leaves no file behind. The empty jscallback extra
		// gives the caller nothing to run.
		deleteRecordedFile();

		Intent intent = new Intent();
		intent.putExtra("jscallback", "");
		setResult(RESULT_CANCELED, intent);		
		
		releaseAudioPlayer();
		finish();		
	}
	
	private void deleteRecordedFile()
	{
		File output = new File(outputPath);
		if (output.exists())
		{
			if (!output.delete()) 
				DebugLog.error("Deleting recorded file:" + output.getAbsolutePath());
		}
	}
	
	private void dismissDialog()
	{
		if (dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
			dialog = null;
		}
	}

	private void saveRecording()
	{
		File output = new File(outputPath);
		
		// A missing or zero-length file means nothing was captured, so no upload is attempted.
		if (!output.exists() || output.length() == 0)
			showErrorDialog(StringRes.record_empty);
		else
		{
			String fileName = getUploadedName(output);
			
			if (fileName == null)
			{
				DebugLog.error("Error saving recorded sound in response, with filename:" + fileName);
				showErrorDialog(StringRes.record_save_error);
			}
			else
			{
				// Builds name(id,"file"). For callbackName onSaved, callbackId 7 and file a.m4a
				// the result is onSaved(7,"a.m4a"). Only the file name is escaped.
				String callback = this.callbackName + "(" + this.callbackId + ",\"" + escapeJsString(fileName) + "\")";
				releaseAudioPlayer();
				
				Intent intent = new Intent();
				intent.putExtra("jscallback", callback);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}
	
	private static String escapeJsString(String value)
	{
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\'': sb.append("\\'"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				default:
					if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>')
					{
						String hex = Integer.toHexString(c);
						sb.append("\\u");
						// Left-pads the hex digits to four, so "3c" becomes "003c".
						for (int k = hex.length(); k < 4; k++)
							sb.append('0');
						sb.append(hex);
					}
					else
						sb.append(c);
			}
		}
		return sb.toString();
	}

	private String createOutputPath()
	{
		// Recordings are grouped by the idActivity extra under dataFolder/localdata/r/w/. mkdirs
		// also creates any missing parent folders.
		String path = BlinkApp.getInstance().dataFolder + "localdata/r/w/" + activityId + "/";
		File folder = new File(path);
		folder.mkdirs();

		File output = new File(folder, fileName);
		return output.getAbsolutePath();
	}

	private void stopTimer()
	{
		if (timerThread != null)
		{
			// The interrupt wakes the thread from its sleep, and its catch returns, which ends the
			// loop.
			timerThread.interrupt();
			timerThread = null;
		}

		LinearLayout layoutTimer = (LinearLayout)findViewById(IdRes.layout_timer);
			
		if (layoutTimer != null)
			layoutTimer.setVisibility(View.GONE);
	}

	private void showTimerText(final CharSequence text)
	{
		// The timer thread calls this off the main thread, so the text change is posted to the UI
		// thread.
		runOnUiThread(new Runnable() {
			public void run() 
			{
				if (findViewById(IdRes.timer_value) != null)
					((TextView)findViewById(IdRes.timer_value)).setText(text);
			}
		});
	}
	
	private void startTimerAnimation()
	{
		LinearLayout layoutTimer = (LinearLayout)findViewById(IdRes.layout_timer);
		
		if (layoutTimer != null)
		{
			layoutTimer.setVisibility(View.VISIBLE);
			
			if (timerThread == null)
			{
				timerThread = new Thread()
				{
					// Runs until interrupted by stopTimer()
					@Override
				    public void run() 
				    {
				        // Shows ".", "..", "..." for 125 ms each, so a full cycle takes 375 ms.
				        while (true)
				        {
				        	showTimerText(".");
						    try {
								Thread.sleep(125);
							} catch (InterruptedException e) {
								return;
							}

				        	showTimerText("..");
						    try {
								Thread.sleep(125);
							} catch (InterruptedException e) {
								return;
							}

				        	showTimerText("...");
						    try {
								Thread.sleep(125);
							} catch (InterruptedException e) {
								return;
							}
				        }
				    }
				};
				
				timerThread.start();
			}
		}
	}

	private String uploadRecording(File output)
	{
		String response = null;
		String urlAddress = UrlHelper.buildUrl(scriptName, true);
		
		ProgressDialogHelper progressDialog = new ProgressDialogHelper(this);
		progressDialog.start("", getResources().getString(StringRes.uploading), 0);
		
		try
		{
			// Returns the server's response text. The progress dialog is cancelled on both the
			// exception path and the normal path.
			response = HttpRequestTask.uploadFile(urlAddress, 200, output, progressDialog, null);
		}
		catch (Exception e)
		{
			DebugLog.error("Error uploading recorded sound:" + e.getMessage());
			progressDialog.cancel();
			
			return null;
		}

		DebugLog.verbose("Record Audio uploaded, response:" + response);
		progressDialog.cancel();
		
		return response;
	}

	private String getUploadedName(File output)
	{
		String originalFilename = output.getName();
		
		if (BlinkApp.getInstance().isConnected())
		{	
			String response = uploadRecording(output);
			// A response that starts with OK has the stored name after those two letters, so
			// OKclip.m4a yields clip.m4a. Being offline, a failed upload or any other response
			// falls back to the local file name.
			if (response != null && response.startsWith("OK"))
				return response.substring(2);
		}
		
		return originalFilename;
	}
	
	public void finalizeRecording()
    {
        try {
            // Restores the idle button state before the stop call, so the buttons reset even if
            // stop throws.
            cancelButton.setEnabled(true);
            saveButton.setEnabled(true);
            stopButton.setVisibility(View.INVISIBLE);
            startButton.setVisibility(View.VISIBLE);

            stopTimer();

            // MediaRecorder.stop throws in a wrong state or when no valid audio was captured; the
            // catch below reports it and releases the recorder.
            recorder.stop();
            recorder.release();

            recorder = null;

            File file = new File(outputPath);
            // Plays the new take back through audioPlayer.
            initAudioPlayer();
            audioPlayer.applyTheme();

            if (audioPlayer != null) {
                audioPlayer.play(Uri.parse(file.getAbsolutePath()), false);
            }
        }
        catch(Exception e)
        {
            DebugLog.error("Save Audio Stop:" + e.getMessage());
            showErrorDialog(StringRes.record_stop_error);
            // The recorder is released on failure as well, so the microphone is freed, and null
            // marks it idle.
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		if (DisplayHelper.isTablet())
        {
            // On tablets other than API level 26 (Android 8.0), the dialog theme and landscape
            // lock are applied before setContentView.
            if(Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                this.setTheme(StyleRes.record_audio_theme);
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }

		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		
		fileName = getIntent().getStringExtra("name");
		scriptName = getIntent().getStringExtra("script");
		// The limit passed to setMaxDuration. The maxsecs extra is multiplied by 1000, so the
		// default of 5 gives 5000 ms.
		maxDurationMs = getIntent().getIntExtra("maxsecs", defaultMaxSeconds) * 1000;
		
		callbackName = getIntent().getStringExtra("callback");
		callbackId = getIntent().getStringExtra("id");
		activityId = getIntent().getStringExtra("idActivity");

		setContentView(LayoutIds.activity_record_audio);

		// Touching outside the window does not close it, so the user has to choose save or cancel.
		this.setFinishOnTouchOutside(false);
		  
		// Depends on the name and idActivity extras read above, so it must run after them.
		outputPath = createOutputPath();

		startButton = (ImageView)findViewById(IdRes.record_start);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				DebugLog.info(logTag +"Before recording audio, check that the app has the necessary permission");
				// Without RECORD_AUDIO permission the tap only requests it, with request code 2,
				// which onRequestPermissionsResult matches. Recording starts on a later tap.
				if (ContextCompat.checkSelfPermission(RecordAudioActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(RecordAudioActivity.this, permissions, 2);
					return;
				}
                start(v);
            }
		});

		stopButton = (ImageView)findViewById(IdRes.record_stop);
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stop(v);
			}
		});

		saveButton = (Button)findViewById(IdRes.button_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveRecording();
			}
		});  
		
		cancelButton = (Button)findViewById(IdRes.button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelAndFinish();
			}
		});
		
		// Initial state: only the start control is visible.
		stopButton.setVisibility(View.INVISIBLE);
    }

	@Override
	protected void onDestroy()
	{
		// Leaving while recording ends the timer and frees the microphone.
		stopTimer();
		if (recorder != null)
		{
			recorder.release();
			recorder = null;
		}
		super.onDestroy();
	}

	//
	// Called when the user answers the permission request,
	// in other words, when the user clicks "allow" or "deny" 
	//
	// {requestCode} Is the integer previously sent in "requestPermissions"
	// {permissions} contains the requested permissions
	// {grantResults} contains the result for each requested permission
	//
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 2: { // Integer previously sent in "requestPermissions"
				// An empty grantResults means the request was interrupted. Both that and a denial
				// lead to a new request through PermissionHelper. A grant is only logged, so the
				// user taps start again.
				if (grantResults.length == 0 || grantResults[0] !=
						PackageManager.PERMISSION_GRANTED) {
					DebugLog.debug(logTag + "Permission has been denied by user");
					// If the permission isn't granted,
					// ask for the required permission again
					PermissionHelper.requestAudioPermission(RecordAudioActivity.this,2,true);
				} else {
					DebugLog.debug(logTag + "Permission has been granted by user");
				}
				return;
			}
			default:
			// "requestCode" doesn't match
			// "requestPermissions" requested
		}
	}

	@Override
	protected View getContentView() {
		return null;
	}

	@Override
	public void refreshContent() {

	}

	public void start(View view) 
    {
		// Disable cancel button and the save button too while recording.
		// They are enabled once more when recording stops or fails to start.
		cancelButton.setEnabled(false);
		saveButton.setEnabled(false);
		
        try 
        {
			// Stops any playback and removes the previous take, so the new recording starts with
			// no old file.
			releaseAudioPlayer();
			deleteRecordedFile();

			recorder = new MediaRecorder();
            // MediaRecorder needs this order: source, format, encoder, output file and limit, then
            // prepare and start. Calls out of order throw IllegalStateException, which the first
            // catch handles.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

			recorder.setOnInfoListener(infoListener);

            recorder.setOnErrorListener(errorListener);
            
            recorder.setOutputFile(outputPath);
            recorder.setMaxDuration(maxDurationMs);

			recorder.prepare();
			recorder.start();   
		} 
		catch (IllegalStateException e) 
		{
			DebugLog.error("Save Audio Start 1:" + e.getMessage());
			showErrorDialog(StringRes.record_start_error);

			// Re-enable cancel and save buttons in order to let use try again.
			cancelButton.setEnabled(true);
			saveButton.setEnabled(true);
			return;
		} 
		catch (IOException e) 
		{
			DebugLog.error("Save Audio Start 2:" + e.getMessage());
			showErrorDialog(StringRes.record_start_error);
			// Re-enable cancel and save buttons in order to let use try again.
			cancelButton.setEnabled(true);
			saveButton.setEnabled(true);
			return;
		}
		catch (Exception e)
		{
			DebugLog.error("Save Audio Start 3:" + e.getMessage());
			showErrorDialog(StringRes.record_start_error);
			// Re-enable cancel and save buttons in order to let use try again.
			cancelButton.setEnabled(true);
			saveButton.setEnabled(true);
			return;
		}
		// Recording started succesfully, let's show the stop button.
		startButton.setVisibility(View.INVISIBLE);
        stopButton.setVisibility(View.VISIBLE);

        startTimerAnimation();
    }

    public void stop(View view) 
    {
    	finalizeRecording();
    }
}
