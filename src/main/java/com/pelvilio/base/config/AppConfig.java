/*
 * Collects app-wide settings as static fields, together with the enums used for environments, log
 * levels, web view commands, file types, download triggers, sync results and similar states. The
 * class is abstract, so its members are reached through the class rather than an instance. Fields
 * not marked final can be reassigned at run time by any code, so the values here are only their
 * starting state.
 */
package com.pelvilio.base.config;

public abstract class AppConfig {

    /**
     * Fixed at PRO at compile time; ProConfig.defaultEnvironment holds the same value.
     */
    public static final Environment environment = Environment.PRO;

    /**
     * Mutable defaults: WARNING level and verbose logging off until some code assigns otherwise.
     */
    public static AppConfig.LogLevel logLevel = AppConfig.LogLevel.WARNING;
    public static boolean verboseLogging = false;

    /**
     * Final and null, so any reader of appDomain or defaultLanguage gets null.
     */
    public final static String appDomain = null;

    public static boolean offlineMode = false;

    public static double pinImageWidth = 39.620000000000005;
    public static double pinImageHeight = 39.620000000000005;

    public static boolean crashReportingEnabled = false;

    public static boolean analyticsEnabled = false;

    public static boolean debugMenuEnabled = false;

    public static String languageOverride = null;

    public static boolean testMode = false;

    public static boolean showSplash = true;

    public static boolean cacheEnabled = true;

    public static boolean animationsEnabled = true;

    public final static String defaultLanguage = null;

    /* enum types **/
    public enum Environment {
        PRO,
        PRE,
        DEV,
        LOCAL
    }

    /**
     * Ordinals run in declaration order, from OFF at 0 to VERBOSE at 5.
     */
    public enum LogLevel {
        OFF, ERROR, WARNING, INFO, DEBUG, VERBOSE
    }

    public enum WebViewCommand {
        ALERT, CHOOSE_PICTURE, DO_LOGIN, ERROR, FORCE_LMS, LOADED, SCALE_CHANGED, REQUIRE_CONNECTION, SHOW_AUDIO, SHOW_IMAGE, SHOW_VIDEO,
        SHOW_EXTERNAL_URL, SHOW_LIBRO, START, ON_SHOW_INVALID_EXTENSION, SET_BUTTON, EXIT, SHOW_WEBVIEW,
        OPEN_PDF, OPEN_URL_IN_EXTERNAL_WINDOW, SEARCH_WORD_IN_DICTIONARY, SAVE_AUDIO, CLOSE_WINDOW,
        FORCE_CHECK_UPDATES, SAVE_IMAGE, STATUS, OFFLINE_PACKAGE_DOWNLOAD, OFFLINE_PACKAGE_DOWNLOAD_STOP, OFFLINE_PACKAGE_UNINSTALL,
        OFFLINE_PACKAGE_PAUSE, OFFLINE_PACKAGE_CONTINUE, OPEN_QR, GO_TO_TAB, CLOSE_AUDIO, ON_SHOW_EMAIL, OPEN_URL_EMBEDDED_NATIVE
    }

    /**
     * The lowercase constants equal their extension text, so name() gives for example "html".
     */
    public enum WebResourceType {
        htm, html, png, jpg, jpeg, gif, swf, js, json, css, xml, otf, ttf, woff, eot, svg, txt, ico
    }

    public enum TextWebFileType {
        htm, html, css, js, json
    }

    public enum DeviceType {
        phone, tablet
    }

    public enum PlatformType {
        androidapp, chromebook
    }

    public enum BarcodeType {
        NO_VALUE, CONTACT_INFO, EMAIL, ISBN, PHONE, PRODUCT, SMS, TEXT, URL, WIFI, COORDINATES, CALENDAR_EVENT, DRIVER_LICENCE
    }

    public enum ContentViewType {
        LMS, ALL, PDF, DIALOG
    }

    public enum ContentFormat {
        UNKNOWN, PDF_JSON, PDF, HTML
    }

    public enum OfficeFileType {
        doc, docx, ibooks, pps, ppt, pptx,  xls, xlsx, zip, pdf
    }


    public  enum FileExtension {
        doc, docx, ggb, ibooks, pps, ppt, pptx,  xls, xlsx, zip, pdf,
        mp3, mp4, m4v, mov, flv, ogg, ogv, oga
    }

    public enum ResourceKind {
        UNKNOWN, TAREA, VIDEO, AUDIO, DOCUMENTO, LINK, IMAGEN
    }

    public enum TextEncoding {
        UTF_8, UTF_16, UTF_16BE, UTF_16LE, ISO_8859_1, US_ASCII
    }

    public enum PopoverMode {
        popover, undefined
    }

    /**
     * Ordinals follow declaration order, as the trailing comments record for 0, 2, 3 and 4.
     * Inserting or reordering constants shifts every later ordinal, and those comments would no
     * longer match.
     */
    public enum DownloadTrigger {
        NONE //0
        , FROM_BUPDATER_TRADITIONAL_DOWNLOAD
        , NEW_MESSAGES //2
        , USER_BLOCKED //3
        , FROM_BUPDATER_SELECTIVE_DOWNLOAD //4
        , FROM_BDELETER
        , OFFLINE_PACKAGE_DOWNLOAD_REST
        , OFFLINE_PACKAGE_DOWNLOAD_STOP_REST
        , OFFLINE_PACKAGE_UNINSTALL_REST
        , SET_UPDATE_ELEMENTS
        , SET_PROGRESS_VALUE
        , OFFLINE_PACKAGE_PAUSE_REST
        , OFFLINE_PACKAGE_CONTINUE_REST
    }

    public enum SyncResult{
        OK, UPLOADED, ERROR_DIFF, ERROR_CONNECTION, NO_CONNECTION, ERROR_UNZIP, NO_UPDATES, WORKING, ABORTED, UNKNOWN, NO_SPACE, PAUSE_INTERNAL
        ;

        /**
         * Only OK, UPLOADED, NO_UPDATES and WORKING count as non-errors. Every other constant,
         * including ABORTED, NO_CONNECTION, UNKNOWN and PAUSE_INTERNAL, returns true. A null state
         * also returns true, since it differs from all four.
         */
        public static boolean isError(SyncResult state){
            return (state != OK && state !=  UPLOADED && state != NO_UPDATES && state != WORKING);
        }
    }

    public enum StartupError {NO_ERROR, UNKNOWN, CREATING_NOMEDIA, LOCAL_WEBSERVER_INIT}
    public enum ConnectionType {OFFLINE, WIFI, MOBILE, ROAMING, ETHERNET}
    public enum CourseScope {LMS, COURSES, ALL, LMS2}
}
