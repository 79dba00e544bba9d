/*
 * Each instance follows one barcode seen by the detector, and the vision library calls its methods
 * on the detection thread. onNewItem posts the barcode to the listener on the main looper, so
 * listener code may touch views. onUpdate and onMissing show and hide this tracker's graphic on
 * the overlay as the barcode comes and goes.
 */
package com.pelvilio.base.barcodeReader;

import android.os.Handler;
import android.os.Looper;

import com.pelvilio.base.barcodeReader.ui.camera.GraphicOverlay;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Follows one detected barcode: reports it to the listener (on the UI thread) when it first
 * appears and keeps its graphic on the overlay while it is seen.
 */
public class BarcodeGraphicTracker extends Tracker<Barcode> {

    /**
     * Receives each newly detected barcode.
     */
    public interface BarcodeListener {
        void onBarcodeScanned(Barcode barcode);
    }

    private final GraphicOverlay overlay;
    private final BarcodeGraphic graphic;
    private final BarcodeListener listener;

    BarcodeGraphicTracker(GraphicOverlay overlay, BarcodeGraphic graphic, BarcodeListener listener) {
        this.overlay = overlay;
        this.graphic = graphic;
        this.listener = listener;
    }

    @Override
    public void onNewItem(int id, final Barcode item) {
        // The tracking id is given to the graphic; the graphic is only added to the overlay in
        // onUpdate.
        graphic.setIndex(id);
        // Posted to the main looper because tracker callbacks run off the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onBarcodeScanned(item);
            }
        });
    }

    @Override
    public void onUpdate(Detector.Detections<Barcode> detections, Barcode item) {
        // add ignores a graphic that is already shown, so calling it on every update is harmless,
        // and it shows the graphic again after onMissing.
        overlay.add(graphic);
        graphic.updateBarcode(item);
    }

    @Override
    public void onMissing(Detector.Detections<Barcode> detections) {
        // Hidden while the barcode is briefly lost; a later onUpdate adds it back.
        overlay.remove(graphic);
    }

    @Override
    public void onDone() {
        overlay.remove(graphic);
    }
}
