package com.pelvilio.pdfview.pdf.tools;

import android.app.Dialog;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;

import com.pelvilio.base.log.AppLogger;
import com.pelvilio.base.log.DebugLog;
import com.pelvilio.pdfview.pdf.PDFView;
import com.soldebex.pdf.Element;
import com.soldebex.pdf.ElementReader;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.Page;
import com.soldebex.pdf.TextExtractor;
import com.soldebex.pdf.struct.ContentItem;
import com.soldebex.pdf.struct.SElement;
import com.soldebex.pdf.struct.STree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Reads the text of PDF pages aloud with TextToSpeech, one page at a time.
 * - if the PDF has a logical structure and its use is enabled, the text is collected by walking the structure tree
 * - otherwise the plain text extractor is used
 */
public class PdfTtsReader {

  /**
   * The constructor's instance has no init listener, so nothing is spoken until readPage replaces
   * it with one that reads a page.
   */
  TextToSpeech tts;
  PDFViewCtrl pdfViewCtrl;

  private Boolean useLogicalStructure = false;
  boolean reading = false;
  MenuItem menuItem;
  private Dialog dialog = null;

  /**
   * Maximum length of one utterance, kept under the engine's input limit
   * (TextToSpeech.getMaxSpeechInputLength()).
   */
  private final int chunkSize = 3990;

  public PdfTtsReader(PDFViewCtrl pdfViewCtrl, MenuItem menuItem) {
    super();
    this.pdfViewCtrl = pdfViewCtrl;
    this.menuItem = menuItem;
    tts = new TextToSpeech(this.pdfViewCtrl.getContext(), null);
  }

  /**
   * Merge function for Map.merge: joins text pieces that share an MCID, in content-stream order.
   */
  public static String concat(String s1, String s2) {
    return s1 + s2;
  }

  /**
   * Package-private static bridges let the listener and dialog classes in this package reach
   * private members.
   */
  static void setDialog(PdfTtsReader reader, Dialog dialog) {
    reader.dialog = dialog;
  }

  static void speakPageParts(PdfTtsReader reader, List<String> parts, int pageNumber) {
    reader.speakChunks(parts, pageNumber);
  }

  static void closeDialog(PdfTtsReader reader) {
    reader.dismissDialog();
  }

  static String readPageText(PdfTtsReader reader, Page page) {
    return reader.extractPageText(page);
  }

  static List<String> splitText(PdfTtsReader reader, String text) {
    return reader.splitIntoChunks(text);
  }

  static void refreshMenu(PdfTtsReader reader, PDFView view) {
    reader.runRefreshOnUiThread(view);
  }

  /**
   * Utterance ids are 1-based part numbers, so the last part's id equals parts.size();
   * TtsProgressListener uses this to detect the end of the page.
   */
  private void speakChunks(List<String> parts, int pageNumber) {
    Bundle ttsParams = new Bundle();
    ttsParams.putInt("streamType", AudioManager.STREAM_MUSIC);
    // An empty page still queues one empty utterance with id "0", which matches parts.size() == 0,
    // so onDone can still move on.
    if (parts.isEmpty()) {
      tts.speak("", TextToSpeech.QUEUE_ADD, ttsParams, String.valueOf(0));
    }
    // Add each part to the end of the TTS queue with a unique utterance id.
    ListIterator<String> iterator = parts.listIterator();
    while (iterator.hasNext()) {
      int partNumber = iterator.nextIndex() + 1;
      String part = iterator.next();
      DebugLog.debug("TTS: page: " + pageNumber + " add part: " + partNumber + " text: " + part);
      tts.speak(part, TextToSpeech.QUEUE_ADD, ttsParams,
              String.valueOf(partNumber));
    }
  }

  private void dismissDialog() {
    // The reference is cleared only after a dialog that is still showing is dismissed.
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
      dialog = null;
    }
  }

  /**
   * Gets the page's text, using the logical structure when it is valid and its use is enabled,
   * otherwise using the plain text extractor.
   **/
  private String extractPageText(Page page) {
    try {
      PDFDoc doc = pdfViewCtrl.getDoc();
      STree stree = doc.getStructTree();
      // Needs both a valid structure tree and the useLogicalStructure flag; any exception falls
      // back to plain extraction.
      if (stree != null && stree.isValid() && useLogicalStructure) {
        DebugLog.debug("TTS: logical structure found (PDF/UA)" + doc.getFileName());
        return extractTextWithStructure(page, stree);
      } else {
        // ignoring structure for whatever reason
        DebugLog.debug("TTS: NO logical structure found" + doc.getFileName());
        return extractPlainText(page);
      }
    } catch (Exception ex) {
      DebugLog.debug("error.pdfview.getTextFromPage: " + ex.getMessage());
      DebugLog.logException(ex, "error.pdfview.getTextFromPage", true);

      // fall back to the plain text extractor
      return extractPlainText(page);
    }
  }

  private String extractTextWithStructure(Page page, STree stree) {
    try {
      StringBuilder pageText = new StringBuilder();

      // build a map, keys are MCIDs (marked-content identifiers) beginning with 0
      // values are page's text enumerated using element enumerator
      Map<Integer, String> mcidMap = new HashMap<>();
      ElementReader reader = new ElementReader();
      reader.begin(page);
      Element element;
      while ((element = reader.next()) != null) {
        // Only text elements carrying an MCID (>= 0) are collected; untagged text is never read on
        // this path.
        if (element.getType() == Element.e_text) {
          int mcid = element.getStructMCID();
          if (mcid >= 0) { // has content
            // Map.merge exists from API 24 (N); the else branch does the same concatenation by
            // hand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
              mcidMap.merge(mcid, element.getTextString(), PdfTtsReader::concat);
            } else {
              // support for devices running Android <=6
              String value = mcidMap.get(mcid);
              if (value == null) {
                mcidMap.put(mcid, element.getTextString());
              } else {
                mcidMap.put(mcid, value + element.getTextString());
              }
            }
          }
        }
      }
      reader.end();
      int pageNumber = page.getIndex();

      // map built. Iterating thru all the top level STree nodes now.
      for (int i = 0; i < stree.getNumKids(); i++) {
        SElement selem = stree.getKid(i);
        appendStructElementText(selem, mcidMap, pageNumber, pageText);
      }

      // Newlines become spaces so splitIntoChunks, which breaks only at spaces, can split anywhere
      // in the text.
      return pageText.toString().replace("\n", " ").trim();
    } catch (Exception ex) {
      DebugLog.debug("error.pdfview.getTextWithStructureText: " + ex.getMessage());
      DebugLog.logException(ex, "error.pdfview.getTextWithStructureText", true);

      // fall back to the plain text extractor
      return extractPlainText(page);
    }
  }

  /**
   * get text from the page in the order dictated by PDFText plain text extractor as raw text
   **/
  private String extractPlainText(Page page) {
    TextExtractor extractor = new TextExtractor();
    try {
      extractor.begin(page);
      String pageText = extractor.getAsText();
      return pageText.replace("\n", " ").trim();
    } catch (Exception ex) {
      DebugLog.debug("error.pdfview.getTextWithTextExtractor");
      AppLogger.log("error.pdfview.getTextWithTextExtractor");
      return "";
    }
  }

  /**
   * Recursively process the element and it's children (structure elements and content items),
   * looking for those belonging to a specific page.
   * Add the text content of content items in the order of the structure tree.
   * The alt description of a figure is added once, before its first content item on the page.
   *
   * @param selem    structure tree element
   * @param mcidMap  mcidMap of text content on the page
   * @param pageIndex page index
   * @param pageText StringBuilder containing page's text
   */
  private void appendStructElementText(SElement selem, Map<Integer, String> mcidMap, int pageIndex, StringBuilder pageText) {
    if (!selem.isValid()) {
      return;
    }

    boolean altPlaced = false;
    // alt description for figures
    if ("Figure".equals(selem.getType()) && selem.getAlt() != null && !selem.getAlt().isEmpty()) {
      altPlaced = true;
    }

    for (int i = 0; i < selem.getNumKids(); i++) {

      if (selem.isContentItem(i)) {
        // a leaf node in the structure tree, an object or text content
        ContentItem citm = selem.getAsContentItem(i);
        // Items on other pages are skipped, and a figure's alt text stays pending until an item on
        // this page is found.
        if (citm.getPage().getIndex() != pageIndex) {
          continue;
        }

        // places "alt" text if present, before the content of the figure
        if (altPlaced) {
          pageText.append("[").append(selem.getAlt()).append("] ");
          altPlaced = false;
        }
        // appends the page text collected for this MCID
        if (citm.getType() == 1) {
          String text = mcidMap.get(citm.getMCID());
          if (text != null) {
            pageText.append(text).append(" ");
          }
        }
      } else {
        SElement kid = selem.getAsStructElem(i);
        appendStructElementText(kid, mcidMap, pageIndex, pageText);
      }
    }
  }

  /////////////////////////////////////////////////////////////////////

  /**
   * Closes the dialog and stops and shuts down the TextToSpeech instance.
   */
  public void stopSpeaking() {
    dismissDialog();
    if (this.tts != null) {
      tts.stop();
      tts.shutdown();
    }
  }

  public boolean isReading() {
    return reading;
  }

  public void readPage(int pageNumber) {
    try {
      // Any running instance is stopped and shut down; the new one's TtsInitListener extracts and
      // queues the page text once initialization completes.
      if (this.tts != null) {
        tts.stop();
        this.tts.shutdown();
      }

      //let's get the page
      Page page = pdfViewCtrl.getDoc().getPage(pageNumber);
      if (pdfViewCtrl.getCurrentPage() != pageNumber) {
        pdfViewCtrl.setCurrentPage(pageNumber);
      }

      this.tts = new TextToSpeech(pdfViewCtrl.getContext(), new TtsInitListener(this, page, pageNumber));
    } catch (Exception e) {
      e.printStackTrace();
      DebugLog.logException(e, " TTS: Error readTextFromPageTTS()", true);
    }
  }

  public void setUseLogicalStructure(Boolean useLogicalStructure) {
    this.useLogicalStructure = useLogicalStructure;
  }

  /////////////////////////////////////////////////////////////////////

  public void showErrorDialog(PDFView view) {
    view.runOnUiThread(new ShowErrorDialogRunnable(this, view));
  }

  public void toggleReading() {
    // Starts from the first visible page when there is no instance or nothing is being read;
    // otherwise stops and shuts down the current instance.
    if (this.tts == null || !isReading()) {
      DebugLog.debug("TTS: ON");
      setReading(true);
      final int page = pdfViewCtrl.getVisiblePages()[0];
      readPage(page);
    } else {
      DebugLog.debug("TTS: OFF");
      tts.stop();
      tts.shutdown();
      setReading(false);
    }
  }

  private void runRefreshOnUiThread(PDFView view) {
    view.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        view.updateTtsMenuItem(menuItem);
      }
    });
  }

  private void setReading(boolean reading) {
    this.reading = reading;
  }

  private List<String> splitIntoChunks(String s) {
    if (s == null || s.isEmpty()) {
      return new ArrayList<>();
    }

    DebugLog.debug("TTS: text page length: " + s.length());

    // Split the source string into multiple strings of no more than max characters,
    // splitting at the last space character if there is one.
    List<String> strings = new ArrayList<>();
    int pos = 0;
    // Example with 5000 chars: the last space at or before 3990 is at 3980, giving [0,3980); pos
    // becomes 3981, giving [3981,5000). The space at the cut is skipped; a cut without a space
    // skips nothing.
    while (pos < s.length()) {
      int max = Math.min(s.length(), pos + chunkSize);
      if (max < s.length()) {
        // Not at the end of the string, find the previous space character.
        int temp = s.lastIndexOf(' ', max);
        // With no space after pos, the chunk is cut at exactly chunkSize characters.
        if (temp > pos) {
          max = temp;
        }
      }
      //cut
      strings.add(s.substring(pos, max));
      //new starting position
      pos = max < s.length() && s.charAt(max) == ' ' ? max + 1 : max;
    }
    return strings;
  }
}
