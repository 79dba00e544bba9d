// Replacement of the outside PDF SDK (com.soldebex) for this build: an image XObject built with Apache
// PDFBox from the pixels of an Android bitmap.
package com.soldebex.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.soldebex.common.PDFNetException;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.DeflaterInputStream;

public class Image {
    private final PDImageXObject image;

    private Image(PDImageXObject image) {
        this.image = image;
    }

    public PDImageXObject getPDImage() {
        return image;
    }

    /** An RGB image of the bitmap, with its alpha channel as a soft mask when it has one. */
    public static Image create(PDFDoc doc, Bitmap bitmap) {
        if (bitmap == null) throw new PDFNetException("No bitmap");
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] rgb = new byte[w * h * 3], alpha = new byte[w * h];
        boolean transparent = false;
        for (int i = 0; i < pixels.length; i++) {
            rgb[i * 3] = (byte) Color.red(pixels[i]);
            rgb[i * 3 + 1] = (byte) Color.green(pixels[i]);
            rgb[i * 3 + 2] = (byte) Color.blue(pixels[i]);
            alpha[i] = (byte) Color.alpha(pixels[i]);
            transparent |= Color.alpha(pixels[i]) != 255;
        }
        try {
            PDImageXObject image = flate(doc.getPDDocument(), rgb, w, h, PDDeviceRGB.INSTANCE);
            if (transparent) image.getCOSObject().setItem(COSName.SMASK, flate(doc.getPDDocument(), alpha, w, h, PDDeviceGray.INSTANCE));
            return new Image(image);
        } catch (IOException e) {
            throw new PDFNetException("Cannot create image", e);
        }
    }

    private static PDImageXObject flate(PDDocument pd, byte[] data, int w, int h, PDColorSpace cs) throws IOException {
        return new PDImageXObject(pd, new DeflaterInputStream(new ByteArrayInputStream(data)), COSName.FLATE_DECODE, w, h, 8, cs);
    }
}
