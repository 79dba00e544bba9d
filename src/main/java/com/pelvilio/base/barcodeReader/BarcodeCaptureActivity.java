/*
 * Scans barcodes with the camera and hands a result back to the calling activity. onCreate reads
 * the AutoFocus and UseFlash extras and builds the camera source at once if the camera permission
 * is already granted, otherwise after the permission callback. onResume starts the preview,
 * onPause stops it, and onDestroy releases it. Barcodes reported through the BarcodeListener
 * callback are logged by type, and only URLs set a result, under "url_from_qr", before the
 * activity finishes. A single tap instead returns the tapped or nearest barcode under "Barcode",
 * and a pinch zooms the camera when the gesture ends.
 */
package com.pelvilio.base.barcodeReader;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelvilio.base.IdRes;
import com.pelvilio.base.LayoutIds;
import com.pelvilio.base.StringRes;
import com.pelvilio.base.Drawables;
import com.pelvilio.base.barcodeReader.ui.camera.CameraSource;
import com.pelvilio.base.barcodeReader.ui.camera.CameraSourcePreview;
import com.pelvilio.base.barcodeReader.ui.camera.GraphicOverlay;
import com.pelvilio.base.config.AppConfig;
import com.pelvilio.base.helpers.PermissionHelper;
import com.pelvilio.base.log.DebugLog;
import com.pelvilio.base.styles.StyleFactory;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.List;

/**
 * Activity that scans barcodes with the camera.
 */
public final class BarcodeCaptureActivity extends AppCompatActivity implements BarcodeGraphicTracker.BarcodeListener {

    /**
     * Stays null until the permission is granted and the source is built, and goes back to null if
     * starting it fails. Zoom and start both check for that.
     */
    private CameraSource cameraSource;//Camera source
    private CameraSourcePreview preview;
    private GraphicOverlay overlay;

    private ScaleGestureDetector scaleDetector;//Handles Scale & Tap gestures
    /**
     * Both detectors are fed every touch by onTouchEvent, so they are created in onCreate whatever
     * the permission state.
     */
    private GestureDetector gestureDetector;

    /**
     * The same request code is also passed to the Play services error dialog in startCameraSource.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 9001;//integer id for camera request
    private final String[] permissions = new String[]{Manifest.permission.CAMERA};//permissions required

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be set before the action bar setup and the findViewById calls below.
        setContentView(LayoutIds.activity_barcode_capture);

        setupActionBar();

        // Take a reference to the camera and overlay objects
        preview = (CameraSourcePreview) findViewById(IdRes.camera_preview);
        overlay = (GraphicOverlay) findViewById(IdRes.graphic_overlay);

        // Take the properties of the flash and auto-focus from the Intent
        boolean autoFocus = getIntent().getBooleanExtra("AutoFocus", false);
        // Both default to false when the extras are absent, which leads to null focus and flash
        // modes in the builder.
        boolean useFlash = getIntent().getBooleanExtra("UseFlash", false);

        // Check the required for permissions for the camera
        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // Without the permission, no camera source exists yet. The grant branch of
        // onRequestPermissionsResult creates it later.
        if (rc == PackageManager.PERMISSION_GRANTED) {
            createCameraSource(autoFocus, useFlash);
        } else {
            ActivityCompat.requestPermissions(this, this.permissions, REQUEST_CAMERA_PERMISSION);
        }

        // Handle the taps and pinch/zoom gestures
        gestureDetector = new GestureDetector(this, new TapListener());
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());

        Snackbar.make(overlay, "Tap to capture. Pinch/Stretch to zoom",//FIXME Strings.xml
                Snackbar.LENGTH_LONG).show();
    }

    /**
     * No setBarcodeFormats call is made, so the builder's default set of formats applies.
     */
    private void createCameraSource(boolean autoFocus, boolean useFlash) {
        Context context = getApplicationContext();       

        // Create/set barcode detector for recognizing formats
        BarcodeDetector barcodeDetector =
                new BarcodeDetector.Builder(context).build();
        
        // Create processor and assign to the barcode detector to receive detection results
        BarcodeTracker tracker = new BarcodeTracker(overlay, this);
        // MultiProcessor asks the given factory for a separate tracker for each barcode it
        // detects, so every code on screen gets its own graphic.
        barcodeDetector.setProcessor(new MultiProcessor.Builder(tracker).build());

        // Check detector dependencies are available yet
        if (!barcodeDetector.isOperational()) {
            // The camera source is still built when the detector is not operational. It simply
            // reports no barcodes until its dependencies are available.
            Log.w("Barcode-reader: ", "Detector dependencies are not yet available.");

            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // A null receiver only returns the sticky broadcast, if one is present, so a non-null
            // result means the low-storage condition is currently signalled.
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(BarcodeCaptureActivity.this, StringRes.low_storage_error, Toast.LENGTH_LONG).show();
                Log.w("Barcode-reader: ", getString(StringRes.low_storage_error));
            }
        }

        // Instantiate the camera object to receive video frames
        CameraSource.CameraSourceBuilder cameraBuilder =
                        new CameraSource.CameraSourceBuilder(getApplicationContext(), barcodeDetector)
                        .setFacing(getCameraFacing())
                        .setRequestedPreviewSize(1600, 1024) //FIXME hardcoded
                        .setRequestedFps(15.0f)
                        .setFocusMode(autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null)
                        .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null);

        // The camera is built but not started here. startCameraSource starts it from onResume.
        cameraSource = cameraBuilder.build();
    }

    /**
     * Picks the camera facing: the front camera if the device has one, otherwise the back camera
     */
    private int getCameraFacing() {
        int numberOfCameras = CameraSource.getNumberOfCameras();
        // With no cameras, this returns the same value as the no-front-camera case.
        if (numberOfCameras == 0) {
            // No cameras. End early
            return 0;
        }
        PackageManager packageManager = getPackageManager();
        // The choice rests on the front-camera system feature, not on the camera count. A device
        // with cameras but no declared front camera gets the same value as the back-camera case.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            // The device has a front camera
            return 1;
        }
        // No front camera, return back camera
        return 0;
    }

    /**
     * Returns the tapped barcode, or the one closest to the tap, as the activity result.
     */
    private boolean findBarcodeAt(float rawX, float rawY) {
        // Calculate location of touch on screen (raw) & within the graphic overlay
        int[] location = new int[2];
        // The tap arrives in screen pixels, so the overlay's screen offset is subtracted and the
        // result is divided by its scale factors to reach frame coordinates. For example, rawX 600
        // with the overlay at x 0 and a width factor of 1.5 gives x 400.
        overlay.getLocationOnScreen(location);
        float x = (rawX - location[0]) / overlay.getWidthScaleFactor();
        float y = (rawY - location[1]) / overlay.getHeightScaleFactor();

        Barcode best = null;
        // Squared distances are compared, because skipping the square root keeps the same order.
        float bestDistance = Float.MAX_VALUE;

        // Graphics are checked in the overlay's order, and the first box that contains the tap
        // wins at once through the break.
        for (BarcodeGraphic graphic : (List<BarcodeGraphic>) overlay.getGraphics()) {
            Barcode barcode = graphic.getBarcode();
            // The casts truncate toward zero, so 12.9 is tested as 12.
            if (barcode.getBoundingBox().contains((int) x, (int) y)) {
                best = barcode;
                break;
            }
            // The distance is measured to the box centre. A tap at (100,100) with the centre at
            // (103,104) gives 9 + 16 = 25.
            float dx = x - barcode.getBoundingBox().centerX();
            float dy = y - barcode.getBoundingBox().centerY();
            float dist = (dx * dx) + (dy * dy);
            if (dist < bestDistance) {
                best = barcode;
                bestDistance = dist;
            }
        }

        // best stays null only when the overlay holds no graphics. Otherwise the nearest barcode
        // is returned however far it is from the tap.
        if (best != null) {
            Intent data = new Intent();
            data.putExtra("Barcode", best);
            setResult(CommonStatusCodes.SUCCESS, data);
            finish();
            return true;
        }
        return false;
    }

    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Returns the tapped barcode to the caller, if any.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // When no barcode is found, the result falls back to the superclass's answer.
            return findBarcodeAt(e.getRawX(), e.getRawY()) || super.onSingleTapConfirmed(e);
        }
    }

    /**
     * The zoom is applied once, when the pinch ends, rather than on every scale step.
     */
    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // No camera source before the permission or after a failed start: nothing to zoom.
            if (cameraSource != null) {
                // The factor is passed on as reported. Values above 1 come from spreading the
                // fingers and values below 1 from pinching.
                cameraSource.doZoom(detector.getScaleFactor());
            }
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Returning false makes the detector keep accumulating the gesture instead of updating
            // its previous span, so the factor read in onScaleEnd covers the whole pinch.
            return false;
        }

        @Override public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true accepts the gesture. False would make the detector ignore the rest of
            // it.
            return  true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // The click listener is attached to the item itself, so no onOptionsItemSelected override
        // is needed to close the screen.
        MenuItem dismissIcon = menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, getString(StringRes.close));
        dismissIcon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        dismissIcon.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        dismissIcon.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                finish();
                return true;
            }
        });
        return true;
    }

    //#####ACTIVITY LIFECYCLE#############

    private void setupActionBar() {

        // The style decides whether the bar is hidden. Otherwise it gets an up arrow, a fixed
        // background colour and no title.
        if (StyleFactory.getStyle().isActionBarHidden()) {
            getSupportActionBar().hide();
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(Drawables.home_indicator);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#89d321")));
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the preview here, whereas onPause only stops it so onResume can restart it.
        if (preview != null) {
            preview.release();
        }
    }

    /**
     * Restarts the camera.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Does nothing when no camera source exists yet, for example while the permission request
        // is still open.
        startCameraSource();
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (preview != null) {
            preview.stop();
        }
    }

    /**
     * Passes the touch events to the scale and tap detectors
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Both detectors are called in separate statements before the results are combined, so
        // neither is skipped by short-circuiting and each sees every event.
        boolean scaleHandled = scaleDetector.onTouchEvent(e);
        boolean tapHandled = gestureDetector.onTouchEvent(e);
        return scaleHandled || tapHandled || super.onTouchEvent(e);
    }

    /**
     * Permission request callback method
     * Called when permissions have been granted or denied
     */

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Results for other request codes go to the superclass untouched.
        if (requestCode != REQUEST_CAMERA_PERMISSION) {
            DebugLog.info("Barcode-reader: " + "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty grantResults array, as from an interrupted request, counts as a denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            DebugLog.info("Barcode-reader: " + "Camera permission granted - initialize the camera source");
            // The extras are read again because the values from onCreate were local.
            boolean autoFocus = getIntent().getBooleanExtra("AutoFocus", false);
            boolean useFlash = getIntent().getBooleanExtra("UseFlash", false);
            // The source built here is started by startCameraSource when the activity resumes
            // after the permission dialog.
            createCameraSource(autoFocus, useFlash);
            return;
        }

        DebugLog.debug( "Barcode-reader: " + "Permission has been denied by user");
        // On denial, the permission button is wired up and the permission is requested again
        // through PermissionHelper straight away.
        setupPermissionButton();
        PermissionHelper.requestCameraPermission(this, REQUEST_CAMERA_PERMISSION, true);
    }

    /**
     * Lets the user ask for the camera permission again
     */
    private void setupPermissionButton () {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PermissionHelper.requestCameraPermission(BarcodeCaptureActivity.this, REQUEST_CAMERA_PERMISSION, true);
            }
        };
        // The layout must contain this button, or findViewById returns null here.
        findViewById(IdRes.permission_button).setOnClickListener(listener);
    }

    /**
     * Starts or restarts the camera source, if it exists. If the camera source doesn't exist yet
     * (e.g., because onResume was called before the camera source was created), this will be called
     * again when the camera source is created.
     */
    private void startCameraSource() {
        // First check if the Google play services APK is available
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        // The error dialog is shown, but the method still goes on to try the camera.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, code, REQUEST_CAMERA_PERMISSION);
            dialog.show();
        }

        if (cameraSource != null) {
            try {
                preview.start(cameraSource, overlay);
            } catch (IOException e) {
                Log.e("Barcode-reader: ", "Unable to start camera source.", e);
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    /**
     * Handles a detected barcode and closes the activity
     */
    @Override
    public void onBarcodeScanned(Barcode barcode) {
        // The enum is indexed by ordinal, so AppConfig.BarcodeType order must match the numbering
        // of barcode.valueFormat. A value outside values() throws ArrayIndexOutOfBoundsException.
        AppConfig.BarcodeType type = AppConfig.BarcodeType.values()[barcode.valueFormat];
        // Every branch only logs, except URL. URL is the one type that sets a result, so for any
        // other type the caller receives no data.
        switch (type){
            // An unrecognised code is logged as an error, yet the activity still finishes below.
            case NO_VALUE: DebugLog.error("QR Code not recognized");
                break;
            case TEXT:
                DebugLog.info("QR Code Text type");
                DebugLog.verbose("Text: "+ barcode.displayValue);
                break;
            case URL:
                DebugLog.info("Go to the QR Code Url");
                Intent intent = new Intent();
                // The display value is returned under "url_from_qr" with RESULT_OK.
                intent.putExtra("url_from_qr",barcode.displayValue);
                setResult(Activity.RESULT_OK, intent);
                break;
            case EMAIL:
                DebugLog.info("QR Code Email type");
                DebugLog.verbose("Address: "+ barcode.email.address);
                DebugLog.verbose("Subject: "+ barcode.email.subject);
                DebugLog.verbose("Body: "+ barcode.email.body);
                break;
            case PHONE:
                DebugLog.info("QR Code Phone type");
                DebugLog.verbose("Phone number: " + barcode.phone.number);
                break;
            case SMS:
                DebugLog.info("QR Code SMS type");
                DebugLog.verbose("Phone number: " + barcode.sms.phoneNumber);
                DebugLog.verbose("Message: "+ barcode.sms.message );
                break;
            case WIFI:
                DebugLog.info("QR Code WIFI type");
                DebugLog.verbose("SSID: " + barcode.wifi.ssid);
                // Only whether a password is present is logged, never its value.
                DebugLog.verbose("PASSWORD: " + (barcode.wifi.password != null ? "***" : "null"));
                DebugLog.verbose("ENCRYPTION_TYPE: " + barcode.wifi.encryptionType);
                break;
            case CONTACT_INFO:
                DebugLog.info("QR Code ContactInfo type");
                DebugLog.verbose("Name: " + barcode.contactInfo.name.first);
                DebugLog.verbose("SurName: " + barcode.contactInfo.name.last);
                break;
            case COORDINATES:
                DebugLog.info("QR Code Coordinates type");
                break;
            case CALENDAR_EVENT:
                DebugLog.info("QR Code CalendarEvent type");
                DebugLog.verbose("Description: "+ barcode.calendarEvent.description);
                DebugLog.verbose("Location: "+ barcode.calendarEvent.location);
                DebugLog.verbose("Summary: "+ barcode.calendarEvent.summary);
                // The date fields are logged exactly as the barcode stores them, with no
                // adjustment.
                DebugLog.verbose("Starts YYYY/MM/D: " +
                        barcode.calendarEvent.start.year + "/" +
                        barcode.calendarEvent.start.month + "/"+
                        barcode.calendarEvent.start.day);

                DebugLog.verbose("Ends YYYY/MM/D: " +
                        barcode.calendarEvent.end.year + "/" +
                        barcode.calendarEvent.end.month + "/"+
                        barcode.calendarEvent.end.day);
                break;
            case ISBN:
                DebugLog.info("QR Code ISBN type");
                DebugLog.verbose("ISBN code: "+ barcode.displayValue );
                DebugLog.verbose("Format: "+ barcode.format);
                break;
            case PRODUCT:
                DebugLog.info("QR Code Product type");
                DebugLog.verbose("Product number: "+ barcode.displayValue );
                DebugLog.verbose("Format: "+ barcode.format);
                break;
            case DRIVER_LICENCE:
                DebugLog.info("QR Code DriverLicence type");
                break;
            default:
        }
        // Reached after every type, including default, so each scan reported here ends the
        // activity.
        finish();
    }
}
