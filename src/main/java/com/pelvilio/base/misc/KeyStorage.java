package com.pelvilio.base.misc;

/**
 * Storage interface for cryptographic keys.
 */
public interface KeyStorage {
    /**
     * Reads a key from a specific storage slot.
     *
     * @param slot the storage slot index
     * @return the key bytes
     */
    byte[] read(int slot);
    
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
