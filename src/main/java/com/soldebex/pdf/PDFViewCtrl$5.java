/*
 * Fills two lookup arrays once at class load, mapping values to fixed case numbers; a slot never
 * set stays 0.
 */
package com.soldebex.pdf;

// Switch tables mapping constants to the case numbers used in PDFViewCtrl.
public final class PDFViewCtrl$5
{
    public static final int[] $SwitchMap$com$soldebex$pdf$PDFViewCtrl$ConversionState = new int[PDFViewCtrl.ConversionState.values().length];
    public static final int[] a;
    
    static
    {
        try
        {
            // Reading the constant only raises NoSuchFieldError if it is absent; the catch then
            // leaves its slot at 0.
            PDFViewCtrl.ConversionState state = PDFViewCtrl.ConversionState.PROGRESS;
            // Slots are fixed rather than taken from ordinal(): PROGRESS puts case 1 in slot 1,
            // FINISHED case 2 in slot 0, FAILED case 3 in slot 2.
            $SwitchMap$com$soldebex$pdf$PDFViewCtrl$ConversionState[1] = 1;
        }
        catch (NoSuchFieldError ex) {}
        try
        {
            PDFViewCtrl.ConversionState state = PDFViewCtrl.ConversionState.FINISHED;
            $SwitchMap$com$soldebex$pdf$PDFViewCtrl$ConversionState[0] = 2;
        }
        catch (NoSuchFieldError ex) {}
        try
        {
            PDFViewCtrl.ConversionState state = PDFViewCtrl.ConversionState.FAILED;
            $SwitchMap$com$soldebex$pdf$PDFViewCtrl$ConversionState[2] = 3;
        }
        catch (NoSuchFieldError ex) {}
        // Sized by the array PDFViewCtrl.o.a() returns; o.a gets case 1 in slot 0, o.b case 2 in
        // slot 1.
        a = new int[PDFViewCtrl.o.a().length];
        try
        {
            int mode = PDFViewCtrl.o.a;
            a[0] = 1;
        }
        catch (NoSuchFieldError ex) {}
        try
        {
            int mode = PDFViewCtrl.o.b;
            a[1] = 2;
        }
        catch (NoSuchFieldError ex2) {}
    }
}
