package com.tellaro.buddhas.tencent.logic;

import android.content.Context;
import android.text.TextUtils;

import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.object.Constants;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.common.LogUtils;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;

import org.json.JSONObject;

/**
 * IM login after the app's own login: fetches the user's UserSig from the app server
 * (API_TENCENT_SIGN) and logs the user into the IM SDK with it, named by username as the live
 * rooms address their members (chat, cards, link-mic). The one registered
 * IMLoginCallback hears every result until it is removed.
 */
public class TCLoginMgr {

    private static final String TAG = "TCLoginMgr";

    public interface IMLoginCallback {
        void onIMSuccess();

        void onIMFailure(int code, String desc);
    }

    private static TCLoginMgr instance;

    private Context mContext;
    private IMLoginCallback mCallback;
    /** The last UserSig fetched, and whose it is. */
    private String mUserSig;
    private String mSigUserId;
    /** Counts UserSig requests and logouts, so that a reply to an older request is ignored. */
    private volatile int mLoginSeq;

    public static synchronized TCLoginMgr getInstance() {
        if (instance == null) {
            instance = new TCLoginMgr();
        }
        return instance;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setIMLoginCallback(IMLoginCallback callback) {
        mCallback = callback;
    }

    public void removeTCLoginCallback() {
        mCallback = null;
    }

    /**
     * Logs the user in with a fresh UserSig from the server. A null user logs out.
     */
    public void setLoginUser(final UserData userData) {
        if (userData == null) {
            imLogout();
            return;
        }
        final String userId = userData.getUsername();
        final int seq = ++mLoginSeq;
        JSONObject params = new JSONObject();
        try {
            params.put("userid", userData.getUserid());
            params.put("token", userData.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(false, Constants.API_TENCENT_SIGN, params, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int resultCode, String resultMessage, String result) {
                if (seq != mLoginSeq) {
                    return;
                }
                String sig = "";
                if (resultCode == 0) {
                    try {
                        sig = new JSONObject(result).getString("usersig");
                    } catch (Exception e) {
                        resultCode = -1;
                        resultMessage = "UserSig解析失败";
                    }
                }
                if (resultCode == 0 && !TextUtils.isEmpty(sig)) {
                    mUserSig = sig;
                    mSigUserId = userId;
                    imLogin(userId, sig);
                } else {
                    notifyFailure(resultCode == 0 ? -1 : resultCode, resultMessage);
                }
            }

            @Override
            public void onHttpFail(int resultCode, String resultMessage) {
                if (seq != mLoginSeq) {
                    return;
                }
                notifyFailure(resultCode, resultMessage);
            }
        });
    }

    /**
     * Succeeds at once when the IM SDK already holds this user, logs in again with the UserSig
     * fetched before for this user, and fetches one otherwise.
     */
    public void checkCacheAndLogin(UserData userData) {
        if (userData == null) {
            notifyFailure(-1, "用户未登录");
            return;
        }
        String userId = userData.getUsername();
        if (userId.equals(V2TIMManager.getInstance().getLoginUser())) {
            if (mCallback != null) mCallback.onIMSuccess();
        } else if (userId.equals(mSigUserId) && !TextUtils.isEmpty(mUserSig)) {
            imLogin(userId, mUserSig);
        } else {
            setLoginUser(userData);
        }
    }

    public void imLogout() {
        mLoginSeq++;
        mUserSig = null;
        mSigUserId = null;
        if (TextUtils.isEmpty(V2TIMManager.getInstance().getLoginUser())) {
            return;
        }
        V2TIMManager.getInstance().logout(new V2TIMCallback() {
            @Override
            public void onSuccess() {
                LogUtils.i(TAG, "imLogout success");
            }

            @Override
            public void onError(int code, String desc) {
                LogUtils.e(TAG, "imLogout error " + code + " " + desc);
            }
        });
    }

    private void imLogin(String userId, String userSig) {
        V2TIMManager.getInstance().login(userId, userSig, new V2TIMCallback() {
            @Override
            public void onSuccess() {
                if (mCallback != null) mCallback.onIMSuccess();
            }

            @Override
            public void onError(int code, String desc) {
                LogUtils.e(TAG, "imLogin error " + code + " " + desc);
                // A UserSig the server no longer accepts is fetched again next time.
                mUserSig = null;
                notifyFailure(code, desc);
            }
        });
    }

    private void notifyFailure(int code, String desc) {
        if (mCallback != null) mCallback.onIMFailure(code, desc);
    }
}
