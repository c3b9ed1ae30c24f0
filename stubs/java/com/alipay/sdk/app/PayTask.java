/*
 * Stand-in for the Alipay payment SDK's PayTask (com.alipay.sdk.app). The real task opens the
 * Alipay app or web cashier and returns how the payment ended. Payment is a service that is not
 * rebuilt here: this stand-in never pays. Every payV2 call answers that the user cancelled
 * (resultStatus 6001), unless a test has set another answer with answerNextForTest.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static final String CANCELLED = "6001";
    private static String nextStatus = null;

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * For tests only: the resultStatus that the next payV2 call answers, once.
     */
    public static synchronized void answerNextForTest(String resultStatus) {
        nextStatus = resultStatus;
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
