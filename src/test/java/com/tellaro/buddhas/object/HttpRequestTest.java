/*
 * Exercises HttpRequest.executePost end to end: each test posts through the HttpRequest singleton,
 * waits for the listener to be called, and then compares what the listener got with what the
 * server recorded. One StubServer serves the whole class, so its received list grows across tests,
 * and checks read only its newest entry or count relative to a snapshot. SDK initialisation runs
 * again before each test, so every post follows the same setup.
 */
package com.tellaro.buddhas.object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tellaro.buddhas.SDKInitConfig;
import com.tellaro.stubserver.StubServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * HttpRequest.executePost as the pages call it, through EasyHttp set up by SDKInitConfig, against
 * the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    /**
     * Shared by every test in the class; nothing resets its store or its received list between
     * tests.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        SDKInitConfig.getInstance().initSDKConfig();
    }

    /** What reached the listener: code, message and data (null after onHttpFail). */
    static class Reply implements OnHttpResultListener {
        /**
         * Boxed so that null means no callback has arrived yet; post polls on that.
         */
        Integer code;
        String message;
        String data;
        boolean failed;

        @Override
        public void onHttpSuccess(int api_code, String message, String result) {
            code = api_code;
            this.message = message;
            data = result;
        }

        @Override
        public void onHttpFail(int api_code, String message) {
            code = api_code;
            this.message = message;
            failed = true;
        }
    }

    private static Reply post(boolean isSafe, String url, JSONObject params) throws Exception {
        Reply reply = new Reply();
        HttpRequest.getInstance().executePost(isSafe, url, params, reply);
        // Polls for at most 10 seconds. Idling the main looper runs callbacks posted to it, and
        // the short sleep gives the request thread time. On timeout, code is still null and the
        // caller's assertions fail.
        for (long end = System.currentTimeMillis() + 10000; reply.code == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return reply;
    }

    private static JSONObject lastReceived() {
        List<JSONObject> received = server.getReceived();
        // The newest request the server got; throws IndexOutOfBoundsException when it got none.
        return received.get(received.size() - 1);
    }

    @Test
    public void successReachesListenerSignedAndTimestamped() throws Exception {
        Reply reply = post(false, "/api.php?c=Appset&a=versionUpdate", new JSONObject().put("phonetype", 2));

        assertEquals(Integer.valueOf(0), reply.code);
        assertEquals("成功", reply.message);
        assertEquals("2.3.8", new JSONObject(reply.data).getString("version"));
        // the server checks the sign: a wrong one would have given 100010105
        JSONObject signed = lastReceived().getJSONObject("signed");
        assertTrue(signed.has("sign"));
        // The timestamp must be in milliseconds and within a minute of the test's clock.
        assertTrue(Math.abs(System.currentTimeMillis() - signed.getLong("timestamp")) < 60000);
    }

    @Test
    public void safeRequestRoundTripsThroughGatewayUtils() throws Exception {
        Reply reply = post(true, "/api.php?c=User&a=login",
                new JSONObject().put("phonenumber", "13800000001").put("password", "123456"));

        assertEquals(Integer.valueOf(0), reply.code);
        JSONObject user = server.getStore().find("users", "phone", "13800000001");
        // The token in the reply must be the one stored for the phone number that logged in.
        assertEquals(user.getString("token"), new JSONObject(reply.data).getString("token"));
        JSONObject received = lastReceived();
        // With isSafe true, the body arrives as safejson in the signed part, while the server's
        // record of the params still holds the phone number sent.
        assertTrue(received.getJSONObject("signed").has("safejson"));
        assertEquals("13800000001", received.getJSONObject("params").getString("phonenumber"));
    }

    @Test
    public void serverErrorReachesOnHttpFail() throws Exception {
        // An unknown path with null params: the 404 must arrive through onHttpFail, not
        // onHttpSuccess.
        Reply reply = post(false, "/api.php?c=Nowhere&a=none", null);

        assertTrue(reply.failed);
        assertEquals(Integer.valueOf(404), reply.code);
    }

    @Test
    public void loggedInElsewhereTakesTheExpiryPath() throws Exception {
        JSONObject login = new JSONObject().put("phonenumber", "13800000001").put("password", "123456");
        // The token from the first login; the test then logs in again, so this token is no longer
        // the newest one.
        String oldToken = new JSONObject(post(true, "/api.php?c=User&a=login", login).data).getString("token");
        post(true, "/api.php?c=User&a=login", login);
        // The snapshot is taken after both logins, so the +2 below counts only the sends of the
        // startAd request.
        int before = server.getReceived().size();

        Reply reply = post(false, "/api.php?c=Index&a=startAd", new JSONObject().put("userid", 1).put("token", oldToken));

        // HttpTokenInterceptor sends it once more and turns the 450 into an HTTP error
        assertTrue(reply.failed);
        assertEquals(Integer.valueOf(450), reply.code);
        assertEquals(before + 2, server.getReceived().size());
    }
}
