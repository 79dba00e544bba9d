/*
 * Checks the app's file encryption under the local key, the key's handling across restarts and the
 * file digest helpers. writeLocal encrypts a text into the data folder, checks that the plain text
 * does not appear in the output and that it decrypts back, then returns the file. restart stops
 * the local server and runs initApp again, which must succeed. The test for old installs clears
 * the "eSP" preferences and expects the session's key to become the local key: files decrypt with
 * it directly and no "eC" entry is written later.
 */
package com.pelvilio.base.common;

import static org.junit.Assert.*;

import com.pelvilio.TestSupport;
import com.pelvilio.base.config.AppConfig.StartupError;
import com.pelvilio.base.helpers.DigestUtils;
import com.pelvilio.base.misc.services.DesEdeCbcPkcs5CipherFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.crypto.Cipher;

/** The native library's digests and key wrap, and files under the local key across restarts. */
@RunWith(RobolectricTestRunner.class)
public class KeyChainTest {

	private final BlinkApp app = BlinkApp.getInstance();

	@After
	public void stopServer() {
		TestSupport.stopLocalServer();
	}

	@Test
	public void localFileSurvivesRestart() throws Exception {
		// A long text so encryption covers many blocks, not just one.
		File enc = writeLocal("notes of lesson 1".repeat(1000));
		restart();
		assertEquals("notes of lesson 1".repeat(1000), readLocal(enc));
	}

	@Test
	public void storedSessionOfVersion0KeepsItsKeyAcrossRestarts() throws Exception {
		TestSupport.platform();
		TestSupport.signIn("ana@example.com", "ana-pass-1");
		// An install from before the key versions: no "eC", the session's key becomes the local key.
		app.getSharedPreferences("eSP", 0).edit().clear().commit();
		restart();
		byte[] wrapped = app.userData.getKey();
		// The wrapped key in use must equal the "eK" string stored in "eSP", read back as
		// ISO-8859-1 bytes.
		assertArrayEquals(wrapped, app.getSharedPreferences("eSP", 0).getString("eK", "").getBytes("ISO-8859-1"));

		File enc = writeLocal("page 7");
		// Decrypting the file with the session's key (DESede, CBC, PKCS5) proves the local file
		// key is the session key.
		Cipher session = new DesEdeCbcPkcs5CipherFactory().createProvider(app.userData.getDecryptedKey()).getCipher(Cipher.DECRYPT_MODE);
		assertEquals("page 7", new String(session.doFinal(Files.readAllBytes(enc.toPath()))));
		restart();
		// A second restart must still not write a key version.
		assertFalse(app.getSharedPreferences("eSP", 0).contains("eC"));
		assertEquals("page 7", readLocal(enc));
	}

	@Test
	public void fileDigests() throws Exception {
		File abc = new File(app.tmpFolder, "abc.txt");
		Files.writeString(abc.toPath(), "abc");
		// Expected MD5 and SHA-1 hex of the three bytes "abc".
		assertEquals("900150983cd24fb0d6963f7d28e17f72", DigestUtils.md5OfFile(abc.getPath()));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", DigestUtils.sha1OfFile(abc.getPath()));

		// More than one read chunk
		byte[] big = "0123456789abcdefg".repeat(3000).getBytes();
		// 17 × 3000 = 51000 bytes, checked against MessageDigest over the same bytes.
		Files.write(abc.toPath(), big);
		assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(big)), DigestUtils.md5OfFile(abc.getPath()));
		assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(big)), DigestUtils.sha1OfFile(abc.getPath()));

		// A file that does not exist gives null from both native digests.
		assertNull(BlinkApp.GetMD5FromFile((app.tmpFolder + "missing").getBytes()));
		assertNull(BlinkApp.GetSHA1FromFile((app.tmpFolder + "missing").getBytes()));
	}

	@Test
	public void generatedKeyIsPrintableAndUnwraps() {
		byte[] key = BlinkApp.GenerarKey();
		// At least 24 bytes, the size of a triple-DES key, and printable with no spaces.
		assertTrue(key.length >= 24);
		assertTrue(new String(key).matches("\\p{Graph}+"));
		// Two calls must not produce the same key.
		assertFalse(new String(key).equals(new String(BlinkApp.GenerarKey())));
		byte[] wrapped = BlinkApp.EncryptKey(key);
		// The key must not appear in clear inside its wrapped form.
		assertFalse(new String(wrapped).contains(new String(key)));
		assertArrayEquals(key, BlinkApp.DecryptKey(wrapped));
	}

	/** As on a new start of the process: initApp builds the cipher service from the stored preferences. */
	private void restart() {
		// The server is stopped first so initApp starts from the same state as a fresh process.
		TestSupport.stopLocalServer();
		app.initApp();
		assertEquals(StartupError.NO_ERROR, app.appError);
	}

	private File writeLocal(String text) throws Exception {
		File plain = new File(app.tmpFolder, "plain.txt");
		File enc = new File(app.dataFolder, "local.enc");
		Files.writeString(plain.toPath(), text);
		// Paths are passed as byte arrays; the call reports success as a boolean.
		assertTrue(BlinkApp.encryptFileToPath(plain.getPath().getBytes(), enc.getPath().getBytes(), null));
		// Read as ISO-8859-1 so any ciphertext byte decodes and contains can look for the plain
		// text.
		assertFalse(new String(Files.readAllBytes(enc.toPath()), "ISO-8859-1").contains(text));
		// Round trip checked before returning, so later failures point to the restart.
		assertEquals(text, readLocal(enc));
		return enc;
	}

	private static String readLocal(File enc) {
		return new String(BlinkApp.decryptFileToBytes(enc.getPath().getBytes(), null));
	}
}
