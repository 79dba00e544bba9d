package com.pelvilio.pdfview.pdf.tools;

import android.speech.tts.UtteranceProgressListener;

import com.pelvilio.base.log.DebugLog;
import com.pelvilio.pdfview.pdf.PDFView;
import com.soldebex.pdf.PDFViewCtrl;

import java.util.List;

/**
 * when all parts are done reading, go to the next page, if any, or refresh the TTS menu item
 * then:
 * <p>
 * - "onDone" = end of page reading, PDFViewCtrl moves to the next page
 * or refreshes the TextToSpeech menu item if there are no pages left,
 * - "onError" = reading error
 * - "onStart" = a chunk of text is being read
 */
class TtsProgressListener extends UtteranceProgressListener {
  final TtsInitListener initListener;
  final List<String> parts;
  final PDFView view;

  TtsProgressListener(TtsInitListener initListener, List<String> parts, PDFView view) {
    this.initListener = initListener;
    this.parts = parts;
    this.view = view;
  }

  /**
   * Callbacks may arrive off the UI thread; the page turn, refreshMenu and showErrorDialog post
   * their work with runOnUiThread.
   */
  @Override
  public void onDone(String utteranceId) {
    DebugLog.debug("TTS: onDone page: "
            + initListener.pageNumber + " part: " + utteranceId + " of " + parts.size());
    // Called for every part; only the last part's id equals parts.size(), including id "0" for an
    // empty page.
    if (parts.size() == Integer.parseInt(utteranceId)) {
      //scroll to next page when complete
      PDFViewCtrl pdfViewCtrl = initListener.reader.pdfViewCtrl;
      if (pdfViewCtrl != null && pdfViewCtrl.getPageCount() > initListener.pageNumber) {
        view.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            initListener.reader.pdfViewCtrl.setCurrentPage(initListener.pageNumber + 1);
          }
        });
      } else {
        //finished reading the last page
        PdfTtsReader.refreshMenu(initListener.reader, view);
      }
    }
  }

  /**
   * Any utterance error shows the error dialog; its OK button refreshes the menu item.
   */
  @Override
  public void onError(String utteranceId) {
    DebugLog.debug("TTS: onError");
    initListener.reader.showErrorDialog(view);
  }

  @Override
  public void onStart(String utteranceId) {
    DebugLog.debug("TTS: onStart page: "
            + initListener.pageNumber + " part: " + utteranceId);
  }
}
