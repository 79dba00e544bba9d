/*
 * Turns a book URL into a loader typed PDF, PDF_JSON or UNKNOWN, then opens it. open classifies
 * the URL and resolves the path or builds the JSON URL. load either jumps to a page in an already
 * open PDFView, shows a no-connection dialog, or starts PDFView with the extras from createIntent.
 * The static logicalName is shared by all loaders.
 */
package com.pelvilio.pdfview.classes;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.pelvilio.base.activity.BaseActivity;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.config.AppConfig;
import com.pelvilio.base.helpers.UrlHelper;
import com.pelvilio.base.log.AppLogger;
import com.pelvilio.base.log.DebugLog;
import com.pelvilio.pdfview.StringRes;
import com.pelvilio.pdfview.pdf.PDFView;

public class BookLoader {

    /**
     * Stays "" unless a PDF URL carries a non-empty id query parameter.
     */
    public String docId = "";
    private AppConfig.ContentFormat type;
    private String url;
    private boolean isLocal;
    private boolean onlinePdf = false;
    /**
     * Set by open only for PDF URLs and read by createIntent for every type, so a PDF_JSON intent
     * carries the name from the last PDF opened.
     */
    public static String logicalName;

    private BookLoader(String url, AppConfig.ContentFormat type) {
        this.url = url;
        this.type = type;
        // A null URL, as for UNKNOWN, counts as not local.
        this.isLocal = url != null && UrlHelper.isInternalHost(url);
    }

    /**
     * Returns the run of digits right after the first match of name, or "" when name is absent or
     * no digit follows. Example: "x_idclase_123_idcurso_45" with "idclase_" gives "123", since
     * parsing stops at '_'.
     */
    private static String extractParam(String uri, String name) {
        int pos = uri.indexOf(name);
        if (pos==-1) return "";
        uri = uri.substring(pos+name.length());
        pos = 0;
        while (pos<uri.length()) {
            try {
                Integer.parseInt(uri.substring(pos,pos+1));
                pos++;
            } catch (NumberFormatException nfe) {
                break;
            }
        }
        if (pos==0) return "";
        return uri.substring(0, pos);
    }

    /**
     * External URLs pass through unchanged; otherwise a local file path is used when the file
     * exists, else the server URL.
     */
    private static String resolveUrl(String uri) {
        if (UrlHelper.isExternalUrl(uri))
            return uri;
        if (UrlHelper.localFileExists(uri))
            return UrlHelper.toLocalFilePath(uri);
        else
            return UrlHelper.toServerUrl(uri);
    }

    /**
     * Handles both HTML book URL forms: "idclase_"/"idcurso_" in the path or "idclase="/"idcurso="
     * in the query. Ids missing from the URL reach resolvePdfJsonUrl as "".
     */
    private static String extractBookId(String url) {
        String idClase = "";
        String idCurso = "";
        if (url.contains("librodigital_html_idclase_")) {
            idClase = extractParam(url, "idclase_");
            idCurso = extractParam(url, "idcurso_");
        } else if (url.contains("/coursePlayer/librodigital_html.php")) {
            idClase = extractParam(url, "idclase=");
            idCurso = extractParam(url, "idcurso=");
        }
        return UrlHelper.resolvePdfJsonUrl(idCurso, idClase);
    }

    public static BookLoader open(String uri) {
        BookLoader loader;
        DebugLog.debug("get libro");

        // The PDF check comes first, so a URL matching both shapes is opened as a plain PDF.
        if (isPdfUrl(uri)) {
            BookLoader.logicalName = UrlHelper.getFileName(uri);
            loader=new BookLoader(resolveUrl(uri),AppConfig.ContentFormat.PDF);
            Uri u = Uri.parse(uri);
            // The id is read from the original URI, not from the resolved one.
            String id = u.getQueryParameter("id");
            if (id!=null && !id.isEmpty())
                try {
                    loader.docId = id;
                } catch (NumberFormatException e) {
					DebugLog.logException(e, "idfile mal formado para url "+uri, true);
                }
            AppLogger.log("blink.pdf.type: PDF");
            AppLogger.log("blink.pdf.visited: "+ uri);
        } else if (isHtmlBookUrl(uri)) {
            DebugLog.debug("libro pdf json");
            loader=new BookLoader(extractBookId(uri),AppConfig.ContentFormat.PDF_JSON);
        } else {
			DebugLog.error("Llega una url tipo libro inválida: "+uri);
            AppLogger.log("error.pdf.visited: "+uri);
            // An UNKNOWN loader has a null URL, so createIntent returns null.
            loader=new BookLoader(null,AppConfig.ContentFormat.UNKNOWN);
        }
        return loader;

    }

    public static boolean isBook(String uri) {
        return isHtmlBookUrl(uri) || isPdfUrl(uri);
    }

    private static boolean isPdfUrl(String uri) {
        // The query is stripped first, so "a.pdf?id=7" counts as a PDF.
        return UrlHelper.stripQuery(uri).endsWith(".pdf");
    }

    private static boolean isHtmlBookUrl(String uri) {
        return uri.contains("librodigital_html_idclase_")
                || uri.contains("/coursePlayer/librodigital_html.php");
    }

    /**
     * Steps run in order: an already shown URL only changes page, a local URL while offline stops
     * at a dialog, and only then is a new screen opened.
     */
    public void load(final BaseActivity wva, String tipo_apertura, int pagina, boolean from_related, String pdfUrlBack, int pdfPageBack) {

        DebugLog.verbose("LOADING BOOK from BLibro");

        // onlinePdf is set only here, so an intent from createIntent without load always has it
        // false.
        if (getType()== AppConfig.ContentFormat.PDF_JSON) {
            if (!UrlHelper.localFileExists(url)) {
                onlinePdf = true;
            }
        }

        if (wva instanceof PDFView) {

            PDFView pdfView = (PDFView) wva;

            // pagina is passed through unchanged, including the -1 used by cargarLibro callers.
            if (pdfView.getPdfUriValue() !=null && pdfView.getPdfUriValue().equals(url)) {

                DebugLog.verbose("BLibro Changing page to:"+pagina);

                pdfView.goToPage(pagina);
                pdfView.refreshPage();

                if (pdfUrlBack!=null) pdfView.setBackNavigation(pdfUrlBack, pdfPageBack, pagina);

                return;
            }
        }

        // The dialog's button only dismisses it; nothing is retried.
        if (isLocal()) {
            if (!BlinkApp.getInstance().isConnected()) {
                wva.showDialog(wva, wva.getString(StringRes.noConnectionTitle), wva.getString(StringRes.noConnectionMessage), wva.getString(StringRes.okButton), new View.OnClickListener() {
                    public void onClick(View v) {
                        if (wva.dialog !=null && wva.dialog.isShowing()) {
                            wva.dialog.dismiss();
                        }
                    }
                }, null, null);
                return;
            }
        }

        if (getType() == AppConfig.ContentFormat.HTML) {
            UrlHelper.openUrl(wva, getUrl());
        } else {
            Intent intent = createIntent(wva,pagina,from_related,pdfUrlBack,pdfPageBack);
            // An UNKNOWN url has no intent, so nothing opens.
            if (intent == null) return;
            wva.startActivity(intent);
            // "replace" closes the calling activity after the viewer starts; any other value,
            // including null, keeps it.
            if ("replace".equals(tipo_apertura))
                wva.finish();
        }

    }

    /**
     * Returns null for any type other than PDF or PDF_JSON.
     */
    public Intent createIntent(Context wva, int pagina, boolean from_related, String pdfUrlBack, int pdfPageBack) {
        if (getType() == AppConfig.ContentFormat.PDF_JSON || getType() == AppConfig.ContentFormat.PDF) {
            Intent intent = new Intent(wva, PDFView.class);
            intent.putExtra("pdfUri", getUrl());
            intent.putExtra("docID", docId);
            intent.putExtra("pdfPage", pagina);
            intent.putExtra("pdfUrlBack", pdfUrlBack);
            intent.putExtra("pdfPageBack", pdfPageBack);
            intent.putExtra("from_related", from_related);
            // Book params
            intent.putExtra("pdfTipo", getType().ordinal());

			intent.putExtra("onlinepdf", onlinePdf);
            intent.putExtra("pdfLogicalName", logicalName);
            return intent;
        }
        return null;
    }

    public AppConfig.ContentFormat getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public boolean isLocal() {
        return isLocal;
    }
}
