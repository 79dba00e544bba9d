// Replacement of the outside PDF SDK (com.soldebex) for this build: the entry a dictionary
// look-up (Obj.g) lands on.
package com.soldebex.sdf;

import com.soldebex.common.PDFNetException;

import org.apache.pdfbox.cos.COSBase;

public class DictIterator {
    private final COSBase value;

    DictIterator(COSBase value) {
        this.value = value;
    }

    /** The value of the entry. */
    public Obj f() {
        if (value == null) throw new PDFNetException("No such key");
        return new Obj(value);
    }
}
