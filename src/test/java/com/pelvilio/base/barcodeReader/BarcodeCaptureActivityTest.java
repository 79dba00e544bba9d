/*
 * Tests the QR scanner a web window opens for result. openScanner navigates the window to the
 * openQR REST address, checks the for-result intent and its extras, and builds
 * BarcodeCaptureActivity from it. detect reaches the detector inside the activity's camera source
 * and feeds a Barcode straight to the processor the activity installed. returnToWindow hands the
 * finished scanner's result to the window, which then either opens the scanned page through the
 * local server with the session or does nothing. Further tests cover a pinch before the camera
 * permission and the path of preview frames from camera to detector.
 */
package com.pelvilio.base.barcodeReader;

import static com.pelvilio.TestSupport.navigate;
import static com.pelvilio.TestSupport.openWindow;
import static com.pelvilio.TestSupport.webView;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.SparseArray;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.pelvilio.TestSupport;
import com.pelvilio.base.IdRes;
import com.pelvilio.base.activity.Webview2Activity;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.http.HttpRequestTask;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

/** The page's /rest/openQR scanner: a detected code ends it, and the window acts on the result. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeCaptureActivityTest {

	private BlinkApp app;
	private Webview2Activity window;
	/**
	 * The intent the scanner was started with, kept so its result can be passed back to the
	 * window.
	 */
	private Intent scannerIntent;

	@Rule
	public final ExternalResource signedIn = TestSupport.signedIn();

	@Before
	public void openWindowSignedIn() throws Exception {
		app = BlinkApp.getInstance();
		window = openWindow(app.getLocalServerUrl() + "/LMS/home_.htm");
	}

	/** The page asks for the scanner; it starts for result 9001 with its extras. */
	private BarcodeCaptureActivity openScanner() {
		navigate(window, "http://127.0.0.1:53456/rest/openQR");
		IntentForResult started = shadowOf(window).getNextStartedActivityForResult();
		assertEquals(BarcodeCaptureActivity.class.getName(), started.intent.getComponent().getClassName());
		// Request code 9001 is the code the scanner's result must come back with.
		assertEquals(9001, started.requestCode);
		assertTrue(started.intent.getBooleanExtra("AutoFocus", false));
		assertFalse(started.intent.getBooleanExtra("UseFlash", true));
		// The same intent also sits in the plain started list; taking it here means later
		// getNextStartedActivity calls see only what the result causes.
		scannerIntent = shadowOf(window).getNextStartedActivity();
		assertSame(started.intent, scannerIntent);
		return Robolectric.buildActivity(BarcodeCaptureActivity.class, started.intent).setup().get();
	}

	/**
	 * The device's part: Play Services decodes a frame and the detector hands the code to its
	 * processor, the one the activity set on it.
	 */
	@SuppressWarnings("unchecked")
	private static void detect(BarcodeCaptureActivity scanner, int valueFormat, String value) throws Exception {
		// The detector is read by reflection from the activity's cameraSource field, so both field
		// names are part of what this helper relies on.
		Detector<Barcode> detector = ReflectionHelpers.getField(ReflectionHelpers.getField(scanner, "cameraSource"), "detector");
		Detector.Processor<Barcode> processor = null;
		// The processor is found by its field type on Detector, not by name; if no field matches,
		// processor stays null.
		for (Field f : Detector.class.getDeclaredFields()) {
			if (f.getType() == Detector.Processor.class) {
				f.setAccessible(true);
				processor = (Detector.Processor<Barcode>) f.get(detector);
			}
		}
		Barcode code = new Barcode();
		code.format = Barcode.QR_CODE;
		code.valueFormat = valueFormat;
		code.rawValue = code.displayValue = value;
		// The four corners outline a 200 by 200 square from (100,100) to (300,300), giving the
		// code a place in the frame.
		code.cornerPoints = new Point[]{new Point(100, 100), new Point(300, 100), new Point(300, 300), new Point(100, 300)};
		SparseArray<Barcode> items = new SparseArray<>();
		items.put(0, code);
		// The detections are passed with the detector marked operational, the third argument true.
		processor.receiveDetections(new Detector.Detections<>(items, new Frame.Metadata(), true));
		// Idling lets the activity's reaction run before the caller checks the result.
		TestSupport.idleMain();
	}

	/** The scanner's result handed back to the window, as the system does when it finishes. */
	private void returnToWindow(BarcodeCaptureActivity scanner) {
		// A result is handed over only for a scanner that has already finished itself.
		assertTrue(scanner.isFinishing());
		shadowOf(window).receiveResult(scannerIntent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
	}

	@Test
	public void scannedPageCodeOpensThePageAfterCameraPermission() throws Exception {
		BarcodeCaptureActivity scanner = openScanner();
		// First use: the camera permission is asked, and the camera source is made once it is given.
		assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// The permission is both granted in the shadow and reported to the activity, so its own
		// check and the callback agree; the request code 9001 is reused.
		scanner.onRequestPermissionsResult(9001, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});

		// The scanned address is under the app's base URL, which makes the window treat it as one
		// of its own pages.
		String page = app.getBaseUrl() + "/coursePlayer/clases2.php?idclase=7&idcurso=11&_qr=1";
		detect(scanner, Barcode.URL, page);
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		assertEquals(page, shadowOf(scanner).getResultIntent().getStringExtra("url_from_qr"));

		returnToWindow(scanner);
		Intent opened = shadowOf(window).getNextStartedActivity();
		assertEquals(Webview2Activity.class.getName(), opened.getComponent().getClassName());
		// the app's pages go through its local server, with the session
		String url = opened.getStringExtra("url");
		// The base URL is replaced by the local server's, the original query is kept, and further
		// parameters follow after the added &.
		assertTrue(url, url.startsWith(app.getLocalServerUrl() + "/coursePlayer/clases2.php?idclase=7&idcurso=11&_qr=1&"));
		assertTrue(url, url.contains("IDSESSIONDIRECT=tk101ana"));
		assertEquals(url, shadowOf(webView(openWindow(opened))).getLastLoadedUrl());
		// Fetching the rewritten address returns the course page's content.
		assertTrue(HttpRequestTask.getString(url, 7).contains("<h1>Unit 1: Cells</h1>"));
	}

	@Test
	public void codeThatIsNotAUrlClosesTheScannerWithNothingToDo() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		BarcodeCaptureActivity scanner = openScanner();
		// A TEXT code is not taken as an address, even though its content is readable.
		detect(scanner, Barcode.TEXT, "Unit 1: Cells");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
		returnToWindow(scanner);
		// Nothing is started after the cancelled result.
		assertNull(shadowOf(window).getNextStartedActivity());
	}

	@Test
	public void pinchBeforeTheCameraPermissionKeepsTheScannerOpen() {
		BarcodeCaptureActivity scanner = openScanner();
		ScaleGestureDetector pinch = ReflectionHelpers.getField(scanner, "scaleDetector");
		// Ending a pinch before the camera source exists must not close the scanner.
		shadowOf(pinch).getListener().onScaleEnd(pinch);
		assertFalse(scanner.isFinishing());
	}

	@Test
	public void cameraPreviewFramesGoToTheDetector() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		// A back camera mounted at 90 degrees is registered as camera 0 so the camera source can
		// open it.
		ShadowCamera.addCameraInfo(0, back);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		BarcodeCaptureActivity scanner = openScanner();
		// the preview's surface comes up: the camera opens and previews
		SurfaceView surface = (SurfaceView) ((ViewGroup) scanner.findViewById(IdRes.camera_preview)).getChildAt(0);
		// Robolectric does not bring the surface up, so each registered callback is told directly
		// that it was created.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		Object source = ReflectionHelpers.getField(scanner, "cameraSource");
		Camera camera = ReflectionHelpers.getField(source, "camera");
		assertTrue(shadowOf(camera).isPreviewing());

		// a preview frame reaches the detector, turned upright by the camera's orientation
		AtomicReference<Frame.Metadata> frame = new AtomicReference<>();
		// The processor is replaced by one that only records the frame metadata it receives.
		ReflectionHelpers.<Detector<Barcode>>getField(source, "detector").setProcessor(new Detector.Processor<Barcode>() {
			public void release() {
			}

			public void receiveDetections(Detector.Detections<Barcode> detections) {
				frame.set(detections.getFrameMetadata());
			}
		});
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A buffer of width × height × 3 / 2 bytes, the NV21 size, is delivered as one preview
		// frame.
		shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		TestSupport.await(() -> frame.get() != null);
		// At 90 degrees the frame's sides are swapped, so for example a preview 640 wide and 480
		// high reaches the detector as 480 wide and 640 high.
		assertEquals(size.height, frame.get().getWidth());
		assertEquals(size.width, frame.get().getHeight());
	}
}
