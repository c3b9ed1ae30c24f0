/*
 * Stand-in for the Alipay payment SDK's PayTask (com.alipay.sdk.app). The real task opens the
 * Alipay app or web cashier and returns how the payment ended. Payment is a service that is not
 * rebuilt here: this stand-in never pays. Every payV2 call answers that the user cancelled
 * (resultStatus 6001). It has no method to set another answer: only a test's own code, reaching
 * nextStatus by reflection, sets the answer of the next call.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static final String CANCELLED = "6001";
    /** The resultStatus of the next payV2 call, once; null answers cancelled. */
    private static String nextStatus = null;

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * Answers with the keys of the real SDK: resultStatus, result and memo.
     */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        String status;
        synchronized (PayTask.class) {
            status = nextStatus != null ? nextStatus : CANCELLED;
            nextStatus = null;
        }
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", status);
        result.put("result", "");
        result.put("memo", CANCELLED.equals(status) ? "用户取消" : "");
        return result;
    }
}
