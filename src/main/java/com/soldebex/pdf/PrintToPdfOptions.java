/*
 * Fluent page-setup options whose dictionary handle, from getHandle, PrintToPdfModule.printToPdf
 * sends to native code. Getters read hyphenated keys from the inherited mDict and fall back to
 * fixed defaults. Setters pass numbers or text under the same keys to putNumber or putText and
 * return this.
 */
package com.soldebex.pdf;

import com.soldebex.sdf.Obj;

public class PrintToPdfOptions extends OptionsBase {

    public PrintToPdfOptions() {
    }

    @Override
    final long getHandle() {
        return mDict.getHandle();
    }

    public double getHorizontalPageMargin() {
        Obj obj = mDict.findObj("horizontal-page-margin");
        // Both margins default to 18.0 when the key is missing or null. Page width and height
        // default to 0.0, and orientation defaults to "".
        return (obj == null || obj.isNull()) ? 18.0 : obj.getNumber();
    }

    public double getPageHeight() {
        Obj obj = mDict.findObj("page-height");
        return (obj == null || obj.isNull()) ? 0.0 : obj.getNumber();
    }

    public String getPageOrientation() {
        Obj obj = mDict.findObj("page-orientation");
        return (obj == null || obj.isNull()) ? "" : obj.getAsString();
    }

    public double getPageWidth() {
        Obj obj = mDict.findObj("page-width");
        return (obj == null || obj.isNull()) ? 0.0 : obj.getNumber();
    }

    public double getVerticalPageMargin() {
        Obj obj = mDict.findObj("vertical-page-margin");
        return (obj == null || obj.isNull()) ? 18.0 : obj.getNumber();
    }

    public PrintToPdfOptions setHorizontalPageMargin(double value) {
        putNumber("horizontal-page-margin", value);
        return this;
    }

    public PrintToPdfOptions setPageHeight(double value) {
        putNumber("page-height", value);
        return this;
    }

    public PrintToPdfOptions setPageOrientation(String value) {
        putText("page-orientation", value);
        return this;
    }

    public PrintToPdfOptions setPageWidth(double value) {
        putNumber("page-width", value);
        return this;
    }

    public PrintToPdfOptions setVerticalPageMargin(double value) {
        putNumber("vertical-page-margin", value);
        return this;
    }

    /**
     * Forwards the JSON string to the OptionsBase constructor without parsing it here.
     */
    public PrintToPdfOptions(String json) {
        super(json);
    }

}
