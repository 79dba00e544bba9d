// Replacement of the outside PDF SDK (com.soldebex) for this build: a form field.
package com.soldebex.pdf;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

public class Field {
    private final COSDictionary dict;

    public Field(COSDictionary dict) {
        this.dict = dict;
    }

    public COSDictionary getSDFDict() {
        return dict;
    }

    /** 0 push button, 1 check box, 2 radio button, 3 text, 4 choice, 5 signature, 6 none. */
    public int getType() {
        COSDictionary d = dict;
        COSBase ft = null;
        while (d != null && (ft = d.getDictionaryObject(COSName.FT)) == null) {
            COSBase parent = d.getDictionaryObject(COSName.PARENT);
            d = parent instanceof COSDictionary ? (COSDictionary) parent : null;
        }
        int flags = dict.getInt(COSName.FF, d == null ? 0 : d.getInt(COSName.FF, 0));
        if (COSName.BTN.equals(ft)) return (flags & (1 << 16)) != 0 ? 0 : (flags & (1 << 15)) != 0 ? 2 : 1;
        if (COSName.TX.equals(ft)) return 3;
        if (COSName.CH.equals(ft)) return 4;
        return COSName.SIG.equals(ft) ? 5 : 6;
    }
}
