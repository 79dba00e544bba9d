/*
 * Bridges the shared base app to this project's book viewer and PDF library. onInitialize starts
 * PDFNet, registers a bundled font and creates the alert manager, so it must run before the
 * encryption callbacks or getAlertManager. Book URLs from resource runs and from both webviews go
 * through cargarLibro to BookLoader. The download and unzip callbacks decrypt or take PDFs through
 * .tmp/.tmp2 files beside the target and re-save them with a password, and encryptPDF is the one
 * step they share.
 */
package com.pelvilio.bridge;

import android.os.Message;

import com.pelvilio.R;
import com.pelvilio.activity.LoginActivity;
import com.pelvilio.base.activity.BaseActivity;
import com.pelvilio.base.activity.BaseLoginActivity;
import com.pelvilio.base.bridge.AlertManager;
import com.pelvilio.base.bridge.AppBridge;
import com.pelvilio.base.bridge.DefaultAlertManager;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.config.AppConfig;
import com.pelvilio.base.helpers.DisplayHelper;
import com.pelvilio.base.helpers.FileUtils;
import com.pelvilio.base.log.DebugLog;
import com.pelvilio.base.webview.WebViewActivity;
import com.pelvilio.pdfview.classes.BookLoader;
import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.PDFNet;
import com.soldebex.sdf.SDFDoc;
import com.soldebex.sdf.SecurityHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 Handle calls from base needed for this project
 */

public class BBridge implements AppBridge {

	/**
	 * Static, so every instance returns the same manager; it stays null until onInitialize has
	 * run.
	 */
	private static AlertManager alertManager;

	@Override
	public boolean shouldDownloadResources(){
		// Phones download resources and tablets do not.
		return !DisplayHelper.isTablet();
	}

	@Override
	public boolean onRunResource(BaseActivity activity, String url, AppConfig.ResourceKind resourceKind, boolean related) {
		// Only a DOCUMENTO whose URL BookLoader accepts as a book is opened here; returning false
		// leaves every other resource to the caller.
		if ( resourceKind==AppConfig.ResourceKind.DOCUMENTO && BookLoader.isBook(url) ) {
			cargarLibro(activity, url, null, -1, related, null, 0);
			return true;
		} else
			return false;
	}

	/**
	 * Copies the bundled font to internalFolder/font.ttf and adds that path to PDFNet's resource
	 * search. A failed copy is only logged, and the exists() check still registers a font.ttf left
	 * by an earlier run.
	 */
	private void prepareFont(){

		BlinkApp blinkApp = BlinkApp.getInstance();

		File fFont = new File(blinkApp.internalFolder+"font.ttf");

		try {
			FileUtils.writeStreamToFile(blinkApp.getResources().openRawResource(R.raw.roboto_regular), fFont);

		} catch (Exception e) {
			DebugLog.logException(e, "Error al copiar font al dispositivo", true);
		}

		if (fFont.exists()) {
			try {
				PDFNet.addResourceSearchPath(fFont.getAbsolutePath());
			} catch (Exception e) {
				DebugLog.logException(e, "Error al cargar fuente", true);
			}
		}
	}

	@Override
	public void onInitialize() {


		try {
			// prepareFont runs after initialize because it calls PDFNet. If initialize throws, the
			// font step is skipped, but alertManager is still created below.
			PDFNet.initialize(BlinkApp.getInstance().getApplicationContext(), R.raw.pdfnet, "YOUR_SOLDEBEX_LICENSE_KEY");
            DebugLog.info("Version soldebex: " + PDFNet.getVersion());
			prepareFont();

		} catch (Exception e) {
			DebugLog.logException(e, "Error en librería pdf", true);
		}

		alertManager = new DefaultAlertManager();
	}

	@Override
	public void onDecryptEncryptPDFFromDownload(String url) throws Exception {


		// Steps run in order: url.tmp goes through decryptFileToPath with the app PDF key into
		// url.tmp2, then url.tmp2 is saved with the user's PDF password into url.tmp, which is
		// renamed to url. Both temp files are deleted whatever the outcome.
		byte[] input = (url + ".tmp").getBytes();
		// The app-wide PDF key decrypts the download, and the user's key then encrypts the result.
		byte[] key = BlinkApp.GetPDFKey();
		byte[] output = (url + ".tmp2").getBytes();

		// Paths are passed to decryptFileToPath as byte arrays of the path strings.
		boolean success = BlinkApp.decryptFileToPath(input, output, key);
		Exception error = null;

		if (success) {

			try {


				// The output overwrites url.tmp, which has already been read in the decrypt step,
				// so the re-encrypted copy takes the name of the original input.
				encryptPDF(url + ".tmp2",url + ".tmp",BlinkApp.getInstance().userData.getDecryptedKey());

				File result = new File(url + ".tmp");
				result.renameTo(new File(url));
			} catch (Exception e) {
				error = e;
				success = false;
			}
		}

		// Delete temp files
		new File(url + ".tmp").delete();
		new File(url + ".tmp2").delete();

		// PDF decryption/encryption failed
		if (!success) {
			// A cause is attached only when encryptPDF or the rename threw; a false from
			// decryptFileToPath throws without one.
			if (error == null)
				throw new Exception("Error al des/encriptar fichero " + url);
			throw new Exception("Error al des/encriptar fichero " + url, error);
		}
	}

	@Override
	public void onEncryptPDFFromDownload(String url) throws Exception {

		// No decrypt step here: url.tmp is encrypted with the user's key into url.tmp2, which is
		// renamed to url.
		boolean success = true;
		Exception error = null;

		try {

			encryptPDF(url + ".tmp",url + ".tmp2",BlinkApp.getInstance().userData.getDecryptedKey());

			File result = new File(url + ".tmp2");
			result.renameTo(new File(url));
		} catch (Exception e) {
			error = e;
			success = false;
		}


		// Delete temp files
		new File(url + ".tmp").delete();
		new File(url + ".tmp2").delete();

		// PDF encryption failed
		if (!success) {
			if (error == null)
				throw new Exception("Error al encriptar fichero " + url);
			throw new Exception("Error al encriptar fichero " + url, error);
		}
	}


	// Decrypt/encrypt PDF
	@Override
	public boolean onDecryptEncryptPDFFromUnzip(String url, String zipPath, byte[] pdfPassword, byte[] key) {

		// The result is written to zipPath with pdfPassword as the password. A PDFNetException is
		// logged; it and any other exception return false.
		byte[] input = (url + ".tmp").getBytes();
		// Unlike the download variant, the caller supplies the decryption key, and the encrypted
		// output goes straight to zipPath with no rename. The temp paths are not deleted here.
		byte[] output_tmp = (url + ".tmp2").getBytes();

		boolean success = BlinkApp.decryptFileToPath(input, output_tmp, key);

		if (success) {

			try {
				encryptPDF(url+".tmp2", zipPath,pdfPassword);
			} catch (PDFNetException e) {
				DebugLog.logException(e, "Error al encriptar PDF " + url, true);
				success = false;
			} catch (Exception e) {
				success = false;
			}
		}

		return success;
	}

	/**
	 * Opens url_in, sets a new security handler built from the password string, turns off
	 * permissions 4 and 6, and saves to url_out. Any PDFNetException reaches the caller, which
	 * decides cleanup and the result.
	 */
	private void encryptPDF(String url_in, String url_out, byte[] password) throws PDFNetException {
		PDFDoc doc = new PDFDoc(url_in);
		doc.initSecurityHandler();

		SecurityHandler new_handler = new SecurityHandler();

		// new String(password) decodes the bytes with the platform default charset.
		new_handler.e(new String(password));

		new_handler.setPermission(4, false);
		new_handler.setPermission(6, false);

		doc.setSecurityHandler(new_handler);

		doc.save(url_out, SDFDoc.SaveMode.INCREMENTAL, null);

		doc.close();

	}

	private boolean onWebviewHandleMessage(WebViewActivity wva, Message msg){
		// msg.what is used as an ordinal of WebViewCommand; a value outside the enum's range
		// throws ArrayIndexOutOfBoundsException.
		AppConfig.WebViewCommand command = AppConfig.WebViewCommand.values()[msg.what];
		DebugLog.verbose("EVENT handle webview:"+command.name());
		if (command== AppConfig.WebViewCommand.SHOW_LIBRO){
			// The message bundle must carry "url" and "from_related".
			cargarLibro(wva, msg.getData().getString("url"), null, -1, msg.getData().getBoolean("from_related"), null, 0);
			return true;
		}else{
			return false;
		}
	}

	@Override
	public boolean onWebview1HandleMessage(WebViewActivity wva, Message msg) {

		// Both webviews share one handler, so SHOW_LIBRO behaves the same in either.
		return onWebviewHandleMessage(wva,msg);
	}

	@Override
	public boolean onWebview2HandleMessage(WebViewActivity wva, Message msg) {
		return onWebviewHandleMessage(wva,msg);
	}

	@Override
	public void cargarLibro(BaseActivity wva, String url, String tipo_apertura, int pagina, boolean from_related, String pdfUrlBack, int pdfPageBack) {
		// BookLoader.open classifies and resolves the URL, and load then navigates from the given
		// activity.
		BookLoader.open(url).load(wva, tipo_apertura, pagina, from_related, pdfUrlBack, pdfPageBack);
	}

	@Override
	public boolean isLibro(String url) {
		return BookLoader.isBook(url);
	}

	public boolean showPreConfig(){
		return true;
	}

	@Override
	public boolean activePreviousAndNextLibro() { return false;}

	@Override
	public boolean showHelpButton() {
		return true;
	}

	@Override
	public Class<? extends BaseLoginActivity> getLoginActivityClass() {
		return LoginActivity.class;
	}

	@Override
	public AlertManager getAlertManager() {
		return alertManager;
	}

	@Override
	public List<Object> getBAnalyticsProviders() {
		// A new empty list on each call, so no analytics providers are registered.
		return new ArrayList<>();
	}
}
