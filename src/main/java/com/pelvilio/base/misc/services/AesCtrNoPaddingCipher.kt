/*
 * Builds AES ciphers in CTR mode with no padding for a key supplied by the caller, so the output
 * is always the same length as the input. getCipher uses the caller's IV when one is given and
 * otherwise falls back to a fixed 16-byte default. hasIvHeader reports false in both cases.
 */
package com.pelvilio.base.misc.services

import com.pelvilio.base.misc.CipherProvider
import java.nio.charset.Charset
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class AesCtrNoPaddingCipher(private val key: ByteArray) : CipherProvider {
    private val algorithmBytes = byteArrayOf(
            65, 69, 83 //AES
    )

    private val transformationBytes = byteArrayOf(
            65, 69, 83, 47, //AES/
            67, 84, 82, 47, //CTR/
            78, 111, 80, 97, 100, 100, 105, 110, 103 //NoPadding
    )

    // A fresh copy of the fixed IV on every access
    val defaultIv: ByteArray
        get() = byteArrayOf(
                0xa9.toByte(), 155.toByte(), 200.toByte(), 70,
                34, 53, 0xe3.toByte(), 3,
                0xa9.toByte(), 155.toByte(), 200.toByte(), 70,
                34, 53, 0xe3.toByte(), 3
        )

    override fun getCipher(mode: Int, iv: ByteArray?): Cipher {
        val secretKeySpec = SecretKeySpec(key, String(algorithmBytes, Charset.forName("UTF-8")))
        val cipher = Cipher.getInstance(String(transformationBytes, Charset.forName("UTF-8")))
        // A null iv selects defaultIv. A non-null iv is passed through unchanged, with no length
        // check here.
        if (iv == null) {
            cipher.init(mode, secretKeySpec, IvParameterSpec(defaultIv))
        } else {
            // CTR needs a 16-byte IV, and any other length makes init throw
            // InvalidAlgorithmParameterException.
            cipher.init(mode, secretKeySpec, IvParameterSpec(iv))
        }
        return cipher
    }

    override fun getKeyLength(): Int {
        return 32
    }

    override fun hasIvHeader(): Boolean {
        return false
    }
}
