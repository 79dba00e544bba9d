package com.soldebex.pdf;

/**
 * Represents the result of making a timestamping request.
 */
public class TimestampingResult implements AutoCloseable
{
    /**
     * This object owns the native handle from here on and releases it in destroy.
     */
    public TimestampingResult(long handle)
    {
        this.handle = handle;
    }
    
    /**
     * Gets the native handle pointer (internal use)
     *
     * @return Java representation of the native pointer
     */
    public long __GetHandle()
    {
        return this.handle;
    }
    
    /**
     * Releases resources and performs other cleanup.
     */
    @Override
    public void close()
    {
        // Explicit cleanup - either this, or relying on the finalize method.
        destroy();
    }

    /**
     * Destroys this object (internal use)
     */
    public void destroy()
    {
        // Zeroing the handle makes destroy idempotent, so close followed by finalize, or repeated
        // close calls, release the native object only once.
        if (handle != 0) {
            Destroy(handle);
            handle = 0;
        }
    }

    /**
     * Destroys this object (called by GC)
     */
    @Override
    protected void finalize()
    {
        // This is a fallback for callers that never call close; try-with-resources gives
        // deterministic release.
        destroy();
    }

    /**
     * Gets the result of a timestamping request.
     *
     * @return The returned timestamp data
     */
    public byte[] getData() 
    { 
        return GetData(handle); 
    }
    
    /**
     * Returns the verification result.
     *
     * @return The verification result
     */
    public EmbeddedTimestampVerificationResult getResponseVerificationResult() 
    { 
        // Each call wraps a new handle returned by the native side. Use
        // hasResponseVerificationResult to learn whether a result is available.
        return new EmbeddedTimestampVerificationResult(GetResponseVerificationResult(handle));
    }
    
    /**
     * Gets the status of the timestamping request
     *
     * @return The status of the timestamping request.
     */
    public boolean getStatus() 
    { 
        return GetStatus(handle); 
    }
    
    /**
     * Gets a string describing the request result.
     *
     * @return A string describing the request result.
     */
    public String getString() 
    { 
        return GetString(handle); 
    }
    
    /**
     * Returns true if a verification result is available.
     *
     * @return Whether a verification result is available
     */
    public boolean hasResponseVerificationResult() 
    { 
        return HasResponseVerificationResult(handle); 
    }
    
    // Internals
    private long handle;
    
    // Native methods

    // [native method]
    static native void Destroy(long handle);
    // [native method]
    static native byte[] GetData(long handle);
    // [native method]
    static native long GetResponseVerificationResult(long handle);
    // [native method]
    static native boolean GetStatus(long handle);
    // [native method]
    static native String GetString(long handle);
    // [native method]
    static native boolean HasResponseVerificationResult(long handle);
}
