/*
 * Checks that a PDF staged beside its target as name.tmp ends up protected with the signed-in
 * user's decrypted key. This holds for a DESede-encrypted download, a plain download and a PDF
 * entry inside a course zip, which is written under a hashed path. Each test signs in through
 * TestSupport before loading the bridge, because the key every result is checked against comes
 * from app.userData. Inputs are built in memory with PDFBox and encrypted by desede, and every
 * success ends in assertOpensOnlyWithUserKey. Failing inputs must leave neither the target nor its
 * .tmp and .tmp2 files.
 */
package com.pelvilio.bridge;

import static org.junit.Assert.*;

import com.pelvilio.TestSupport;
import com.pelvilio.base.bridge.AppBridge;
import com.pelvilio.base.bridge.BridgeLoader;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.helpers.DigestUtils;
import com.pelvilio.base.helpers.ZipHelper;
import com.soldebex.pdf.PDFDoc;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/** PDFs from a download or a course zip are re-protected so that only the user's key opens them. */
@RunWith(RobolectricTestRunner.class)
public class BBridgeTest {

	/**
	 * The fixed IV used for every ciphertext the tests build. With CBC, a different IV would
	 * garble the first 8 decrypted bytes, and the PDF header with them.
	 */
	private static final byte[] IV = {(byte) 0xa9, (byte) 0x9b, (byte) 0xc8, 0x46, 0x22, 0x35, (byte) 0xe3, 0x03};

	private BlinkApp app;
	private AppBridge bridge;

	/**
	 * Runs before each test, in this order: the platform must be up and the user signed in before
	 * BlinkApp and the bridge are fetched, so app.userData already holds the key the assertions
	 * use.
	 */
	@Before
	public void signIn() throws Exception {
		TestSupport.platform();
		TestSupport.signIn("ana@example.com", "ana-pass-1");
		app = BlinkApp.getInstance();
		bridge = BridgeLoader.loadBridge();
	}

	/**
	 * Stops the local server after each test, including failed ones, so the next test starts
	 * without it.
	 */
	@After
	public void stopServer() {
		TestSupport.stopLocalServer();
	}

	@Test
	public void encryptedDownloadOpensOnlyWithUserKey() throws Exception {
		File pdf = new File(app.downloadFolder, "book.pdf");
		// The encrypted input sits at name.tmp while the call is given the final path. The checks
		// below expect the protected PDF at that path and no .tmp or .tmp2 file once the call
		// succeeds.
		Files.write(new File(pdf + ".tmp").toPath(), desede(BlinkApp.GetPDFKey(), pdfWithPages(3)));

		bridge.onDecryptEncryptPDFFromDownload(pdf.getPath());

		assertOpensOnlyWithUserKey(pdf, 3);
		assertFalse(new File(pdf + ".tmp").exists());
		assertFalse(new File(pdf + ".tmp2").exists());
	}

	@Test
	public void plainDownloadIsProtected_wrongKeyFailsAndLeavesNothing() throws Exception {
		File plain = new File(app.downloadFolder, "plain.pdf");
		Files.write(new File(plain + ".tmp").toPath(), pdfWithPages(2));
		// The plain variant takes an unencrypted PDF at .tmp and must still produce a file that
		// only the user's key opens.
		bridge.onEncryptPDFFromDownload(plain.getPath());
		assertOpensOnlyWithUserKey(plain, 2);

		File bad = new File(app.downloadFolder, "bad.pdf");
		// A different key of the same 24 bytes, the length DESedeKeySpec needs. Decrypting with
		// the app's key then either fails the padding check or yields bytes that are no PDF, so
		// the call must throw and leave no file at all.
		Files.write(new File(bad + ".tmp").toPath(), desede("another.key.of.24.bytes!".getBytes(), pdfWithPages(2)));
		assertThrows(Exception.class, () -> bridge.onDecryptEncryptPDFFromDownload(bad.getPath()));
		assertFalse(bad.exists());
		assertFalse(new File(bad + ".tmp").exists());
		assertFalse(new File(bad + ".tmp2").exists());
	}

	@Test
	public void pdfInCourseZipOpensOnlyWithUserKey() throws Exception {
		// 24 bytes, the smallest key DESedeKeySpec accepts.
		byte[] zipKey = "course.zip.key.24.bytes!".getBytes();
		File zip = new File(app.downloadFolder, "course.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("books/unit1.pdf"));
			out.write(desede(zipKey, pdfWithPages(4)));
			out.closeEntry();
		}
		File dest = new File(app.unzipFolder);

		// The zip key decrypts the entry and the user's key re-protects it. The result must count
		// exactly one processed file for the single entry.
		assertEquals(1, ZipHelper.unzipAndProcess(zip, dest, zipKey, app.userData.getDecryptedKey(), null));

		// The output is stored under dest at DigestUtils.toHashedPath of the entry name, not at
		// books/unit1.pdf.
		assertOpensOnlyWithUserKey(new File(dest, DigestUtils.toHashedPath("books/unit1.pdf")), 4);

		// a course zip whose PDF is cut short fails, and leaves no file
		File cut = new File(app.downloadFolder, "cut.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(cut))) {
			out.putNextEntry(new ZipEntry("books/unit2.pdf"));
			// Only the first 20 bytes of the PDF are encrypted, which pads to 24 bytes of
			// well-formed ciphertext. Decryption therefore succeeds, and the failure must come
			// from the truncated PDF itself.
			out.write(desede(zipKey, Arrays.copyOf(pdfWithPages(4), 20)));
			out.closeEntry();
		}
		assertThrows(Exception.class, () -> ZipHelper.unzipAndProcess(cut, dest, zipKey, app.userData.getDecryptedKey(), null));
		assertFalse(new File(dest, DigestUtils.toHashedPath("books/unit2.pdf")).exists());
	}

	/**
	 * Three checks together prove the file is password-protected, not merely present. Opening with
	 * no password must fail, a wrong password must fail, and the user's decrypted key as a string
	 * must open it. The page count then confirms the content survived.
	 */
	private void assertOpensOnlyWithUserKey(File pdf, int pages) {
		PDFDoc doc = new PDFDoc(pdf.getPath());
		assertFalse(doc.initSecurityHandler());
		assertFalse(doc.initStdSecurityHandler("not-the-key"));
		// the viewer opens it with this password (PDFView.loadPdfDocument)
		assertTrue(doc.initStdSecurityHandler(new String(app.userData.getDecryptedKey())));
		assertEquals(pages, doc.getPageCount());
		doc.close();
	}

	/**
	 * Builds a blank PDF with the given number of pages in memory. pdfWithPages(3) gives the 3
	 * pages that the first test expects after protection.
	 */
	private static byte[] pdfWithPages(int pages) throws Exception {
		try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			for (int i = 0; i < pages; i++) doc.addPage(new PDPage());
			doc.save(out);
			return out.toByteArray();
		}
	}

	/** As the platform sends it: DESede/CBC/PKCS5Padding with the fixed IV. */
	private static byte[] desede(byte[] key, byte[] data) throws Exception {
		// PKCS5 padding always adds 1 to 8 bytes, rounding the output up to a multiple of 8. For
		// example, 20 input bytes become 24.
		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key)), new IvParameterSpec(IV));
		return cipher.doFinal(data);
	}
}
