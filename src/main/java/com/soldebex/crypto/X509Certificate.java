package com.soldebex.crypto;

/**
 * The X509Certificate objects define the common interface for X.509 certificates.
 */
public class X509Certificate implements AutoCloseable {

    /**
     * Constructor
     *
     * @param handle An object that represents this native instance.
     */
    public X509Certificate(long handle) {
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
        // Zero marks a released handle, so close(), b() and finalize() together destroy the native
        // object at most once.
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
     * Gets the subject field.
     *
     * @return Distinguished name of the certificate subject.
     */
    public X501DistinguishedName d() {
        // Every call creates a new X501DistinguishedName around the returned handle. The caller
        // owns and should close each one.
        return new X501DistinguishedName(GetSubjectField(a));
    }

    @Override
    protected void finalize() {
        b();
    }

    /**
     * Returns a string representation.
     */
    @Override
    public String toString() {
        // Uses the current handle, which is 0 after b() has run.
        return ToString(a);
    }

    private long a;

    static native void Destroy(long handle);

    static native long GetSubjectField(long handle);

    static native String ToString(long handle);
}
