/*
 * Runs topic, news and charity flows in Robolectric, with a fresh StubServer per test. Fragment
 * pages are put into a plain FragmentActivity by host(), and the tests then work on the fragment's
 * view. Rows come from list adapters through firstRow() and row(): these wait until enough rows
 * exist, then build the row view with getView. Clicks on these views start activities, which are
 * read back with Jobs.started and opened with Jobs.open. Results are checked both in the shown
 * text and in the store.
 */
package com.tellaro.buddhas.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewParent;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.tellaro.buddhas.Jobs;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.pages.FragmentGoodGold;
import com.tellaro.buddhas.pages.FragmentSpecial;
import com.tellaro.buddhas.pages.GoodGoldApplyPage;
import com.tellaro.buddhas.pages.GoodGoldAixinPage;
import com.tellaro.buddhas.pages.GoodGoldItemPage;
import com.tellaro.buddhas.pages.GoodGoldTotalPage;
import com.tellaro.buddhas.pages.SpecialSearchPage;
import com.tellaro.buddhas.pages.SpecialTwoDetailsPage;
import com.tellaro.buddhas.pages.SpecialOneDetailsPage;
import com.tellaro.buddhas.pages.SpecialOnePage;
import com.tellaro.stubserver.StubServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Topics, news and charity. Their host FragmentSecondView1 has no entry point,
 * so each page is shown as that host's pager would show it: added to an activity and made visible.
 */
@RunWith(RobolectricTestRunner.class)
public class TopicsCharityJobsTest {
    StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @SuppressWarnings("deprecation")
    static FragmentActivity host(Fragment page) {
        // setup().visible() brings the activity to a visible state before the fragment is added.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().visible().get();
        // commitNow adds the fragment at once, so callers can use getView() on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // setUserVisibleHint is deprecated, hence the SuppressWarnings on this method.
        page.setUserVisibleHint(true);
        return host;
    }

    /** The first row under the list's headers, once the server's rows arrived. */
    static View firstRow(ListView list) {
        // The count must exceed the header count so that at least one data row exists. getView is
        // called with no recycled view, so the returned row is a new view built by the adapter,
        // not one of the list's children.
        Jobs.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
        return list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
    }

    /** Row i of the list as its adapter makes it, once the list holds more than i rows. */
    static View row(AdapterView<?> list, int i) {
        // For example, row(list, 9) waits for at least 10 rows and returns the tenth.
        Jobs.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > i);
        Adapter adapter = list.getAdapter();
        return adapter.getView(i, null, list);
    }

    /** A topic from the topics page, one of its videos, and a comment under it. */
    @Test
    public void topicVideoAndComment() throws Exception {
        Jobs.login();
        FragmentSpecial topics = FragmentSpecial.newInstance(0);
        FragmentActivity host = host(topics);
        ListView list = topics.getView().findViewById(R.id.listView);
        View topic = firstRow(list);
        // The first topic row must carry the lesson title, and the list as a whole must also show
        // the news title.
        assertTrue(Jobs.shown(list), Jobs.shown(topic).contains("跟随法师学习禅修"));
        assertTrue(Jobs.shown(list).contains("寺院冬季禅七开始报名"));
        topic.performClick();
        SpecialOnePage videos = Jobs.open(SpecialOnePage.class, Jobs.started(host));
        View video = row(videos.findViewById(R.id.wrapGridView), 0);
        assertTrue(Jobs.shown(video).contains("第一课 调身调息"));
        video.performClick();
        // The video detail opens from the Intent the video row started, and the lesson title must
        // appear in both the scroll area and the values layout.
        SpecialOneDetailsPage details = Jobs.open(SpecialOneDetailsPage.class, Jobs.started(videos));
        Jobs.until(() -> Jobs.shown(details.getWindow().getDecorView()).contains("第一课 调身调息"));
        assertTrue(Jobs.shown(details.findViewById(R.id.scrollView)).contains("第一课 调身调息"));
        assertTrue(Jobs.shown(details.findViewById(R.id.valuesLayout)).contains("第一课 调身调息"));
        View input = details.findViewById(R.id.inputMsgLayout);
        ((EditText) input.findViewById(R.id.inputMsgEdit)).setText("随喜法师");
        input.findViewById(R.id.sendText).performClick();
        Jobs.until(() -> server.getStore().find("zhuanti_comments", "content", "随喜法师") != null);
        Jobs.until(() -> Jobs.shown(details.findViewById(R.id.commentsLayout)).contains("随喜法师"));
        JSONObject comment = server.getStore().find("zhuanti_comments", "content", "随喜法师");
        // The stored comment ties back to topic 1 and video 1, the first topic and first video
        // clicked above.
        assertEquals(1, comment.getInt("zhuanti_id"));
        assertEquals(1, comment.getInt("item_id"));
    }

    /** The fullscreen button of a topic video not yet started opens fullscreen, and a second tap leaves it. */
    @Test
    public void topicVideoFullscreenAndBack() {
        SpecialOneDetailsPage details = Jobs.open(SpecialOneDetailsPage.class,
                new Intent().putExtra("zhuanti_id", 1).putExtra("id", 1));
        View player = details.findViewById(R.id.videoplayerStandard);
        Jobs.until(() -> player.getVisibility() == View.VISIBLE);
        ViewParent inPage = player.getParent();
        player.findViewById(R.id.fullscreen).performClick();
        // Fullscreen moves the player view itself into the page's content view, and the second tap
        // must put it back under its original parent.
        assertEquals(details.findViewById(android.R.id.content), player.getParent());
        player.findViewById(R.id.fullscreen).performClick();
        assertEquals(inPage, player.getParent());
    }

    /** A news item from the topics page's news opens with its text. */
    @Test
    public void readTheNews() {
        FragmentSpecial topics = FragmentSpecial.newInstance(0);
        FragmentActivity host = host(topics);
        firstRow(topics.getView().findViewById(R.id.listView));
        // firstRow is called only to wait until the topics list has loaded. The news row is then
        // taken from wrapListview.
        row(topics.getView().findViewById(R.id.wrapListview), 0).performClick();
        Intent news = Jobs.started(host);
        // The news Intent must carry zhuanti_id 0, the value given to newInstance above.
        assertEquals(0, news.getIntExtra("zhuanti_id", -1));
        SpecialTwoDetailsPage page = Jobs.open(SpecialTwoDetailsPage.class, news);
        View root = page.getWindow().getDecorView();
        Jobs.until(() -> Jobs.shown(root).contains("寺院冬季禅七开始报名"));
        assertTrue(Jobs.shown(root), Jobs.shown(root).contains("寺院冬季禅七开始报名"));
        View scroll = page.findViewById(R.id.scrollView);
        assertTrue(Jobs.shown(scroll.findViewById(R.id.titlesLayout)).contains("寺院冬季禅七开始报名"));
        // The comments header must contain 条评论, and the input bar must offer 发送.
        assertTrue(Jobs.shown(scroll.findViewById(R.id.commentsLayout)).contains("条评论"));
        assertTrue(Jobs.shown(page.findViewById(R.id.inputMsgLayout)).contains("发送"));
    }

    /** A charity project from the list opens with its details. */
    @Test
    public void charityProjectDetails() {
        FragmentGoodGold charity = FragmentGoodGold.newInstance();
        FragmentActivity host = host(charity);
        ListView list = charity.getView().findViewById(R.id.listView);
        View project = firstRow(list);
        assertTrue(Jobs.shown(project), Jobs.shown(project).contains("山区助学"));
        // The click goes to itemLayout inside the row rather than to the row, and the detail must
        // show the project's text and 爱心值.
        project.findViewById(R.id.itemLayout).performClick();
        GoodGoldItemPage page = Jobs.open(GoodGoldItemPage.class, Jobs.started(host));
        View root = page.getWindow().getDecorView();
        Jobs.until(() -> Jobs.shown(root).contains("为山区学子送去冬衣"));
        assertTrue(Jobs.shown(root), Jobs.shown(root).contains("为山区学子送去冬衣"));
        assertTrue(Jobs.shown(page.findViewById(R.id.detailLayout)).contains("爱心值"));
        page.findViewById(R.id.aixinFrame).findViewById(R.id.aiRecordText).performClick();
        // Only the started Intent's class is checked; the love-record page is not opened.
        assertEquals(GoodGoldAixinPage.class.getName(), Jobs.started(page).getComponent().getClassName());
    }

    /** The love-value link of a project opens the explanation page the server gives for it. */
    @Test
    public void loveValueExplanation() throws Exception {
        // The URL is put on charity 1 before the fragment loads, so the list row carries it. The
        // started Intent's url extra must equal it.
        server.getStore().find("charities", "id", 1).put("aixinzhi_url", "http://127.0.0.1/aixinzhi.html");
        FragmentGoodGold charity = FragmentGoodGold.newInstance();
        FragmentActivity host = host(charity);
        firstRow(charity.getView().findViewById(R.id.listView)).findViewById(R.id.aixinMsgText).performClick();
        assertEquals("http://127.0.0.1/aixinzhi.html", Jobs.started(host).getStringExtra("url"));
    }

    /** The fund's account shows what the user gave in all. */
    @Test
    public void charityAccount() {
        // Logs in the second account, which is also the one the temple tests use.
        Jobs.login("13800000301", "123456");
        GoodGoldTotalPage page = Jobs.open(GoodGoldTotalPage.class, null);
        View root = page.getWindow().getDecorView();
        Jobs.until(() -> Jobs.shown(root).contains("您已成功激活善金500元"));
        assertTrue(Jobs.shown(root), Jobs.shown(root).contains("您已成功激活善金500元"));
        // The frame's texts must read in order around the "|" that Jobs.shown puts between them.
        assertTrue(Jobs.shown(page.findViewById(R.id.detailFrame)).contains("您已成功激活善金500元|更多"));
        page.findViewById(R.id.detailFrame).findViewById(R.id.moreText).performClick();
        Dialog mine = ShadowDialog.getLatestDialog();
        // The more link opens a dialog, and the test waits for its title to show.
        Jobs.until(() -> Jobs.shown(mine.getWindow().getDecorView()).contains("我的善金明细"));
    }

    /** Applying for help from the charity page's header. */
    @Test
    public void applyForCharityFunds() {
        Jobs.login();
        FragmentGoodGold charity = FragmentGoodGold.newInstance();
        FragmentActivity host = host(charity);
        ListView list = charity.getView().findViewById(R.id.listView);
        // promptBtn lives in the list's header, so the test waits until a header is added.
        Jobs.until(() -> list.getHeaderViewsCount() > 0);
        charity.getView().findViewById(R.id.promptBtn).performClick();
        Intent apply = Jobs.started(host);
        GoodGoldApplyPage page = Jobs.open(GoodGoldApplyPage.class, apply);
        ((EditText) page.findViewById(R.id.nameEdit)).setText("李四");
        ((EditText) page.findViewById(R.id.mobileEdit)).setText("13900000001");
        ((EditText) page.findViewById(R.id.inputEdit)).setText("家中老人重病，申请帮助");
        page.findViewById(R.id.commitBttn).performClick();
        Jobs.until(page::isFinishing);
        // The applicant's phone is stored in the "phone" column of charity_applies.
        assertEquals("13900000001", server.getStore().find("charity_applies", "name", "李四").optString("phone"));
    }

    /** Searching the topics' masters, then pulling up for more, lists each master once. */
    @Test
    public void searchTheMastersAndLoadMore() throws Exception {
        // Twelve masters share son_cateid 1 and the name prefix 法师, so the search matches all of
        // them.
        for (int i = 1; i <= 12; i++) {
            server.getStore().insert("zhuanti_anchors", new JSONObject().put("anchorid", i).put("son_cateid", 1)
                    .put("anchor_name", "法师" + i).put("content", "讲经").put("picurl", ""));
        }
        SpecialSearchPage page = Jobs.open(SpecialSearchPage.class, null);
        ((EditText) page.findViewById(R.id.wordsEdit)).setText("法师");
        page.findViewById(R.id.searchText).performClick();
        ListView list = page.findViewById(R.id.listView);
        // The test waits for at least 10 rows and scrolls to the tenth before pulling up for more.
        row(list, 9);
        list.setSelection(9);
        Jobs.idle(100);
        Jobs.pullUp(page.findViewById(R.id.refreshLayout));
        row(list, 10);
        Jobs.idle(500);
        // Exactly 12 shows that loading more added the remaining masters with no repeats. The 500
        // ms idle first gives any further load time to finish.
        assertEquals(12, list.getAdapter().getCount());
    }
}
