/*
 * Wraps the private SharedPreferences file "snapshow_language" with typed getters and setters. One
 * instance, built from the first context given to getInstance, holds the preferences and a single
 * editor. Every write, removal or clear goes through that editor and is committed at once, while
 * reads go straight to the preferences.
 */
package com.tellaro.buddhas.language;

import android.content.Context;
import android.content.SharedPreferences;

public class LanguageSavedUtil {

    private SharedPreferences sf;
    /**
     * One editor is reused for all writes instead of calling edit() for each change.
     */
    private SharedPreferences.Editor editor;

    private static LanguageSavedUtil helper;

    private LanguageSavedUtil(Context context) {
        sf = context.getSharedPreferences("snapshow_language", Context.MODE_PRIVATE);
        editor = sf.edit();
    }

    /**
     * Creates the instance lazily; context arguments on later calls are ignored.
     */
    public static LanguageSavedUtil getInstance(Context context) {

        if (helper == null) {
            helper = new LanguageSavedUtil(context);
        }
        return helper;
    }


    public void putLongValue(String key, long value) {
        editor.putLong(key, value);
        // Each put commits right away, so the value is stored when the call returns.
        commit();
    }

    public long getLongValue(String key, long defaultValue) {
        return sf.getLong(key, defaultValue);
    }


    /**
     * 存放字符串值
     *
     * @param key
     * @param value
     */
    public void putStringValue(String key, String value) {
        editor.putString(key, value);
        commit();
    }

    /**
     * 获取字符串值
     *
     * @param key
     * @return
     */
    public String getStringValue(String key, String defaultValue) {
        return sf.getString(key, defaultValue);
    }

    /**
     * 存放整型值
     *
     * @param key
     * @param value
     */
    public void putIntValue(String key, int value) {
        editor.putInt(key, value);
        commit();
    }

    /**
     * 获取整型值
     *
     * @param key
     * @return
     */
    public int getIntValue(String key, int defaultValue) {
        return sf.getInt(key, defaultValue);
    }

    /**
     * 存放 布尔值
     *
     * @param key
     * @param value
     */
    public void putBooleanValue(String key, boolean value) {
        editor.putBoolean(key, value);
        commit();
    }

    /**
     * 获取布尔值
     *
     * @param key
     * @return
     */
    public boolean getBooleanValue(String key, boolean devalue) {
        return sf.getBoolean(key, devalue);
    }

    /**
     * The Float is unboxed for putFloat, so value must not be null.
     */
    public void putFloatValue(String key, Float value) {
        editor.putFloat(key, value);
        commit();
    }

    /**
     * 获取浮点值
     *
     * @param key
     * @return
     */
    public float getFloatValue(String key, float defaultvalue) {
        return sf.getFloat(key, defaultvalue);
    }


    /**
     * 移除指定key的值
     *
     * @param key
     */
    public void removeValue(String key) {
        editor.remove(key);
        commit();
    }

    /**
     * 删除所有key
     */
    public void clearData() {
        // Removes every key in this preferences file, including the saved language code.
        editor.clear();
        commit();
    }

    /**
     * 提交
     */
    public void commit() {
        // commit writes synchronously on the calling thread; its success flag is ignored.
        editor.commit();
    }
}
