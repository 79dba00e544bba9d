/*
 * Adapts PdfTtsReader.concat to a BiFunction, so it can be passed wherever a two-string combiner
 * is expected.
 */
package com.pelvilio.pdfview.pdf.tools;

import java.util.function.BiFunction;

public final class StringBiFunction implements BiFunction<String, String, String> {
    @Override
    public final String apply(String s1, String s2) {
        return PdfTtsReader.concat(s1, s2);
    }
}
