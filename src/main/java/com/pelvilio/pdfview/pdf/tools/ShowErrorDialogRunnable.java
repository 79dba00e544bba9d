/*
 * Builds the text-to-speech error dialog on the UI thread and stores it in the reader, so
 * closeDialog or stopSpeaking can dismiss it later. The OK button refreshes the speech menu item
 * and closes the dialog. A null view shows nothing.
 */
package com.pelvilio.pdfview.pdf.tools;

import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.pdfview.StringRes;
import com.pelvilio.pdfview.pdf.PDFView;

class ShowErrorDialogRunnable implements Runnable {
  final PdfTtsReader reader;
  final PDFView view;

  ShowErrorDialogRunnable(PdfTtsReader reader, PDFView view) {
    this.reader = reader;
    this.view = view;
  }

  @Override
  public void run() {
    if (view != null) {
      String title = reader.pdfViewCtrl.getContext().getString(StringRes.ttsDialogTitle);
      String message = view.getString(StringRes.ttsErrorMessage);
      String ok = reader.pdfViewCtrl.getContext().getString(StringRes.dialogAccept);
      PdfTtsReader.setDialog(reader, BlinkApp.createMessageDialog(view, title, message, ok,
              new DialogOkListener(this), null, null));
    }
  }
}
