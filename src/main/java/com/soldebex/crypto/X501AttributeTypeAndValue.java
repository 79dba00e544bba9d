package com.soldebex.crypto;

/**
 * Represents X.509 Distinguished Name attribute type and value.
 */
public class X501AttributeTypeAndValue implements AutoCloseable {

    /**
     * Constructor.
     *
     * @param handle An object that represents this native instance.
     */
    public X501AttributeTypeAndValue(long handle) {
        this.a = handle;
    }

    /**
     * Releases the resources used by the native library.
     */
    public void a() {
        // Zero marks a released handle, so repeated calls from close() and finalize() destroy the
        // native object only once.
        if (this.a != 0) {
            Destroy(this.a);
            this.a = 0;
        }
    }

    /**
     * Gets the attribute type.
     *
     * @return The object identifier.
     */
    public ObjectIdentifier b() {
        // Each call wraps the returned handle in a new ObjectIdentifier. The caller owns it and
        // should close it.
        return new ObjectIdentifier(GetAttributeTypeOID(a));
    }

    /**
     * Releases the resources used by the native library.
     */
    @Override
    public void close() {
        a();
    }

    /**
     * Gets the value.
     *
     * @return The string.
     */
    public String d() {
        return GetStringValue(a);
    }

    @Override
    protected void finalize() {
        // Fallback release if close() was never called. The guard in a() prevents a second
        // destroy.
        a();
    }

    static native long GetAttributeTypeOID(long handle);

    static native String GetStringValue(long handle);

    static native void Destroy(long handle);

    private long a;
}
