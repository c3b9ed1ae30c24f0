package com.tellaro.buddhas.jobs;

import static com.tellaro.buddhas.jobs.TempleJobsTest.shown;
import static com.tellaro.buddhas.jobs.TempleJobsTest.untilShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;
import com.tellaro.buddhas.App;
import com.tellaro.buddhas.MainActivity;
import com.tellaro.buddhas.MusicService;
import com.tellaro.buddhas.Jobs;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.pages.DetailsFigurePage;
import com.tellaro.buddhas.pages.DetailsVideoPage;
import com.tellaro.buddhas.pages.FigureIntroducePage;
import com.tellaro.buddhas.pages.ListAudioPage;
import com.tellaro.buddhas.pages.MusicPlayerPage;
import com.tellaro.buddhas.pages.ListScripturePage;
import com.tellaro.buddhas.pages.MyEnshrinePage;
import com.tellaro.buddhas.pages.ScriptureArticlePage;
import com.tellaro.buddhas.tools.ASDownBean;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.pages.SearchResourcesPage;
import com.tellaro.stubserver.StubServer;
import java.util.Collections;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Jobs 62-67: the study library, each as the user does it against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {
    StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void job62_browseScripturesAndSearchTheLibrary() {
        Jobs.login();
        ListScripturePage list = Jobs.open(ListScripturePage.class, new Intent().putExtra("cateid", 104).putExtra("title", "大乘经典"));
        untilShown(list, "金刚般若波罗蜜经");
        SearchResourcesPage search = Jobs.open(SearchResourcesPage.class, null);
        ((EditText) search.findViewById(R.id.wordsText)).setText("心经");
        search.findViewById(R.id.searchText).performClick();
        untilShown(search, "心经讲解第一讲");
    }

    @Test
    public void job63_readAScriptureOnlineAndCollectIt() {
        Jobs.login();
        ScriptureArticlePage page = Jobs.open(ScriptureArticlePage.class, new Intent().putExtra("jingwen_id", 1));
        untilShown(page, "如是我闻");
        page.findViewById(R.id.enshrineLayout).performClick();
        Jobs.until(() -> server.getStore().find("collects", "type_id", "1") != null);
        assertEquals(4, server.getStore().find("collects", "type_id", "1").optInt("type"));
    }

    @Test
    public void job64_watchATeachingVideo() {
        Jobs.login();
        DetailsVideoPage page = Jobs.open(DetailsVideoPage.class, new Intent().putExtra("vid", 1));
        untilShown(page, "讲解心经大意。");
        page.findViewById(R.id.enshrineLayout).performClick();
        Jobs.until(() -> server.getStore().find("collects", "type", 2) != null);
        assertNotNull(server.getStore().find("collects", "type", 2));
    }

    @Test
    public void job65_listenToAudioInTheBackgroundPlayer() {
        App app = (App) RuntimeEnvironment.getApplication();
        app.saveAppVersionName(App.getVersionName());
        app.setFirstStart(false);
        // Android hands MainActivity the music service's binder when it binds it; the device can play the stream.
        Intent bind = new Intent(app, MusicService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                Robolectric.buildService(MusicService.class, bind).create().get().onBind(bind));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300000, 0));
        Jobs.login();
        Jobs.open(MainActivity.class, null);

        ListAudioPage list = Jobs.open(ListAudioPage.class, new Intent().putExtra("cateid", 103).putExtra("title", "梵呗音频"));
        untilShown(list, "大悲咒梵唱");
        // A tap on the row hands the player the tab's list, as FragmentAudioView.setSongPlayer does.
        ASDownBean row = new ASDownBean();
        row.file_id = "1";
        row.file_name = "大悲咒梵唱";
        AppUtils.MusicPlayTo(list, Collections.singletonList(row), "1", 0, 2);
        Intent play = Jobs.started(list);
        assertEquals(MusicPlayerPage.class.getName(), play.getComponent().getClassName());
        MusicPlayerPage player = Jobs.open(MusicPlayerPage.class, play);
        untilShown(player, "印光大师");
        assertTrue(shown(player).contains("05:00"));
        player.findViewById(R.id.enshrineLayout).performClick();
        Jobs.until(() -> server.getStore().find("collects", "type", 3) != null);
        assertNotNull(server.getStore().find("collects", "type", 3));
    }

    @Test
    public void job66_openAMastersPageAndProfile() {
        Jobs.login();
        DetailsFigurePage page = Jobs.open(DetailsFigurePage.class, new Intent().putExtra("id", 1));
        untilShown(page, "印光大师");
        FigureIntroducePage intro = Jobs.open(FigureIntroducePage.class, new Intent().putExtra("id", 1));
        untilShown(intro, "净土宗第十三祖");
    }

    @Test
    public void job67_favouritesListWhatIsCollected() throws Exception {
        Jobs.login();
        server.getStore().insert("collects", new JSONObject().put("userid", "1").put("type", 1).put("type_id", "1"));
        MyEnshrinePage page = Jobs.open(MyEnshrinePage.class, null);
        untilShown(page, "祖师大德");
        untilShown(page, "印光大师");
    }
}
