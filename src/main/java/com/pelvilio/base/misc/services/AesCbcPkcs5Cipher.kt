/*
 * Builds AES ciphers in CBC mode with PKCS5 padding for a key supplied by the caller. The
 * algorithm and transformation names are kept as byte arrays and turned into UTF-8 strings on
 * every getCipher call. Every cipher is set up with the same fixed 16-byte IV, so no IV has to
 * travel with the data, and hasIvHeader reports false.
 */
package com.pelvilio.base.misc.services

import com.pelvilio.base.misc.CipherProvider
import java.nio.charset.Charset
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class AesCbcPkcs5Cipher(private val key: ByteArray) : CipherProvider {

    private val transformationBytes = byteArrayOf(
            65, 69, 83, 47, //AES/
            67, 66, 67, 47, //CBC/
            80, 75, 67, 83, 53, //PKCS5
            80, 97, 100, 100, 105, 110, 103 //Padding
    )

    private val algorithmBytes = byteArrayOf(
            65, 69, 83 //AES
    )

    // A fresh copy of the fixed IV on every access
    val defaultIv: ByteArray
        get() = byteArrayOf(
                0xa9.toByte(), 155.toByte(), 200.toByte(), 70,
                34, 53, 0xe3.toByte(), 3,
                0xa9.toByte(), 155.toByte(), 200.toByte(), 70,
                34, 53, 0xe3.toByte(), 3
        )

    // The given IV is ignored; the fixed default IV is always used
    override fun getCipher(mode: Int, iv: ByteArray?): Cipher {
        // SecretKeySpec does not check the key length. A key that is not 16, 24 or 32 bytes only
        // fails later, when cipher.init throws InvalidKeyException.
        val secretKeySpec =
                SecretKeySpec(key, String(algorithmBytes, Charset.forName("UTF-8")))
        val cipher =
                Cipher.getInstance(
                        String(transformationBytes, Charset.forName("UTF-8"))
                )

        cipher.init(mode, secretKeySpec, IvParameterSpec(defaultIv))
        return cipher
    }

    /**
     * 32 bytes is the AES-256 key size.
     */
    override fun getKeyLength(): Int {
        return 32
    }

    override fun hasIvHeader(): Boolean {
        return false
    }
}
