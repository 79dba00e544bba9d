/*
 * Works out the app's current language code and builds Contexts whose configuration uses that
 * locale. getLanguage picks the code, which may be a bare language such as "es" or an enum name
 * such as "ES_MX"; languageOf and regionPart split it, and toLocaleCode and getLocaleCode
 * translate to and from short two-letter codes. The state is static and shared: an override set by
 * setOverride, plus the system language read once at class load.
 */
package com.pelvilio.base.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.config.AppConfig;

import java.util.Locale;

public class LocaleHelper {
    private static final String englishLanguage = Locale.ENGLISH.getLanguage();
    private static String overrideLanguage = null;
    /**
     * Read once at class load, so later changes to the default locale are not seen;
     * startupLanguage keeps the same value for languageChanged.
     */
    private static String systemLanguage = Locale.getDefault().getLanguage();
    private static String startupLanguage = systemLanguage;
    public enum Language {
        ES_CO,
        ES_MX,
        PT_BR,
        FR_CA,
        EN_CA
    }

    /**
     * Priority is AppConfig.languageOverride, then the setOverride value, then the system language read
     * at class load, then English. Values may be a bare language such as "es" or a code such as
     * "ES_MX".
     */
    public static String getLanguage() {
        if (AppConfig.languageOverride != null) {
            return toLocaleCode(AppConfig.languageOverride);
        } else if (overrideLanguage != null) {
            return overrideLanguage;
        } else if( systemLanguage != null) {
            return systemLanguage;
        } else {
            return englishLanguage;
        }
    }

    private static Context createLocalizedContext(Context context, String code) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(languageOf(code), countryFor(code)));

        Resources confResources = new Resources(context.getResources().getAssets(),context.getResources().getDisplayMetrics(),configuration);
        Configuration conf = confResources.getConfiguration();
        configuration.updateFrom(conf);

        return context.createConfigurationContext(configuration);
    }

    private static String countryFor(String code) {
        // When the effective language is the system language, the device's country is used instead
        // of the code's region part, e.g. an override of "ES_MX" gives "MX", but no override gives
        // the default locale's country.
        if (getLanguage().equals(systemLanguage)) {
            return Locale.getDefault().getCountry();
        } else {
            return regionPart(code);
        }
    }

    public static String languageOf(String code) {
        if (code.contains("_")) {
            return code.split("_")[0];
        } else {
            return code;
        }
    }

    private static String regionPart(String code) {
        if (code.contains("_")) {
            return code.split("_")[1];

        } else {
            return "";
        }
    }

    private static String toLocaleCode(String code) {
        // Maps short codes to enum names, e.g. "MX" to "ES_MX" and "VA" to "CA"; anything else,
        // such as "ES_MX", is returned as is.
        switch (code) {
            case "BR": return Language.PT_BR.name();
            case "CO": return Language.ES_CO.name();
            case "EC": return Language.EN_CA.name();
            case "FC": return Language.FR_CA.name();
            case "MX": return Language.ES_MX.name();
            case "VA": return "CA";
        }
        return code;
    }

    public static String getLocaleCode() {
        // FR_CA and EN_CA give "FC" and "EC"; other codes give their region, e.g. "ES_MX" gives
        // "MX", and a bare code is returned whole.
        if (Language.FR_CA.name().equals(getLanguage())) {
            return "FC";
        } else if (Language.EN_CA.name().equals(getLanguage())) {
            return "EC";
        } else if (getLanguage().contains("_")) {
            return getLanguage().split("_")[1];
        } else {
            return getLanguage().split("_")[0];
        }
    }

    private static boolean languageChanged() {
        return !startupLanguage.equals(getLanguage());
    }


    private static void applyIfChanged() {
        // Compares with the language at class load, not with the previous override.
        if (languageChanged()) {
            wrapContext(BlinkApp.getInstance().getApplicationContext());
        }
    }

    public static Context wrapContext(Context context) {
        return createLocalizedContext(context, getLanguage());
    }

    public static void setOverride(String langCode) {
        // Null leaves the current override in place; AppConfig.languageOverride still wins over
        // any value set here.
        if (langCode == null) return;
        overrideLanguage = toLocaleCode(langCode);
        applyIfChanged();
    }
}
