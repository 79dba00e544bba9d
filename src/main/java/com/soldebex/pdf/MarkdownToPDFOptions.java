package com.soldebex.pdf;

import com.soldebex.sdf.Obj;

public class MarkdownToPDFOptions extends ConversionOptions {

    /**
     * Gets the font face.
     * @return The font face, empty if not set
     */
    public String getFontFace() {
        Obj obj = mDict.f("FontFace");
        // An empty string when unset. The key matches the one setFontFace writes, "FontFace".
        return (obj == null || obj.y()) ? "" : obj.h();
    }

    /**
     * Sets the font face.
     * @param font_face The font face
     * @return this object itself
     */
    public MarkdownToPDFOptions   setFontFace(String font_face) {
        this.putText("FontFace", font_face);
        return this;
    }
}
