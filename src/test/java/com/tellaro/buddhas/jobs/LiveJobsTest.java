package com.tellaro.buddhas.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;
import com.tellaro.buddhas.dialog.CurrencyDialog;
import com.tellaro.buddhas.pages.VoucherCenterPage;
import com.tellaro.buddhas.Jobs;
import com.tellaro.buddhas.MainActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.tencent.LivePublishActivity;
import com.tellaro.stubserver.StubServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Section D of jobs.md: live streaming. */
@RunWith(RobolectricTestRunner.class)
public class LiveJobsTest {
    StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Job 22: the anchor taps the live button, passes the server's gate, names the room and goes live. */
    @Test
    public void anchorGoesLive() throws Exception {
        Jobs.login("13800000201", "123456");
        MainActivity main = Jobs.open(MainActivity.class, null);
        main.findViewById(R.id.pushImage).performClick();
        Jobs.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = Jobs.started(main);
        assertEquals(LivePublishActivity.class.getName(), next.getComponent().getClassName());

        LivePublishActivity publish = Jobs.open(LivePublishActivity.class, next);
        ((EditText) publish.findViewById(R.id.setTitleEdit)).setText("晨课共修");
        publish.findViewById(R.id.setPublishText).performClick();
        Jobs.until(() -> room() != null && room().optInt("status") == 1);
        JSONObject room = room();
        assertEquals("晨课共修", room.optString("name"));
    }

    /** The gate: an anchor whose membership ran out is sent to the membership centre, not into a room. */
    @Test
    public void expiredMembershipKeepsTheAnchorOffTheAir() throws Exception {
        server.getStore().find("users", "userid", 201).put("live_vip_end", "2020-01-01");
        Jobs.login("13800000201", "123456");
        MainActivity main = Jobs.open(MainActivity.class, null);
        main.findViewById(R.id.pushImage).performClick();
        Jobs.until(() -> ShadowDialog.getLatestDialog() instanceof CurrencyDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("开通会员后才能直播", ((TextView) dialog.findViewById(R.id.messageText)).getText().toString());
        dialog.findViewById(R.id.positiveButton).performClick();
        Intent next = Jobs.started(main);
        assertEquals(VoucherCenterPage.class.getName(), next.getComponent().getClassName());
        assertEquals(10, next.getIntExtra("fromtype", 0));
        assertNull(room());
    }

    JSONObject room() {
        return server.getStore().find("live_rooms", "uid", 201);
    }
}
