/*
 * Supplies AesCtrRandomIvCipher through the CipherProviderFactory interface, creating one new
 * provider for each key.
 */
package com.pelvilio.base.misc.services

import com.pelvilio.base.misc.CipherProvider
import com.pelvilio.base.misc.CipherProviderFactory

class AesCtrRandomIvCipherFactory : CipherProviderFactory {
    override fun createProvider(key: ByteArray): CipherProvider {
        return AesCtrRandomIvCipher(key)
    }
}
