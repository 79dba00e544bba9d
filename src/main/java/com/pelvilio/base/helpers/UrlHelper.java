package com.pelvilio.base.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.pelvilio.base.StringRes;
import com.pelvilio.base.activity.Webview2Activity;
import com.pelvilio.base.classes.DownloadItem;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.config.AppConfig;
import com.pelvilio.base.exceptions.BlinkConnectionException;
import com.pelvilio.base.log.AppLogger;
import com.pelvilio.base.log.DebugLog;
import com.pelvilio.base.structs.UserSession;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.URLDecoder;
import java.net.URLEncoder;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public abstract class UrlHelper {

    /**
     * Locale.ENGLISH keeps lower-casing the same on every device, so extensions and enum names
     * fold the same way under locales such as Turkish.
     */
    private static String toLowerCaseLocale(String str){
        return str.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Drops the segment after "/useruploads/ID/". For example "/useruploads/ID/abc/img/a.png"
     * becomes "abc/img/a.png", the first slash is at 3, and the result is
     * "/useruploads/img/a.png". With no slash after the segment, indexOf returns -1 and
     * substring(0) keeps the whole remainder.
     */
    public static String normalizeUserUploadPath(String value){
        if(value.startsWith("/useruploads/ID/")){
            // 16 is the length of "/useruploads/ID/".
            value = value.substring(16);
            int firstSlashIdx = value.indexOf("/");
            String uploadsPath = value.substring(firstSlashIdx+1);
            value = "/useruploads/" + uploadsPath;
        }
        // Every run of slashes anywhere in the string collapses to one, including runs right after
        // a scheme.
        value = value.replaceAll("/+", "/");
        return value;
    }

    public static String normalizePath(String pathUri,boolean excludeQueryParams){
        if(pathUri.startsWith("file://")){
            pathUri = pathUri.substring(7);
        }
        // Strings shorter than 3 characters skip both the data-folder and scheme checks.
        if(pathUri.length()>=3){
            //Es un path absoluto al servidor
            if(pathUri.startsWith(BlinkApp.getInstance().dataFolder)){
                // Paths inside the local data folder become relative to it, so cached files map
                // back to their server path.
                pathUri = pathUri.substring(BlinkApp.getInstance().dataFolder.length());
            }else{
                pathUri = stripScheme(pathUri);
            }
        }
        if(!pathUri.isEmpty()){
            // "../x" becomes "/x": only two characters are dropped, so the slash stays. The check
            // needs a length above 3, so a bare "../" is left unchanged.
            if(pathUri.length() > 3 && pathUri.substring(0,3).equals("../"))
                pathUri = pathUri.substring(2);
        }
        if(excludeQueryParams){
            // The query is removed first, then the fragment. Either order removes everything after
            // the first '?' or '#'.
            pathUri = stripFragment(stripQuery(pathUri));
        }

        // An empty path stays empty and gets no slash.
        if(!pathUri.isEmpty() && !pathUri.startsWith("/")){
            pathUri = "/" + pathUri;
        }
        // Runs last because normalizeUserUploadPath only matches once the leading slash is
        // present.
        pathUri = normalizeUserUploadPath(pathUri);

        return pathUri;
    }

    /**
     * Obtener el nombre de archivo a partir de un path
     */
    public static String getFileName(String pathUri){
        // The query is stripped but the fragment is not. "/a/b.pdf?x=1" gives "b.pdf", and a
        // string without '/' is returned whole.
        String fileName = stripQuery(pathUri);
        int lastSlashIndex = fileName.lastIndexOf('/');
        if(lastSlashIndex != -1){
            fileName = fileName.substring(lastSlashIndex+1);
        }
        return fileName;
    }

    public static boolean localFileExists(String pathUri){
        // Checks existence against the hashed cache path, not against the path as written.
        String localPath = toLocalFilePath(pathUri);
        return FileUtils.fileExists(localPath);
    }

    /**
     * Keeps the trailing slash: "/a/b.pdf?x" gives "/a/". A string without '/' is returned whole,
     * not as an empty string.
     */
    public static String getDirectory(String pathUri) {
        String fileName = stripQuery(pathUri);
        int lastSlashIndex = fileName.lastIndexOf('/');
        if(lastSlashIndex != -1){
            fileName = fileName.substring(0, lastSlashIndex+1);
        }
        return fileName;
    }

    /**
     * Only the file-name part is searched, so dots in directories are ignored. "/a/B.PDF?x=1"
     * gives "pdf". A name without a dot gives "".
     */
    public static String getExtension(String pathUri){
        String ext = "";
        String fileName = getFileName(pathUri);
        int lastDotIndex = fileName.lastIndexOf('.');
        if(lastDotIndex != -1){
            ext = fileName.substring(lastDotIndex+1);
            ext = toLowerCaseLocale(ext);
        }
        return ext;
    }

    public static boolean startsWithLocalBase(String path){
        return path.startsWith(BlinkApp.getInstance().dataFolder);
    }

    /**
     * Precondition: the normalized path must be non-empty and have at least two segments.
     * "/course/x/y" becomes "course/x/y", the slash is found at 6, and "/x/y" is returned. With a
     * single segment indexOf returns -1 and substring(-1) throws.
     */
    public static String stripFirstSegment(String path) {
        String pathWithoutBase = normalizePath(path, false);
        pathWithoutBase = pathWithoutBase.substring(1);
        int firstSlashIndex = pathWithoutBase.indexOf('/');
        return pathWithoutBase.substring(firstSlashIndex);
    }

    public static boolean isLocalUrl(String pathUri){
        // Any string without "://" counts as local, so relative paths return true as well as URLs
        // on the local server.
        return (pathUri.startsWith(BlinkApp.getInstance().getLocalServerUrl()) || pathUri.contains("://") == false);
    }

    public static boolean isHttpUrl(String pathUri){
        // The "http" prefix also matches "https". URLs on the local server are excluded even
        // though they start with http.
        return (pathUri.startsWith("http") && !pathUri.startsWith(BlinkApp.getInstance().getLocalServerUrl()));
    }

    public static boolean isUserUpload(String pathUri){
        // Because the path is normalized first, full URLs and data-folder paths under that tree
        // also match.
        String path = normalizePath(pathUri, false);
        return path.startsWith("/useruploads/");
    }

    public static boolean isInternalHost(String pathUri){
        // Relative paths parse with a null host and therefore return false.
        String host = Uri.parse(pathUri).getHost();
        String serverHost = BlinkApp.getInstance().getHost();
        return (host != null && host.equals(serverHost));
    }

    public static boolean isExternalUrl(String pathUri){
        return isHttpUrl(pathUri) && !isInternalHost(pathUri);
    }

    public static boolean isShortString(String str){
        return str.length() < 4;
    }

    /**
     * Returns true when the path contains any entry of the session's goonlineAllowedPaths list as
     * a substring. It returns false while there is no session, for a null path, or when
     * goonlineActive is off. Those checks run before the list is read.
     */
    public static boolean isBlockedUrl(String pathUri){
        //Cargando modo login, no se debe verificar
        if(BlinkApp.getInstance().userData == null){
            return false;
        }

        if(pathUri == null)
            return false;

        if(!BlinkApp.getInstance().userData.goonlineActive)
            return false;

        // The list must be non-null whenever goonlineActive is set; null entries inside it are
        // skipped.
        List<String> blockedContent = BlinkApp.getInstance().userData.goonlineAllowedPaths;
        for (String blockedEntry : blockedContent) {
            if (blockedEntry == null) continue;
            if(pathUri.contains(blockedEntry))
                return true;
        }
        return false;
    }

    /**
     * Returns everything after the first '?', including any fragment: "a?x=1#f" gives "x=1#f".
     * Returns "" when there is no query.
     */
    public static String getQuery(String pathUri){
        int queryIndex = pathUri.indexOf("?");
        String query = "";
        if(queryIndex!=-1){
            queryIndex++;
            query = pathUri.substring(queryIndex);
        }
        return query;
    }

    /**
     * The extension is lower-case and equals() is case-sensitive, so only enum constants with
     * lower-case names can ever match.
     */
    public static boolean isKnownResourceType(String path){
        String fileType = getExtension(path);
        //Obtener las extensiones conocidas
        AppConfig.WebResourceType[] types = AppConfig.WebResourceType.values();
        for(AppConfig.WebResourceType type : types){
            if(fileType.equals(type.name()))
                return true;
        }
        return false;
    }

    /**
     * openActivity uses this to send every extension not named in AppConfig.FileExtension to the
     * webview.
     */
    public static boolean isNotSpecialExtension(String path){
        String fileType = getExtension(path);
        AppConfig.FileExtension[] types = AppConfig.FileExtension.values();
        for(AppConfig.FileExtension type : types){
            if(fileType.equals(type.name()))
                return false;
        }
        return true;
    }

    /**
     * Same exact-name match as above, against the OfficeFileType constants.
     */
    public static boolean isNotOtherType(String path){
        String fileType = getExtension(path);
        AppConfig.OfficeFileType[] types = AppConfig.OfficeFileType.values();
        for(AppConfig.OfficeFileType type : types){
            if(fileType.equals(type.name()))
                return false;
        }
        return true;
    }

    public static String fixDoubleSlashes(String pathUri){
        try {
            pathUri = pathUri.replaceAll("([^:])/+", "$1/");
        }catch (ArrayIndexOutOfBoundsException e){
            DebugLog.error("regular expresion:" + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(new BlinkConnectionException("Regular expression fixUri: " + e.getMessage()));
        }catch (Error e){
            DebugLog.error("regular expresion error:" + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(new BlinkConnectionException("Regular expression fixUri error: " + e.getMessage()));
        }
        return pathUri;
    }

    public static String stripFragment(String path){
        int fragmentIdx = path.indexOf('#');
        if(fragmentIdx!=-1){
            path = path.substring(0, fragmentIdx);
        }
        return path;
    }

    public static String stripQuery(String path){
        // Cuts at the first '?', so a fragment after the query is dropped too.
        int queryIdx = path.indexOf('?');
        if(queryIdx!=-1){
            path = path.substring(0, queryIdx);
        }
        return path;
    }

    private static String stripScheme(String path){
        //Remove scheme part, no debe afectar las urls que hacen referencia al servidor relativo
        if(path.startsWith("http://") || path.startsWith("https://")){
            path = path.substring(path.indexOf("://")+3);
            path = path.substring(path.indexOf("/")+1);
        }
        return path;
    }

    public static String addSessionParams(String pathUri){
        if(!isInternalHost(pathUri)){
            return pathUri;
        }

        String fragment = getFragment(pathUri);
        // The fragment is stripped before parsing so getQueryParameter sees only the real query.
        Uri pathInfo = Uri.parse(stripFragment(pathUri));
        if(pathInfo!=null){
            String commonParams="";
            UserSession session = BlinkApp.getInstance().userData;
            if(!fragment.isEmpty()){
                pathUri = stripFragment(pathUri);
            }
            BlinkApp app = BlinkApp.getInstance();
            //Usuario loggeado
            if((session!=null && session.token!=null)){
                // The session token is not added when the URL already carries IDSESSIONDIRECT or
                // any contrasena value, including an unfilled "{password}" placeholder.
                if(isEmptyParam(pathInfo.getQueryParameter("IDSESSIONDIRECT")) && isEmptyParam(pathInfo.getQueryParameter("contrasena"))){
                    commonParams += "&IDSESSIONDIRECT=" + session.token;
                }
                if(isEmptyParam(pathInfo.getQueryParameter("bd"))){
                    commonParams += "&bd=" + session.domain;
                }
            //Login a partir de otro dominio
            }else if(AppConfig.appDomain!=null && isEmptyParam(pathInfo.getQueryParameter("bd"))){
                commonParams += "&bd=" + AppConfig.appDomain;
            }
            if(isEmptyParam(pathInfo.getQueryParameter("app"))){
                commonParams += "&app=androidapp";
            }
            if(isEmptyParam(pathInfo.getQueryParameter("device"))){
                commonParams += "&device=" + app.getDeviceType().toString();
            }
            if(isEmptyParam(pathInfo.getQueryParameter("appBundleVersion"))){
                commonParams += "&appBundleVersion=4.4";
            }
            if(isEmptyParam(pathInfo.getQueryParameter("modo"))){
                commonParams += "&modo=4";
            }
            if(isEmptyParam(pathInfo.getQueryParameter("offlinePort"))){
                commonParams += "&offlinePort="+ app.getLocalServerPort();
            }
            AppConfig.DeviceType deviceType = DisplayHelper.isTablet()? AppConfig.DeviceType.tablet:AppConfig.DeviceType.phone;
            if(isEmptyParam(pathInfo.getQueryParameter("deviceType"))){
                commonParams += "&deviceType=" + deviceType.name();
            }
            //Información para generar el UUID
            if(pathUri.contains("/LMS/login.php") && isEmptyParam(pathInfo.getQueryParameter("UUID"))){
                commonParams += "&UUID="+ app.getAndroidId();
            }

            //Información adicional
            if(!commonParams.isEmpty()){
                if(isEmptyParam(pathInfo.getQueryParameter("lang"))){
                    commonParams+= "&lang=" + LocaleHelper.getLocaleCode();
                }
                if(!pathUri.contains("appRealVersion=")){
                    //Send real app name and version
                    try {
                        PackageInfo pInfo = BlinkApp.getInstance().getPackageManager().getPackageInfo(BlinkApp.getInstance().getPackageName(), 0);
                        //Build system name:
                        String deviceName = app.getDeviceType().toString().replace("app", "");
                        String userAndroidVersion = pInfo.versionName + " ("+ deviceName + " " + Build.VERSION.RELEASE +")";
                        // Encoded because the version string holds spaces and parentheses.
                        commonParams+= "&appRealVersion=" + urlEncode(userAndroidVersion);
                    } catch (PackageManager.NameNotFoundException e) {
                        //Swallow
                    }
                }
            }
            if(!commonParams.isEmpty()){
                // Every parameter was built with a leading '&'. With no existing query, that first
                // '&' becomes '?': "/a.php" plus "&app=androidapp" gives "/a.php?app=androidapp".
                if(pathUri.contains("?")){
                    pathUri+= commonParams;
                }else{
                    commonParams = "?" + commonParams.substring(1);
                    pathUri+= commonParams;
                }
            }
            if(!fragment.isEmpty()){
                pathUri += "#" + fragment;
            }
        }
        return pathUri;
    }

    /**
     * Acts only when a session exists and reports isLoggedOut(). It then appends the saved
     * tokenBackup as IDSESSIONDIRECT, using the same '&'/'?' joining as addSessionParams.
     */
    private static String appendSessionDirect(String pathUri){
        //Si se conoce la sesion direct y no usuario no está logueado
        BlinkApp app = BlinkApp.getInstance();
        if(app.userData!=null && app.userData.isLoggedOut()){
            Uri pathInfo = Uri.parse(pathUri);
            if(pathInfo!=null){
                String commonParams = "";
                // When logged out, the session's token backup is sent as IDSESSIONDIRECT unless
                // the URL already has one.
                if(isEmptyParam(pathInfo.getQueryParameter("IDSESSIONDIRECT")) && app.userData.tokenBackup!=null){
                    commonParams += "&IDSESSIONDIRECT=" + app.userData.tokenBackup;
                }
                if(!commonParams.isEmpty()){
                    if(pathUri.contains("?")){
                        pathUri+= commonParams;
                    }else{
                        commonParams = "?" + commonParams.substring(1);
                        pathUri+= commonParams;
                    }
                }
            }
        }
        return pathUri;
    }

    private static boolean isEmptyParam(String paramValue){
        return (paramValue==null || paramValue.isEmpty());
    }

    /**
     * A null url gives "", and a null or empty name or a null value leaves the url unchanged. The
     * value is not encoded, and the parameter is appended after any fragment.
     */
    public static String appendQueryParam(String url, String name, String value){
        if(url == null){
            return "";
        }
        if(name != null && !name.isEmpty() && value != null){
            String param = name + "=" + value;
            if(url.contains("?")){
                return url + "&" + param;
            }
            url = url + "?" + param;
        }
        return url;
    }

    /**
     * Fills {userToken} (only when a session exists), {uuid} and {lang}, all URL-encoded. A
     * missing value removes its "name={placeholder}" pair instead.
     */
    public static String appendCommonParams(String pathUri){
        BlinkApp app = BlinkApp.getInstance();
        if(app.userData!=null){
            pathUri = replacePlaceholder(pathUri, "userToken", app.userData.token);
        }
        pathUri = replacePlaceholder(pathUri, "uuid", app.getAndroidId());
        pathUri = replacePlaceholder(pathUri, "lang", LocaleHelper.getLocaleCode());
        return pathUri;
    }

    /**
     * With a value, every "{param}" is replaced. With a null or empty value, "&?word={param}"
     * pairs are deleted: "/x?a=1&t={token}" gives "/x?a=1". A placeholder not written as
     * name={param}, such as one inside a path, is left in place. param goes into the regex
     * unescaped, so it should be word characters only.
     */
    public static String replaceTemplateParam(String path, String param, String value, boolean urlEncoded){
        if(value!=null && !value.isEmpty()){
            if(urlEncoded){
                value = urlEncode(value);
            }
            path = path.replace("{" + param + "}", value);
        }else{
            path = path.replaceAll("&?[\\w]+=\\{"+ param +"\\}", "");
        }
        return path;
    }

    public static String replacePlaceholder(String path, String param, String value){
        return replaceTemplateParam(path, param, value , true);
    }

    public static String toAbsoluteUrl(String pathUri){
        pathUri = normalizePath(pathUri, false);
        pathUri = withServerBase(pathUri);
        return pathUri;
    }

    public static String withServerBase(String pathUri){
        pathUri = BlinkApp.getInstance().getLocalServerUrl() + pathUri;
        // Collapses the double slash that forms when a base ending in "/" meets a path starting
        // with "/".
        pathUri = fixDoubleSlashes(pathUri);
        return pathUri;
    }

    /**
     * Order matters. Placeholders are filled before addSessionParams parses the query, and slashes
     * are collapsed last. addSessionParams only acts when the base URL's host is the app's server
     * host.
     */
    public static String buildUrl(String pathUri, boolean addSession){
        pathUri = BlinkApp.getInstance().getBaseUrl() + pathUri;
        pathUri = appendCommonParams(pathUri);
        if(addSession){
            pathUri = addSessionParams(pathUri);
        }
        pathUri = fixDoubleSlashes(pathUri);
        return pathUri;
    }

    /**
     * Unlike buildUrl this does not collapse slashes; buildUserUploadUrl does that afterwards.
     */
    public static String buildUrlWithBase(String pathUri, boolean addSession, String baseUrl){
        pathUri = baseUrl + pathUri;
        pathUri = appendCommonParams(pathUri);
        if(addSession){
            pathUri = addSessionParams(pathUri);
        }
        return pathUri;
    }

    public static String buildSecureUrl(String pathUri){
        return buildUrl(pathUri, true);
    }

    public static String toServerUrl(String pathUri){
        pathUri = normalizePath(pathUri, false);
        return buildSecureUrl(pathUri);
    }

    public static String resolvePageUrl(String pathUri){
        //En modo 3 se usa la versión .htm local
        if(BlinkApp.getInstance().userData.getAccountId() == 3){
            return toAbsoluteUrl(pathUri.replace(".php", "_.htm"));
        }
        return toServerUrl(pathUri);
    }

    public static String toRemoteUrl(String pathUri){
        // Plain concatenation onto tmpFolder; no hashing.
        return fixDoubleSlashes(BlinkApp.getInstance().tmpFolder + pathUri);
    }

    public static String toLocalPath(String pathUri){
        // Paths are hashed by DigestUtils before being joined with the data folder. Callers must
        // therefore pass the same decoded, query-free form each time, or the file names will
        // differ.
        pathUri = DigestUtils.toHashedPath(pathUri);
        return fixDoubleSlashes(BlinkApp.getInstance().dataFolder + pathUri);
    }

    /**
     * Convierte a un path local excluyendo los query params de la URL
     * @param pathUri el la URI/path demandado
     */
    public static String toLocalFilePath(String pathUri){

        // A cached variant that encodes the query takes priority over the plain path.
        String localPathUri = resolveLocalPath(pathUri);
        if(localPathUri != null){
            pathUri = localPathUri;
        }
        // Query and fragment are removed before decoding. URLDecoder also turns '+' into a space,
        // so "%20" and "+" both become spaces.
        pathUri = normalizePath(pathUri, true);
        pathUri = urlDecode(pathUri);
        return toLocalPath(pathUri);
    }

    /**
     * User uploads go to resolveResourcePath. Other paths return the cached-name path only if its
     * hashed file exists, and null otherwise.
     */
    public static String resolveLocalPath(String pathUri){
        if(isUserUpload(pathUri)){
            return resolveResourcePath(pathUri);
        }else{
            String decodedPath = normalizePath(pathUri, true);
            decodedPath = urlDecode(decodedPath);
            String query = getQuery(pathUri);
            String fileName = getFileName(pathUri);
            // Example: "/coursePlayer/clases2.php?idcurso=5&numSec=2&idclase=7" drops numSec,
            // sorts the rest to "idclase=7", "idcurso=5", and gives
            // "/coursePlayer/clases2_idclase_7_idcurso_5.htm".
            String transformedPath = buildCachedFileName(decodedPath, fileName, query);
            String localFilePath = UrlHelper.toLocalPath(transformedPath);
            if(FileUtils.fileExists(localFilePath)){
                DebugLog.verbose("Transformed path exists:" + transformedPath);
                return transformedPath;
            }
        }
        return null;
    }

    /**
     * Without an offp parameter, paths under "useruploads/r/w/" are moved to "localdata/r/w/" and
     * others are returned unchanged. With offp, the result is "/useruploads2/" plus its value, or
     * null if the sanitizer yields no value. The "offp=" test is a plain substring match.
     */
    private static String resolveResourcePath(String pathUri){
        //Obtener el path físico de BlinkResource si aplica
        if(!pathUri.contains("offp=")){
            //Buscar si estamos en la carpeta useruploads contiene los recursos reproducibles "r/w/"
            if(pathUri.contains("useruploads/r/w/")){
                //Reemplazar el path por el local path
                String localPath = pathUri.replace("useruploads/r/w/", "localdata/r/w/");
                DebugLog.verbose("BlinkResourcePhysical replace useruploads to localdata:" + localPath);
                return localPath;
            }
            DebugLog.verbose("BlinkResourcePhysical:" + pathUri);
            //Se debe usar el path remoto para intentar obtener
            return pathUri;
        }else{
            String offp = getQueryParam(pathUri, "offp");
            offp = (offp!=null)?"/useruploads2/" + offp:offp;
            DebugLog.verbose("BlinkResourcePhysical offp:" + offp);
            return offp;
        }
    }

    public static String getQueryParam(String url, String param){
        // Returns null when the parameter is absent.
        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
        return sanitizer.getValue(param);
    }

    /**
     * PDF_JSON maps to the pdf{docid}extended path. PDF first moves any pdffile{docid}.dat onto
     * pdfExternal{docid}extended.dat, keeping whichever file is newer, and then returns that
     * extended path. Results of delete and renameTo are not checked.
     */
    public static String getPdfLocalPath(String docId, AppConfig.ContentFormat type){
        String localUri = null;

        if (type == AppConfig.ContentFormat.PDF_JSON) {
            localUri = "/localdata//pdf{docid}extended.dat";
            localUri = replacePlaceholder(localUri, "docid", docId);
        } else if (type == AppConfig.ContentFormat.PDF) {
            String targetPath = "/localdata//pdfExternal{docid}extended.dat";
            targetPath = replacePlaceholder(targetPath, "docid", docId);

            File targetExtendedPath = new File(toLocalPath(targetPath));
            String path = "/localdata//pdffile{docid}.dat";
            path = replacePlaceholder(path, "docid", docId);
            File originalPdf = new File(toLocalPath(path));
            if(originalPdf.exists()){
                if(targetExtendedPath.exists()){
                    //original > extended
                    if(originalPdf.lastModified() > targetExtendedPath.lastModified()) {
                        targetExtendedPath.delete();
                        originalPdf.renameTo(targetExtendedPath);
                    }else{
                        originalPdf.delete();
                    }
                }else{
                    originalPdf.renameTo(targetExtendedPath);
                }
            }
            localUri = targetPath;
        }

        localUri = toLocalPath(localUri);

        return localUri;
    }

    public static String removeTabs(String url) {
        return url.replaceAll("\t", "");
    }

    /**
     * Builds a cache file name that encodes the query parameters affecting content. Parameters are
     * filtered, sorted, joined with '_', and '=' becomes '_'. ".php" is removed, an extension is
     * chosen and the remaining dots become '_'. An empty query gives [""], which is skipped, so
     * "/a/index.php" becomes "/a/index_.htm".
     */
    private static String buildCachedFileName(String pathUri, String basePath, String query){
        List<String> parts = new ArrayList<>();
        // Split parts
        String[] params = query.split("&");
        for (String param : params){
            //Si se forman diferentes archivos son esos parametros
            boolean shouldNotStoreFile = param.startsWith("as=") || param.startsWith("modo=");

            if("curso2.php".equals(basePath) && param.startsWith("idtema=")){
                shouldNotStoreFile = true;
            }

            if(("clases2.php".equals(basePath) || "curso2.php".equals(basePath)) && param.startsWith("editar=")){
                shouldNotStoreFile = true;
            }

            if("clases2.php".equals(basePath) && (param.startsWith("popup=") || param.startsWith("numSec=") )){
                shouldNotStoreFile = true;
            }

            if("curso2.php".equals(basePath)&&(param.startsWith("idalumno=") || param.startsWith("popup=") || param.startsWith("numSec=") ) ){
                shouldNotStoreFile = true;
            }

            if(basePath.contains("scormAPI") && ( param.startsWith("popup=") || param.startsWith("numSec=") )  ){
                shouldNotStoreFile = true;
            }

            if("clases2.php".equals(basePath) && !param.startsWith("idcurso=") && !param.startsWith("idclase=")){
            }

            if("librodigital_html.php".equals(basePath) && param.startsWith("pag=")){
                shouldNotStoreFile = true;
            }
            // For these two pages every parameter is excluded, so their names carry no parameters.
            if("webclass.html.php".equals(basePath) || "epubviewer.html.php".equals(basePath)){
                shouldNotStoreFile = true;
            }

            if(param.startsWith("showActionBarInThisWindow")){
                shouldNotStoreFile = true;
            }

            // Parameters starting with '_' never reach the name.
            if(param.startsWith("_")){
                shouldNotStoreFile = true;
            }

            if(!shouldNotStoreFile && !param.startsWith("_") && !param.isEmpty()){
                parts.add(param);
            }
        }

        // Sorting makes "b=2&a=1" and "a=1&b=2" map to the same file.
        Collections.sort(parts);

        String paramStr = "";
        for (String part : parts) {
            paramStr += part.concat("_");
        }

        // Removes the trailing '_' left by the join loop.
        if(!paramStr.isEmpty())
            paramStr = paramStr.substring(0, paramStr.length()-1);


        paramStr = paramStr.replace("=", "_");

        basePath = basePath.replace(".php", "");

        String extensionCache = "htm";
        // ".json" is tested before ".js" because ".json" also contains ".js".
        if(basePath.contains(".json")){
            extensionCache = "json";
        }
        else if(basePath.contains(".js")){
            extensionCache = "js";
        }
        else if(basePath.contains("executeexportexcel")){
            extensionCache = "xlsx";
        }

        // Leaves the chosen extension as the only dotted part: "data.json" becomes "data_json",
        // then "data_json_.json".
        basePath = basePath.replace(".", "_");

        // getDirectory keeps its trailing slash, so no separator is added here.
        basePath = getDirectory(pathUri) + basePath + "_" + paramStr;
        basePath+= "." + extensionCache;

        return basePath;
    }

    public static String urlDecode(String pathUri){
        try {
            // On failure the input is returned undecoded.
            return URLDecoder.decode(pathUri, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            DebugLog.logException(e, "Error al hacer urldecode a " + pathUri, true);
        }
        return pathUri;
    }


    public static Uri getFileUri(final Activity context, final File file){
        // The authority must match the provider declared in the manifest, and the file must lie in
        // a configured path, or FileProvider throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".providers.FileProvider", file);
        return uri;
    }

    public static String urlEncode(String value){
        try {
            // URLEncoder encodes spaces as '+'. On failure the value is returned unencoded.
            value = URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            DebugLog.logException(e, "Error al hacer urlencode a " + value, true);
        }
        return value;
    }

    /**
     * Returns the DATA column of the first row. The query must return a cursor with at least one
     * row, or the calls below throw. The cursor is closed in every case.
     */
    public static String getFilePathFromUri(Context context, Uri uri){
        Cursor cursor = null;
        String columnName = MediaStore.Files.FileColumns.DATA;
        String[] projection = { columnName };
        try {
            cursor = context.getContentResolver().query(uri, projection,null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(columnName);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static String googleLoginUrl(){
        String url = "/LMS/ajax.php?op=externalIntegration.conectar&nombre=Google&origen=login";
        AppLogger.log("login.google " + url);
        // Passed through toServerUrl so it gets the base URL and session parameters.
        return toServerUrl(url);
    }

    public static String microsoftLoginUrl(){
        String url = "/LMS/ajax.php?op=externalIntegration.conectar&nombre=Microsoft&origen=login";
        AppLogger.log("login.microsoft " + url);
        return toServerUrl(url);
    }

    public static String login2Url(){
        String url = "/login2.php";
        // IDSESSIONDIRECT is appended first. normalizePath keeps the query, and addSessionParams
        // then sees the parameter present and does not add the live token.
        url = appendSessionDirect(url);
        return toServerUrl(url);
    }

    public static String registrationUrl(String bookCode){
        String url = "/LMS/registration.php?codigo_libro={codigo_libro}&blinklang={lang}";
        // {lang} is filled by buildSecureUrl. {codigo_libro} is replaced afterwards, and a null
        // code removes that pair.
        url = UrlHelper.buildSecureUrl(url);
        url = UrlHelper.replacePlaceholder(url, "codigo_libro", bookCode);
        return url;
    }

    public static String userImageUrl(int userId) {
        String path = "/images_gen/u{userid}.png";
        path = UrlHelper.replacePlaceholder(path, "userid", String.valueOf(userId));
        // Same file name as userImageLocalUrl but under "/images_gen" instead of
        // "/localdata//images_gen", so the hashed paths differ.
        return UrlHelper.toLocalPath(path);
    }

    public static String userImageLocalUrl(int userId) {
        String path = "/localdata//images_gen/u{userid}.png";
        path = UrlHelper.replacePlaceholder(path, "userid", String.valueOf(userId));
        return UrlHelper.toLocalPath(path);
    }

    public static String buildPinIconUrl(String imagesFolder, int iconType, String iconLibrary){
        String iconUri = "{pinIconsPath}/{iconName}_{iconslibrary}_m_on.png";
        // The icon folder is inserted unencoded so its slashes survive; the other two values are
        // encoded.
        iconUri = UrlHelper.replaceTemplateParam(iconUri, "pinIconsPath", imagesFolder,false);
        iconUri = UrlHelper.replacePlaceholder(iconUri, "iconName", iconTypeName(iconType));
        iconUri = UrlHelper.replacePlaceholder(iconUri, "iconslibrary", iconLibrary);
        DebugLog.debug("pin icon uri:" + iconUri);
        return iconUri;
    }


    /**
     * Types 1 to 9 map to fixed names, for example 7 to "enlace". Values of 0 or below, or 10 and
     * above, give "icon_" plus the number, for example "icon_12".
     */
    private static String iconTypeName(int type){
        String name;
        if (type <= 0 || type >= 10) {
            name = "icon_" + type;
        }else{
            switch (type){
                case 1:
                case 6:
                case 9:
                    return "tareas";
                case 2:
                    return "video";
                case 3:
                    return "musica";
                case 4:
                case 5:
                    return "docu";
                case 7:
                    return "enlace";
                case 8:
                    return "imagen";
                default:
                    name = "docu";
            }
        }
        return name;
    }

    /**
     * {uuid} is filled by buildSecureUrl. LMS2 is reported as LMS and the scope is sent
     * lower-case. A null status, downloadURI or error removes its pair.
     */
    public static String buildDownloadStatusUrl(String status, long lastUpdate, AppConfig.CourseScope scope, int downloads, int totalDownloads, String downloadURI, String error){
        String path = "/LMS/downloaderOK.php?last_update={last_update}&UUID={uuid}&status={status}&scope={scope}&phase={phase}&downloadsZipsTime={downloadsZipsTime}&idElement={idElement}&errorInfo={errorInfo}";
        path = UrlHelper.buildSecureUrl(path);
        path = UrlHelper.replacePlaceholder(path, "status", status);
        path = UrlHelper.replacePlaceholder(path, "last_update", String.valueOf(lastUpdate));
        if(scope == AppConfig.CourseScope.LMS2){
            scope = AppConfig.CourseScope.LMS;
        }
        path = UrlHelper.replacePlaceholder(path, "scope", toLowerCaseLocale(scope.name()));
        path = UrlHelper.replacePlaceholder(path, "phase", String.valueOf(downloads));
        path = UrlHelper.replacePlaceholder(path, "downloadsZipsTime", String.valueOf(totalDownloads));
        path = UrlHelper.replacePlaceholder(path, "idElement", downloadURI);
        path = UrlHelper.replacePlaceholder(path, "errorInfo", error);
        return path;
    }

    public static String buildDictionaryUrl(String query){
        String path = "/coursePlayer/dictionary.php?q={search}";
        path = UrlHelper.buildSecureUrl(path);
        path = UrlHelper.replacePlaceholder(path, "search", query);
        return path;
    }

    /**
     * With both credentials, email and password are filled after buildSecureUrl. While the URL
     * still holds "{password}", addSessionParams skips IDSESSIONDIRECT. Without credentials,
     * appendSessionDirect runs before the session parameters.
     */
    public static String buildLoginUrl(String username, String password){
        if(username!=null && password != null){
            String path = "/LMS/login.php?email={email}&contrasena={password}&UUID={uuid}&lang={lang}";
            path = UrlHelper.buildSecureUrl(path);
            path = UrlHelper.replacePlaceholder(path, "email", username);
            path = UrlHelper.replacePlaceholder(path, "password", password);
            return path;
        }
        String path = "/LMS/login.php?UUID={uuid}&lang={lang}";
        path = appendSessionDirect(path);
        path = UrlHelper.buildSecureUrl(path);
        return path;
    }

    public static String buildTokenLoginUrl(String token) {
        String path = "/LMS/login.php?token={token}";
        path = UrlHelper.buildSecureUrl(path);
        // A null or empty token removes the token pair and leaves a bare '?'.
        path = UrlHelper.replacePlaceholder(path, "token", token);
        return path;
    }

    public static String buildLogUrl(String operation, String error, String msg,
                                     String status, JSONObject jsonData) {

        String logPath = "/LMS/log.php?op={op}&error={error}&MSG={msg}&status={status}&json_data={json_data}";
        logPath = UrlHelper.buildSecureUrl(logPath);
        logPath = UrlHelper.replacePlaceholder(logPath, "op", operation);
        logPath = UrlHelper.replacePlaceholder(logPath, "error", error);
        // msg comes URL-encoded from LogEntry, so it is not encoded again
        logPath = UrlHelper.replaceTemplateParam(logPath, "msg", msg, false);
        logPath = UrlHelper.replacePlaceholder(logPath, "status", status);
        // jsonData must be non-null; its text is URL-encoded.
        logPath = UrlHelper.replacePlaceholder(logPath, "json_data", jsonData.toString());
        return logPath;
    }

    private static String buildBookJsonPathUrl(String idcurso, String idclase) {
        String jsonPathPattern = "/coursePlayer/librodigital_json_abs_1_idclase_{idclase}_idcurso_{idcurso}_type_json_xdevice_ipadapp.htm";
        jsonPathPattern = UrlHelper.replacePlaceholder(jsonPathPattern, "idcurso", idcurso);
        jsonPathPattern = UrlHelper.replacePlaceholder(jsonPathPattern, "idclase", idclase);
        // Hashed local path of a pre-rendered JSON file whose name follows buildCachedFileName's
        // pattern.
        return UrlHelper.toLocalPath(jsonPathPattern);
    }

    private static String buildBookJsonPhpUrl(String idcurso, String idclase) {
        String jsonPhpPattern = "/coursePlayer/librodigital_json.php?idclase={idclase}&idcurso={idcurso}&type=json&abs=1";
        jsonPhpPattern = UrlHelper.replacePlaceholder(jsonPhpPattern, "idcurso", idcurso);
        jsonPhpPattern = UrlHelper.replacePlaceholder(jsonPhpPattern, "idclase", idclase);
        return UrlHelper.buildSecureUrl(jsonPhpPattern);
    }

    public static String bookHtmlUrl(String idcurso, String idclase) {
        return BlinkApp.getInstance().getLocalServerUrl() + "/coursePlayer/librodigital_html_idclase_" + idclase + "_idcurso_" + idcurso + ".htm?idclase=" + idclase + "&idcurso=" + idcurso;
    }

    public static String resolvePdfJsonUrl(String idcurso, String idclase) {
        String url = UrlHelper.buildBookJsonPathUrl(idcurso, idclase);
        AppLogger.log("blink.pdf.type: PDF_JSON");
        AppLogger.log("blink.pdf.visited: " + url);
        // The local cached JSON is used when present; otherwise the remote PHP URL with session
        // parameters is returned.
        if(!FileUtils.fileExists(url)) {
            url = UrlHelper.buildBookJsonPhpUrl(idcurso, idclase);
        }
        return url;
    }

    public static String sendZipUrl() {
        String sendZipPattern = "/LMS/uploaderPlus.php?op=sendzip&clientTimeStamp={clientTimeStamp}";
        sendZipPattern = UrlHelper.buildSecureUrl(sendZipPattern);
        // Client time in whole seconds.
        sendZipPattern = UrlHelper.replacePlaceholder(sendZipPattern, "clientTimeStamp", String.valueOf(System.currentTimeMillis()/1000));
        return sendZipPattern;
    }

    public static String lastMessagesUpdateUrl(long lastsyncro) {
        String lastMessagesUrl = "/LMS/uploaderPlus.php?op=lastmessagesupdate&lastsyncro={lastsyncro}";
        lastMessagesUrl = UrlHelper.buildSecureUrl(lastMessagesUrl);
        // lastsyncro holds digits in the yyyyMMddHHmmss pattern and is converted to epoch seconds
        // in the device time zone. If parsing fails, the raw number is sent.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", new Locale("ES"));
        try {
            Date date = dateFormat.parse(String.valueOf(lastsyncro));
            lastsyncro = date.getTime() / 1000;
        } catch (ParseException e) {
            DebugLog.logException(e, "Error parseo de fecha", true);
        }
        lastMessagesUrl = UrlHelper.replacePlaceholder(lastMessagesUrl, "lastsyncro", String.valueOf(lastsyncro));
        return lastMessagesUrl;
    }

    public static String diffDownloadUrl(long lastUpdate, AppConfig.CourseScope scope, boolean forceFileCompare, int elemid, DownloadItem.ItemKind elem, DownloadItem.DownloadMode syncroMode) {
        String diffPath = "/LMS/downloaderPlus.php?op=getdiff&last_update={last_update}&scope={scope}&forced={forced}&UUID={uuid}&synchromode={synchromode}";
        // A non-null elem selects the longer template that also has elemid and elem.
        if(elem != null) {
            diffPath = "/LMS/downloaderPlus.php?op=getdiff&last_update={last_update}&scope={scope}&forced={forced}&UUID={uuid}&elemid={elemid}&elem={elem}&synchromode={synchromode}";
        }
        diffPath = UrlHelper.buildSecureUrl(diffPath);
        diffPath = UrlHelper.replacePlaceholder(diffPath, "last_update", String.valueOf(lastUpdate));
        diffPath = UrlHelper.replacePlaceholder(diffPath, "scope", toLowerCaseLocale(scope.name()));
        diffPath = UrlHelper.replacePlaceholder(diffPath, "forced", forceFileCompare?"1":"0");
        if(elem != null) {
            diffPath = UrlHelper.replacePlaceholder(diffPath, "elemid", Integer.toString(elemid));
            diffPath = UrlHelper.replacePlaceholder(diffPath, "elem", toLowerCaseLocale(elem.name()));
        }
        // The mode is sent as its enum ordinal, so reordering DownloadMode changes the values
        // sent.
        diffPath = UrlHelper.replacePlaceholder(diffPath, "synchromode", Integer.toString(syncroMode.ordinal()));
        return diffPath;
    }

    public static String scormApiScriptUrl(String idclase, String idcurso) {
        String scormApiScriptPath = "/localdata/include/javascript/scormAPI_new_js_idclase_{idclase}_idcurso_{idcurso}.js";
        scormApiScriptPath = UrlHelper.replacePlaceholder(scormApiScriptPath, "idclase", idclase);
        scormApiScriptPath = UrlHelper.replacePlaceholder(scormApiScriptPath, "idcurso", idcurso);
        // Hashed local path; the caller gets a file path, not a URL.
        scormApiScriptPath = UrlHelper.toLocalPath(scormApiScriptPath);
        return scormApiScriptPath;
    }

    public static String trackingScriptUrl(String idcurso){
        String trackingScriptFile = "/localdata/include/javascript/seguimientoCurso_js_idcurso_{idcurso}.js";
        trackingScriptFile = UrlHelper.replacePlaceholder(trackingScriptFile, "idcurso", idcurso);
        trackingScriptFile = UrlHelper.toLocalPath(trackingScriptFile);
        return trackingScriptFile;
    }

    /**
     * Prefers the local .htm page when its cached file exists, and otherwise falls back to the
     * remote clases2.php URL with session parameters. An empty idclase uses the template without
     * idclase.
     */
    public static String buildClassesUrl(String idcurso, String idclase, String numsec) {
        String clasesLocalUrl = "/coursePlayer/clases2_idclase_{idclase}_idcurso_{idcurso}.htm?numSec={numsec}";
        if(idclase.equals("")){
            clasesLocalUrl = "/coursePlayer/clases2_idcurso_{idcurso}.htm?numSec={numsec}";
        }
        clasesLocalUrl = withServerBase(clasesLocalUrl);
        clasesLocalUrl = UrlHelper.replacePlaceholder(clasesLocalUrl, "idcurso", idcurso);
        clasesLocalUrl = UrlHelper.replacePlaceholder(clasesLocalUrl, "idclase", idclase);
        clasesLocalUrl = UrlHelper.replacePlaceholder(clasesLocalUrl, "numsec", numsec);

        if(!localFileExists(clasesLocalUrl)){
            String clasesRemoteUrl = "/coursePlayer/clases2.php?idclase={idclase}&idcurso={idcurso}&numSec={numsec}";
            clasesRemoteUrl = UrlHelper.buildSecureUrl(clasesRemoteUrl);
            clasesRemoteUrl = UrlHelper.replacePlaceholder(clasesRemoteUrl, "idcurso", idcurso);
            clasesRemoteUrl = UrlHelper.replacePlaceholder(clasesRemoteUrl, "idclase", idclase);
            clasesRemoteUrl = UrlHelper.replacePlaceholder(clasesRemoteUrl, "numsec", numsec);
            return clasesRemoteUrl;
        }else{
            return clasesLocalUrl;
        }
    }

    /**
     * Checks in order: a cached local file gives a local-server URL, a user upload gives an upload
     * URL, and an internal or relative path gives a server URL. Anything else, such as an external
     * URL, is returned unchanged.
     */
    public static String resolveOpenUrl(String pathUri){
        if(localFileExists(pathUri)){
            pathUri = toAbsoluteUrl(pathUri);
        }else if(isUserUpload(pathUri)){
            pathUri = buildUserUploadUrl(pathUri);
        }else if(isInternalHost(pathUri) || isLocalUrl(pathUri)){
            pathUri = toServerUrl(pathUri);
        }
        return pathUri;
    }

    /**
     * With a CDN prefix in the session, the path is appended to it. Otherwise "/useruploads/a.png"
     * becomes "/a.png" via substring(12), which keeps the slash. That gives
     * "/useruploads/ID/{userToken}//a.png", where {userToken} is filled by buildSecureUrl and the
     * double slash is collapsed below.
     */
    public static String buildUserUploadUrl(String origUrl){
        String userUploadsUri;
        //SI esta autenticado se usa la clave ofuscada
        if(BlinkApp.getInstance().userData!=null && BlinkApp.getInstance().userData.getResourcesCdnPrefix()!=null){
            userUploadsUri = buildUrlWithBase(origUrl, true, BlinkApp.getInstance().userData.getResourcesCdnPrefix());
        }else{
            origUrl = normalizePath(origUrl, false);
            String pathUri = origUrl.startsWith("/useruploads/")?origUrl.substring(12):origUrl;
            String originalUrl = "/useruploads/ID/{userToken}/{path}";
            originalUrl = UrlHelper.replaceTemplateParam(originalUrl, "path", pathUri, false);
            userUploadsUri = buildSecureUrl(originalUrl);
        }
        userUploadsUri = fixDoubleSlashes(userUploadsUri);
        return userUploadsUri;
    }

    public static String toRemotePath(String pathUri){
        return toRemoteUrl(normalizePath(pathUri, true));
    }

    public static String getFragment(String pathUri){
        // Text after the first '#', or "" when there is none.
        String result = "";
        int fragmentIdx = pathUri.indexOf('#');
        if(fragmentIdx!=-1){
            result = pathUri.substring(fragmentIdx+1);
        }
        return result;
    }


    public static void openUrl(Activity activity, String pathUri){
        openActivity(activity, pathUri, null);
    }

    private static boolean isLogin2Path(String pathUri){
        // Compared after normalization, so the query, host and scheme do not affect the match.
        String origUri = normalizePath(pathUri, true);
        return origUri.equals("/login2.php");
    }

    /**
     * Resolves the URL, then refuses blocked URLs and http URLs while offline. Non-special
     * extensions open in Webview2Activity. Other non-local URLs go to an ACTION_VIEW intent, and
     * local special files open from their cached path.
     */
    public static void openActivity(Activity activity, String pathUri, HashMap extras){
        pathUri = resolveOpenUrl(pathUri);
        //Verificar si la url a abrir esta en la lista de bloqueados
        if(BlinkApp.getInstance().getUrlBlocker().isUrlBlocked(pathUri)){
            DebugLog.debug("url blocked in starActivity:" + pathUri);
            Toast.makeText(activity, StringRes.urlBlocked, Toast.LENGTH_SHORT).show();
            return;
        }
        //Verificar que el host esta presente para hacer una url remota
        if(isHttpUrl(pathUri) && !BlinkApp.getInstance().isConnected()){
            Toast.makeText(activity, StringRes.noConnection, Toast.LENGTH_SHORT).show();
            return;
        }

        if(isNotSpecialExtension(pathUri)){
            Intent intent = new Intent(activity, Webview2Activity.class);
            intent.putExtra("url", pathUri);
            if(extras!=null){
                Iterator it = extras.keySet().iterator();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    Object value = extras.get(key);
                    // Only Integer, String and Boolean values are copied; other types are logged
                    // and skipped. A null value throws at value.toString().
                    if(Integer.class.isInstance(value)){
                        intent.putExtra(key, (Integer)value);
                    }else if(String.class.isInstance(value)){
                        intent.putExtra(key, (String)value);
                    }else if(Boolean.class.isInstance(value)){
                        intent.putExtra(key, (Boolean)value);
                    }else{
                        DebugLog.error("No capturando el extra " + value.toString());
                    }
                }
            }
            // External URLs skip toAbsoluteUrl so their host is kept, and a launch failure only
            // shows a toast.
            if(isExternalUrl(pathUri)){
                //Evitar que se muestre un error si no hay navegador/no se puede abrir el link
                try{
                    activity.startActivity(intent);
                }catch (Exception e){
                    Toast.makeText(activity, activity.getString(StringRes.openError), Toast.LENGTH_SHORT).show();
                }
                return;
            }


            if(!isLogin2Path(pathUri)) {
                // toAbsoluteUrl strips any host and re-bases the path on the local server;
                // "/login2.php" keeps the remote server URL built for it.
                pathUri = toAbsoluteUrl(pathUri);
            }

            // Replaces the "url" extra set earlier with the rebased value.
            intent.putExtra("url", pathUri);
            // The result returns to the calling activity with request code 3.
            activity.startActivityForResult(intent, 3);
        }else if(!isLocalUrl(pathUri)) {
            try{
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pathUri));
                activity.startActivity(intent);
            }catch (Exception e){
                Toast.makeText(activity, activity.getString(StringRes.openError), Toast.LENGTH_SHORT).show();
            }
        }else{
            // The cached file is opened with a MIME type taken from the file.
            File file = new File(toLocalFilePath(pathUri));
            String type = MimeTypes.mimeFromFile(file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (android.os.Build.VERSION.SDK_INT>=24) {
                Uri uri = getFileUri(activity, file);
                intent.setDataAndType(uri, type);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                intent.setDataAndType(Uri.fromFile(file), type);
            }
            try{
                activity.startActivity(intent);
            }catch (ActivityNotFoundException e){
                Toast.makeText(activity, activity.getString(StringRes.openError), Toast.LENGTH_SHORT).show();
            }
        }
    }


}
