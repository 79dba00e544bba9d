package com.pelvilio.base.barcodeReader;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.pelvilio.base.barcodeReader.ui.camera.GraphicOverlay;
import com.google.android.gms.vision.barcode.Barcode;

public class BarcodeGraphic extends GraphicOverlay.Graphic {

    /**
     * Each new graphic takes the next color in this cycle.
     */
    private static final int[] COLORS = new int[] {
            Color.BLUE,
            Color.CYAN,
            Color.GREEN
    };

    /**
     * Shared by all instances and advanced before use, so the first graphic gets CYAN, then GREEN,
     * then BLUE, and so on.
     */
    private static int colorCounter = 0;

    private int mId;

    private Paint rectPaint;
    private Paint textPaint;

    /**
     * Written by updateBarcode and read by draw and getBarcode.
     */
    private volatile Barcode barcode;

    BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);

        colorCounter = (colorCounter + 1) % COLORS.length;
        int selectedColor = COLORS[colorCounter];

        rectPaint = new Paint();
        rectPaint.setColor(selectedColor);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setStrokeWidth(4.0f);

        textPaint = new Paint();
        textPaint.setColor(selectedColor);
        textPaint.setTextSize(36.0f);
    }

    void updateBarcode(Barcode barcode) {
        this.barcode = barcode;
        postInvalidate();
    }

    /**
     * Draws the barcode annotations for position, size, and raw value on the supplied canvas.
     */
    @Override
    public void draw(Canvas canvas) {
        // Copied to a local so the null check and the drawing use the same instance even if
        // updateBarcode replaces it meanwhile.
        Barcode barcode = this.barcode;
        if (barcode == null) {
            return;
        }

        // Box corners are converted from detector frame coordinates to view coordinates. The value
        // label sits at the bottom-left corner.
        RectF rect = new RectF(barcode.getBoundingBox());

        // Draws the bounding box around the barcode.
        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);
        canvas.drawRect(rect, rectPaint);

        // Draws a label at the bottom of the barcode indicate the barcode value that was detected.
        canvas.drawText(barcode.rawValue, rect.left, rect.bottom, textPaint);
    }

    public Barcode getBarcode() {
        return this.barcode;
    }

    /**
     * Sets the id of this graphic
     */
    public void setIndex(int id) {
        // mId is only written here.
        mId = id;
    }
}
