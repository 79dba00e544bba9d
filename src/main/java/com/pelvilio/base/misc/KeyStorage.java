package com.pelvilio.base.misc;

/**
 * Storage interface for cryptographic keys.
 */
public interface KeyStorage {
    /**
     * Makes a new random key.
     *
     * @param length the key length in bytes
     * @return the key bytes
     */
    byte[] generateKey(int length);
    
    /**
     * Retrieves the primary key.
     *
     * @return the primary key bytes
     */
    byte[] getKey();
    
    /**
     * Checks whether a primary key exists.
     *
     * @return true if a primary key is set, false otherwise
     */
    boolean hasKey();
    
    /**
     * Saves a key to storage.
     *
     * @param key the cryptographic key bytes
     */
    void saveKey(byte[] key);
}
