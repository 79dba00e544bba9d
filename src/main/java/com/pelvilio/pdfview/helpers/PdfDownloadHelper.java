package com.pelvilio.pdfview.helpers;

import com.pelvilio.base.bridge.BridgeLoader;
import com.pelvilio.base.classes.ProgressNotifier;
import com.pelvilio.base.helpers.UrlHelper;
import com.pelvilio.base.http.HttpRequestTask;

import java.io.File;

public abstract class PdfDownloadHelper {

    /**
     * Descarga un PDF desde {@code url} a {@code localPath} con reporte de
     * progreso.
     *
     * <p>Si el archivo ya existe en disco, la descarga se omite. La descarga
     * se escribe en {@code localPath + ".tmp"}. Si la URL no es externa y
     * lleva el parámetro {@code encr=1} se delega en
     * {@code onDecryptEncryptPDFFromDownload}; en otro caso en
     * {@code onEncryptPDFFromDownload}.
     *
     * @param url          URL de descarga completa.
     * @param localPath    Ruta destino en el sistema de archivos Android.
     * @param notifier     Callback de progreso.
     * @throws Exception   ante errores de la descarga.
     */
    public static void downloadPdf(String url,
            String localPath,
            ProgressNotifier notifier) throws Exception {
        // Any file already at localPath ends the call, whatever its content, so nothing is fetched
        // and the bridge is not called.
        File destination = new File(localPath);
        if (destination.exists()) {
            return;
        }
        // This is a plain substring test, so "encr=1" counts anywhere in the URL, including the
        // "/encr=1" segment that buildDownloadUrl adds.
        boolean encrypted = url.contains("encr=1");
        String tmpPath = localPath + ".tmp";
        // The body is written to localPath + ".tmp". An exception here propagates, and neither
        // bridge call runs.
        HttpRequestTask.downloadFileWithProgress(url, 30, tmpPath, notifier);
        // External URLs always take the onEncryptPDFFromDownload branch, even when they contain
        // "encr=1".
        if (!UrlHelper.isExternalUrl(url) && encrypted) {
            BridgeLoader.loadBridge().onDecryptEncryptPDFFromDownload(localPath);
        } else {
            BridgeLoader.loadBridge().onEncryptPDFFromDownload(localPath);
        }
    }

    /**
     * Construye la URL de descarga correcta según el tipo de fuente.
     *
     * <ul>
     *   <li><b>Upload de usuario</b> – se transforma con
     *       {@link UrlHelper#buildUserUploadUrl(String)}; si {@code secure}
     *       es {@code true} se añade el segmento {@code /encr=1} antes del
     *       query string.</li>
     *   <li><b>Resto de URLs</b> – se devuelve sin cambios.</li>
     * </ul>
     *
     * @param url      URL base del recurso.
     * @param secure   {@code true} si se debe solicitar la versión cifrada.
     * @return URL lista para la descarga.
     */
    public static String buildDownloadUrl(String url, boolean secure) {
        String downloadUrl = url;
        // Only user uploads are rewritten. Any other URL comes back unchanged, whatever the value
        // of secure.
        if (UrlHelper.isUserUpload(downloadUrl)) {
            downloadUrl = UrlHelper.buildUserUploadUrl(downloadUrl);
            if (secure) {
                String query = UrlHelper.getQuery(downloadUrl);
                String base = UrlHelper.stripQuery(downloadUrl);
                // The segment goes between path and query. For example, base "u/f" with query
                // "a=1" gives "u/f/encr=1?a=1". An empty query adds no "?".
                downloadUrl = base + "/" + "encr=1"
                        + (query.isEmpty() ? "" : "?" + query);
            }
        }
        return downloadUrl;
    }
}
