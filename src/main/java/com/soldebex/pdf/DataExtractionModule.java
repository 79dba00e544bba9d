package com.soldebex.pdf;

import com.soldebex.filters.Filter;

import java.util.HashMap;

public class DataExtractionModule {
    /**
     * Native calls receive each constant's explicit code (0 to 4), not its ordinal. Reordering
     * constants is harmless, but changing a code changes what native code gets.
     */
    public enum DataExtractionEngine {
        e_tabular(0),
        e_form(1),
        e_doc_structure(2),
        e_form_key_value(3),
        e_generic_key_value(4);
        private static HashMap<Integer, DataExtractionEngine> b = new HashMap<>();
        static {
            for (DataExtractionEngine type : DataExtractionEngine.values())
            {
                b.put(type.a, type);
            }
        }
        final int a;
        DataExtractionEngine(int value) {
            this.a = value;
        }
    }

    private DataExtractionModule() {}

    /**
     * Detect form field data and add them to a given pdf.
     *
     * @param doc The document to add the form fields to
     */
    public static void detectAndAddFormFieldsToPDF(com.soldebex.sdf.a doc) {
        // Passes 0 as the options handle, which is the same thing the overload below sends for a
        // null p.
        DetectAndAddFormFieldsToPDF(doc.__GetHandle(), 0);
    }

    /**
     * Detect form field data and add them to a given pdf.
     *
     * @param doc The document to add the form fields to
     * @param p the options of the method
     */
    public static void detectAndAddFormFieldsToPDF(com.soldebex.sdf.a doc, DataExtractionOptions p) {
        // Unlike BarcodeModule, a null p is sent as handle 0 rather than replaced by a new options
        // object.
        long handleOptions = 0;
        if (p != null) {
            handleOptions = p.a();
        }
        DetectAndAddFormFieldsToPDF(doc.__GetHandle(), handleOptions);
    }

    /**
     * Extract data into a file from pdf.
     *
     * @param source_file_path The file path of the pdf to extract from
     * @param exported_data_file_path The file path to save the resulting file
     * @param engine The extraction engine
     */
    public static void extractData(String source_file_path, String exported_data_file_path, DataExtractionEngine engine) {
        // engine must be non-null, since its code is read here. This overload is equivalent to
        // passing null options.
        ExtractData(source_file_path, exported_data_file_path, engine.a, 0);
    }

    /**
     * Extract data into a file from pdf.
     *
     * @param source_file_path The file path of the pdf to extract from
     * @param exported_data_file_path The file path to save the resulting file
     * @param engine The extraction engine
     * @param p the options controlling the extraction
     */
    public static void extractData(String source_file_path, String exported_data_file_path, DataExtractionEngine engine, DataExtractionOptions p) {
        long handleOptions = 0;
        if (p != null) {
            handleOptions = p.a();
        }
        ExtractData(source_file_path, exported_data_file_path, engine.a, handleOptions);
    }

    /**
     * Extract data into a string from pdf.
     *
     * @param source_file_path The file path of the pdf to extract from
     * @param engine The extraction engine
     * @return The extracted data
     */
    public static String extractData(String source_file_path, DataExtractionEngine engine) {
        // Returns the native result directly. It is equivalent to passing null options.
        return ExtractDataAsString(source_file_path, engine.a, 0);
    }

    /**
     * Extract data into a string from pdf.
     *
     * @param source_file_path The file path of the pdf to extract from
     * @param engine The extraction engine
     * @param p the options controlling the extraction
     * @return The extracted data
     */
    public static String extractData(String source_file_path, DataExtractionEngine engine, DataExtractionOptions p) {
        long handleOptions = 0;
        if (p != null) {
            handleOptions = p.a();
        }
        return ExtractDataAsString(source_file_path, engine.a, handleOptions);
    }

    /**
     * Extract data into xlsx file from pdf.
     *
     * @param source_file_path The file path of the pdf to extract from
     * @param exported_xlsx_file_path The file path to save the resulting xlsx file
     */
    public static void extractToXLSX(String source_file_path, String exported_xlsx_file_path) {
        // Equivalent to the overload below with a null p.
        ExtractToXLSX(source_file_path, exported_xlsx_file_path, 0);
    }

    /**
     * Extract data into xlsx file from pdf.
     *
     * @param source_file_path The file path of the pdf to extract from
     * @param exported_xlsx_file_path The file path to save the resulting xlsx file
     * @param p the options controlling the extraction
     */
    public static void extractToXLSX(String source_file_path, String exported_xlsx_file_path, DataExtractionOptions p) {
        long handleOptions = 0;
        if (p != null) {
            handleOptions = p.a();
        }
        ExtractToXLSX(source_file_path, exported_xlsx_file_path, handleOptions);
    }

    /**
     * Extract data into xlsx file from filter.
     *
     * @param source_file_reader A FilterReader to the source file
     * @param exported_xlsx_file_path The file path to save the resulting xlsx file
     */
    public static void extractToXLSX(String exported_xlsx_file_path, Filter source_file_reader) {
        // This overload is told apart from the path-path one by argument types. It passes the
        // path, then the filter handle, then options 0.
        ExtractToXLSXWithFilter(exported_xlsx_file_path, source_file_reader.__GetHandle(), 0);
    }

    /**
     * Extract data into xlsx file from filter.
     *
     * @param source_file_reader A FilterReader to the source file
     * @param exported_xlsx_file_path The file path to save the resulting xlsx file
     * @param p the options controlling the extraction
     */
    public static void extractToXLSX(String exported_xlsx_file_path, Filter source_file_reader, DataExtractionOptions p) {
        long handleOptions = 0;
        if (p != null) {
            handleOptions = p.a();
        }
        // Arguments go to the native method in the order output path, filter handle, options
        // handle.
        ExtractToXLSXWithFilter(exported_xlsx_file_path, source_file_reader.__GetHandle(), handleOptions);
    }

    public static boolean isModuleAvailable(DataExtractionEngine engine) {
        // Availability is checked per engine code, so one engine being available says nothing
        // about another.
        return IsModuleAvailable(engine.a);
    }

    static native void DetectAndAddFormFieldsToPDF(long h_doc, long handleOptions);
    static native void ExtractData(String source_file_path, String exported_data_file_path, int engine, long handleOptions);
    static native String ExtractDataAsString(String source_file_path, int engine, long handleOptions);
    static native void ExtractToXLSX(String source_file_path, String exported_xlsx_file_path, long handleOptions);
    static native void ExtractToXLSXWithFilter(String exported_xlsx_file_path, long source_file_reader, long handleOptions);
    static native boolean IsModuleAvailable(int engine);
}
