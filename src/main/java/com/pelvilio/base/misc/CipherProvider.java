package com.pelvilio.base.misc;

import javax.crypto.Cipher;

/**
 * Provides cipher functionality for encryption/decryption operations.
 */
public interface CipherProvider {

    /**
     * Retrieves a cipher instance with the specified mode.
     *
     * @param mode the cipher operation mode
     * @param iv the initialization vector for this operation
     * @return a configured cipher instance
     */
    Cipher getCipher(int mode, byte[] iv);

    /**
     * The one-argument form the Kotlin callers use: no IV, as CipherProviderDefaults passes it.
     */
    default Cipher getCipher(int mode) {
        return getCipher(mode, null);
    }

    boolean hasIvHeader();
    int getKeyLength();
    abstract class CipherProviderDefaults {
        /*
        Applies Kotlin default arguments to getCipher: bit 2 of the mask means the byte array
        was omitted and is passed as null.
        */
        public static Cipher getCipher(CipherProvider provider, int mode, byte[] iv, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getCipher");
            }
            // Only the bit with value 2 in the mask counts. For example, mask 2 passes a null iv,
            // and mask 0 or 1 passes iv through unchanged. A non-null marker always throws before
            // the provider is called.
            return provider.getCipher(mode, (mask & 2) != 0 ? null : iv);
        }
    }
}
