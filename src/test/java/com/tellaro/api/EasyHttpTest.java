package com.tellaro.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.tellaro.api.callback.SimpleCallBack;
import com.tellaro.api.encrypt.GatewayUtils;
import com.tellaro.api.exception.ApiException;
import com.tellaro.api.model.ApiResult;
import com.tellaro.stubserver.StubServer;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A safejson request through EasyHttp against the stand-in server. (EasyHttp's interceptors are
 * left as they are: HttpRequestTest runs with those SDKInitConfig registers.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EasyHttpTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void safeJsonRequestRoundTrips() throws Exception {
        JSONObject params = new JSONObject().put("phonenumber", "13800000001").put("password", "123456");
        String body = new JSONObject().put("safejson", GatewayUtils.jsonEncryption(params.toString())).toString();
        final AtomicReference<ApiResult<String>> result = new AtomicReference<>();
        EasyHttp.post("/api.php?c=User&a=login").baseUrl(server.getBaseUrl()).upJson(body)
                .execute(new SimpleCallBack<String>() {
                    @Override
                    public void onSuccess(ApiResult<String> apiResult) {
                        result.set(apiResult);
                    }

                    @Override
                    public void onError(ApiException e) {
                        throw new AssertionError(e.getCode() + " " + e.getMessage());
                    }
                });
        for (long end = System.currentTimeMillis() + 10000; result.get() == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertNotNull(result.get());
        assertEquals(0, result.get().getError_code());
        JSONObject user = server.getStore().find("users", "phone", "13800000001");
        assertEquals(user.getString("token"), new JSONObject(result.get().getData()).getString("token"));
        List<JSONObject> received = server.getReceived();
        assertEquals("13800000001", received.get(received.size() - 1).getJSONObject("params").getString("phonenumber"));
    }
}
