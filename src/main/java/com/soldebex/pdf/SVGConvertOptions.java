/*
 * Fluent options object on OptionsBase, configured by font families, fallback and forced sizes,
 * colour and link flags, and a language string. Each getter reads its key from the inherited mDict
 * and substitutes a default when the entry is missing or null. Each setter passes the same key and
 * value to putBool, putText or putNumber and returns this. getHandle exposes the dictionary's
 * native handle to code in the same package.
 */
package com.soldebex.pdf;

import com.soldebex.sdf.Obj;

public class SVGConvertOptions extends OptionsBase {

    public SVGConvertOptions() {
    }

    @Override
    final long getHandle() {
        return mDict.getHandle();
    }

    public boolean getConvertLinks() {
        Obj obj = mDict.findObj("ConvertLinks");
        // Defaults differ by key. ConvertLinks, HonorIccProfile and Inline read true when unset,
        // while ForceSRGB reads false.
        return (obj == null || obj.isNull()) ? true : obj.getBool();
    }

    public String getDefaultFontFamily() {
        Obj obj = mDict.findObj("DefaultFontFamily");
        return (obj == null || obj.isNull()) ? "" : obj.getAsString();
    }

    public String getFallbackFontFamily() {
        Obj obj = mDict.findObj("FallbackFontFamily");
        return (obj == null || obj.isNull()) ? "" : obj.getAsString();
    }

    public double getFallbackHeight() {
        Obj obj = mDict.findObj("FallbackHeight");
        // FallbackHeight, like the other three size keys, reads 0.0 when missing or null and
        // otherwise returns the value from getNumber.
        return (obj == null || obj.isNull()) ? 0.0 : obj.getNumber();
    }

    public double getFallbackWidth() {
        Obj obj = mDict.findObj("FallbackWidth");
        return (obj == null || obj.isNull()) ? 0.0 : obj.getNumber();
    }

    public boolean getForceSRGB() {
        Obj obj = mDict.findObj("ForceSRGB");
        // ForceSRGB is the only boolean key here whose default is false.
        return (obj == null || obj.isNull()) ? false : obj.getBool();
    }

    public double getForcedHeight() {
        Obj obj = mDict.findObj("ForcedHeight");
        return (obj == null || obj.isNull()) ? 0.0 : obj.getNumber();
    }

    public double getForcedWidth() {
        Obj obj = mDict.findObj("ForcedWidth");
        return (obj == null || obj.isNull()) ? 0.0 : obj.getNumber();
    }

    public boolean getHonorIccProfile() {
        Obj obj = mDict.findObj("HonorIccProfile");
        return (obj == null || obj.isNull()) ? true : obj.getBool();
    }

    public boolean getInline() {
        Obj obj = mDict.findObj("Inline");
        return (obj == null || obj.isNull()) ? true : obj.getBool();
    }

    public String getLang() {
        Obj obj = mDict.findObj("Lang");
        return (obj == null || obj.isNull()) ? "" : obj.getAsString();
    }

    /**
     * Booleans go through putBool, which matches the getBool call in the getter.
     */
    public SVGConvertOptions setConvertLinks(boolean value) {
        putBool("ConvertLinks", value);
        return this;
    }

    public SVGConvertOptions setDefaultFontFamily(String value) {
        putText("DefaultFontFamily", value);
        return this;
    }

    public SVGConvertOptions setFallbackFontFamily(String value) {
        putText("FallbackFontFamily", value);
        return this;
    }

    public SVGConvertOptions setFallbackHeight(double value) {
        putNumber("FallbackHeight", value);
        return this;
    }

    public SVGConvertOptions setFallbackWidth(double value) {
        putNumber("FallbackWidth", value);
        return this;
    }

    public SVGConvertOptions setForceSRGB(boolean value) {
        putBool("ForceSRGB", value);
        return this;
    }

    public SVGConvertOptions setForcedHeight(double value) {
        putNumber("ForcedHeight", value);
        return this;
    }

    public SVGConvertOptions setForcedWidth(double value) {
        putNumber("ForcedWidth", value);
        return this;
    }

    public SVGConvertOptions setHonorIccProfile(boolean value) {
        putBool("HonorIccProfile", value);
        return this;
    }

    public SVGConvertOptions setInline(boolean value) {
        putBool("Inline", value);
        return this;
    }

    public SVGConvertOptions setLang(String value) {
        putText("Lang", value);
        return this;
    }

    /**
     * Passes the JSON to OptionsBase unchanged; the getters above read whatever keys result, using
     * their defaults.
     */
    public SVGConvertOptions(String json) {
        super(json);
    }

}
