package com.pelvilio.base.misc;

/**
 * Factory for creating cipher providers with specific encryption keys.
 */
public interface CipherProviderFactory {
    /**
     * Creates a cipher provider using the specified encryption key.
     *
     * @param key the encryption key for the cipher
     * @return a configured cipher provider instance
     */
    CipherProvider createProvider(byte[] key);
}
