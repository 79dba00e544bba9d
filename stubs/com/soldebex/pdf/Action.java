// Replacement of the outside PDF SDK (com.soldebex) for this build: a PDF action.
package com.soldebex.pdf;

import com.soldebex.sdf.Obj;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

import java.util.Arrays;

public class Action {
    /** Types are numbered in the order of the PDF action types; 5 is URI. */
    private static final String[] TYPES = {"GoTo", "GoToR", "GoToE", "Launch", "Thread", "URI", "Sound",
            "Movie", "Hide", "Named", "SubmitForm", "ResetForm", "ImportData", "JavaScript",
            "SetOCGState", "Rendition", "Trans", "GoTo3DView"};
    private static final int e_Unknown = 18;

    private final COSDictionary dict;

    public Action(COSDictionary dict) {
        this.dict = dict;
    }

    public boolean isValid() {
        return dict != null;
    }

    public int getType() {
        int i = Arrays.asList(TYPES).indexOf(dict.getNameAsString(COSName.S));
        return i < 0 ? e_Unknown : i;
    }

    public Obj getSDFObj() {
        return new Obj(dict);
    }
}
