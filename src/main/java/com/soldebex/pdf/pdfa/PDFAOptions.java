package com.soldebex.pdf.pdfa;

import com.soldebex.pdf.OptionsBase;
import com.soldebex.sdf.Obj;

/**
 * This class represents the options for conversion.
 * The supported values are
 * String password = "";              //set password the for input's file password
 * int conformance = 2;               //set PDF/A conformance level if output is PDF/A
 * boolean first_stop = false;        //set whether to stop after first error
 * boolean flatten = false;           //flatten transparency of the input file
 * int max_ref_objs = 10;             //set maximum number of repeated objects/objects kept in the cache
 * int dpi = 300;                     //set dpi for rasterization
 */
public class PDFAOptions extends OptionsBase {
    public PDFAOptions(String p) {
        super(p);
    }

    /**
     * Unlike the string constructor, this one stores Conformance at once, so getConformance
     * returns c instead of the default 2.
     */
    public PDFAOptions(int c) {
        setConformance(c);
    }

    /**
     * {@hide}
     */
    final long getDictHandle() {
        // Conversion calls pass this native dictionary handle; it is package-private, so only this
        // package reads it.
        return mDict.b();
    }

    public int getConformance() {
        Obj conformance = mDict.f("Conformance");
        // Falls back to 2, as in the class doc, when the entry is absent or fails the y() check.
        // The stored number is cast to int.
        return (conformance != null && !conformance.y()) ? (int) conformance.p() : 2;
    }

    public int getDPI() {
        // The key "Dpi" must match the one setDPI writes. Otherwise this getter always reports
        // 300.
        Obj dpi = mDict.f("Dpi");
        return (dpi != null && !dpi.y()) ? (int) dpi.p() : 300;
    }

    public boolean getFirstStop() {
        Obj first_stop = mDict.f("FirstStop");
        return (first_stop != null && !first_stop.y()) ? first_stop.j() : false;
    }

    public boolean getFlattenTransparency() {
        Obj flatten = mDict.f("Flatten");
        return (flatten != null && !flatten.y()) ? flatten.j() : false;
    }

    public int getMaxRefObjs() {
        Obj max_ref_objs = mDict.f("MaxRefObjs");
        return (max_ref_objs != null && !max_ref_objs.y()) ? (int) max_ref_objs.p() : 10;
    }

    public String getPassword() {
        Obj password = mDict.f("Password");
        return (password != null && !password.y()) ? password.h() : "";
    }

    /**
     * Setters return this so calls chain, e.g. new
     * PDFAOptions(2).setDPI(150).setFlattenTransparency(true).
     */
    public PDFAOptions setConformance(int c) {
        putNumber("Conformance", c);
        return this;
    }

    public PDFAOptions setDPI(int dpi) {
        putNumber("Dpi", dpi);
        return this;
    }

    public PDFAOptions setFirstStop(boolean b) {
        putBool("FirstStop", b);
        return this;
    }

    public PDFAOptions setFlattenTransparency(boolean b) {
        putBool("Flatten", b);
        return this;
    }

    public PDFAOptions setMaxRefObjs(int m) {
        putNumber("MaxRefObjs", m);
        return this;
    }

    public PDFAOptions setPassword(String password) {
        putText("Password", password);
        return this;
    }
}
