/*
 * Encrypts and decrypts streams with a local key that is stored only in encrypted form, and
 * re-encrypts data sealed with a caller's key under that local key. On construction, the key
 * storage is checked: if it has no key, a new one is generated, encrypted with the provider built
 * from keyKey, and saved; otherwise the stored bytes are loaded into localKeyEncrypted. Each local
 * operation decrypts localKeyEncrypted again through getCipherKey, then builds a provider from
 * localFactory. When a provider has an IV header, encryption writes a 16-byte IV before the
 * ciphertext and decryption reads it back from the start of the stream.
 */
package com.pelvilio.base.misc

import android.os.Build
import com.pelvilio.base.log.DebugLog
import com.pelvilio.base.misc.services.AesCbcPkcs5CipherFactory
import com.pelvilio.base.misc.services.AesCtrNoPaddingCipherFactory
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.StandardCharsets
import javax.crypto.Cipher

/*
* Stream cipher with 2 modes:
*    1. Manages a file/blob encrypted with a local key, generated once and stored encrypted.
*    2. Handles any other input/stream with a custom key passed by the caller.
*/
open class EncryptedStreamCipher(
        private val localFactory: CipherProviderFactory,
        private val remoteFactory: CipherProviderFactory,
        keyLocalManager: KeyStorage, private val keyEncryptorFactory: CipherProviderFactory,
        keyKey: ByteArray
) {
    companion object {}

    // key ENCRYPTED key, the "hotspot" :)
    lateinit var  localKeyEncrypted: ByteArray

    private var keyKey: ByteArray = ByteArray(0)

    /**
     * This is declared above the init block so it is already set when init calls encrypt for a new
     * key.
     */
    private val bufferSize = 8192

    init {
        // This must run before encryptBytes in the branch below, because getCipherKey reads
        // this.keyKey to build the key-encryption provider.
        this.keyKey = keyKey
        DebugLog.info("[1] init  ")

        System.loadLibrary("PelvilioCmake")

        if (!keyLocalManager.hasKey()) {
            DebugLog.debug("[1] creating new")

            // generateKey() returns fresh random bytes whose length is whatever getKeyLength()
            // returns for the key-encryptor provider.
            var localKey = keyLocalManager.generateKey(keyEncryptorFactory.createProvider(this.keyKey).getKeyLength())
            // The new local key is encrypted with the provider from keyEncryptorFactory, so the
            // result carries an IV header first when that provider uses one.
            localKeyEncrypted = encryptBytes(localKey)

            keyLocalManager.saveKey(localKeyEncrypted)
        } else {
            DebugLog.debug("[1] getting previous")
            // The stored bytes stay encrypted here and are decrypted only by getDecryptedLocalKey.
            localKeyEncrypted = keyLocalManager.getKey()
        }
    }

    /**
     * Byte-array wrapper around decrypt, using the key-encryption provider, so it expects the same
     * IV-plus-ciphertext layout that encryptBytes produces.
     */
    private fun decryptBytes(keyEncrypted: ByteArray): ByteArray {
        var originalStream = ByteArrayOutputStream(0)

        decrypt(
                ByteArrayInputStream(keyEncrypted),
                originalStream,
                keyEncryptorFactory.createProvider(getCipherKey())
        )

        return originalStream.toByteArray()
    }

    private fun encryptBytes(original: ByteArray): ByteArray {
        val output = ByteArrayOutputStream(0)

        encrypt(
                ByteArrayInputStream(original),
                output,
                keyEncryptorFactory.createProvider(getCipherKey())
        )

        return output.toByteArray()
    }

    /*
        -----------------------------------------------------
        * decryption
        -----------------------------------------------------
     */
    fun decrypt(input: InputStream, output: OutputStream, encryptor: CipherProvider, initialVector: ByteArray? = null) {
        var iv = initialVector
        // An IV passed by the caller takes precedence, and then no header is read from the stream.
        if (iv == null && encryptor.hasIvHeader()) {
            // the IV is stored at the start of the stream
            iv = ByteArray(16)

            input.read(iv, 0, 16)
        }

        // The IV stays null when the provider has no IV header and the caller passed none.
        val cipher = encryptor.getCipher(Cipher.DECRYPT_MODE, iv)

        // The input is closed when the copy ends, but the output is left open for the caller to
        // flush and close.
        input.use { inputStream ->
            javax.crypto.CipherInputStream(inputStream, cipher).use { cipherStream ->
                val buffer = ByteArray(bufferSize)

                while(true) {
                    var inLen = cipherStream.read(buffer)

                    if ( inLen != -1 ) {
                        output.write(buffer, 0, inLen)
                    } else {
                        break
                    }
                }
            }
        }
    }

    fun decryptLocalStream(input: InputStream, output: OutputStream) {
        decrypt(input, output, localFactory.createProvider(getDecryptedLocalKey()))
    }

    /**
     * A null or empty key means the input is not encrypted, so it is copied to the output byte for
     * byte.
     */
    fun decryptStreamWithKey(input: InputStream, output: OutputStream, key: ByteArray?) {
        if (key != null && key.isNotEmpty()) {
            decrypt(input, output, remoteFactory.createProvider(key))
        } else {

            when {
                // transferTo is used on API 33 and above, and older versions use a manual
                // 2048-byte copy loop; neither stream is closed in this branch.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                    input.transferTo(output)
                }
                else -> {
                    val buffer = ByteArray(2048)


                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break

                        output.write(buffer, 0, read)
                    }


                }
            }
        }
    }

    /*
        -----------------------------------------------------
        * encryption
        -----------------------------------------------------
     */

    fun encryptStreamWithKey(input: InputStream, output: OutputStream, key: ByteArray?) {
        // This converts data encrypted with the caller's key into data encrypted with the local
        // key in a single pass, decrypting with the remote cipher while encrypting with the local
        // one.
        if (key != null && key.isNotEmpty()) {
            var localProvider = localFactory.createProvider(getDecryptedLocalKey())
            var remoteProvider = remoteFactory.createProvider(key)

            var localCipher = localProvider.getCipher(Cipher.ENCRYPT_MODE)

            var remoteIvEncrypted: ByteArray? = null
            // The remote IV is taken from the head of the input before the remote cipher is built
            // from it.
            if (remoteProvider.hasIvHeader()) {
                remoteIvEncrypted = ByteArray(16)

                input.read(remoteIvEncrypted, 0, 16)
            }
            var remoteCipher = remoteProvider.getCipher(Cipher.DECRYPT_MODE, remoteIvEncrypted)


            // The local IV goes first, so decryptLocalStream finds it where decrypt expects the
            // header.
            if (localProvider.hasIvHeader()) {
                output.write(localCipher.iv)
            }


            // Both streams are closed here; closing the CipherOutputStream writes the final cipher
            // block.
            input.use { inputStream ->
                javax.crypto.CipherInputStream(inputStream, remoteCipher).use { cipherInputStream ->
                    output.use { outputStream ->
                        javax.crypto.CipherOutputStream(outputStream, localCipher).use { cipherOutputStream ->
                            val buffer = ByteArray(bufferSize)

                            while(true) {
                                var inLen = cipherInputStream.read(buffer)

                                if ( inLen != -1 ) {
                                    cipherOutputStream.write(buffer, 0, inLen)
                                } else {
                                    break
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Without a key, the input is treated as plaintext and encrypted with the local key.
            encryptLocalStream(input, output)
        }
    }

    fun encrypt(input: InputStream, output: OutputStream, encryptor: CipherProvider) {
        val cipher = encryptor.getCipher(Cipher.ENCRYPT_MODE)



        // In ENCRYPT_MODE with no IV given, the cipher supplies its own IV, which is written ahead
        // of the ciphertext.
        if (encryptor.hasIvHeader()) {
            output.write(cipher.iv)
            DebugLog.verbose("[1]i a: " + String(cipher.iv, StandardCharsets.UTF_8))
        }

        // Closing the CipherOutputStream flushes the last block and also closes output.
        input.use { inputStream ->
            javax.crypto.CipherOutputStream(output, cipher).use { outputStream ->
                val buffer = ByteArray(bufferSize)


                while(true) {
                    var inLen = inputStream.read(buffer)

                    if ( inLen != -1 ) {
                        outputStream.write(buffer, 0, inLen)
                    } else {
                        break
                    }


                }
           }
        }
    }

    fun encryptLocalStream(input: InputStream, output: OutputStream) {
        encrypt(input, output, localFactory.createProvider(getDecryptedLocalKey()))
    }

    /**
     * copyOf(16) truncates or zero-pads: a 32-byte keyKey gives its first 16 bytes, and a 10-byte
     * one gives those 10 bytes followed by six zero bytes. Other factories receive keyKey
     * unchanged.
     */
    protected fun getCipherKey(): ByteArray {



        // these factories take a 16-byte key
        if(keyEncryptorFactory is AesCbcPkcs5CipherFactory ||
            keyEncryptorFactory is AesCtrNoPaddingCipherFactory)
        {
            return this.keyKey.copyOf(16)
        }

        return this.keyKey
    }

    protected fun getDecryptedLocalKey(): ByteArray {
        // The key is never cached, so every local encrypt or decrypt call first runs a full
        // decryption of the stored key.
        return decryptBytes(localKeyEncrypted)
    }

}
