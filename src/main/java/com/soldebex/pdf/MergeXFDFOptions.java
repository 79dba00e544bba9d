package com.soldebex.pdf;

import com.soldebex.sdf.Obj;

public class MergeXFDFOptions extends OptionsBase {

    /**
     * Constructs a MergeXFDFOptions object with no options set.
     * In order to set different options explicitly use the set methods respectively.
     */
    public MergeXFDFOptions() {
        super();
    }

    /**
     * Constructs a MergeXFDFOptions object with the provided json string.
     *
     * @param  json: the json string representing the options.
     */
    public MergeXFDFOptions(String json) {
        super(json);
    }
    @Override
    final long a() {
        // Supplies the value passed to native code as the options handle.
        return mDict.b();
    }

    /**
     * Gets the force flag used while merging field annotations.
     * @return Force, false if not set
     */
    public boolean getForce() {
        Obj obj = mDict.f("Force");
        // Reports false when the entry is missing or obj.y() holds. The dictionary is not changed.
        return (obj == null || obj.y()) ? false : obj.j();
    }
    /**
     * Sets the force flag used while merging field annotations.
     * @param force Force
     * @return this object itself
     */
    public MergeXFDFOptions   setForce(boolean force) {
        // The key must match the one getForce reads, "Force".
        this.putBool("Force", force);
        return this;
    }

    /**
     * Gets the flag indicating whether to use non-standard field rotation.
     * @return Use Non Standard Rotation, false if not set
     */
    public boolean getUseNonStandardRotation() {
        Obj obj = mDict.f("UseNonStandardRotation");
        // Reports false when unset. Nothing is stored by reading.
        return (obj == null || obj.y()) ? false : obj.j();
    }
    /**
     * Sets the flag indicating whether to use non-standard field rotation.
     * @param use_non_standard_rotation Use Non Standard Rotation
     * @return this object itself
     */
    public MergeXFDFOptions   setUseNonStandardRotation(boolean use_non_standard_rotation) {
        // The key must match the one getUseNonStandardRotation reads.
        this.putBool("UseNonStandardRotation", use_non_standard_rotation);
        return this;
    }
}
