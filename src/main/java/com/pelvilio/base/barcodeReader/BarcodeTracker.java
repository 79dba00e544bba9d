/*
 * Supplies the MultiProcessor with one BarcodeGraphicTracker per tracked barcode. Every tracker
 * gets its own BarcodeGraphic but shares this factory's overlay and listener. So several barcodes
 * in view each draw separately, and each reaches the same listener.
 */
package com.pelvilio.base.barcodeReader;

import com.pelvilio.base.barcodeReader.ui.camera.GraphicOverlay;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Makes a tracker, with its graphic on the overlay, for each barcode the detector finds.
 */
class BarcodeTracker implements MultiProcessor.Factory<Barcode> {

    private final GraphicOverlay overlay;
    private final BarcodeGraphicTracker.BarcodeListener listener;

    BarcodeTracker(GraphicOverlay overlay, BarcodeGraphicTracker.BarcodeListener listener) {
        this.overlay = overlay;
        this.listener = listener;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        return new BarcodeGraphicTracker(overlay, new BarcodeGraphic(overlay), listener);
    }
}
