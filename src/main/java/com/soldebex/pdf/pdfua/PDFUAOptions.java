package com.soldebex.pdf.pdfua;

import com.soldebex.pdf.OptionsBase;
import com.soldebex.sdf.Obj;

/**
 * This class represents the options for conversion.
 * The supported values are
 * String password = "";              //set password the for input's file password
 * int level = PDFUA_1;               //set PDF/UA conformance level if output is PDF/UA:
 *                                    // PDFUA_1 = 0
 * boolean first_stop = false;        //set whether to stop after first error
 * int max_ref_objs = 10;             //set maximum number of repeated objects/objects kept in the cache
 * boolean save_linearized = false;   //set whether to save the output linearized
 */
public class PDFUAOptions extends OptionsBase {

    public PDFUAOptions(String p) {
        super(p);
    }

    /**
     * Stores no entries of its own, unlike PDFAOptions(int), so getters fall back to their
     * defaults.
     */
    public PDFUAOptions() {
    }

    /**
     * {@hide}
     */
    final long getDictHandle() {
        // Conversion calls pass this native dictionary handle; it is package-private, so only
        // PDFUAConformance reads it.
        return mDict.b();
    }

    public int getConformanceLevel() {
        Obj conformance = mDict.f("Conformance");
        // Shares the "Conformance" key with the PDF/A options. The default is Level.e_ua_level1
        // (0), the only level Level defines.
        return (conformance != null && !conformance.y()) ? (int) conformance.p() : PDFUAConformance.Level.e_ua_level1;
    }

    public boolean getFirstStop() {
        Obj first_stop = mDict.f("FirstStop");
        return (first_stop != null && !first_stop.y()) ? first_stop.j() : false;
    }

    public int getMaxRefObjs() {
        Obj max_ref_objs = mDict.f("MaxRefObjs");
        return (max_ref_objs != null && !max_ref_objs.y()) ? (int) max_ref_objs.p() : 10;
    }

    public String getPassword() {
        Obj password = mDict.f("Password");
        return (password != null && !password.y()) ? password.h() : "";
    }

    public boolean getSaveLinearized() {
        Obj linearized = mDict.f("SaveLinearized");
        // Falls back to false when the entry is absent or fails the y() check, as the class doc
        // states.
        return (linearized != null && !linearized.y()) ? linearized.j() : false;
    }

    /**
     * c should be a PDFUAConformance.Level constant; no range check is made here.
     */
    public PDFUAOptions setConformanceLevel(int c) {
        putNumber("Conformance", c);
        return this;
    }

    public PDFUAOptions setFirstStop(boolean b) {
        putBool("FirstStop", b);
        return this;
    }

    public PDFUAOptions setMaxRefObjs(int m) {
        putNumber("MaxRefObjs", m);
        return this;
    }

    public PDFUAOptions setPassword(String password) {
        putText("Password", password);
        return this;
    }

    public PDFUAOptions setSaveLinearized(boolean linearized) {
        putBool("SaveLinearized", linearized);
        return this;
    }
}
