package com.pelvilio.pdfview.pdf.tools;

import android.view.View;

class DialogOkListener implements View.OnClickListener {
  final ShowErrorDialogRunnable runnable;

  DialogOkListener(ShowErrorDialogRunnable runnable) {
    this.runnable = runnable;
  }

  /**
   * Refreshes the TTS menu item first, then dismisses and forgets the stored dialog.
   */
  @Override
  public void onClick(View view) {
    // refresh the TTS menu item and close the dialog
    PdfTtsReader.refreshMenu(runnable.reader, runnable.view);
    PdfTtsReader.closeDialog(runnable.reader);
  }
}
