/*
 * Lists language codes as language_COUNTRY strings, in the same form getSystemLanguage builds from
 * a Locale. They are used as the values saved under Key_Language_Saved and are compared against
 * system codes. Codes are matched as whole strings, so "ar_EG" and "ar_IL" are distinct, and a
 * region missing from the list matches nothing. Only English, Chinese and Japanese codes are
 * mapped to a Locale in LanguageMultiUtil.
 */
package com.tellaro.buddhas.language;

public class LanguageType {
    public static final String Language_System = "";//系统默认语言
    /**
     * Codes with no entry in getLanguageLocale, such as this one, become simplified Chinese when
     * saved and leave the system locale as is when they come from the system.
     */
    public static final String Language_bg_BG = "bg_BG"; //保加利亚语
    public static final String Language_ca_ES = "ca_ES";//加泰萝兰语
    public static final String Language_hr_HR = "hr_HR";//克罗埃西亚语
    public static final String Language_cs_CZ = "cs_CZ";//捷克语
    public static final String Language_da_DK = "da_DK";//丹麦语
    public static final String Language_nl_NL = "nl_NL";//荷兰语
    public static final String Language_nl_BE = "nl_BE";//荷兰语-比利时
    /**
     * All nine English codes map to Locale.ENGLISH when they are the system code, but as a saved
     * choice only en_US does.
     */
    public static final String Language_en_US = "en_US";//英语（美国）
    public static final String Language_en_GB = "en_GB";//英语（英国）
    public static final String Language_en_AU = "en_AU";//英语（澳大利亚）
    public static final String Language_en_CA = "en_CA";//英语（加拿大）
    public static final String Language_en_IE = "en_IE";//英语（爱尔兰）
    public static final String Language_en_IN = "en_IN";//英语（印度）
    public static final String Language_en_NZ = "en_NZ";//英语（新西兰）
    public static final String Language_en_SG = "en_SG";//英语（新加坡）
    public static final String Language_en_ZA = "en_ZA";//英语（南非）
    public static final String Language_fi_FI = "fi_FI";//芬兰语
    public static final String Language_fr_FR = "fr_FR";//法语（法国）
    public static final String Language_fr_BE = "fr_BE";//法语（比利时）
    public static final String Language_fr_CA = "fr_CA";//法语（加拿大）
    public static final String Language_fr_CH = "fr_CH";//法语（瑞士）
    public static final String Language_de_DE = "de_DE";//德语（德国）
    public static final String Language_de_AT = "de_AT";//德语（奥地利）
    public static final String Language_de_CH = "de_CH";//德语（瑞士）
    public static final String Language_de_LI = "de_LI";//德语（列支敦士登）
    public static final String Language_el_GR = "el_GR";//希腊语
    public static final String Language_hu_HU = "hu_HU";//匈牙利语
    public static final String Language_it_IT = "it_IT";//意大利语（意大利）
    public static final String Language_it_CH = "it_CH";//意大利语（瑞士）
    /**
     * "in" and "iw" are the legacy codes java.util.Locale uses for Indonesian and Hebrew.
     */
    public static final String Language_in_ID = "in_ID";//印尼
    public static final String Language_iw_IL = "iw_IL";//希伯来语
    /**
     * Maps to Locale.JAPAN whether saved or taken from the system.
     */
    public static final String Language_ja_JP = "ja_JP";//日文
    public static final String Language_lv_LV = "lv_LV";//拉脱维亚语
    public static final String Language_lt_LV = "lt_LT";//立陶宛语
    public static final String Language_nb_NO = "nb_NO";// 挪威
    public static final String Language_pl_PL = "pl_PL"; // 波兰
    public static final String Language_pt_PT = "pt_PT"; // 葡萄牙(葡萄牙)
    public static final String Language_pt_BR = "pt_BR";//葡萄牙（巴西）
    public static final String Language_ro_RO = "ro_RO";//罗马尼亚语
    public static final String Language_ru_RU = "ru_RU";//俄罗斯语（俄罗斯）
    /**
     * When saved, this gives Locale.CHINA; as a system code it is not special-cased, so the system
     * locale is used unchanged.
     */
    public static final String Language_zh_CN = "zh_CN";//中文（简体）
    /**
     * Gives Locale.TAIWAN both when saved and when it is the system code.
     */
    public static final String Language_zh_TW = "zh_TW";//中文（繁体）
    /**
     * Maps to Locale.TAIWAN only as a system code; when saved, it falls through to simplified
     * Chinese.
     */
    public static final String Language_zh_HK = "zh_HK";//中文（香港）
    public static final String Language_sr_RS = "sr_RS";//塞尔维亚语
    public static final String Language_sk_SK = "sk_SK";//斯洛伐克语
    public static final String Language_sl_SI = "sl_SI";//斯洛文尼亚语
    public static final String Language_es_ES = "es_ES";// 西班牙语(西班牙)
    public static final String Language_es_US = "es_US";//西班牙语（美国）
    public static final String Language_sv_SE = "sv_SE";// 瑞典
    public static final String Language_ko_KR = "ko_KR";//朝鲜语
    public static final String Language_uk_UA = "uk_UA";//乌克兰
    public static final String Language_vi_VN = "vi_VN";//越南
    public static final String Language_ar_EG = "ar_EG";//阿拉伯埃及
    public static final String Language_tl_PH = "tl_PH";//菲律宾
    public static final String Language_th_TH = "th_TH";//泰语
    public static final String Language_hi_IN = "hi_IN";//印地语
    public static final String Language_r_TR = "tr_TR";//土耳其
    public static final String Language_ar_IL = "ar_IL";//阿拉伯以色列
    public static final String Language_ug_CN = "ug_CN";//维吾尔语

}
