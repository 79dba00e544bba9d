/*
 * Contract that an app-specific bridge implements so the shared base code can query feature
 * switches and hand off app-dependent work. That work covers the login activity class, analytics
 * providers, the alert manager, messages from two WebView handlers, PDF encryption and decryption
 * steps, book loading and launching resources. Most hooks take the calling activity, and several
 * return a boolean result to the caller.
 */
package com.pelvilio.base.bridge;

import android.os.Message;

import com.pelvilio.base.activity.BaseActivity;
import com.pelvilio.base.config.AppConfig;
import com.pelvilio.base.webview.WebViewActivity;

import java.util.List;

public interface AppBridge
{
	boolean shouldDownloadResources();

	boolean showHelpButton();

	Class getLoginActivityClass();

	void onInitialize();

	List getBAnalyticsProviders();

	AlertManager getAlertManager();

	boolean onWebview1HandleMessage(WebViewActivity activity, Message msg);

	boolean onWebview2HandleMessage(WebViewActivity activity, Message msg);

	boolean onDecryptEncryptPDFFromUnzip(String fileSrc, String fileDst, byte[] keyBytes, byte[] ivParameterBytes);

	void onDecryptEncryptPDFFromDownload(String pathname) throws Exception;

	void onEncryptPDFFromDownload(String pathname) throws Exception;

	boolean isLibro(String src);

	void cargarLibro(BaseActivity activity, String name, String src, int idBook, boolean chapter, String vistaPrevia, int status);

	boolean activePreviousAndNextLibro();

	boolean onRunResource(BaseActivity activity, String scheme, AppConfig.ResourceKind kind, boolean usesProxy);
}
