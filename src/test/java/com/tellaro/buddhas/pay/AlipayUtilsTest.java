/*
 * Drives AlipayUtils.payV2 from a bare Activity with PayTask's static nextStatus set by
 * reflection, then records which AlipayListener callback fires first. Each pay call clears the
 * record, so one test can check several status answers in turn.
 */
package com.tellaro.buddhas.pay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.tellaro.buddhas.Jobs;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** How the voucher page learns the end of an Alipay payment. */
@RunWith(RobolectricTestRunner.class)
public class AlipayUtilsTest {
    /**
     * Each callback appends its name, and pay reads the first entry.
     */
    private final List<String> calls = new ArrayList<String>();

    private final AlipayUtils.AlipayListener listener = new AlipayUtils.AlipayListener() {
        public void onSuccess(String msg) { calls.add("success"); }
        public void onVerification(String msg) { calls.add("verification"); }
        public void onFail(String msg) { calls.add("fail"); }
        public void onCancel(String msg) { calls.add("cancel"); }
    };

    private String pay(String answer) throws Exception {
        calls.clear();
        if (answer != null) {
            // nextStatus is a static field, so it is set with a null target. A null answer leaves
            // whatever an earlier call set in place.
            Field next = PayTask.class.getDeclaredField("nextStatus");
            next.setAccessible(true);
            next.set(null, answer);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlipayUtils.newInstance(activity, listener).payV2("order");
        // Waits until some callback has been recorded.
        Jobs.until(() -> !calls.isEmpty());
        // If no callback arrived, null is returned, and the assertEquals comparing it fails.
        return calls.isEmpty() ? null : calls.get(0);
    }

    @Test
    public void resultStatusPicksTheCallback() throws Exception {
        // pay(null) runs first because later calls leave nextStatus set. It is the only call that
        // sees the field before this test changes it.
        assertEquals("cancel", pay(null));
        assertEquals("success", pay("9000"));
        assertEquals("verification", pay("8000"));
        assertEquals("fail", pay("4000"));
    }
}
