/*
 * Builds AES ciphers in CTR mode with no padding. The IV is either supplied by the caller or, when
 * it is null, freshly drawn from SecureRandom on every call. Because a generated IV differs each
 * time, hasIvHeader reports true. To decrypt later, the IV must be read back through cipher.iv.
 */
package com.pelvilio.base.misc.services

import com.pelvilio.base.misc.CipherProvider
import java.nio.charset.Charset
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class AesCtrRandomIvCipher(private val key: ByteArray) : CipherProvider {
    private val algorithmBytes = byteArrayOf(
            65, 69, 83 //AES
    )

    private val transformationBytes = byteArrayOf(
            65, 69, 83, 47, //AES/
            67, 84, 82, 47, //CTR/
            78, 111, 80, 97, 100, 100, 105, 110, 103 //NoPadding
    )

    override fun getCipher(mode: Int, iv: ByteArray?): Cipher {
        var onIv = iv
        if (onIv == null) {
            // 16 bytes matches the AES block size, which is the IV length CTR requires.
            onIv = ByteArray(16)
            SecureRandom().nextBytes(onIv)
        }
        val secretKeySpec = SecretKeySpec(key, String(algorithmBytes, Charset.forName("UTF-8")))
        val cipher = Cipher.getInstance(String(transformationBytes, Charset.forName("UTF-8")))
        cipher.init(mode, secretKeySpec, IvParameterSpec(onIv))
        return cipher
    }

    override fun getKeyLength(): Int {
        return 32
    }

    override fun hasIvHeader(): Boolean {
        return true
    }
}
