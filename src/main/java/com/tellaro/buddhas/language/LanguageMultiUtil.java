/*
 * Stores the app's chosen language code and applies the matching Locale to resources. A code such
 * as "ja_JP" is saved through LanguageSavedUtil under Key_Language_Saved. getLanguageLocale turns
 * the saved code, or the system locale when none is saved, into a Locale. setAPPConfiguration
 * writes that Locale into the stored context's resources, while attachBaseContext wraps a context
 * in a configuration carrying it on API 24 and later. init must run before getInstance and before
 * any method that calls it, including attachBaseContext.
 */
package com.tellaro.buddhas.language;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.tellaro.common.LogUtils;

import java.util.Locale;

public class LanguageMultiUtil {
    private static final String TAG="LanguageMultiUtil";
    public static final String Key_Language_Saved = "key_language_saved";
    private Context mContext;
    private static LanguageMultiUtil instance;

    /**
     * Double-checked creation: only the first context passed is kept, and later calls do nothing.
     */
    public static void init(Context context){
        if (instance == null){
            synchronized (LanguageMultiUtil.class){
                if (instance == null){
                    instance = new LanguageMultiUtil(context);
                }
            }
        }
    }

    /**
     * Throws IllegalStateException until init has run.
     */
    public static LanguageMultiUtil getInstance(){
        if (instance == null){
            throw new IllegalStateException("You must be init LanguageMultiUtil first");
        }
        return  instance;
    }

    private LanguageMultiUtil(Context context) {
        mContext = context;
    }

    /**
     * Saves the code first because setAPPConfiguration reads it back from storage; for example,
     * "zh_TW" is saved and then applied as Locale.TAIWAN.
     */
    public void changeAppLanguage(String Language) {
        LanguageSavedUtil.getInstance(mContext).putStringValue(Key_Language_Saved, Language);
        getInstance().setAPPConfiguration();
    }

    /**
     * Updates the stored context's Resources in place through updateConfiguration; on API 17 and
     * later setLocale is used instead of the locale field.
     */
    public void setAPPConfiguration() {
        Locale locale = getLanguageLocale();
        Configuration configuration = mContext.getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);//设置当前的语言
        } else {
            configuration.locale = locale;//设置当前的语言
        }
        Resources resources = mContext.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        resources.updateConfiguration(configuration, displayMetrics);
    }

    private Locale getLanguageLocale() {
        String language = LanguageSavedUtil.getInstance(mContext).getStringValue(Key_Language_Saved, "");
        // With no saved code, the system code decides. Any of the nine English system codes, such
        // as "en_GB", gives Locale.ENGLISH. "zh_TW" or "zh_HK" gives Locale.TAIWAN, "ja_JP" gives
        // Locale.JAPAN, and any other system locale, such as "fr_FR", is returned as is.
        if (TextUtils.isEmpty(language) || language.equals("")) {
            Locale defaultLocale = getSysLocale();
            String sysLanguage = getSystemLanguage(defaultLocale);
            if (LanguageType.Language_en_US.equals(sysLanguage) || LanguageType.Language_en_GB.equals(sysLanguage)
                    || LanguageType.Language_en_AU.equals(sysLanguage) ||LanguageType.Language_en_CA.equals(sysLanguage) 
                    ||LanguageType.Language_en_IE.equals(sysLanguage)||LanguageType.Language_en_IN.equals(sysLanguage)
                    ||LanguageType.Language_en_NZ.equals(sysLanguage)||LanguageType.Language_en_SG.equals(sysLanguage)
                    ||LanguageType.Language_en_ZA.equals(sysLanguage)) {
                return Locale.ENGLISH;
            }
            if (LanguageType.Language_zh_TW.equals(sysLanguage) ||LanguageType.Language_zh_HK.equals(sysLanguage)) {
                return Locale.TAIWAN;
            }
            if (LanguageType.Language_ja_JP.equals(sysLanguage)) {
                return Locale.JAPAN;
            }
            return defaultLocale;
        }
        // Only four saved codes have their own Locale: en_US, zh_CN, zh_TW and ja_JP.
        if (LanguageType.Language_en_US.equals(language)) {
            return Locale.ENGLISH;
        }
        if (LanguageType.Language_zh_CN.equals(language)) {
            return Locale.CHINA;
        }
        if (LanguageType.Language_zh_TW.equals(language)) {
            return Locale.TAIWAN;
        }
        if (LanguageType.Language_ja_JP.equals(language)) {
            return Locale.JAPAN;
        }
        Locale defaultLocale = getSysLocale();
        String sysLanguage = getSystemLanguage(defaultLocale);
        LogUtils.e("LanguageMultiUtil", "getLanguageLocale"+ language +language);
        // Any other saved code, such as "en_GB" or "fr_FR", yields simplified Chinese.
        return Locale.SIMPLIFIED_CHINESE;
    }
    /**
     * get the locale system language，like "zh_CN".
     *
     */
    public static String getSystemLanguage(Locale sysLocale) {
        // Both branches build language + "_" + country, such as "en_GB". A locale with no country
        // gives a trailing underscore, such as "en_", which matches no LanguageType code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return sysLocale.getLanguage() + "_" + sysLocale.getCountry();
        }
        return sysLocale.getLanguage() + "_" + sysLocale.getCountry();
    }

    /**
     * To get the system locale.
     *
     */
    public static Locale getSysLocale() {
        Locale sysLocale;
        // From API 24 the first entry of the default LocaleList is used; otherwise, the JVM
        // default Locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = LocaleList.getDefault();
            sysLocale = localeList.get(0);
        } else {
            sysLocale = Locale.getDefault();
        }
        return sysLocale;
    }

    /**
     * Returns the raw saved code, the same value getLanguageType gives, or the passed default when
     * none is saved.
     */
    public String getLanguageName() {
        String language = LanguageSavedUtil.getInstance(mContext).getStringValue(Key_Language_Saved, "");
        return language;
    }

    public String getLanguageType() {
        return LanguageSavedUtil.getInstance(mContext).getStringValue(Key_Language_Saved, "");
    }

    public static Context attachBaseContext(Context baseContext) {
        // On API 24 and later a new configuration context is returned; below that, the app
        // resources are updated in place and the base context is returned unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return createConfigurationResources(baseContext);
        } else {
            getInstance().setAPPConfiguration();
            return baseContext;
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context createConfigurationResources(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();

        // The Locale comes from the same saved-code lookup, so attached contexts and
        // setAPPConfiguration agree.
        Locale locale = getInstance().getLanguageLocale();
        configuration.setLocale(locale);

        return context.createConfigurationContext(configuration);
    }
}
