package com.pelvilio.base.log;

import android.os.Build;

import com.pelvilio.base.common.BlinkApp;

import java.nio.file.Files;
import java.nio.file.Paths;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Utility class for verifying cryptographic key integrity.
 * <p>
 * Validates downloaded files against an expected HTML header and
 * reports null or changed encryption keys.
 * </p>
 */
public abstract class KeyIntegrityChecker {
    /**
     * The expected first 40 bytes. verifyFile compares exactly this many bytes.
     */
    static byte[] htmlHeader = {60, 33, 100, 111, 99, 116, 121, 112, 101, 32, 104, 116, 109, 108, 62, 10, 60, 104, 116, 109, 108, 32, 115, 116, 121, 108, 101, 61, 34, 104, 101, 105, 103, 104, 116, 58, 49, 48, 48, 37};
    public static String launchPagePath = "/themes/tmpux/launch_.htm";

    /**
     * Verifies that a downloaded file contains the expected HTML header.
     * Reads the file's ".tmp" counterpart and compares its first 40 bytes against
     * {@link #htmlHeader}. Logs warnings on mismatch.
     *
     * @param inputFile the downloaded file to verify; its path with ".tmp" appended is read
     * @throws RuntimeException if file I/O fails
     */
    public static void verifyFile(File inputFile) {

        // A null file is ignored without any log or report.
        if (inputFile != null) {
            byte[] bytes = new byte[0];
            // The file is read only on API 26 and above. Below that, bytes stays an empty array.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    bytes = Files.readAllBytes(Paths.get(inputFile.getAbsolutePath() + ".tmp"));
                } catch (IOException e) {
                    // An I/O failure, such as a missing .tmp file, propagates unchecked and
                    // nothing is reported.
                    throw new RuntimeException(e);
                }
            }
            if (bytes == null) {
                DebugLog.warning("OPENSSL_ERROR FILE_IN_ZIP WhenBytesNoEqualsInZip " + "BYTES NULL");
                AppLogger.log("OPENSSL_ERROR FILE_IN_ZIP WhenBytesNoEqualsInZip " + "BYTES NULL");
                AppLogger.log("OPENSSL_ERROR FILE_IN_ZIP WhenBytesNoEqualsInZip " + inputFile.getAbsolutePath());
                DebugLog.logException(new Exception("OPENSSL_ERROR FILE_IN_ZIP WhenBytesNoEqualsInZip "), "OPENSSL_ERROR FILE_IN_ZIP WhenBytesNoEqualsInZip ", true);
                return;
            }
            // copyOfRange pads a shorter array with zeros, and the header has no zero bytes. So
            // any file under 40 bytes, including the empty array, is treated as a mismatch.
            if (!Arrays.equals(Arrays.copyOfRange(htmlHeader, 0, 40), Arrays.copyOfRange(bytes, 0, 40))) {

                DebugLog.warning("OPENSSL_ERROR FILE_IN_ZIP WhenBytesNoEqualsInZip " + inputFile.getAbsolutePath());
                AppLogger.log("OPENSSL_ERROR FILE_IN_ZIP WhenBytesNoEqualsInZip " + Arrays.toString(bytes));
                AppLogger.log("OPENSSL_ERROR FILE_IN_ZIP WhenBytesNoEqualsInZip DOWNLOAD_SCOPE: " + BlinkApp.getInstance().userData.scope);
                AppLogger.log("OPENSSL_ERROR FILE_IN_ZIP WhenBytesNoEqualsInZip " + inputFile.getAbsolutePath());
                // Besides logging, this sends the exception to the crash backend because saveLog
                // is true.
                DebugLog.logException(new Exception("OPENSSL_ERROR FILE_IN_ZIP WhenBytesNoEqualsInZip "), "OPENSSL_ERROR FILE_IN_ZIP WhenBytesNoEqualsInZip ", true);

            }
        }
    }

    /**
     * Checks if a decrypted key is null.
     * A null key is logged and reported.
     *
     * @param key the decrypted key bytes to check
     */
    public static void checkNotNull(byte[] key) {
        // Only null is reported. An empty array passes without any log.
        if (key == null) {
            DebugLog.error("OPENSSL_ERROR WhenLocalKeyDecryptNull " + " -> " + "BYTES NULL");
            AppLogger.log("OPENSSL_ERROR WhenLocalKeyDecryptNull " + ": BYTES NULL");
            DebugLog.logException(new Exception("OPENSSL_ERROR WhenLocalKeyDecryptNull "), "OPENSSL_ERROR WhenLocalKeyDecryptNull ", true);
        }
    }

    /**
     * Compares a new key with the current key.
     * Identical keys take no action; differing keys are logged and reported as an error.
     *
     * @param keyOld the current stored key (may be null)
     * @param keyNew the new key to save (may be null)
     */
    public static void checkKeysDiffer(byte[] keyOld, byte[] keyNew) {
        // Arrays.equals treats two nulls as equal, so a null key on both sides returns silently.
        if (Arrays.equals(keyNew, keyOld)) {
            return;
        }
        // When the keys differ, at most one of these two null branches can fire.
        if (keyNew == null) {
            DebugLog.warning("OPENSSL_ERROR USER_UPDATE_KEY WhenSaveDifferentKeyEncrypt " + " keyNew: " + "BYTES NULL");
            AppLogger.log("OPENSSL_ERROR USER_UPDATE_KEY WhenSaveDifferentKeyEncrypt " + " keyNew: " + "BYTES NULL");
        }
        if (keyOld == null) {
            DebugLog.warning("OPENSSL_ERROR USER_UPDATE_KEY WhenSaveDifferentKeyEncrypt " + " keyOld: " + "BYTES NULL");
            AppLogger.log("OPENSSL_ERROR USER_UPDATE_KEY WhenSaveDifferentKeyEncrypt " + " keyOld: " + "BYTES NULL");
        }
        // Every difference is reported, whether the keys hold different bytes or only one side is
        // null.
        DebugLog.logException(new Exception("OPENSSL_ERROR USER_UPDATE_KEY WhenSaveDifferentKeyEncrypt "), "OPENSSL_ERROR USER_UPDATE_KEY WhenSaveDifferentKeyEncrypt ", true);

    }
}
