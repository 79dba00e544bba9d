package com.soldebex.pdf;

import com.soldebex.sdf.Obj;

/**
 * Each option is a key in mDict. Every getter falls back to a fixed default when its key is
 * missing or keyObj.y() holds. Every setter returns this so calls can be chained.
 */
public class TextDiffOptions extends OptionsBase
{

    /**
     * Initializes a new instance of text diff options.
     */
    public TextDiffOptions()
    {
    }

    // Handle of the underlying options dictionary (internal use)
    @Override
    final long getNativeHandle()
    {
        return mDict.b();
    }

    /**
     * Adds a rect collection containing regions of a specified page to ignore during comparison.
     *
     * @param zones The rect collection to ignore.
     * @param pageNumber The page number to associate with the rect collection (first page is page 1).
     *
     * @return This options object.
     */
    public TextDiffOptions addIgnoreZonesForPage(RectCollection zones, int pageNumber)
    {
        // Callers pass 1-based page numbers but the key is indexed from 0, so page 1 is stored at
        // index 0. A pageNumber of 0 would produce index -1.
        insertRectCollection("IgnoreZones", zones, pageNumber - 1);
        return this;
    }

    /**
     * Gets the default color to use for the first input document.
     *
     * @return The color to use.
     */
    public ColorPt getColorA()
    {
        // A missing key, or one for which y() holds, gives the built-in default color. Otherwise
        // the stored number is turned back into a ColorPt through a(), the counterpart of the
        // a(value) used in setColorA.
        Obj keyObj = mDict.f("ColorA");
        if (keyObj == null || keyObj.y()) {
            return a(-1.682873E06);
        }
        return a(keyObj.p());
    }

    /**
     * Gets the default color to use for the second input document.
     *
     * @return The color to use.
     */
    public ColorPt getColorB()
    {
        Obj keyObj = mDict.f("ColorB");
        if (keyObj == null || keyObj.y()) {
            return a(-1.0688974E07);
        }
        return a(keyObj.p());
    }

    /**
     * Gets whether style differences should be marked.
     *
     * @return True means that changed styles will also be marked as differences.
     */
    public boolean getCompareStyles()
    {
        // A missing key means false, so style changes are not marked unless setCompareStyles(true)
        // was called.
        Obj keyObj = mDict.f("CompareStyles");
        if (keyObj == null || keyObj.y()) {
            return false;
        }
        return keyObj.j();
    }

    /**
     * Gets whether comparison uses the z-order of text runs.
     *
     * @return The compare-using-z-order flag.
     */
    public boolean getCompareUsingZOrder()
    {
        // A missing key means false, so z-order is not used unless it was set explicitly.
        Obj keyObj = mDict.f("CompareUsingZOrder");
        if (keyObj == null || keyObj.y()) {
            return false;
        }
        return keyObj.j();
    }

    /**
     * Gets the default color to use for the text being moved from one place to another.
     *
     * @return The color to use.
     */
    public ColorPt getExtraMoveColor()
    {
        Obj keyObj = mDict.f("ExtraMoveColor");
        if (keyObj == null || keyObj.y()) {
            return a(-69040.0);
        }
        return a(keyObj.p());
    }

    /**
     * Gets whether text being moved should be flagged specially.
     *
     * @return True means that text being moved is flagged specially.
     */
    public boolean getExtraMoveHighlight()
    {
        Obj keyObj = mDict.f("ExtraMoveHighlight");
        if (keyObj == null || keyObj.y()) {
            return false;
        }
        return keyObj.j();
    }

    /**
     * Gets the opacity to use when drawing text being moved.
     *
     * @return The draw opacity.
     */
    public double getExtraMoveOpacity()
    {
        // A missing key gives 0.8, while the per-document opacities default to 0.5.
        Obj keyObj = mDict.f("ExtraMoveOpacity");
        if (keyObj == null || keyObj.y()) {
            return 0.8;
        }
        return keyObj.p();
    }

    /**
     * Gets the opacity to use when drawing marked changes from the first input document on the output document.
     *
     * @return The draw opacity.
     */
    public double getOpacityA()
    {
        // A missing key gives 0.5; getOpacityB uses the same default.
        Obj keyObj = mDict.f("OpacityA");
        if (keyObj == null || keyObj.y()) {
            return 0.5;
        }
        return keyObj.p();
    }

    /**
     * Gets the opacity to use when drawing marked changes from the second input document on the output document.
     *
     * @return The draw opacity.
     */
    public double getOpacityB()
    {
        Obj keyObj = mDict.f("OpacityB");
        if (keyObj == null || keyObj.y()) {
            return 0.5;
        }
        return keyObj.p();
    }

    /**
     * Gets the flag to show placeholders.
     *
     * @return The flag to show placeholders.
     */
    public boolean getShowPlaceholders()
    {
        // Unlike the other boolean options, a missing key here means true, so placeholders are
        // shown unless turned off.
        Obj keyObj = mDict.f("ShowPlaceholders");
        if (keyObj == null || keyObj.y()) {
            return true;
        }
        return keyObj.j();
    }

    /**
     * Sets the color to use for the first input document.
     *
     * @param value The color to use.
     *
     * @return This options object.
     */
    public TextDiffOptions setColorA(ColorPt value)
    {
        // The color is stored through a(value) and read back in getColorA through a(keyObj.p()),
        // so the two conversions must be changed together.
        mDict.O("ColorA", a(value));
        return this;
    }

    /**
     * Sets the color to use for the second input document.
     *
     * @param value The color to use.
     *
     * @return This options object.
     */
    public TextDiffOptions setColorB(ColorPt value)
    {
        mDict.O("ColorB", a(value));
        return this;
    }

    /**
     * Sets whether style differences should be marked.
     *
     * @param value True means style changes should be marked as differences.
     *
     * @return This options object.
     */
    public TextDiffOptions setCompareStyles(boolean value)
    {
        putBool("CompareStyles", value);
        return this;
    }

    /**
     * Sets whether comparison uses the z-order of text runs.
     *
     * @param value The compare-using-z-order flag.
     *
     * @return This options object.
     */
    public TextDiffOptions setCompareUsingZOrder(boolean value)
    {
        putBool("CompareUsingZOrder", value);
        return this;
    }

    /**
     * Sets the color to use for the text being moved from one place to another.
     *
     * @param value The color to use.
     *
     * @return This options object.
     */
    public TextDiffOptions setExtraMoveColor(ColorPt value)
    {
        // The same stored form as ColorA and ColorB, read back by getExtraMoveColor.
        mDict.O("ExtraMoveColor", a(value));
        return this;
    }

    /**
     * Sets whether text being moved should be flagged specially.
     *
     * @param value True means that text being moved should be flagged.
     *
     * @return This options object.
     */
    public TextDiffOptions setExtraMoveHighlight(boolean value)
    {
        putBool("ExtraMoveHighlight", value);
        return this;
    }

    /**
     * Sets the opacity to use when drawing text being moved.
     *
     * @param value The draw opacity.
     *
     * @return This options object.
     */
    public TextDiffOptions setExtraMoveOpacity(double value)
    {
        // The value is stored as given; no range check happens here.
        mDict.O("ExtraMoveOpacity", value);
        return this;
    }

    /**
     * Sets the opacity to use when drawing marked changes from the first input document on the output document.
     *
     * @param value The draw opacity.
     *
     * @return This options object.
     */
    public TextDiffOptions setOpacityA(double value)
    {
        // The value is stored as given with no range check; setOpacityB behaves the same way.
        mDict.O("OpacityA", value);
        return this;
    }

    /**
     * Sets the opacity to use when drawing marked changes from the second input document on the output document.
     *
     * @param value The draw opacity.
     *
     * @return This options object.
     */
    public TextDiffOptions setOpacityB(double value)
    {
        mDict.O("OpacityB", value);
        return this;
    }

    /**
     * Sets the flag to show placeholders.
     *
     * @param value The flag to show placeholders.
     *
     * @return This options object.
     */
    public TextDiffOptions setShowPlaceholders(boolean value)
    {
        putBool("ShowPlaceholders", value);
        return this;
    }

    /**
     * Initializes a TextDiffOptions object from a JSON string.
     *
     * @param json The JSON string that defines the text diff options.
     */
    public TextDiffOptions(String json)
    {
        // Parsing of the JSON text is left to OptionsBase.
        super(json);
    }

};
