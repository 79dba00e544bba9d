/*
 * Builds the intent for picking or capturing media. It also holds small unrelated helpers for
 * dates, comma lists and size labels. createChooserIntent offers a file picker, plus camera, video
 * and audio capture when the matching permission is granted. When it adds the photo option, it
 * creates the target file URI and stores it in pendingImageUri, so a caller reads
 * getPendingImageUri only after that call. An instance comes from the lazy getInstance, but the
 * constructor is public, and a separately built instance has its own pendingImageUri.
 */
package com.pelvilio.base.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import com.pelvilio.base.StringRes;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.log.DebugLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MediaCaptureHelper {

    private static MediaCaptureHelper instance;
    /**
     * Written only by createChooserIntent. A later call without camera permission leaves the
     * previous value in place.
     */
    private Uri pendingImageUri;

    //Config
    private final int     videoQuality = 0;
    /**
     * 10485760 is 10 × 1024 × 1024 bytes. It is passed to the audio recorder as EXTRA_MAX_BYTES.
     */
    private final long    maxAudioBytes = 10485760; // -> 10 MB
    private final long    maxVideoBytes = 52428600; // -> 50 MB
    private final int     maxVideoDurationSeconds = 60; // -> 60 Segundos


    public static MediaCaptureHelper getInstance() {

        if (instance == null) {
            instance = new MediaCaptureHelper();
        }
        return instance;
    }

    public MediaCaptureHelper()
    {
        pendingImageUri = null;
    }

    //Create a temporary image file and return its uri
    public Uri createImageUri()
    {
        // Needs a current activity. The file sits in the app's own external files folder under
        // "tmp".
        Activity activity = BlinkApp.getInstance().getCurrentActivity();
        // The name has second resolution, so two calls in the same second produce the same file
        // name.
        String imageFileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File storageDir = new File(activity.getExternalFilesDir(null) ,"tmp");

        if (!storageDir.exists())
            storageDir.mkdirs();

        File cameraImage = new File(storageDir, "BL_" + imageFileName + ".jpg");

        // UrlHelper turns the file into the URI given to the camera app as its output target.
        Uri cameraFileUri = UrlHelper.getFileUri(activity, cameraImage);
        DebugLog.debug("create uriImageUpload: "+cameraFileUri);

        return cameraFileUri;
    }

    /**
     * month follows Calendar's zero-based numbering, so 0 is January and 11 is December. Hour,
     * minute and second keep the current time of day from getInstance, in the default time zone.
     * The division truncates milliseconds.
     */
    public long toEpochSeconds(int year, int month, int day)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * A null input gives an empty ArrayList. Otherwise the result is a fixed-size Arrays.asList
     * view, and calling add on it throws. For example, "a , b,c" gives [a, b, c], "a," gives [a]
     * because split drops trailing empty strings, and "" gives [""].
     */
    public List splitCommaList(String arg)
    {
        List result = new ArrayList();

        if(arg == null)
            return result;

        try{

            result = Arrays.asList(arg.split("\\s*,\\s*"));

        }catch (Exception e){
            DebugLog.error(" Error parsing String to List" + e.getMessage());
        }
        DebugLog.debug("----> result getAsListSeparatedByComma:" + result);
        return result;
    }



    public Intent createChooserIntent(){
        Activity activity = BlinkApp.getInstance().getCurrentActivity();

        // Create file chooser intent
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("*/*");

        // Add environment intents if permission is granted
        ArrayList<Intent> extraIntents = new ArrayList<Intent>();
        //creo la imagen y su uri solo si hay permisos de camara
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
        == PackageManager.PERMISSION_GRANTED) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            //generate a temporary url for the file snapshot
            pendingImageUri = createImageUri();
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, pendingImageUri);
            extraIntents.add(takePictureIntent);
        }

        // Video capture uses the same CAMERA check as the photo option, so both options are
        // offered together or not at all.
        if (ContextCompat.checkSelfPermission(activity,android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        {
            Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // MediaStore reads 0 as the low-quality setting on its 0/1 scale.
            takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, videoQuality);
            takeVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, maxVideoBytes);
            takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT,maxVideoDurationSeconds);

            extraIntents.add(takeVideoIntent);
        }

        if (ContextCompat.checkSelfPermission(activity,Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
        {
            Intent audioIntent = new Intent(android.provider.MediaStore.Audio.Media.RECORD_SOUND_ACTION);
            audioIntent.putExtra(MediaStore.Audio.Media.EXTRA_MAX_BYTES,maxAudioBytes);
            extraIntents.add(audioIntent);
        }


        // Build chooser
        Intent chooserIntent = new Intent();
        chooserIntent.setAction(Intent.ACTION_CHOOSER);

        // EXTRA_INTENT is the main picker, and EXTRA_INITIAL_INTENTS adds the capture options.
        // That array is empty when no permission is granted.
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toArray(new Intent[0]));
        chooserIntent.putExtra(Intent.EXTRA_TITLE, StringRes.chooserTitle);

        return chooserIntent;
    }

    public Uri getPendingImageUri()
    {
        return pendingImageUri;
    }


    /**
     * Uses decimal units. For 1536, exp = floor(ln 1536 / ln 1000) = 1, so the result is "1.5 kB".
     * Any size under 1000, including negative ones, gives "n B". String.format uses the default
     * locale, so the decimal separator can be a comma.
     */
    public String formatFileSize(long size) {
        if(size < 1000) return size+" B";
        int exp = (int) (Math.log(size) / Math.log(1000));
        return String.format("%.1f %sB", size / Math.pow(1000, exp), "kMGTPE".charAt(exp-1) + "");
    }



}
