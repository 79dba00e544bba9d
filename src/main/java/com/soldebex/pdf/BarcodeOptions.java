package com.soldebex.pdf;

import com.soldebex.sdf.Obj;

import java.util.HashMap;

public class BarcodeOptions extends OptionsBase {
    /**
     * The values are distinct powers of two, so they combine as bit flags. For example, horizontal
     * | vertical = 3.
     */
    public static final class BarcodeOrientation {
        public static final int e_diagonal = 4;
        public static final int e_horizontal = 1;
        public static final int e_vertical = 2;
    }
    /**
     * Each group is a single bit, so groups combine with OR. e_none (0) sets no bit, and all
     * thirteen groups together give 8191.
     */
    public static final class BarcodeTypeGroup {
        public static final int e_aztec = 64;
        public static final int e_data_matrix = 32;
        public static final int e_four_state = 4;
        public static final int e_gs1_databar_stacked = 8;
        public static final int e_linear = 1;
        public static final int e_maxi = 128;
        public static final int e_micro_pdf417 = 1024;
        public static final int e_micro_qr = 256;
        public static final int e_none = 0;
        public static final int e_patch_code = 2048;
        public static final int e_pdf417 = 512;
        public static final int e_pharma_code = 4096;
        public static final int e_post_net_planet = 2;
        public static final int e_qr = 16;
    }
    public enum BarcodeProfile {
        e_high_quality_source_profile(1),
        e_low_quality_source_profile(2),
        e_small_barcodes_profile(3),
        e_natural_picture_profile(4);
        /**
         * Filled in the static block below from each constant's code. a(int) returns null for a
         * code with no constant.
         */
        private static HashMap<Integer, BarcodeProfile> b = new HashMap<>();
        static {
            for (BarcodeProfile type : BarcodeProfile.values())
            {
                b.put(type.a, type);
            }
        }
        final int a;
        BarcodeProfile(int value) {
            this.a = value;
        }
        static BarcodeProfile a(int value) {
            return b.get(value);
        }
    }
    public enum OutputFormat {
        e_auto(0),
        e_binary(1);
        private static HashMap<Integer, OutputFormat> b = new HashMap<>();
        static {
            for (OutputFormat type : OutputFormat.values())
            {
                b.put(type.a, type);
            }
        }
        final int a;
        OutputFormat(int value) {
            this.a = value;
        }
        static OutputFormat a(int value) {
            return b.get(value);
        }
    }

    /**
     * Constructs a BarcodeOptions object with no options set.
     * In order to set different options explicitly use the set methods respectively.
     */
    public BarcodeOptions() {
        super();
    }

    /**
     * Constructs a BarcodeOptions object with the provided json string.
     *
     * @param  json: the json string representing the options.
     */
    public BarcodeOptions(String json) {
        super(json);
    }
    @Override
    final long a() {
        return mDict.b();
    }

    /**
     * Gets the orientations of the barcode. Valid Enum Values - 1: horizontal, 2: vertical, 4: diagonal
     * @return Barcode Orientations
     */
    public int getBarcodeOrientations() {
        Obj obj = mDict.f("BarcodeOrientations");
        // When unset, reports Integer.MAX_VALUE, which has every bit below 31 set and so covers
        // all three orientations.
        return (obj == null || obj.y()) ? Integer.MAX_VALUE : (int) obj.p();
    }
    /**
     * Sets the orientations of the barcode. Valid Enum Values - 1: horizontal, 2: vertical, 4: diagonal
     * @param barcode_orientations Barcode Orientations
     * @return this object itself
     */
    public BarcodeOptions   setBarcodeOrientations(int barcode_orientations) {
        this.putNumber("BarcodeOrientations", barcode_orientations);
        return this;
    }

    /**
     * Gets Barcode profile.
     * @return Barcode Profile
     */
    public BarcodeProfile getBarcodeProfile() {
        Obj obj = mDict.f("BarcodeProfile");
        // Unset means code 1, e_high_quality_source_profile. A stored code matching no constant
        // yields null.
        return (obj == null || obj.y()) ? BarcodeProfile.a(1) : BarcodeProfile.a((int) obj.p());
    }
    /**
     * Sets Barcode profile.
     * @param barcode_profile Barcode Profile
     * @return this object itself
     */
    public BarcodeOptions   setBarcodeProfile(BarcodeProfile barcode_profile) {
        // Stores the explicit numeric code, not the ordinal. Profile codes start at 1.
        this.putNumber("BarcodeProfile", barcode_profile.a);
        return this;
    }

    /**
     * Gets the search types.
     * @return Barcode Search Types
     */
    public int getBarcodeSearchTypes() {
        Obj obj = mDict.f("BarcodeSearchTypes");
        // When unset, reports Integer.MAX_VALUE, with every type-group bit set.
        return (obj == null || obj.y()) ? Integer.MAX_VALUE : (int) obj.p();
    }
    /**
     * Sets the search types.
     * @param barcode_search_types Barcode Search Types
     * @return this object itself
     */
    public BarcodeOptions   setBarcodeSearchTypes(int barcode_search_types) {
        this.putNumber("BarcodeSearchTypes", barcode_search_types);
        return this;
    }

    /**
     * Gets the output data format.
     * @return Output Format
     */
    public OutputFormat getDataOutputFormat() {
        Obj obj = mDict.f("DataOutputFormat");
        // Unset means code 0, e_auto. An unknown stored code yields null.
        return (obj == null || obj.y()) ? OutputFormat.a(0) : OutputFormat.a((int) obj.p());
    }
    /**
     * Sets the output data format.
     * @param data_output_format Output Format
     * @return this object itself
     */
    public BarcodeOptions   setDataOutputFormat(OutputFormat data_output_format) {
        this.putNumber("DataOutputFormat", data_output_format.a);
        return this;
    }

    /**
     * Gets Specifies the Page select range
     * @return Pages
     */
    public String getPages() {
        Obj obj = mDict.f("Pages");
        // An empty string when unset. The default is not written back.
        return (obj == null || obj.y()) ? "" : obj.h();
    }
    /**
     * Sets Specifies the Page select range
     * @param pages Pages
     * @return this object itself
     */
    public BarcodeOptions   setPages(String pages) {
        this.putText("Pages", pages);
        return this;
    }
}
