package com.soldebex.pdf;

import com.soldebex.sdf.Obj;

public class DataExtractionOptions extends OptionsBase {

    /**
     * Constructs a DataExtractionOptions object with no options set.
     * In order to set different options explicitly use the set methods respectively.
     */
    public DataExtractionOptions() {
        super();
    }

    /**
     * Constructs a DataExtractionOptions object with the provided json string.
     *
     * @param  json: the json string representing the options.
     */
    public DataExtractionOptions(String json) {
        super(json);
    }
    @Override
    final long a() {
        // Supplies the options handle that DataExtractionModule passes on when p is non-null.
        return mDict.b();
    }

    /**
     * Adds the zones that should be excluded on the given page.
     * @param exclusion_zones Exclusion Zones
     * @param page_number Page Number, starting at 1
     *
     * @return this object itself
     */
    public DataExtractionOptions    addExclusionZonesForPage(RectCollection exclusion_zones, int page_number) {
        // Converts the 1-based page number to a 0-based index. Page 1 is stored at index 0.
        this.insertRectCollection("ExclusionZones", exclusion_zones, page_number - 1);
        return this;
    }

    /**
     * Adds the zones that should be included on the given page.
     * @param inclusion_zones Inclusion Zones
     * @param page_number Page Number, starting at 1
     *
     * @return this object itself
     */
    public DataExtractionOptions    addInclusionZonesForPage(RectCollection inclusion_zones, int page_number) {
        // Same 1-based to 0-based conversion as for exclusion zones. Page 3 goes to index 2.
        this.insertRectCollection("InclusionZones", inclusion_zones, page_number - 1);
        return this;
    }

    /**
     * Gets the deep learning assist flag.
     * @return Deep Learning Assist, false if not set
     */
    public boolean getDeepLearningAssist() {
        Obj obj = mDict.f("DeepLearningAssist");
        // Reports false when the entry is missing or obj.y() holds. Nothing is written back.
        return (obj == null || obj.y()) ? false : obj.j();
    }
    /**
     * Sets the deep learning assist flag.
     * @param deep_learning_assist Deep Learning Assist
     * @return this object itself
     */
    public DataExtractionOptions   setDeepLearningAssist(boolean deep_learning_assist) {
        this.putBool("DeepLearningAssist", deep_learning_assist);
        return this;
    }

    /**
     * Gets the engine used for form key-value extraction. Defaults to "Form".
     * @return Form Extraction Engine
     */
    public String getFormExtractionEngine() {
        Obj obj = mDict.f("FormExtractionEngine");
        // Reports "Form" when unset. The dictionary stays without the key until the setter is
        // called.
        return (obj == null || obj.y()) ? "Form" : obj.h();
    }
    /**
     * Sets the engine used for form key-value extraction.
     * @param form_extraction_engine Form Extraction Engine
     * @return this object itself
     */
    public DataExtractionOptions   setFormExtractionEngine(String form_extraction_engine) {
        this.putText("FormExtractionEngine", form_extraction_engine);
        return this;
    }

    /**
     * Gets the language.
     * @return Language
     */
    public String getLanguage() {
        Obj obj = mDict.f("Language");
        // An empty string when unset.
        return (obj == null || obj.y()) ? "" : obj.h();
    }
    /**
     * Sets the language.
     * @param language Language
     * @return this object itself
     */
    public DataExtractionOptions   setLanguage(String language) {
        this.putText("Language", language);
        return this;
    }

    /**
     * Gets the behavior for overlapping form fields. Defaults to "KeepNew".
     * @return Overlapping Formfield Behavior
     */
    public String getOverlappingFormFieldBehavior() {
        Obj obj = mDict.f("OverlappingFormFieldBehavior");
        // Reports "KeepNew" when unset. This is only a reported default, not a stored one.
        return (obj == null || obj.y()) ? "KeepNew" : obj.h();
    }
    /**
     * Sets the behavior for overlapping form fields.
     * @param overlapping_formfield_behavior Overlapping Formfield Behavior
     * @return this object itself
     */
    public DataExtractionOptions   setOverlappingFormFieldBehavior(String overlapping_formfield_behavior) {
        this.putText("OverlappingFormFieldBehavior", overlapping_formfield_behavior);
        return this;
    }

    /**
     * Gets the password to open the PDF source.
     * @return PDF Password
     */
    public String getPDFPassword() {
        Obj obj = mDict.f("PDFPassword");
        // An empty string when no password has been set.
        return (obj == null || obj.y()) ? "" : obj.h();
    }
    /**
     * Sets the password to open the PDF source.
     * @param pdf_password PDF Password
     * @return this object itself
     */
    public DataExtractionOptions   setPDFPassword(String pdf_password) {
        this.putText("PDFPassword", pdf_password);
        return this;
    }

    /**
     * Gets the page range to process.
     * @return Pages
     */
    public String getPages() {
        Obj obj = mDict.f("Pages");
        // An empty string when unset. Any non-empty value is passed on as text unchanged.
        return (obj == null || obj.y()) ? "" : obj.h();
    }
    /**
     * Sets the page range to process.
     * @param pages Pages
     * @return this object itself
     */
    public DataExtractionOptions   setPages(String pages) {
        this.putText("Pages", pages);
        return this;
    }
}
