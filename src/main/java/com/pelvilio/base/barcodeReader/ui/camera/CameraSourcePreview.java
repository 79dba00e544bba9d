/*
 * Hosts a SurfaceView and starts a CameraSource on it once start has supplied a source and the
 * surface has been created. startIfReady checks both flags and is tried from start, surfaceCreated
 * and every layout pass, so whichever of them comes last starts the camera. After starting, it
 * gives the overlay the preview size as seen on screen, plus the facing, so graphics can be
 * scaled. stop only halts the camera, while release also releases the source and forgets it.
 */
package com.pelvilio.base.barcodeReader.ui.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows the camera preview of a CameraSource in a SurfaceView; the camera starts once both the
 * source is given and the surface exists.
 */
public class CameraSourcePreview extends ViewGroup {

    /**
     * The only child; onLayout stretches it to fill the view.
     */
    private final SurfaceView surfaceView;
    /**
     * Set by start and cleared once the camera has started, so later layout passes do not call
     * start again.
     */
    private boolean startRequested;
    /**
     * Tracks the surface lifecycle, because the camera needs a created surface to show its
     * preview.
     */
    private boolean surfaceAvailable;
    private CameraSource cameraSource;
    private GraphicOverlay overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        // A null source stops the previous one before it is replaced.
        if (cameraSource == null) {
            stop();
        }
        this.cameraSource = cameraSource;
        this.overlay = overlay;
        if (cameraSource != null) {
            startRequested = true;
            startIfReady();
        }
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        // Waits until both a start request and a surface exist; whichever arrives last triggers
        // the start.
        if (!startRequested || !surfaceAvailable) {
            return;
        }
        cameraSource.start(surfaceView.getHolder());
        if (overlay != null) {
            int width = cameraSource.getPreviewWidth();
            int height = cameraSource.getPreviewHeight();
            // The orientation is read from the current configuration each time the camera starts.
            boolean portrait = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            // In portrait the frames are shown rotated, so their sides swap on screen
            overlay.setCameraInfo(portrait ? height : width, portrait ? width : height, cameraSource.getCameraFacing());
            overlay.clear();
        }
        // Cleared only after a successful start; if start throws, the request stays, and the next
        // layout or surface creation tries again.
        startRequested = false;
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                Log.e("CameraSourcePreview", "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Only the flag changes; the camera keeps running until its owner calls stop.
            surfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            // Every child fills the view exactly, with no fitting to the aspect ratio.
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
        try {
            // Layout gives another chance to start, for example when start came before the surface
            // existed.
            startIfReady();
        } catch (IOException e) {
            Log.e("CameraSourcePreview", "Could not start camera source.", e);
        }
    }
}
