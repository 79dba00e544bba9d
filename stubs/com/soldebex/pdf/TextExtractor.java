// Replacement of the outside PDF SDK (com.soldebex) for this build: page text, read with Apache PDFBox's
// text stripper.
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.annots.TextMarkup;

import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TextExtractor {
    private Page page;

    public TextExtractor() {
    }

    public void begin(Page page) {
        this.page = page;
    }

    public String getAsText() {
        try {
            return stripper(null).getText(page.getDoc().getPDDocument());
        } catch (IOException e) {
            throw new PDFNetException("Cannot read page text", e);
        }
    }

    /** The words whose centre lies under the annotation: its quads for text markup, else its rect. */
    public String getTextUnderAnnot(Annot annot) {
        List<Rect> areas = new ArrayList<>();
        if (annot.getType() >= Annot.e_Highlight && annot.getType() <= Annot.e_StrikeOut) {
            TextMarkup markup = new TextMarkup(annot);
            for (int i = 0; i < markup.getQuadPointCount(); i++) areas.add(markup.getQuadPoint(i).getBounds());
        }
        if (areas.isEmpty()) areas.add(annot.getRect());
        StringBuilder text = new StringBuilder();
        for (Word word : getWords()) {
            for (Rect area : areas) {
                if (area.contains(word.centerX(), word.centerY())) {
                    text.append(text.length() > 0 ? " " : "").append(word.text);
                    break;
                }
            }
        }
        return text.toString();
    }

    /** The words of the page in reading order, with their boxes in page units. */
    public List<Word> getWords() {
        List<Word> words = new ArrayList<>();
        Rect crop = page.getCropBox();
        try {
            stripper((text, positions) -> {
                List<TextPosition> run = new ArrayList<>();
                for (TextPosition p : positions) {
                    if (!p.getUnicode().trim().isEmpty()) run.add(p);
                    else addWord(words, run, crop);
                }
                addWord(words, run, crop);
            }).getText(page.getDoc().getPDDocument());
        } catch (IOException e) {
            throw new PDFNetException("Cannot read page text", e);
        }
        return words;
    }

    /** Adds the run of characters as a word and empties the run. */
    private static void addWord(List<Word> words, List<TextPosition> run, Rect crop) {
        if (run.isEmpty()) return;
        StringBuilder text = new StringBuilder();
        double x1 = Double.MAX_VALUE, top = Double.MAX_VALUE, x2 = -Double.MAX_VALUE, bottom = -Double.MAX_VALUE;
        for (TextPosition p : run) {
            text.append(p.getUnicode());
            x1 = Math.min(x1, p.getXDirAdj());
            x2 = Math.max(x2, p.getXDirAdj() + p.getWidthDirAdj());
            top = Math.min(top, p.getYDirAdj() - p.getHeightDir());
            bottom = Math.max(bottom, p.getYDirAdj());
        }
        words.add(new Word(text.toString(), new Rect(crop.getX1() + x1, crop.getY2() - bottom, crop.getX1() + x2, crop.getY2() - top)));
        run.clear();
    }

    private interface WordSink {
        void word(String text, List<TextPosition> positions);
    }

    private PDFTextStripper stripper(WordSink sink) throws IOException {
        PDFTextStripper stripper = new PDFTextStripper() {
            @Override
            protected void writeString(String text, List<TextPosition> positions) throws IOException {
                if (sink != null) sink.word(text, positions);
                super.writeString(text, positions);
            }
        };
        stripper.setSortByPosition(sink != null);
        stripper.setStartPage(page.getIndex());
        stripper.setEndPage(page.getIndex());
        return stripper;
    }

    public static class Word {
        public final String text;
        public final Rect rect;

        Word(String text, Rect rect) {
            this.text = text;
            this.rect = rect;
        }

        public double centerX() {
            return (rect.getX1() + rect.getX2()) / 2;
        }

        public double centerY() {
            return (rect.getY1() + rect.getY2()) / 2;
        }
    }
}
