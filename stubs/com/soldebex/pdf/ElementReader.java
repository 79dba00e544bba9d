// Replacement of the outside PDF SDK (com.soldebex) for this build: reads the marked text of a page with
// Apache PDFBox's marked-content extractor.
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;

import org.apache.pdfbox.pdmodel.documentinterchange.markedcontent.PDMarkedContent;
import org.apache.pdfbox.text.PDFMarkedContentExtractor;
import org.apache.pdfbox.text.TextPosition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ElementReader {
    private Iterator<Element> elements;

    public ElementReader() {
    }

    /** Reads the page: one text element per marked-content sequence that holds text. */
    public void begin(Page page) {
        List<Element> list = new ArrayList<>();
        try {
            PDFMarkedContentExtractor extractor = new PDFMarkedContentExtractor();
            extractor.processPage(page.getPDPage());
            for (PDMarkedContent mc : extractor.getMarkedContents()) add(mc, list);
        } catch (IOException e) {
            throw new PDFNetException("Cannot read page content", e);
        }
        elements = list.iterator();
    }

    private static void add(PDMarkedContent mc, List<Element> list) {
        StringBuilder text = new StringBuilder();
        for (Object o : mc.getContents()) {
            if (o instanceof TextPosition) text.append(((TextPosition) o).getUnicode());
            else if (o instanceof PDMarkedContent) add((PDMarkedContent) o, list);
        }
        if (text.length() > 0) list.add(new Element(mc.getMCID(), text.toString()));
    }

    /** The next element, or null at the end. */
    public Element next() {
        return elements != null && elements.hasNext() ? elements.next() : null;
    }

    public void end() {
        elements = null;
    }
}
