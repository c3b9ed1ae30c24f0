package com.tellaro.buddhas.pay;

import android.app.Activity;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

/**
 * Hands an order that the server signed to the WeChat app for payment. WeChat reports the result
 * to the app's WXPayEntryActivity, not here.
 */
public class WXPayUtils {
    public static WXPayUtils newInstance(Activity activity) {
        return new WXPayUtils();
    }

    /**
     * All values come from the server's order response unchanged.
     */
    public void pay(IWXAPI api, String appId, String partnerId, String prepayId, String packageValue,
                    String nonceStr, String timeStamp, String sign) {
        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        req.packageValue = packageValue;
        req.nonceStr = nonceStr;
        req.timeStamp = timeStamp;
        req.sign = sign;
        api.sendReq(req);
    }
}
