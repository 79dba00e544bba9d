// Replacement of the outside PDF SDK (com.soldebex) for this build: prints a document through Android's
// print framework. The pages go to the printer as a PDF written by Apache PDFBox, without the
// document's password.
package com.soldebex.pdf;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import com.soldebex.common.PDFNetException;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Print {

    /**
     * Starts a print job. Mask bits: 1 document, 2 annotations, 4 annotation summary (the summary
     * page is not made by this replacement). The last argument is not used.
     */
    public static void startPrintJob(Context context, String jobName, PDFDoc doc, int mask, boolean unused) {
        try {
            byte[] pdf = printableCopy(doc, (mask & 2) != 0);
            PrintManager manager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
            manager.print(jobName, new Adapter(jobName, pdf, doc.getPageCount()), null);
        } catch (IOException | RuntimeException e) {
            throw new PDFNetException("Cannot print " + jobName, e);
        }
    }

    /** A copy of every page, with or without its annotations, in a new unprotected file. */
    private static byte[] printableCopy(PDFDoc doc, boolean annotations) throws IOException {
        try (PDDocument copy = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (PDPage page : doc.getPDDocument().getPages()) {
                COSDictionary dict = new COSDictionary(page.getCOSObject());
                dict.setItem(COSName.RESOURCES, page.getResources());
                dict.setItem(COSName.MEDIA_BOX, page.getMediaBox());
                dict.setItem(COSName.CROP_BOX, page.getCropBox());
                dict.setInt(COSName.ROTATE, page.getRotation());
                if (!annotations) dict.removeItem(COSName.ANNOTS);
                copy.addPage(new PDPage(dict));
            }
            copy.save(out);
            return out.toByteArray();
        }
    }

    private static class Adapter extends PrintDocumentAdapter {
        private final String name;
        private final byte[] pdf;
        private final int pages;

        Adapter(String name, byte[] pdf, int pages) {
            this.name = name;
            this.pdf = pdf;
            this.pages = pages;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancel,
                             LayoutResultCallback callback, Bundle extras) {
            callback.onLayoutFinished(new PrintDocumentInfo.Builder(name)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(pages).build(), true);
        }

        @Override
        public void onWrite(PageRange[] ranges, ParcelFileDescriptor destination, CancellationSignal cancel,
                            WriteResultCallback callback) {
            try (FileOutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                out.write(pdf);
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            } catch (IOException e) {
                callback.onWriteFailed(e.getMessage());
            }
        }
    }
}
