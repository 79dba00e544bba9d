/*
 * Turns each Pin in a list into a PDF form widget whose appearance is the pin's icon drawn centred
 * in the pin's box, and adds that widget to the pin's page. addPinWidgets filters the pins and
 * offsets their positions. createPinWidget builds the field, the image and the appearance stream,
 * and stores the pin data on the widget through UniqueIdCodec. AnnotationWriter.pushToPage then
 * places the widget. Pin pages are one-based, and a failure on one pin is logged before the loop
 * moves on to the next.
 */
package com.pelvilio.pdfview.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.log.DebugLog;
import com.pelvilio.base.pines.Pin;
import com.pelvilio.pdfview.pdf.annots.AnnotationWriter;
import com.pelvilio.pdfview.structs.UniqueIdCodec;
import com.soldebex.common.Matrix2D;
import com.soldebex.pdf.Element;
import com.soldebex.pdf.ElementBuilder;
import com.soldebex.pdf.ElementWriter;
import com.soldebex.pdf.Field;
import com.soldebex.pdf.Image;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.Page;
import com.soldebex.pdf.Rect;
import com.soldebex.pdf.annots.Widget;

import java.util.List;
import java.util.Random;

public abstract class PinWidgetFactory {

    /**
     * Añade al documento un widget por cada pin válido de la lista.
     */
    public static void addPinWidgets(PDFDoc doc, List pinList) {
        // The raw List is cast element by element, so a non-Pin element throws ClassCastException,
        // which the catch below logs like any other per-pin failure.
        for (int i = 0; i < pinList.size(); i++) {
            try {
                Pin pin = (Pin) pinList.get(i);
                // Pins whose menu is not 0, or whose iconResource is -2, are skipped without logging.
                boolean isValidPin = pin.menu == 0 && pin.iconResource != -2;
                if (isValidPin) {
                    // The crop box origin is added into the Pin's own pageX and pageY, so the
                    // passed Pin objects are modified.
                    if (pin.cropboxApply) {
                        Page page = doc.getPage(pin.page);
                        pin.pageX += page.getCropBox().getX1();
                        pin.pageY += page.getCropBox().getY1();
                    }
                    Widget widget = createPinWidget(doc, pin);
                    // pin.page is one-based, while pushToPage takes a zero-based index and adds
                    // one back.
                    AnnotationWriter.pushToPage(doc, pin.page - 1, widget);
                }
            } catch (Exception e) {
                DebugLog.logException(e, "Error al cargar pin", true);
            }
        }
    }

    private static Widget createPinWidget(PDFDoc doc, Pin pin) {
        // Each widget gets its own field, named by a random integer in text form.
        String name = Integer.toString((new Random()).nextInt());
        Field field = doc.fieldCreate(name, 0);
        Bitmap bitmap = null;
        // A pin with a base path supplies its own bitmap. Otherwise iconResource is used as an app
        // drawable resource id.
        if (pin.getBasePath() != null) {
            bitmap = pin.loadBitmap();
        } else {
            // Icono de los recursos de la app
            try {
                bitmap = loadIconBitmap(pin.iconResource);
            } catch (Exception e) {
                DebugLog.logException(e, "Error al leer el icono " + pin.kind, true);
            }
        }
        Image image = null;
        try {
            image = Image.create(doc, bitmap);
        } catch (Exception e) {
            DebugLog.logException(e, "Error al crear el icono " + pin.kind, true);
        }
        double w = pin.width;
        double h = pin.height;
        double x = pin.pageX;
        double y = pin.pageY;
        Rect bbox = new Rect(x, y, x + w, y + h);
        Widget widget = Widget.create(doc, bbox, field);
        ElementBuilder elementBuilder = new ElementBuilder();
        ElementWriter elementWriter = new ElementWriter();
        elementWriter.begin(doc);
        // Example: pageX 100, width 40 and imageWidth 20 give xi = 100 + 20 - 10 = 110, so the
        // image sits centred horizontally in the box; yi centres it vertically the same way.
        double xi = pin.pageX + w / 2.0D - pin.imageWidth / 2.0D;
        double yi = pin.pageY + h / 2.0D - pin.imageHeight / 2.0D;
        // The matrix scales the image to imageWidth by imageHeight and translates it to (xi, yi).
        Element imageElement = elementBuilder.createImage(image, new Matrix2D(
                pin.imageWidth, 0.0D, 0.0D, pin.imageHeight, xi, yi));
        elementWriter.writeElement(imageElement);
        widget.setAppearance(elementWriter.end(), 0);
        // The pin's data is stored on the widget so that the tap handler in PdfTouchViewCtrl can
        // read url, kind, style, text, page and video URL back with new UniqueIdCodec(widget).
        UniqueIdCodec.encodeUniqueId(widget, pin);
        return widget;
    }

    /**
     * pinType is used as an Android drawable resource id; BitmapFactory.decodeResource returns
     * null when the resource cannot be decoded as an image.
     */
    private static Bitmap loadIconBitmap(int pinType) {
        return BitmapFactory.decodeResource(BlinkApp.getInstance().getResources(), pinType);
    }
}
