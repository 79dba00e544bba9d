/*
 * Wraps the android.hardware.Camera API for the barcode reader. A builder sets facing, preview
 * size, frame rate and focus or flash mode; start then opens the first matching camera and tunes
 * its parameters. A preview callback stores each frame and wakes a dedicated thread, which wraps
 * the frame as a vision Frame and hands it to the detector. cameraLock guards the camera, the
 * pending frame and the active flag, and it is also the monitor the worker waits on. start and
 * stop may alternate, and release also frees the detector.
 */
package com.pelvilio.base.barcodeReader.ui.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Opens a camera (android.hardware.Camera), shows its preview and passes the latest preview frame
 * to the detector on a worker thread. Frames that arrive while the detector is busy are dropped.
 */
public class CameraSource {

    private final Context context;
    private final Detector<?> detector;
    /**
     * Compared with CameraInfo.facing in findCamera; defaults to 0.
     */
    private int facing = 0;
    /**
     * The wanted preview size; closestSize picks the supported size nearest to it.
     */
    private int requestedWidth = 1024;
    private int requestedHeight = 768;
    /**
     * Frames per second; closestFpsRange multiplies it by 1000 to match the camera's range units.
     */
    private float requestedFps = 30.0f;
    private String focusMode;
    private String flashMode;

    /**
     * Guards camera, pendingFrame and active, and is the monitor the worker thread waits on for
     * frames.
     */
    private final Object cameraLock = new Object();
    private Camera camera;
    /**
     * The actual preview size, read back after setParameters; every Frame is built with it.
     */
    private int previewWidth;
    private int previewHeight;
    /**
     * Frame rotation in quarter turns, 0 to 3, set by setRotation.
     */
    private int rotation;
    private Thread processingThread;
    /**
     * Only the latest unprocessed buffer is kept: a new preview frame overwrites it, and the
     * worker takes it and sets it back to null.
     */
    private byte[] pendingFrame;
    /**
     * Once this is false, the worker thread returns at its next check.
     */
    private boolean active;

    /**
     * Builds a CameraSource for a detector. Null focus or flash modes leave the camera default.
     */
    public static class CameraSourceBuilder {
        /**
         * The setters write straight into this instance and build returns that same instance.
         */
        private final CameraSource cameraSource;

        public CameraSourceBuilder(Context context, Detector<?> detector) {
            cameraSource = new CameraSource(context, detector);
        }

        /** 0 = back camera, 1 = front camera */
        public CameraSourceBuilder setFacing(int facing) {
            cameraSource.facing = facing;
            return this;
        }

        public CameraSourceBuilder setRequestedPreviewSize(int width, int height) {
            cameraSource.requestedWidth = width;
            cameraSource.requestedHeight = height;
            return this;
        }

        public CameraSourceBuilder setRequestedFps(float fps) {
            cameraSource.requestedFps = fps;
            return this;
        }

        public CameraSourceBuilder setFocusMode(String mode) {
            cameraSource.focusMode = mode;
            return this;
        }

        public CameraSourceBuilder setFlashMode(String mode) {
            cameraSource.flashMode = mode;
            return this;
        }

        public CameraSource build() {
            return cameraSource;
        }
    }

    private CameraSource(Context context, Detector<?> detector) {
        this.context = context;
        this.detector = detector;
    }

    public static int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    public int getCameraFacing() {
        return facing;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    /**
     * Opens the camera, shows its preview on the holder and starts feeding the detector.
     */
    public CameraSource start(SurfaceHolder holder) throws IOException {
        synchronized (cameraLock) {
            // A second start while the camera is open does nothing and keeps the current settings.
            if (camera != null) {
                return this;
            }
            int cameraId = findCamera();
            // findCamera returns -1 when no camera has the requested facing.
            if (cameraId < 0) {
                throw new IOException("No camera with the requested facing");
            }
            try {
                // Camera.open reports failures, such as a camera already in use, as
                // RuntimeException; it is rethrown as IOException so callers handle a single
                // exception type.
                camera = Camera.open(cameraId);
            } catch (RuntimeException e) {
                throw new IOException("Could not open the camera", e);
            }
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = closestSize(parameters.getSupportedPreviewSizes());
            // Null when the camera lists no preview sizes; the camera's own default size then
            // stays.
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
            }
            int[] fpsRange = closestFpsRange(parameters.getSupportedPreviewFpsRange());
            if (fpsRange != null) {
                parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
            }
            // NV21 must match the format the worker declares when it wraps each buffer as a Frame.
            parameters.setPreviewFormat(ImageFormat.NV21);
            // Focus and flash modes are set only when the camera lists them; a null or unsupported
            // mode is skipped without error.
            if (focusMode != null && parameters.getSupportedFocusModes() != null
                    && parameters.getSupportedFocusModes().contains(focusMode)) {
                parameters.setFocusMode(focusMode);
            }
            if (flashMode != null && parameters.getSupportedFlashModes() != null
                    && parameters.getSupportedFlashModes().contains(flashMode)) {
                parameters.setFlashMode(flashMode);
            }
            camera.setParameters(parameters);
            // Read back because the camera may not use exactly what was requested, and frames must
            // be wrapped with the real size.
            Camera.Size previewSize = camera.getParameters().getPreviewSize();
            previewWidth = previewSize.width;
            previewHeight = previewSize.height;
            // Needs the camera opened above, since it sets the display orientation on it.
            setRotation(cameraId);

            active = true;
            // The worker starts before frames flow, so it is already waiting when the first
            // callback stores a frame.
            processingThread = new Thread(this::processFrames, "CameraSourceDetector");
            processingThread.start();
            // Runs once per preview frame; it only stores the buffer and wakes the worker, so
            // detection time never holds up the camera callback.
            camera.setPreviewCallback((data, cam) -> {
                synchronized (cameraLock) {
                    pendingFrame = data;
                    cameraLock.notifyAll();
                }
            });
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        }
        return this;
    }

    /**
     * Stops the preview and the detection and closes the camera; start may be called again.
     */
    public void stop() {
        synchronized (cameraLock) {
            // Clearing active and waking the monitor lets the worker return at its next check; the
            // thread is not joined, so a frame already in detection may still finish.
            active = false;
            pendingFrame = null;
            cameraLock.notifyAll();
            processingThread = null;
            if (camera != null) {
                // The preview is stopped and the callback removed before release, so no frame
                // arrives for a released camera.
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }
        }
    }

    /**
     * Stops the camera and releases the detector.
     */
    public void release() {
        stop();
        // Unlike stop, this frees the detector as well.
        detector.release();
    }

    /**
     * Zooms in (scale > 1) or out (scale < 1) by the pinch factor.
     */
    public int doZoom(float scale) {
        synchronized (cameraLock) {
            // Returns 0 when there is no camera or no zoom support, which is the same value as
            // zoom level 0.
            if (camera == null) {
                return 0;
            }
            Camera.Parameters parameters = camera.getParameters();
            if (!parameters.isZoomSupported()) {
                return 0;
            }
            int maxZoom = parameters.getMaxZoom();
            // Shifts the current zoom by the pinch change times maxZoom, then clamps it to
            // 0..maxZoom. With maxZoom 60 and zoom 10, scale 1.5 gives 10 + 0.5*60 = 40, while
            // scale 0.5 gives -20, clamped to 0.
            int zoom = Math.round(parameters.getZoom() + (scale - 1.0f) * maxZoom);
            zoom = Math.max(0, Math.min(maxZoom, zoom));
            parameters.setZoom(zoom);
            camera.setParameters(parameters);
            return zoom;
        }
    }

    private void processFrames() {
        int frameId = 0;
        while (true) {
            byte[] data;
            synchronized (cameraLock) {
                // Loops because wait can return without a frame; the loop also ends when stop
                // clears active.
                while (active && pendingFrame == null) {
                    try {
                        cameraLock.wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the worker thread.
                        return;
                    }
                }
                if (!active) {
                    return;
                }
                // The buffer is taken and cleared under the lock, so each buffer is detected at
                // most once.
                data = pendingFrame;
                pendingFrame = null;
            }
            // The Frame is built and detected outside the lock, so the preview callback can store
            // the next frame in the meantime.
            Frame frame = new Frame.Builder()
                    .setImageData(ByteBuffer.wrap(data), previewWidth, previewHeight, ImageFormat.NV21)
                    .setId(frameId++)
                    .setTimestampMillis(SystemClock.elapsedRealtime())
                    .setRotation(rotation)
                    .build();
            try {
                // Any Throwable from the detector is logged, and the loop goes on to the next
                // frame.
                detector.receiveFrame(frame);
            } catch (Throwable t) {
                Log.e("CameraSource", "Exception thrown from receiver.", t);
            }
        }
    }

    private int findCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Returns the first camera id whose facing matches, or -1 if none does.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    private Camera.Size closestSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // The distance is the sum of the width and height differences. For 1024x768,
                // 960x720 scores 64+48=112 and beats 1280x720 at 256+48=304; on a tie the earlier
                // size stays.
                int diff = Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight);
                if (diff < bestDiff) {
                    best = size;
                    bestDiff = diff;
                }
            }
        }
        return best;
    }

    private int[] closestFpsRange(List<int[]> ranges) {
        // Camera fps ranges are in thousandths of a frame per second, so 30.0 becomes 30000.
        int wanted = (int) (requestedFps * 1000.0f);
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (ranges != null) {
            for (int[] range : ranges) {
                // Adds up how far both ends are from the wanted rate. For 30000, [15000,30000]
                // scores 15000 and [30000,30000] scores 0, so the fixed 30 fps range wins.
                int diff = Math.abs(wanted - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                        + Math.abs(wanted - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
                if (diff < bestDiff) {
                    best = range;
                    bestDiff = diff;
                }
            }
        }
        return best;
    }

    /**
     * Turns the preview to the screen orientation and keeps the frame rotation for the detector.
     */
    private void setRotation(int cameraId) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        // Converts the display rotation to degrees; ROTATION_0 stays 0.
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default:
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int angle;
        int displayAngle;
        // The front camera image is mirrored, so the display angle inverts the frame angle:
        // orientation 270 at display 0 gives angle 270 and displayAngle 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            angle = (info.orientation + degrees) % 360;
            displayAngle = (360 - angle) % 360;
        } else {
            // For the back camera, orientation 90 at display 90 gives (90 - 90 + 360) % 360 = 0;
            // adding 360 keeps the result from going negative.
            angle = (info.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        // Quarter turns passed to each Frame; for example, 270 becomes 3.
        rotation = angle / 90;
        camera.setDisplayOrientation(displayAngle);
    }
}
