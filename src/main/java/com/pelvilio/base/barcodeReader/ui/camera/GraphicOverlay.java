/*
 * Keeps one list of graphics under a single lock; the detection thread adds and removes them and
 * the UI thread draws them. setCameraInfo stores the preview size and facing, and onDraw turns
 * these into scale factors against the current view size before drawing each graphic. Graphic
 * subclasses map frame coordinates through scaleX/scaleY and translateX/translateY, which read the
 * overlay's last factors and facing. Every change posts an invalidate, which works from any
 * thread.
 */
package com.pelvilio.base.barcodeReader.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * View drawn over the camera preview. Its graphics are given in preview-frame coordinates and
 * scaled to the view; the front camera image is mirrored.
 */
public class GraphicOverlay extends View {

    /**
     * Guards graphics, the preview size and facing; onDraw holds it while drawing.
     */
    private final Object lock = new Object();
    private final List<Graphic> graphics = new ArrayList<>();
    private int previewWidth;
    private int previewHeight;
    private int facing = 0;
    /**
     * Until the first draw with a known preview size, both factors stay 1 and coordinates pass
     * through unscaled.
     */
    private float widthScaleFactor = 1.0f;
    private float heightScaleFactor = 1.0f;

    /**
     * Something drawn on the overlay, positioned in preview-frame coordinates.
     */
    public abstract static class Graphic {
        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public float scaleX(float x) {
            return x * overlay.widthScaleFactor;
        }

        public float scaleY(float y) {
            return y * overlay.heightScaleFactor;
        }

        public float translateX(float x) {
            // The front camera (facing 1) mirrors x. With a 1080-wide view, factor 1.5 and x 100,
            // scaleX gives 150 and translateX gives 1080 - 150 = 930.
            return overlay.facing == 1 ? overlay.getWidth() - scaleX(x) : scaleX(x);
        }

        public float translateY(float y) {
            return scaleY(y);
        }

        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    public void add(Graphic graphic) {
        synchronized (lock) {
            // A graphic is stored only once, even when add is called on every update.
            if (!graphics.contains(graphic)) {
                graphics.add(graphic);
            }
        }
        postInvalidate();
    }

    public void remove(Graphic graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    /**
     * A copy of the graphics now shown.
     */
    public List<? extends Graphic> getGraphics() {
        synchronized (lock) {
            return new ArrayList<>(graphics);
        }
    }

    public float getWidthScaleFactor() {
        return widthScaleFactor;
    }

    public float getHeightScaleFactor() {
        return heightScaleFactor;
    }

    /**
     * Size of the preview frames (as shown on screen) and the camera facing (1 = front).
     */
    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.facing = facing;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            if (previewWidth != 0 && previewHeight != 0) {
                // Each factor is the view size over the preview size: a 1080-wide view over a
                // 720-wide preview gives 1.5. A zero preview size keeps the previous factors.
                widthScaleFactor = (float) getWidth() / previewWidth;
                heightScaleFactor = (float) getHeight() / previewHeight;
            }
            // Drawn while the lock is held, so draw must not add or remove graphics, since that
            // would change the list during this loop.
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
