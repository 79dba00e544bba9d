/*
 * Keeps a set of named format strings as a fluent options object on top of ConversionOptions. The
 * strings fall into accounting, currency, date, date-time, fixed, fraction, percentage,
 * scientific, text, time and time-span groups. Each getter looks up its key in the inherited mDict
 * and returns an empty string when the entry is missing or null. Each setter passes the same key
 * and its argument to the inherited putText and returns this, so calls can be chained. The object
 * can also start from a JSON string handed to the base class, and code in the same package reaches
 * the backing dictionary through getHandle.
 */
package com.soldebex.pdf;

import com.soldebex.sdf.Obj;

/**
 * Subclasses ConversionOptions and declares no fields of its own. It inherits the mDict dictionary
 * that every getter reads and the putText helper that every setter calls.
 */
public class OfficeLocaleOverrides extends ConversionOptions {

    /**
     * Adds nothing to the base no-arg constructor, so mDict starts with whatever ConversionOptions
     * sets up. A getter returns "" for any key the base leaves absent or null.
     */
    public OfficeLocaleOverrides() {
    }

    /**
     * Returns the native handle of the backing dictionary, not a handle of this object. Because it
     * is final and package-private, subclasses cannot change it and only code in com.soldebex.pdf
     * can pass it on.
     */
    @Override
    final long getHandle() {
        return mDict.getHandle();
    }

    /**
     * Reads AccountingFormat1, the first of eight numbered accounting keys. Each of those keys has
     * its own getter with the same fallback.
     */
    public String getAccountingFormat1() {
        Obj obj = mDict.findObj("AccountingFormat1");
        // The result is tested for a Java null before isNull is called, so a null lookup cannot
        // throw here. A null reference and an object whose isNull is true both map to "", and only
        // a real entry reaches getAsString. Example: a dictionary without AccountingFormat1
        // returns "".
        return (obj == null || obj.isNull()) ? "" : obj.getAsString();
    }

    public String getAccountingFormat2() {
        Obj obj = mDict.findObj("AccountingFormat2");
        return (obj == null || obj.isNull()) ? "" : obj.getAsString();
    }

    public String getAccountingFormat3() {
        Obj obj = mDict.findObj("AccountingFormat3");
        return (obj == null || obj.isNull()) ? "" : obj.getAsString();
    }

    public String getAccountingFormat4() {
        Obj obj = mDict.findObj("AccountingFormat4");
        return (obj == null || obj.isNull()) ? "" : obj.getAsString();
    }

    public String getAccountingFormat5() {
        Obj obj = mDict.findObj("AccountingFormat5");
        return (obj == null || obj.isNull()) ? "" : obj.getAsString();
    }

    public String getAccountingFormat6() {
        Obj obj = mDict.findObj("AccountingFormat6");
        return (obj == null || obj.isNull()) ? "" : obj.getAsString();
    }

    public String getAccountingFormat7() {
        Obj obj = mDict.findObj("AccountingFormat7");
        return (obj == null || obj.isNull()) ? "" : obj.getAsString();
    }

    public String getAccountingFormat8() {
        Obj obj = mDict.findObj("AccountingFormat8");
        return (obj == null || obj.isNull()) ? "" : obj.getAsString();
    }

    /**
     * Reads CurrencyFormat1 with the same null-to-empty fallback. The currency keys run from 1 to
     * 4, and no getter exists for a fifth.
     */
    public String getCurrencyFormat1() {
        Obj obj = mDict.findObj("CurrencyFormat1");
        return (obj == null || obj.isNull()) ? "" : obj.getAsString();
    }

    public String getCurrencyFormat2() {
        Obj obj = mDict.findObj("CurrencyFormat2");
        return (obj == null || obj.isNull()) ? "" : obj.getAsString();
    }

    public String getCurrencyFormat3() {
        Obj obj = mDict.findObj("CurrencyFormat3");
        return (obj == null || obj.isNull()) ? "" : obj.getAsString();
    }

    public String getCurrencyFormat4() {
        Obj obj = mDict.findObj("CurrencyFormat4");
        return (obj == null || obj.isNull()) ? "" : obj.getAsString();
    }

    /**
     * Reads DateFormat1, the first of four date keys. Like every getter here it never returns
     * null, so callers can compare the result without a null check.
     */
    public String getDateFormat1() {
        Obj obj = mDict.findObj("DateFormat1");
        return (obj == null || obj.isNull()) ? "" : obj.getAsString();
    }

    public String getDateFormat2() {
        Obj obj = mDict.findObj("DateFormat2");
        return (obj == null || obj.isNull()) ? "" : obj.getAsString();
    }

    public String getDateFormat3() {
        Obj obj = mDict.findObj("DateFormat3");
        return (obj == null || obj.isNull()) ? "" : obj.getAsString();
    }

    public String getDateFormat4() {
        Obj obj = mDict.findObj("DateFormat4");
        return (obj == null || obj.isNull()) ? "" : obj.getAsString();
    }

    /**
     * The key literal DatetTimeFormat is the same one that setDatetTimeFormat writes, so rename
     * both together.
     */
    public String getDatetTimeFormat() {
        Obj obj = mDict.findObj("DatetTimeFormat");
        return (obj == null || obj.isNull()) ? "" : obj.getAsString();
    }

    /**
     * Reads FixedNumberFormat1, the first of four fixed-number keys, and returns "" when the key
     * is unset.
     */
    public String getFixedNumberFormat1() {
        Obj obj = mDict.findObj("FixedNumberFormat1");
        return (obj == null || obj.isNull()) ? "" : obj.getAsString();
    }

    public String getFixedNumberFormat2() {
        Obj obj = mDict.findObj("FixedNumberFormat2");
        return (obj == null || obj.isNull()) ? "" : obj.getAsString();
    }

    public String getFixedNumberFormat3() {
        Obj obj = mDict.findObj("FixedNumberFormat3");
        return (obj == null || obj.isNull()) ? "" : obj.getAsString();
    }

    public String getFixedNumberFormat4() {
        Obj obj = mDict.findObj("FixedNumberFormat4");
        return (obj == null || obj.isNull()) ? "" : obj.getAsString();
    }

    /**
     * Reads FractionNumberFormat1. The fraction, percentage and scientific groups each have
     * exactly two numbered keys.
     */
    public String getFractionNumberFormat1() {
        Obj obj = mDict.findObj("FractionNumberFormat1");
        return (obj == null || obj.isNull()) ? "" : obj.getAsString();
    }

    public String getFractionNumberFormat2() {
        Obj obj = mDict.findObj("FractionNumberFormat2");
        return (obj == null || obj.isNull()) ? "" : obj.getAsString();
    }

    public String getPercentageFormat1() {
        Obj obj = mDict.findObj("PercentageFormat1");
        return (obj == null || obj.isNull()) ? "" : obj.getAsString();
    }

    public String getPercentageFormat2() {
        Obj obj = mDict.findObj("PercentageFormat2");
        return (obj == null || obj.isNull()) ? "" : obj.getAsString();
    }

    public String getScientificNumberFormat1() {
        Obj obj = mDict.findObj("ScientificNumberFormat1");
        return (obj == null || obj.isNull()) ? "" : obj.getAsString();
    }

    public String getScientificNumberFormat2() {
        Obj obj = mDict.findObj("ScientificNumberFormat2");
        return (obj == null || obj.isNull()) ? "" : obj.getAsString();
    }

    /**
     * Reads TextFormat, which is one of only two unnumbered keys; the other is DatetTimeFormat.
     */
    public String getTextFormat() {
        Obj obj = mDict.findObj("TextFormat");
        return (obj == null || obj.isNull()) ? "" : obj.getAsString();
    }

    /**
     * Reads TimeFormat1 of the four time keys. The separate TimeSpanFormat group below has three
     * keys.
     */
    public String getTimeFormat1() {
        Obj obj = mDict.findObj("TimeFormat1");
        return (obj == null || obj.isNull()) ? "" : obj.getAsString();
    }

    public String getTimeFormat2() {
        Obj obj = mDict.findObj("TimeFormat2");
        return (obj == null || obj.isNull()) ? "" : obj.getAsString();
    }

    public String getTimeFormat3() {
        Obj obj = mDict.findObj("TimeFormat3");
        return (obj == null || obj.isNull()) ? "" : obj.getAsString();
    }

    public String getTimeFormat4() {
        Obj obj = mDict.findObj("TimeFormat4");
        return (obj == null || obj.isNull()) ? "" : obj.getAsString();
    }

    public String getTimeSpanFormat1() {
        Obj obj = mDict.findObj("TimeSpanFormat1");
        return (obj == null || obj.isNull()) ? "" : obj.getAsString();
    }

    public String getTimeSpanFormat2() {
        Obj obj = mDict.findObj("TimeSpanFormat2");
        return (obj == null || obj.isNull()) ? "" : obj.getAsString();
    }

    /**
     * Reads TimeSpanFormat3, the last getter. The setters follow in the same key order.
     */
    public String getTimeSpanFormat3() {
        Obj obj = mDict.findObj("TimeSpanFormat3");
        return (obj == null || obj.isNull()) ? "" : obj.getAsString();
    }

    /**
     * Passes AccountingFormat1 and the argument to the inherited putText, then returns this so
     * settings chain. Example: new
     * OfficeLocaleOverrides().setAccountingFormat1(a).setCurrencyFormat1(b).
     */
    public OfficeLocaleOverrides setAccountingFormat1(String value) {
        putText("AccountingFormat1", value);
        return this;
    }

    public OfficeLocaleOverrides setAccountingFormat2(String value) {
        putText("AccountingFormat2", value);
        return this;
    }

    public OfficeLocaleOverrides setAccountingFormat3(String value) {
        putText("AccountingFormat3", value);
        return this;
    }

    public OfficeLocaleOverrides setAccountingFormat4(String value) {
        putText("AccountingFormat4", value);
        return this;
    }

    public OfficeLocaleOverrides setAccountingFormat5(String value) {
        putText("AccountingFormat5", value);
        return this;
    }

    public OfficeLocaleOverrides setAccountingFormat6(String value) {
        putText("AccountingFormat6", value);
        return this;
    }

    public OfficeLocaleOverrides setAccountingFormat7(String value) {
        putText("AccountingFormat7", value);
        return this;
    }

    /**
     * Writes the last of the eight accounting keys. There is no AccountingFormat9 setter or
     * getter.
     */
    public OfficeLocaleOverrides setAccountingFormat8(String value) {
        putText("AccountingFormat8", value);
        return this;
    }

    /**
     * Writes CurrencyFormat1. Chaining returns this same instance, not a copy, so later calls keep
     * changing this object.
     */
    public OfficeLocaleOverrides setCurrencyFormat1(String value) {
        putText("CurrencyFormat1", value);
        return this;
    }

    public OfficeLocaleOverrides setCurrencyFormat2(String value) {
        putText("CurrencyFormat2", value);
        return this;
    }

    public OfficeLocaleOverrides setCurrencyFormat3(String value) {
        putText("CurrencyFormat3", value);
        return this;
    }

    public OfficeLocaleOverrides setCurrencyFormat4(String value) {
        putText("CurrencyFormat4", value);
        return this;
    }

    /**
     * Writes DateFormat1 under the same key that getDateFormat1 reads.
     */
    public OfficeLocaleOverrides setDateFormat1(String value) {
        putText("DateFormat1", value);
        return this;
    }

    public OfficeLocaleOverrides setDateFormat2(String value) {
        putText("DateFormat2", value);
        return this;
    }

    public OfficeLocaleOverrides setDateFormat3(String value) {
        putText("DateFormat3", value);
        return this;
    }

    public OfficeLocaleOverrides setDateFormat4(String value) {
        putText("DateFormat4", value);
        return this;
    }

    /**
     * Uses the DatetTimeFormat key exactly as getDatetTimeFormat does.
     */
    public OfficeLocaleOverrides setDatetTimeFormat(String value) {
        putText("DatetTimeFormat", value);
        return this;
    }

    /**
     * Writes FixedNumberFormat1. Each setter writes a single key, so the numbered variants are set
     * one call at a time.
     */
    public OfficeLocaleOverrides setFixedNumberFormat1(String value) {
        putText("FixedNumberFormat1", value);
        return this;
    }

    public OfficeLocaleOverrides setFixedNumberFormat2(String value) {
        putText("FixedNumberFormat2", value);
        return this;
    }

    public OfficeLocaleOverrides setFixedNumberFormat3(String value) {
        putText("FixedNumberFormat3", value);
        return this;
    }

    public OfficeLocaleOverrides setFixedNumberFormat4(String value) {
        putText("FixedNumberFormat4", value);
        return this;
    }

    public OfficeLocaleOverrides setFractionNumberFormat1(String value) {
        putText("FractionNumberFormat1", value);
        return this;
    }

    public OfficeLocaleOverrides setFractionNumberFormat2(String value) {
        putText("FractionNumberFormat2", value);
        return this;
    }

    /**
     * Writes PercentageFormat1, which getPercentageFormat1 reads back by the same key.
     */
    public OfficeLocaleOverrides setPercentageFormat1(String value) {
        putText("PercentageFormat1", value);
        return this;
    }

    public OfficeLocaleOverrides setPercentageFormat2(String value) {
        putText("PercentageFormat2", value);
        return this;
    }

    public OfficeLocaleOverrides setScientificNumberFormat1(String value) {
        putText("ScientificNumberFormat1", value);
        return this;
    }

    public OfficeLocaleOverrides setScientificNumberFormat2(String value) {
        putText("ScientificNumberFormat2", value);
        return this;
    }

    /**
     * Writes TextFormat through putText, like every other setter here. None of these keys goes
     * through a number or boolean helper.
     */
    public OfficeLocaleOverrides setTextFormat(String value) {
        putText("TextFormat", value);
        return this;
    }

    public OfficeLocaleOverrides setTimeFormat1(String value) {
        putText("TimeFormat1", value);
        return this;
    }

    public OfficeLocaleOverrides setTimeFormat2(String value) {
        putText("TimeFormat2", value);
        return this;
    }

    public OfficeLocaleOverrides setTimeFormat3(String value) {
        putText("TimeFormat3", value);
        return this;
    }

    public OfficeLocaleOverrides setTimeFormat4(String value) {
        putText("TimeFormat4", value);
        return this;
    }

    /**
     * Writes TimeSpanFormat1, the first of the three time-span keys.
     */
    public OfficeLocaleOverrides setTimeSpanFormat1(String value) {
        putText("TimeSpanFormat1", value);
        return this;
    }

    public OfficeLocaleOverrides setTimeSpanFormat2(String value) {
        putText("TimeSpanFormat2", value);
        return this;
    }

    public OfficeLocaleOverrides setTimeSpanFormat3(String value) {
        putText("TimeSpanFormat3", value);
        return this;
    }

    /**
     * Passes the JSON string straight to the ConversionOptions constructor and adds no parsing or
     * checks of its own. Any keys that leaves in mDict are what the getters then read.
     */
    public OfficeLocaleOverrides(String json) {
        super(json);
    }

}
