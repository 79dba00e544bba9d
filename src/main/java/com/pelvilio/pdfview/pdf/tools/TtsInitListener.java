/*
 * Handles startup of each TextToSpeech engine that readPage creates for a page. Once the engine is
 * ready, the page text is split into chunks and queued in the default locale, and a progress
 * listener is attached to turn the page after the last chunk. Failure shows an error dialog.
 */
package com.pelvilio.pdfview.pdf.tools;

import android.speech.tts.TextToSpeech;

import com.pelvilio.base.log.DebugLog;
import com.pelvilio.pdfview.pdf.PDFView;
import com.soldebex.pdf.Page;

import java.util.List;
import java.util.Locale;

class TtsInitListener implements TextToSpeech.OnInitListener {
  final PdfTtsReader reader;
  final Page page;
  final int pageNumber;

  TtsInitListener(PdfTtsReader reader, Page page, int pageNumber) {
    this.reader = reader;
    this.page = page;
    this.pageNumber = pageNumber;
  }

  @Override
  public void onInit(int tStatus) {
    //when TTS initialized successfully, set UtteranceProgressListener
    String text = PdfTtsReader.readPageText(reader, page);
    List<String> parts = PdfTtsReader.splitText(reader, text);
    PDFView view = (PDFView) reader.pdfViewCtrl.getContext();

    if (tStatus == TextToSpeech.STOPPED) {
      DebugLog.debug("TTS: Stopped");
    }
    if (tStatus == TextToSpeech.SUCCESS) {
      Locale defaultLocale = Locale.getDefault();
      int result = reader.tts.isLanguageAvailable(defaultLocale);
      if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
        //language not supported, nothing is read
        DebugLog.debug("TTS: Language not supported");
      } else {
        reader.tts.setLanguage(defaultLocale);
        // A 5000-character page queues two parts with ids "1" and "2"; the progress listener acts
        // on "2", which matches parts.size(). An empty page queues one empty utterance with id
        // "0", which matches size 0.
        PdfTtsReader.speakPageParts(reader, parts, pageNumber);
      }
      reader.tts.setOnUtteranceProgressListener(new TtsProgressListener(this, parts, view));
    } else {
      DebugLog.debug("TTS: Initialization failed");
      reader.showErrorDialog(view);
    }
  }
}
