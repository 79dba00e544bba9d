// Replacement of the learning platform's web server for this build: makes the PDF of a book of
// platform.json with PDFBox, one A4 page per page text of each unit, and an outline entry per unit.
package platformserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

final class BookPdf {
	static final float WIDTH = PDRectangle.A4.getWidth();
	static final float HEIGHT = PDRectangle.A4.getHeight();

	private BookPdf() {}

	static byte[] make(JsonObject book) throws IOException {
		try (PDDocument doc = new PDDocument()) {
			doc.getDocumentInformation().setTitle(book.get("title").getAsString());
			PDDocumentOutline outline = new PDDocumentOutline();
			doc.getDocumentCatalog().setDocumentOutline(outline);
			int number = 0;
			for (JsonElement u : book.getAsJsonArray("units")) {
				JsonObject unit = u.getAsJsonObject();
				PDOutlineItem entry = new PDOutlineItem();
				entry.setTitle(unit.get("title").getAsString());
				outline.addLast(entry);
				for (JsonElement text : unit.getAsJsonArray("pages")) {
					PDPage page = new PDPage(PDRectangle.A4);
					doc.addPage(page);
					if (entry.getDestination() == null) entry.setDestination(page);
					try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
						content.beginText();
						content.setFont(PDType1Font.HELVETICA_BOLD, 18);
						content.newLineAtOffset(72, HEIGHT - 90);
						content.showText(unit.get("title").getAsString());
						content.setFont(PDType1Font.HELVETICA, 13);
						content.newLineAtOffset(0, -36);
						content.showText(text.getAsString());
						content.newLineAtOffset(0, -(HEIGHT - 180));
						content.showText(book.get("title").getAsString() + " - " + (++number));
						content.endText();
					}
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		}
	}
}
