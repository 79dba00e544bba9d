/*
 * Asks the user which print parts to use and then starts the print job. showSummaryDialog opens a
 * dialog seeded with the three current flags. On confirm, each flag is stored in its field and in
 * the settings, then printWithOptions packs them into a bitmask and passes it to the library's
 * print call. The flags start with document and annotations on and summary off, and they are not
 * read back from the settings here.
 */
package com.pelvilio.pdfview.pdf.ui;

import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.Print;
import com.soldebex.pdf.controls.PrintAnnotationsSummaryDialogFragment;
import com.soldebex.pdf.tools.R;
import com.soldebex.pdf.utils.PdfViewCtrlSettingsManager;

class PrintOptionsHelper {
    private Context context;
    private PDFViewCtrl viewCtrl;
    private PDFDoc pdfDoc;
    private boolean documentMode = true;
    private boolean annotationsMode = true;
    private boolean summaryMode = false;
    private String fileName;


    PrintOptionsHelper(PDFViewCtrl viewCtrl, PDFDoc pdfDoc, Context context, String fileName) {
        this.viewCtrl = viewCtrl;
        this.pdfDoc = pdfDoc;
        this.context = context;
        this.fileName = fileName;
    }

    private void startPrintJob(int printMode) {
        // The range 1 to 7 covers every mask with at least one flag set, so all flags off (0)
        // prints nothing and shows no message; a missing context or view control also skips
        // printing.
        if (canPrint(context) && printMode >= 1 && printMode <= 7) {
            try {
                Print.startPrintJob(context, fileName, pdfDoc, printMode, false);
            } catch (PDFNetException e) {
                Toast.makeText(context, R.string.error_printing_file, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private boolean canPrint(Context context) {
        return context != null && viewCtrl != null;
    }


    private void printWithOptions() {
            // Document adds 1, annotations adds 2 and summary adds 4. Example: document off with
            // annotations and summary on gives 2 | 4 = 6.
            int documentModeValue = 0;
            if (documentMode) {
                documentModeValue = 1;
            }

            if (annotationsMode) {
                documentModeValue = documentModeValue | 2;
            }

            if (summaryMode) {
                documentModeValue = documentModeValue | 4;
            }

            startPrintJob(documentModeValue);
    }

    private void setAnnotationsMode(boolean annotationsActive) {
        // With a null context the flag stays as it was, both in the field and in the settings.
        if (context == null) return;

        annotationsMode = annotationsActive;
        PdfViewCtrlSettingsManager.setPrintAnnotationsMode(context, annotationsActive);
    }


    private void setDocumentMode(boolean documentActive) {
        if (context == null) return;

        documentMode = documentActive;
        PdfViewCtrlSettingsManager.setPrintDocumentMode(context, documentActive);
    }

    private void setSummaryMode(boolean summaryActive) {
        if (context == null) return;

        summaryMode = summaryActive;
        PdfViewCtrlSettingsManager.setPrintSummaryMode(context, summaryActive);
    }

    void showSummaryDialog(FragmentManager fragmentManager) {
        PrintAnnotationsSummaryDialogFragment printAnnotationsSummaryDialogFragment = PrintAnnotationsSummaryDialogFragment.newInstance(documentMode, annotationsMode, summaryMode);
        printAnnotationsSummaryDialogFragment.setPrintAnnotationsSummaryListener(new PrintAnnotationsSummaryDialogFragment.PrintAnnotationsSummaryListener() {
            @Override
            public void onConfirmPrintAnnotationSummary(boolean documentActive, boolean annotationsActive, boolean summaryActive) {
                // All three flags are set before printing, because printWithOptions reads the
                // fields.
                setDocumentMode(documentActive);
                setAnnotationsMode(annotationsActive);
                setSummaryMode(summaryActive);
                printWithOptions();
            }
        });


        // Without a fragment manager the dialog is never shown and nothing is printed.
        if (fragmentManager != null) {
            printAnnotationsSummaryDialogFragment.show(fragmentManager, "print_annotations_summary_dialog");
        }
    }


}
