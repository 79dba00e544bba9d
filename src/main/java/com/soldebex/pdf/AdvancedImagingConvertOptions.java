package com.soldebex.pdf;

import com.soldebex.sdf.Obj;

public class AdvancedImagingConvertOptions extends OptionsBase {

    /**
     * Constructs an AdvancedImagingConvertOptions object with no options set.
     * In order to set different options explicitly use the set methods respectively.
     */
    public AdvancedImagingConvertOptions() {
        super();
    }

    /**
     * Constructs an AdvancedImagingConvertOptions object with the provided json string.
     *
     * @param  json: the json string representing the options.
     */
    public AdvancedImagingConvertOptions(String json) {
        super(json);
    }
    @Override
    final long a() {
        // Supplies the value that module calls pass to native code as the options handle.
        return mDict.b();
    }

    /**
     * Gets the default DPI to be used to convert.
     * @return Default DPI, 72 if not set.
     */
    public double getDefaultDPI() {
        Obj obj = mDict.f("Default-dpi");
        // Returns 72 when the entry is missing or obj.y() holds. The default is only reported,
        // never written into the dictionary.
        return (obj == null || obj.y()) ? 72 : obj.p();
    }
    /**
     * Sets the default DPI to be used to convert.
     * @param default_dpi Default DPI.
     * @return this object itself
     */
    public AdvancedImagingConvertOptions   setDefaultDPI(double default_dpi) {
        // The key must match the one getDefaultDPI reads, "Default-dpi".
        this.putNumber("Default-dpi", default_dpi);
        return this;
    }
}
