/*
 * Fetches a flat gift list from the server and delivers it as a single GiftGroupData. That group's
 * children are GiftChildData built from the reply's "list" array, each with its GiftThirdData
 * "liansong" entries. startPackDownload sends the request and keeps the Disposable so
 * pausePackDownload can cancel it. The listener is called after any reply that parses without an
 * exception, even when errorCode is non-zero or data is empty. In that case it receives
 * GiftUtils.getCheckLocalFiles applied to an empty list. Network failures are only logged.
 */
package com.tellaro.buddhas.tools;

import android.content.Context;
import android.text.TextUtils;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.utils.GiftUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.common.LogUtils;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GiftPackageLoader {
    private static final String TAG = "GiftPackageLoader";

    /**
     * Handle of the pending request; it is null before a start and after a pause.
     */
    Disposable mDisposable = null;
    OnGiftPackageListener listener = null;
    Context mContext = null;
    App appDefault = null;

    public interface OnGiftPackageListener {
        /**
         * Receives the checked list. After a successful parse the list holds exactly one group;
         * otherwise it is built from an empty list.
         */
        void onPackageListener(List<GiftGroupData> giftlist);
    }

    public GiftPackageLoader(Context context, App app) {
        mContext = context;
        appDefault = app;
    }

    public void setOnGiftPackageListener(OnGiftPackageListener listener) {
        this.listener = listener;
    }

    public void startPackDownload() {
        final JSONObject json = new JSONObject();

        // Errors while building the body are printed and ignored; the request still goes out.
        try {
            json.put("userid", "");
            json.put("token", "");
            json.put("isall", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mDisposable = HttpRequest.getInstance().executePost(false, "/api.php?c=Gift&a=xsgiftList", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errorCode, String message, String data) {
                LogUtils.logI(TAG, "onHttpSuccess errorCode: " + errorCode + " message: " + message + " json: " + json + " data: " + data);

                List<GiftGroupData> lst = new ArrayList<>();

                try {
                    if (errorCode == 0) {
                        if (TextUtils.isEmpty(data) == false) {
                            JSONObject jsonObject = new JSONObject(data);

                            JSONArray listArray = new JSONArray(RegHelper.getJSONArrayText(jsonObject, "list"));

                            // All entries go into this one list, so a reply produces at most one
                            // group however many items arrive; for example, three items give one
                            // group with three children.
                            List<GiftChildData> list = new ArrayList<>();

                            for (int idx2 = 0; idx2 < listArray.length(); idx2++) {
                                JSONObject listObject = listArray.getJSONObject(idx2);

                                int id = RegHelper.getJSONInt(listObject, "id");
                                String name = RegHelper.getJSONString(listObject, "name");
                                String face = RegHelper.getJSONString(listObject, "face");
                                int price = RegHelper.getJSONInt(listObject, "price");
                                int is_animate = RegHelper.getJSONInt(listObject, "is_animate");
                                int is_online = RegHelper.getJSONInt(listObject, "is_online");
                                String multiple = RegHelper.getJSONString(listObject, "multiple");
                                String desccontent = RegHelper.getJSONString(listObject, "desccontent");
                                String animate_type = RegHelper.getJSONString(listObject, "animate_type");
                                String animate_file = RegHelper.getJSONString(listObject, "animate_file");
                                String animate_file_h = RegHelper.getJSONString(listObject, "animate_file_h");
                                int corner_mark = RegHelper.getJSONInt(listObject, "corner_mark");
                                // The item's own "nums" is kept as countnums for the child,
                                // separate from the per-entry nums read inside the liansong loop.
                                int countnums = RegHelper.getJSONInt(listObject, "nums");
                                String endtime = RegHelper.getJSONString(listObject, "endtime");

                                JSONArray liansongArray = new JSONArray(RegHelper.getJSONArrayText(listObject, "liansong"));

                                List<GiftThirdData> gifttlist = new ArrayList<GiftThirdData>();

                                for (int idx3 = 0; idx3 < liansongArray.length(); idx3++) {
                                    JSONObject liansongObject = liansongArray.getJSONObject(idx3);

                                    int liansong_id = RegHelper.getJSONInt(liansongObject, "liansong_id");
                                    int nums = RegHelper.getJSONInt(liansongObject, "nums");
                                    String unit = RegHelper.getJSONString(liansongObject, "unit");
                                    String nums_txt = RegHelper.getJSONString(liansongObject, "nums_txt");
                                    String desccontent2 = RegHelper.getJSONString(liansongObject, "desccontent");
                                    String animate_type2 = RegHelper.getJSONString(liansongObject, "animate_type");
                                    String animate_file2 = RegHelper.getJSONString(liansongObject, "animate_file");
                                    String animate_file_h2 = RegHelper.getJSONString(liansongObject, "animate_file_h");
                                    int is_animate2 = RegHelper.getJSONInt(liansongObject, "is_animate");
                                    int is_online2 = RegHelper.getJSONInt(liansongObject, "is_online");

                                    gifttlist.add(new GiftThirdData(liansong_id, nums, unit, nums_txt, desccontent2, animate_type2, animate_file2, animate_file_h2, is_animate2, is_online2));
                                }

                                // This constructor takes two more arguments than the catalogue
                                // loader's call: the count and the endtime read above.
                                list.add(new GiftChildData(id, name, face, price, is_animate, is_online, multiple, desccontent, animate_type, animate_file, animate_file_h, corner_mark, gifttlist, 0, countnums, endtime));
                            }

                            // A fixed category id of 10020 and a fixed name mark this group. The
                            // group is added only when errorCode was 0 and data was non-empty.
                            lst.add(new GiftGroupData(10020, "包裹", list));
                        }
                    }

                    // This also runs for a non-zero errorCode, delivering an empty result. Any
                    // exception from the listener lands in the catch below and is logged as a JSON
                    // error.
                    if (listener != null) {
                        listener.onPackageListener(GiftUtils.getCheckLocalFiles(mContext, lst));
                    }
                } catch (Exception e) {
                    LogUtils.logE(TAG, "onHttpSuccess json exception. " + e.getMessage());
                }
            }

            @Override
            public void onHttpFail(int errorCode, String message) {
                // The failure is only logged; the listener is not called.
                LogUtils.logE(TAG, "onHttpFail errorCode: " + errorCode + " message: " + message + " json: " + json);
            }
        });
    }

    /**
     * Disposes and clears the handle, so a second call does nothing.
     */
    public void pausePackDownload() {
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }
}
