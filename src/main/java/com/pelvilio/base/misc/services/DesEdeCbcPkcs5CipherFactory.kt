/*
 * Supplies DesEdeCbcPkcs5Cipher through the CipherProviderFactory interface, creating one new
 * provider for each key.
 */
package com.pelvilio.base.misc.services

import com.pelvilio.base.misc.CipherProvider
import com.pelvilio.base.misc.CipherProviderFactory

class DesEdeCbcPkcs5CipherFactory : CipherProviderFactory {
    override fun createProvider(key: ByteArray): CipherProvider {
        return DesEdeCbcPkcs5Cipher(key)
    }
}
