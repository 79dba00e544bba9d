// Replacement of the outside PDF SDK (com.soldebex) for this build: the types of the SDK's annotation
// list that the app's own list uses: its listener and its row data.
package com.soldebex.pdf.controls;

import com.soldebex.pdf.Annot;
import com.soldebex.pdf.PDFDoc;

public class AnnotationDialogFragment {

    public interface AnnotationDialogListener {
        void onAnnotationClicked(Annot annotation, int pageNum);

        void onExportAnnotations(PDFDoc outputDoc);
    }

    public static class AnnotationInfo {
        private final int type;
        private final int pageNum;
        private final String content;
        private final String author;
        private final String date;
        private final Annot annotation;
        private final double yPos;

        public AnnotationInfo(int type, int pageNum, String content, String author, String date, Annot annotation, double yPos) {
            this.type = type;
            this.pageNum = pageNum;
            this.content = content;
            this.author = author;
            this.date = date;
            this.annotation = annotation;
            this.yPos = yPos;
        }

        public int getType() {
            return type;
        }

        public int getPageNum() {
            return pageNum;
        }

        public String getContent() {
            return content;
        }

        public Annot getAnnotation() {
            return annotation;
        }
    }
}
