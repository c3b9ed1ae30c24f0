package com.tellaro.buddhas.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

/**
 * Pays an order that the server signed through the Alipay SDK and tells the listener how it
 * ended, on the main thread.
 */
public class AlipayUtils {
    /**
     * Alipay's resultStatus codes: paid, paid but still being confirmed, cancelled by the user.
     * Anything else is a failure.
     */
    private static final String STATUS_SUCCESS = "9000";
    private static final String STATUS_CONFIRMING = "8000";
    private static final String STATUS_CANCEL = "6001";

    public interface AlipayListener {
        void onSuccess(String msg);

        void onVerification(String msg);

        void onFail(String msg);

        void onCancel(String msg);
    }

    private final Activity activity;
    private final AlipayListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private AlipayUtils(Activity activity, AlipayListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public static AlipayUtils newInstance(Activity activity, AlipayListener listener) {
        return new AlipayUtils(activity, listener);
    }

    /**
     * orderInfo is the signed order string from the server. The SDK call blocks, so it runs on
     * its own thread.
     */
    public void payV2(final String orderInfo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PayTask task = new PayTask(activity);
                final Map<String, String> result = task.payV2(orderInfo, true);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onResult(result.get("resultStatus"));
                    }
                });
            }
        }).start();
    }

    private void onResult(String resultStatus) {
        if (listener == null) {
            return;
        }
        if (STATUS_SUCCESS.equals(resultStatus)) {
            listener.onSuccess("支付成功");
        } else if (STATUS_CONFIRMING.equals(resultStatus)) {
            listener.onVerification("支付结果确认中");
        } else if (STATUS_CANCEL.equals(resultStatus)) {
            listener.onCancel("支付已取消");
        } else {
            listener.onFail("支付失败");
        }
    }
}
