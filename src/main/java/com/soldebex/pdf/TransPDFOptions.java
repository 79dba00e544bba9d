package com.soldebex.pdf;

import com.soldebex.sdf.Obj;

/**
 * The getters return the documented defaults: batch size 20, empty pages, and source language
 * "en".
 */
public class TransPDFOptions extends OptionsBase {
    /**
     * Initializes a new instance of translation options.
     */
    public TransPDFOptions() {}

    /**
     * Initializes a TransPDFOptions object from a JSON string.
     *
     * @param json The JSON string that defines the translation options.
     */
    public TransPDFOptions(String json) { super(json); }

    // Handle of the underlying options dictionary (internal use)
    @Override
    final long getNativeHandle()
    {
        // TransPDF passes this value as the options argument of its native calls.
        return mDict.b();
    }

    /**
     * Gets the number of elements to process in a single batch.
     *
     * The default value is 20.
     *
     * @return The number of elements to process in a single batch.
     */
    public int getBatchSize() {
        // A missing key, or one for which y() holds, gives the default of 20 elements per batch.
        Obj batchSizeObj = mDict.f("BatchSize");
        if (batchSizeObj == null || batchSizeObj.y())
            return 20;
        // The stored number is narrowed with an int cast.
        return (int) batchSizeObj.p();
    }

    /**
     * Gets the page range to translate/extract.
     *
     * @return The page range to translate. An empty string is the default.
     */
    public String getPages() {
        // An empty string is returned when no range was set; that is the documented default.
        Obj pagesObj = mDict.f("Pages");
        if (pagesObj == null || pagesObj.y())
            return "";
        return pagesObj.h();
    }

    /**
     * The language of the document being processed.
     *
     * @return The language code ("en" by default).
     */
    public String getSourceLanguage() {
        // A missing key gives "en", so documents are treated as English unless setSourceLanguage
        // was called.
        Obj sourceLanguageObj = mDict.f("SourceLanguage");
        if (sourceLanguageObj == null || sourceLanguageObj.y())
            return "en";
        return sourceLanguageObj.h();
    }

    /**
     * Sets the number of elements to process in a single batch.
     *
     * @param value The number of elements to process in a single batch.
     *
     * @return This options object.
     */
    public TransPDFOptions setBatchSize(int value) {
        // The value is stored as a number, which getBatchSize reads back through the int cast.
        putNumber("BatchSize", value);
        return this;
    }

    /**
     * Sets the page range to translate/extract.
     *
     * @param value The page range to translate.
     *
     * @return This options object.
     */
    public TransPDFOptions setPages(String value) {
        putText("Pages", value);
        return this;
    }

    /**
     * Sets the language of the document being processed.
     *
     * @param value The language code.
     *
     * @return This options object.
     */
    public TransPDFOptions setSourceLanguage(String value) {
        putText("SourceLanguage", value);
        return this;
    }

}
