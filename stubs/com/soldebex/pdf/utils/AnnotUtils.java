// Replacement of the outside PDF SDK (com.soldebex) for this build: facts about annotations for lists.
package com.soldebex.pdf.utils;

import android.content.Context;
import android.graphics.Color;

import com.soldebex.pdf.Annot;
import com.soldebex.pdf.ColorPt;
import com.soldebex.pdf.annots.FreeText;

import org.apache.pdfbox.cos.COSName;

import java.util.Calendar;
import java.util.Date;

public class AnnotUtils {

    public static int getAnnotType(Annot annot) {
        return annot.getType();
    }

    /** A framework icon for the type, or android.R.id.empty for types that are not listed. */
    public static int getAnnotImageResId(int type) {
        switch (type) {
            case Annot.e_Text:
                return android.R.drawable.ic_menu_info_details;
            case Annot.e_FreeText:
                return android.R.drawable.ic_menu_edit;
            case Annot.e_Highlight:
            case Annot.e_Underline:
            case Annot.e_Squiggly:
            case Annot.e_StrikeOut:
                return android.R.drawable.ic_menu_agenda;
            case Annot.e_Ink:
                return android.R.drawable.ic_menu_gallery;
            default:
                return android.R.id.empty;
        }
    }

    public static String getAnnotTypeAsString(Context context, int type) {
        switch (type) {
            case Annot.e_Text:
                return "Note";
            case Annot.e_FreeText:
                return "Text";
            case Annot.e_Highlight:
                return "Highlight";
            case Annot.e_Underline:
                return "Underline";
            case Annot.e_Squiggly:
                return "Squiggly";
            case Annot.e_StrikeOut:
                return "Strikeout";
            case Annot.e_Ink:
                return "Ink";
            default:
                return "Annotation";
        }
    }

    /** The colour shown for the annotation: its text colour for free text. */
    public static int getAnnotColor(Annot annot) {
        ColorPt c = annot.getType() == Annot.e_FreeText ? new FreeText(annot).getTextColor() : annot.getColorAsRGB();
        return Color.rgb((int) Math.round(c.get(0) * 255), (int) Math.round(c.get(1) * 255), (int) Math.round(c.get(2) * 255));
    }

    public static float getAnnotOpacity(Annot annot) {
        return annot.getSDFDict().getFloat(COSName.CA, 1f);
    }

    /** When the annotation was last changed; now when it does not say. */
    public static Date getAnnotLocalDate(Annot annot) {
        Calendar date = annot.getSDFDict().getDate(COSName.M);
        return date == null ? new Date() : date.getTime();
    }
}
