// Replacement of the outside PDF SDK (com.soldebex) for this build: writes elements into a form XObject
// (used as an annotation appearance) with Apache PDFBox.
package com.soldebex.pdf;

import com.soldebex.common.Matrix2D;
import com.soldebex.common.PDFNetException;
import com.soldebex.sdf.Obj;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

public class ElementWriter {
    private PDFDoc doc;
    private StringBuilder content;
    private PDResources resources;
    private Rect bbox;

    public ElementWriter() {
    }

    public void begin(PDFDoc doc) {
        this.doc = doc;
        content = new StringBuilder();
        resources = new PDResources();
        bbox = null;
    }

    /** Draws an image element; an element without an image draws nothing. */
    public void writeElement(Element element) {
        if (element.image == null) return;
        Matrix2D m = element.matrix;
        COSName name = resources.add(element.image.getPDImage());
        content.append("q ").append(format(m.a)).append(' ').append(format(m.b)).append(' ')
                .append(format(m.c)).append(' ').append(format(m.d)).append(' ')
                .append(format(m.h)).append(' ').append(format(m.v)).append(" cm /")
                .append(name.getName()).append(" Do Q\n");
        double[] xs = {m.h, m.h + m.a, m.h + m.c, m.h + m.a + m.c}, ys = {m.v, m.v + m.b, m.v + m.d, m.v + m.b + m.d};
        for (int i = 0; i < 4; i++) {
            bbox = bbox == null ? new Rect(xs[i], ys[i], xs[i], ys[i]) : new Rect(Math.min(bbox.getX1(), xs[i]),
                    Math.min(bbox.getY1(), ys[i]), Math.max(bbox.getX2(), xs[i]), Math.max(bbox.getY2(), ys[i]));
        }
    }

    /** The written content as a form XObject. */
    public Obj end() {
        PDFormXObject form = new PDFormXObject(doc.getPDDocument());
        try (OutputStream out = form.getContentStream().createOutputStream()) {
            out.write(content.toString().getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            throw new PDFNetException("Cannot write content", e);
        }
        form.setResources(resources);
        form.setBBox((bbox == null ? new Rect(0, 0, 0, 0) : bbox).toPDRectangle());
        return new Obj(form.getCOSObject());
    }

    private static String format(double v) {
        return BigDecimal.valueOf(v).toPlainString();
    }
}
