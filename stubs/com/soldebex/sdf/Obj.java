// Replacement of the outside PDF SDK (com.soldebex) for this build: a low-level PDF object,
// backed by an Apache PDFBox COS object. The one-letter names are the ones the app calls.
package com.soldebex.sdf;

import com.soldebex.common.PDFNetException;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSString;

public class Obj {
    private final COSBase base;

    public Obj(COSBase base) {
        this.base = base instanceof COSObject ? ((COSObject) base).getObject() : base;
    }

    public COSBase getCOSBase() {
        return base;
    }

    /** The bytes of a string object. */
    public byte[] k() {
        if (base instanceof COSString) return ((COSString) base).getBytes();
        throw new PDFNetException("Not a string object");
    }

    /** Looks a key up in a dictionary object. */
    public DictIterator g(String key) {
        if (!(base instanceof COSDictionary)) throw new PDFNetException("Not a dictionary object");
        return new DictIterator(((COSDictionary) base).getDictionaryObject(key));
    }

    /** The text of a string or name object. */
    public String h() {
        if (base instanceof COSString) return ((COSString) base).getString();
        if (base instanceof COSName) return ((COSName) base).getName();
        throw new PDFNetException("Not a text object");
    }
}
