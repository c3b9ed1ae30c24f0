package com.tellaro.buddhas.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;
import com.tellaro.buddhas.Jobs;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.pages.UseInfoPage;
import com.tellaro.stubserver.StubServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Section C of jobs.md: profile and people. */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest {
    StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    JSONObject user(int userid) {
        return server.getStore().find("users", "userid", userid);
    }

    /** Job 14: the profile page shows what the server holds; choosing a sex stores it. */
    @Test
    public void editProfile() throws Exception {
        Jobs.login();
        UseInfoPage page = Jobs.open(UseInfoPage.class, null);
        Jobs.until(() -> "观禅0001".equals(((TextView) page.findViewById(R.id.nicknameEdit)).getText().toString()));
        page.findViewById(R.id.vUserSex).performClick();
        Dialog sex = ShadowDialog.getLatestDialog();
        sex.findViewById(R.id.imgSelectGril).performClick();
        sex.findViewById(R.id.saveImage).performClick();
        Jobs.until(() -> user(1).optInt("sex") == 2);
        assertEquals("女", ((TextView) page.findViewById(R.id.txtUserSex)).getText().toString());
    }
}
