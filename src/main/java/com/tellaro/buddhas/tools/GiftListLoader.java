/*
 * Requests the gift catalogue from the server, sending the gift version the App currently holds.
 * It turns the JSON reply into a three-level tree: GiftGroupData categories hold GiftChildData
 * gifts, and each gift holds GiftThirdData entries from its "liansong" array. startGiftDownload
 * sends the POST and keeps the returned Disposable so pauseGiftDownload can cancel it. The success
 * callback stores the parsed tree in the giftlist field. It hands the tree to the listener, after
 * passing it through GiftUtils.getCheckLocalFiles, only when the server flags isUpdate as 1.
 * Failures are only logged, so the listener hears nothing on error.
 */
package com.tellaro.buddhas.tools;

import android.app.Activity;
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

public class GiftListLoader {
    private static final String TAG = "GiftListLoader";

    /**
     * Handle of the pending request; it is null before the first start and after a pause. A second
     * start before a pause replaces it, so a pause then cancels only the latest request.
     */
    Disposable mDisposable = null;
    OnGiftListListener listener = null;
    /**
     * Result of the most recent reply. It is replaced with a fresh list at the start of each
     * success callback, so after a parse error it holds only the groups built before the failure.
     */
    List<GiftGroupData> giftlist = null;
    /**
     * Its Application must be the App subclass, because startGiftDownload casts it; it is also
     * passed to GiftUtils.getCheckLocalFiles.
     */
    Activity mActivity = null;

    public interface OnGiftListListener {
        /**
         * Called at most once per reply, and only when isUpdate is 1, with the server's version
         * string and the checked group list.
         */
        void onGiftListener(String version, List<GiftGroupData> giftList);
    }

    public GiftListLoader(Activity activity) {
        mActivity = activity;
    }

    public void setOnGiftListener(OnGiftListListener listener) {
        this.listener = listener;
    }

    public void startGiftDownload() {
        final JSONObject json = new JSONObject();
        App app = (App) mActivity.getApplication();

        // A failure to build the body is printed and ignored; the request is still sent with
        // whatever the object holds.
        try {
            json.put("giftVersion", app.getGiftVersionData());
        } catch (Exception e) {
            e.printStackTrace();
        }

        mDisposable = HttpRequest.getInstance().executePost(false, "/api.php?c=Gift&a=gListNew", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errorCode, String message, String data) {
                LogUtils.logI(TAG, "onHttpSuccess errorCode: " + errorCode + " message: " + message + " json: " + json + " data: " + data);

                giftlist = new ArrayList<>();

                // These defaults stand when errorCode is non-zero or data is empty, and isUpdate 0
                // later suppresses the listener.
                String version = "";
                int isUpdate = 0;

                try {
                    if (errorCode == 0) {
                        if (TextUtils.isEmpty(data) == false) {
                            JSONObject jsonObject = new JSONObject(data);

                            version = RegHelper.getJSONString(jsonObject, "version");
                            isUpdate = RegHelper.getJSONInt(jsonObject, "isUpdate");

                            // Only an isUpdate of 1 carries a catalogue; any other value leaves
                            // giftlist empty. For example, a reply with isUpdate 0 logs a size of
                            // 0 and calls no listener.
                            if (isUpdate == 1) {
                                JSONArray giftArray = new JSONArray(RegHelper.getJSONArrayText(jsonObject, "giftList"));

                                for (int idx = 0; idx < giftArray.length(); idx++) {
                                    JSONObject finalJsonObject = giftArray.getJSONObject(idx);

                                    int cateid = RegHelper.getJSONInt(finalJsonObject, "cateid");
                                    String name = RegHelper.getJSONString(finalJsonObject, "name");

                                    JSONArray listArray = new JSONArray(RegHelper.getJSONArrayText(finalJsonObject, "list"));

                                    // This local list shadows the giftlist field inside this loop,
                                    // which is why the group is added through
                                    // GiftListLoader.this.giftlist below.
                                    List<GiftChildData> giftlist = new ArrayList<>();

                                    for (int idx2 = 0; idx2 < listArray.length(); idx2++) {
                                        JSONObject listObject = listArray.getJSONObject(idx2);

                                        int id = RegHelper.getJSONInt(listObject, "id");
                                        String listname = RegHelper.getJSONString(listObject, "name");
                                        String listface = RegHelper.getJSONString(listObject, "face");
                                        int price = RegHelper.getJSONInt(listObject, "price");
                                        int is_animate = RegHelper.getJSONInt(listObject, "is_animate");
                                        int is_online = RegHelper.getJSONInt(listObject, "is_online");
                                        String multiple = RegHelper.getJSONString(listObject, "multiple");
                                        String desccontent = RegHelper.getJSONString(listObject, "desccontent");
                                        String animate_type = RegHelper.getJSONString(listObject, "animate_type");
                                        String animate_file = RegHelper.getJSONString(listObject, "animate_file");
                                        String animate_file_h = RegHelper.getJSONString(listObject, "animate_file_h");
                                        int corner_mark = RegHelper.getJSONInt(listObject, "corner_mark");

                                        JSONArray liansongArray = new JSONArray(RegHelper.getJSONArrayText(listObject, "liansong"));

                                        List<GiftThirdData> gifttlist = new ArrayList<>();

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

                                        // The trailing 0 is a fixed value for the last constructor
                                        // argument. The package loader uses a longer constructor
                                        // that also takes a count and an end time.
                                        giftlist.add(new GiftChildData(id, listname, listface, price, is_animate, is_online, multiple, desccontent, animate_type, animate_file, animate_file_h, corner_mark, gifttlist, 0));
                                    }

                                    GiftListLoader.this.giftlist.add(new GiftGroupData(cateid, name, giftlist));
                                }
                            }
                        }
                    }

                    // This separate try catches an exception from getCheckLocalFiles or from the
                    // listener and logs it here instead of letting it escape. It is reached even
                    // when nothing was parsed.
                    try {
                        LogUtils.e("onHttpSuccess gift", "isUpdate: " + isUpdate + " giftlist: " + GiftListLoader.this.giftlist.size() + " version " + version);

                        if (GiftListLoader.this.listener != null) {
                            if (isUpdate == 1) {
                                GiftListLoader.this.listener.onGiftListener(version, GiftUtils.getCheckLocalFiles(mActivity, GiftListLoader.this.giftlist));
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.logE(TAG, "onHttpSuccess json exception. " + e.getMessage());
                    }
                } catch (Exception e) {
                    LogUtils.logE(TAG, "onHttpSuccess json exception. " + e.getMessage());
                }
            }

            @Override
            public void onHttpFail(int errorCode, String message) {
                // The failure is only logged with the request body; no listener call is made, so
                // callers get no signal of failure.
                LogUtils.logE(TAG, "onHttpFail errorCode: " + errorCode + " message: " + message + " json: " + json);
            }
        });
    }

    /**
     * Cancels the pending request through its Disposable and clears the handle, so a repeated call
     * does nothing; startGiftDownload may be called again afterwards.
     */
    public void pauseGiftDownload() {
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }
}
