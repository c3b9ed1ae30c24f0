/*
 * Converts a stored app language code into three things: a display name, the code returned by
 * getUnityLanguageType, and a weighted language string for HTTP. The recognised codes are en_US,
 * zh_CN, zh_TW and ja_JP. getUnityLanguageType can derive one of them from the system locale when
 * none is stored.
 */
package com.tellaro.buddhas.utils;

import android.content.Context;
import android.text.TextUtils;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.language.LanguageMultiUtil;

public class LanguageUtils {

    /**
     * Any other value, including null or an empty string, returns the language_auto string.
     */
    public static String getAppLanguageName(Context mContext, String lan)
    {
        if ("en_US".equals(lan))
        {
            return mContext.getString(R.string.language_english);
        }
        else if ("zh_CN".equals(lan))
        {
            return mContext.getString(R.string.language_chinese_simplified);
        }
        else if ("zh_TW".equals(lan))
        {
            return mContext.getString(R.string.language_chinese_traditional);
        }
        else if ("ja_JP".equals(lan))
        {
            return mContext.getString(R.string.language_japan);
        }
        else
        {
            return mContext.getString(R.string.language_auto);
        }
    }

    /**
     * unity返回语言类型标示
     * @param lan
     * @return
     */
    public static String getUnityLanguageType(String lan)
    {
        // An empty or null lan is replaced using the system locale. The listed English variants
        // become en_US, zh_TW or zh_HK become zh_TW, and ja_JP stays ja_JP; for example, en_GB
        // gives en_US. Any other locale leaves lan empty.
        if (TextUtils.isEmpty(lan) || lan.equals("")) {
            String languageCountry = LanguageMultiUtil.getSystemLanguage(LanguageMultiUtil.getSysLocale());
            if ("en_US".equals(languageCountry)
                    || "en_GB".equals(languageCountry)
                    || "en_AU".equals(languageCountry)
                    || "en_CA".equals(languageCountry)
                    || "en_IE".equals(languageCountry)
                    || "en_IN".equals(languageCountry)
                    || "en_NZ".equals(languageCountry)
                    || "en_SG".equals(languageCountry)
                    || "en_ZA".equals(languageCountry)) {
                // 英语
                lan = "en_US";
            } else if ("zh_TW".equals(languageCountry)
                    || "zh_HK".equals(languageCountry)) {
                // 繁体中文
                lan = "zh_TW";
            } else if ("ja_JP".equals(languageCountry)) {
                // 日语
                lan = "ja_JP";
            }
        }

        // lan is empty here only when the locale matched none of the lists; for example, fr_FR
        // then yields zh_CN. A non-empty lan from the caller is returned unchanged, even if it is
        // not one of the four codes.
        if (TextUtils.isEmpty(lan)) {
            return "zh_CN";
        }

        return lan;
    }

    /**
     * Returns a language with a q weight, in HTTP quality-value form. en_US gives 0.8 and ja_JP
     * gives 0.7. zh_CN, zh_TW and any other value, including null, all give "zh;q=1.0".
     */
    public static String getHttpLanguageType(String lan)
    {
        if ("en_US".equals(lan))
        {
            return "en;q=0.8";
        }
        else if ("zh_CN".equals(lan))
        {
            return "zh;q=1.0";
        }
        else if ("zh_TW".equals(lan))
        {
            return "zh;q=1.0";
        }
        else if ("ja_JP".equals(lan))
        {
            return "ja;q=0.7";
        }
        else
        {
            return "zh;q=1.0";
        }
    }
}
