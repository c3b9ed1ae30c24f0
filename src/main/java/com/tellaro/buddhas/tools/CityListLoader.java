/*
 * Fetches the city list from the server, sending the app's stored list version, and hands the
 * parsed hot and regular cities to an OnCityListListener. The listener is only called when the
 * reply sets isUpdate to 1. Regular cities get an uppercase pinyin initial or '#' as their sort
 * key and are sorted by it, while hot cities keep server order. pauseCityDownload() disposes the
 * pending request that HttpRequest returned.
 */
package com.tellaro.buddhas.tools;

import android.app.Activity;
import android.text.TextUtils;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.utils.CharacterParser;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.common.LogUtils;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CityListLoader {
    private static final String TAG = "CityListLoader";

    /**
     * Handle of the request in flight; disposing it through pauseCityDownload abandons that
     * request.
     */
    Disposable mDisposable = null;

    OnCityListListener listener = null;

    List<CityObject> citylist = null;
    List<CityObject> hotclist = null;

    Activity mActivity = null;

    public CityListLoader(Activity activity) {
        mActivity = activity;
    }

    public void setOnCityListener(OnCityListListener listener) {
        this.listener = listener;
    }

    public void startCityDownload(){
        final JSONObject json = new JSONObject();
        App mApp = (App) mActivity.getApplication();
        try {
            // The stored version goes out as keyVersion, and the reply's own version is passed to
            // the listener.
            json.put("keyVersion", mApp.getCityListVersion());
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.mDisposable = HttpRequest.getInstance().executePost(false, "/api.php?c=Faxian&a=cityList", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errorcode, String message, String data) {
                LogUtils.logI(TAG, "onHttpSuccess errorCode: " + errorcode + " message: " + message + " json: " + json + " data: " + data);
                // Fresh lists are created on every reply, so lists delivered earlier are never
                // added to.
                citylist = new ArrayList<CityObject>();
                hotclist = new ArrayList<CityObject>();
                String version = "";
                try {
                    int isUpdate = 0;
                    if (errorcode == 0 && !TextUtils.isEmpty(data)) {
                        JSONObject jsonObject = new JSONObject(data);
                        version = RegHelper.getJSONString(jsonObject, "version");
                        isUpdate = RegHelper.getJSONInt(jsonObject, "isUpdate");
                        // Any isUpdate other than 1, a nonzero error code or empty data leaves
                        // both lists empty and calls no listener.
                        if (isUpdate == 1) {
                            String txt = RegHelper.getJSONArrayText(jsonObject, "hotCity");
                            JSONArray array = new JSONArray(txt);
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject item = array.getJSONObject(i);
                                int cid = RegHelper.getJSONInt(item, "cid");
                                String name = RegHelper.getJSONString(item, "name");
                                // Hot cities get an empty sort key and are not sorted.
                                CityObject cityObject = new CityObject(cid, name, "");
                                hotclist.add(cityObject);
                            }
                            txt = RegHelper.getJSONArrayText(jsonObject, "city");
                            array = new JSONArray(txt);
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject item = array.getJSONObject(i);
                                int cid = RegHelper.getJSONInt(item, "cid");
                                String name = RegHelper.getJSONString(item, "name");
                                String pinyin = CharacterParser.getInstance().getSelling(name);
                                // The sort key is the first pinyin letter, uppercased: a name
                                // whose pinyin starts with 'b' gets 'B', and a first character
                                // outside A-Z gets '#'. An empty pinyin string throws here, and
                                // the catch below then skips the listener.
                                String sortString = pinyin.substring(0, 1).toUpperCase(Locale.US);

                                if (sortString.matches("[A-Z]")) {
                                    sortString = sortString.toUpperCase(Locale.US);
                                } else {
                                    sortString = "#";
                                }

                                CityObject cityObject = new CityObject(cid, name, sortString);
                                citylist.add(cityObject);
                            }
                            Collections.sort(citylist, new PinYinComparator());
                        }
                    }

                    if (listener != null && isUpdate == 1) {
                        listener.onCityListener(version, citylist, hotclist);
                    }
                } catch (Exception e) {
                    // Any parse error ends processing with only this log line, and the listener is
                    // not called.
                    LogUtils.logE(TAG, "onHttpSuccess json exception. " + e.getMessage());
                }
            }

            @Override
            public void onHttpFail(int errorcode, String message) {
                LogUtils.logE(TAG, "onHttpFail errorCode: " + errorcode + " message: " + message + " json: " + json);
            }
        });
    }

    public void pauseCityDownload(){
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    /**
     * Orders '@' keys before everything, '#' keys after everything, and letters alphabetically;
     * comparing 'B' with '#' takes the second branch and returns -1, so 'B' comes first.
     */
    private class PinYinComparator implements Comparator<CityObject> {
        @Override
        public int compare(CityObject o1, CityObject o2) {
            if (o1.firstChar.equals(o2.firstChar)) {
                return 0;
            } else if (o1.firstChar.equals("@")
                    || o2.firstChar.equals("#")) {
                return -1;
            } else if (o1.firstChar.equals("#")
                    || o2.firstChar.equals("@")) {
                return 1;
            } else {
                return o1.firstChar.compareTo(o2.firstChar);
            }
        }
    }

    /**
     * Called from onHttpSuccess with the reply's version, the sorted cities and the hot cities.
     */
    public interface OnCityListListener {
        void onCityListener(String version, List<CityObject> citylist, List<CityObject> hotclist);
    }
}
