/*
 * Stores the encrypted local key as a string in private shared preferences, mapping bytes to
 * characters with ISO-8859-1 so each byte value round-trips unchanged, and creates new keys from
 * SecureRandom.
 */
package com.pelvilio.base.misc

import android.content.Context
import com.pelvilio.base.common.BlinkApp
import com.pelvilio.base.log.DebugLog
import java.security.SecureRandom

open class PrefsKeyStore: KeyStorage {
    override fun getKey(): ByteArray {
        DebugLog.verbose("[1] persisted")

        val prefs = BlinkApp.getInstance().applicationContext.getSharedPreferences("eSP", Context.MODE_PRIVATE)

        // The !! throws if nothing is stored, so callers check hasKey first, as
        // EncryptedStreamCipher's init does.
        return prefs.getString("eK", null)?.toByteArray(Charsets.ISO_8859_1)!!
    }

    override fun hasKey(): Boolean {
        val prefs = BlinkApp.getInstance().applicationContext.getSharedPreferences("eSP", Context.MODE_PRIVATE)

        val persisted = prefs.getString("eK", null) != null

        DebugLog.verbose("[1] persisted $persisted")

        return  persisted
    }

    override fun generateKey(length: Int): ByteArray {
        // Returns exactly length random bytes; a length of zero gives an empty array.
        val password = ByteArray(length)
        val secureRandom = SecureRandom()
        secureRandom.nextBytes(password)

        return password
    }

    override fun saveKey(keyEncrypted: ByteArray) {
        DebugLog.verbose("[1] persist")

        val prefs = BlinkApp.getInstance().applicationContext.getSharedPreferences("eSP", Context.MODE_PRIVATE).edit()
        prefs.putString("eK", String(keyEncrypted, Charsets.ISO_8859_1))
        // commit writes synchronously, so the key is on disk before saveKey returns.
        prefs.commit()
    }


}
