package com.soldebex.crypto;

/**
 * The object identifier (OID) uniquely identifies an object in an object identifier hierarchy.
 */
public class ObjectIdentifier implements AutoCloseable {

    /**
     * Constructor
     *
     * @param handle An object that represents this native instance.
     */

    ObjectIdentifier(long handle) {
        this.a = handle;
    }

    /**
     * Specifies the handle to the implementation of this object.
     */
    public long a() {
        return a;
    }

    /**
     * Releases the resources used by the native library.
     */
    public void b() {
        // Zero marks a released handle, so this guard lets close(), b() and finalize() each run
        // without destroying the native object twice.
        if (this.a != 0) {
            Destroy(this.a);
            this.a = 0;
        }
    }

    /**
     * Releases the resources used by the native library.
     */
    @Override
    public void close() {
        b();
    }

    /**
     * Gets the Object Identifier's raw data.
     *
     * @return The raw data of the Object Identifier.
     */
    public int[] d() {
        // Reads through the current handle, which is 0 once b() has run.
        return ObjectIdentifier.GetRawValue(a);
    }

    @Override
    protected void finalize() {
        // Releases the native object if the caller never closed it. The zero guard in b() makes
        // this harmless after close().
        b();
    }

    static native void Destroy(long handle);

    static native int[] GetRawValue(long handle);

    private long a = 0;
}
