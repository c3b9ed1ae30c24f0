package com.tellaro.buddhas.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import com.tellaro.buddhas.pages.ShareVideoPage;
import com.tellaro.buddhas.pages.ShareVideoPreviewPage;
import java.io.File;
import java.time.Duration;
import androidx.recyclerview.widget.RecyclerView;
import android.app.Dialog;
import com.tellaro.buddhas.Screenshots;
import com.tellaro.buddhas.tencent.logic.LPChatRoomMgr;
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMSimpleMsgListener;
import com.tencent.imsdk.v2.V2TIMUserInfo;
import com.tellaro.buddhas.dialog.LiveFBOpenDialog;
import com.tellaro.buddhas.dialog.LiveFBStatusDialog;
import java.util.ArrayList;
import java.util.List;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import com.tellaro.buddhas.App;
import android.widget.TextView;
import com.tellaro.buddhas.dialog.CurrencyDialog;
import com.tellaro.buddhas.pages.VoucherCenterPage;
import com.tellaro.buddhas.pages.VoucherPayment;
import com.tellaro.buddhas.pages.FindReleaseDynamicPage1;
import com.tellaro.buddhas.Jobs;
import com.tellaro.buddhas.MainActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.tencent.LivePlayerActivity;
import com.tellaro.buddhas.tencent.LiveReplayActivity;
import com.tellaro.buddhas.tencent.LivesEquipmentActivity;
import android.view.View;
import com.tellaro.buddhas.tencent.LivePublishActivity;
import com.tellaro.stubserver.StubServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Live streaming. */
@RunWith(RobolectricTestRunner.class)
public class LiveJobsTest {
    StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        // The seed anchor holds no live membership (the server's gate stays in force); these tests buy it here.
        server.getStore().find("users", "userid", 201).put("live_vip_end", "2099-12-31");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The anchor taps the live button, passes the server's gate, names the room and goes live. */
    @Test
    public void anchorGoesLive() throws Exception {
        anchorLive();
        JSONObject room = room("晨课共修");
        assertEquals(201, room.optInt("uid"));
        assertEquals(1, room.optInt("status"));
    }

    /** The gate: an anchor whose membership ran out is sent to the membership centre, not into a room. */
    @Test
    public void expiredMembershipKeepsTheAnchorOffTheAir() throws Exception {
        server.getStore().find("users", "userid", 201).put("live_vip_end", "2020-01-01");
        int rooms = server.getStore().table("live_rooms").size();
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
        assertEquals(rooms, server.getStore().table("live_rooms").size());
    }

    /** Streaming from outside equipment: the page shows the push address; confirming opens the room as a viewer. */
    @Test
    public void streamFromEquipment() throws Exception {
        JSONObject room = server.getStore().find("live_rooms", "liveid", 1).put("status", 0).put("other_device", 1);
        Jobs.login("13800000201", "123456");
        Intent intent = new Intent().putExtra("room_title", "晚课共修").putExtra("user_id", 1).putExtra("user_uid", 201)
                .putExtra("user_location", "").putExtra("newlive", 0);
        LivesEquipmentActivity page = Jobs.open(LivesEquipmentActivity.class, intent);
        TextView start = page.findViewById(R.id.startText);
        start.performClick();
        Jobs.until(() -> "确认开始".equals(start.getText().toString()));
        assertEquals("rtmp://127.0.0.1/live/live_1", ((TextView) page.findViewById(R.id.urlText)).getText().toString());
        start.performClick();
        Jobs.until(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent next = Jobs.started(page);
        assertEquals(LivePlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("pusher_id", 0));
        assertEquals(1, room.optInt("status"));
    }

    /**
     * The live anchor opens the room to link-mic guests; a viewer in the room (entered from the home tab)
     * asks for a voice link, the anchor agrees in the request list, the guest joins and the anchor mixes its stream in.
     */
    @Test
    public void aViewerJoinsTheAnchorsMic() throws Exception {
        LivePublishActivity publish = anchorLive();
        Jobs.idle(1100);
        View linkSwitch = publish.findViewById(R.id.imgLinkSwitch);
        linkSwitch.performClick();
        Jobs.until(linkSwitch::isSelected);
        assertEquals(1, room("晨课共修").optInt("linkmic"));
        AnchorPhone anchorPhone = new AnchorPhone();

        Jobs.login();
        LivePlayerActivity player = enterFromHome("晨课共修");
        View linkMic = player.findViewById(R.id.playLinkMicImage);
        Jobs.until(linkMic::isShown);
        linkMic.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txtLinkVoice).performClick();
        Jobs.until(() -> server.getStore().find("link_mics", "uid", 1).has("sliveid"));
        JSONObject ask = server.getStore().find("link_mics", "uid", 1);
        assertEquals(room("晨课共修").optInt("liveid"), ask.optInt("liveid"));
        assertEquals(1, ask.optInt("mixtype"));

        publish.findViewById(R.id.linkRMenu).performClick();
        Dialog requests = ShadowDialog.getLatestDialog();
        android.widget.ListView rows = requests.findViewById(R.id.listView);
        Jobs.until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.statusBttn).performClick();
        Jobs.until(() -> anchorPhone.got(10004) != null);
        assertEquals(ask.optString("sliveid"), anchorPhone.got(10004).optString("sliveid"));
        anchorPhone.deliverTo(publish);
        Jobs.until(() -> ask.optInt("linkmic_status") == 1);
        assertEquals(View.VISIBLE, publish.findViewById(R.id.tcLinkMicPlayView).getVisibility());
    }

    /** The anchor posts a room notice from the more menu; the server stores it and the room's marquee shows it. */
    @Test
    public void anchorPostsANotice() throws Exception {
        LivePublishActivity publish = anchorLive();
        publish.findViewById(R.id.moreMenu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.noticeLayout).performClick();
        TextView send = publish.findViewById(R.id.sendTxet);
        Jobs.until(() -> "发布公告".equals(send.getText().toString()));
        ((EditText) publish.findViewById(R.id.inputMsgEdit)).setText("今晚七点共修");
        // The notice marquee slides in and out until the notice is cleared; Robolectric's emulated
        // frames would run that loop without end inside one idle, so the frames stop here.
        ShadowChoreographer.setPaused(true);
        send.performClick();
        ViewGroup marquee = publish.findViewById(R.id.marqueeLayout);
        Jobs.until(() -> marquee.getChildCount() > 0);
        assertEquals("公告: 今晚七点共修", ((TextView) marquee.getChildAt(0)).getText().toString());
        assertEquals("<span>公告: </span>今晚七点共修", room("晨课共修").optString("notice"));

        // With a notice showing, the notice dialog offers its choices, and the ranking lists a giver, in dark words on their white panels
        publish.findViewById(R.id.moreMenu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.noticeLayout).performClick();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(dark(notice.findViewById(R.id.closeNText)) && dark(notice.findViewById(R.id.newNText)) && dark(notice.findViewById(R.id.closeText)));
        notice.findViewById(R.id.closeText).performClick();
        server.getStore().insert("live_gifts", new JSONObject().put("userid", 1).put("tf_userid", 201).put("nums", 1).put("price", 10)
                .put("day", java.time.LocalDate.now().toString()));
        publish.findViewById(R.id.rankingLayout).performClick();
        Dialog ranking = ShadowDialog.getLatestDialog();
        for (int list : new int[]{R.id.dayListView, R.id.totalListView}) {
            ranking.findViewById(list == R.id.dayListView ? R.id.txtRankDay : R.id.txtRankTotal).performClick();
            android.widget.ListView rows = ranking.findViewById(list);
            Jobs.until(() -> rows.getCount() == 1);
            View row = rows.getAdapter().getView(0, null, rows);
            assertEquals("[1, 1, 观禅0001, 福币:10]", Jobs.texts(row).toString());
            assertTrue(dark(ranking.findViewById(R.id.titleText)) && dark(ranking.findViewById(R.id.txtRankDay)) && dark(ranking.findViewById(R.id.txtRankTotal))
                    && dark(row.findViewById(R.id.masterName)) && dark(row.findViewById(R.id.amountText)));
        }
    }

    /** The anchor posts a room notice with the keyboard's done key; it is published as a notice, not sent as chat. */
    @Test
    public void anchorPostsANoticeFromTheKeyboard() throws Exception {
        LivePublishActivity publish = anchorLive();
        publish.findViewById(R.id.moreMenu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.noticeLayout).performClick();
        TextView send = publish.findViewById(R.id.sendTxet);
        Jobs.until(() -> "发布公告".equals(send.getText().toString()));
        EditText input = publish.findViewById(R.id.inputMsgEdit);
        input.setText("今晚七点共修");
        // As in anchorPostsANotice, the notice marquee's emulated frames stop here.
        ShadowChoreographer.setPaused(true);
        input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        Jobs.until(() -> room("晨课共修").optString("notice").length() > 0);
        assertEquals("<span>公告: </span>今晚七点共修", room("晨课共修").optString("notice"));
    }

    /** Whether the text view draws its words dark (for a light panel). */
    static boolean dark(TextView text) {
        return android.graphics.Color.luminance(text.getCurrentTextColor()) < 0.2f;
    }

    /**
     * From the live page the anchor opens the short-video recorder, records a clip of at least ten
     * seconds and shares it from the preview: the clip goes up to COS and the share page is asked for it;
     * the share itself ends at the share SDK's "client not installed".
     */
    @Test
    public void recordAndShareAClip() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Jobs.login("13800000201", "123456");
        LivePublishActivity publish = Jobs.open(LivePublishActivity.class, null);
        publish.findViewById(R.id.txtLivePreview).performClick();
        ShareVideoPage recorder = Jobs.open(ShareVideoPage.class, Jobs.started(publish));
        View button = recorder.findViewById(R.id.rbRecordVideo);
        tap(button);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        Thread.sleep(1100); // the button takes a second tap within a second of wall time as a double tap
        tap(button);
        Jobs.until(() -> shadowOf(recorder).peekNextStartedActivity() != null);
        Intent next = Jobs.started(recorder);
        assertEquals(ShareVideoPreviewPage.class.getName(), next.getComponent().getClassName());

        ShareVideoPreviewPage preview = Jobs.open(ShareVideoPreviewPage.class, next);
        assertEquals("总时长 00:11", ((TextView) preview.findViewById(R.id.appTitle)).getText().toString());
        preview.findViewById(R.id.appRightText).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.wxLayout).performClick();
        Jobs.until(() -> " 分享失败啦".equals(Jobs.toast()));
        assertEquals(" 分享失败啦", Jobs.toast());
        JSONObject asked = server.getReceived().stream().filter(r -> r.optString("route").equals("share/fenxiang"))
                .reduce((a, b) -> b).get().getJSONObject("params");
        assertEquals(24, asked.optInt("type"));
        assertEquals(new File(next.getStringExtra("video_url")).length(), new File(Uri.parse(asked.optString("file_id")).getPath()).length());

        // Live, the anchor holds the record button for six seconds and posts the clip (发布动态): it goes up with its cover
        goLive(publish, "晨课共修").findViewById(R.id.videoRecordMenu).performClick();
        long down = SystemClock.uptimeMillis();
        publish.findViewById(R.id.rbRecordVideo).dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        publish.findViewById(R.id.rbRecordVideo).dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        Jobs.until(() -> ShadowDialog.getLatestDialog() instanceof com.tellaro.buddhas.dialog.ShareVideoDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.buddhasLayout).performClick();
        FindReleaseDynamicPage1 post = Jobs.open(FindReleaseDynamicPage1.class, Jobs.started(publish));
        ((EditText) post.findViewById(R.id.contentEdit)).setText("晨课片段");
        post.findViewById(R.id.appRightText).performClick();
        Jobs.until(() -> server.getStore().find("dynamics", "content", "晨课片段") != null);
        assertTrue(server.getStore().find("dynamics", "content", "晨课片段").getJSONArray("pic_list").optString(1).endsWith(".jpg"));
    }

    /** A recorded clip playing in the preview pauses when the page goes to the background and plays on when it comes back. */
    @Test
    public void previewPausesInTheBackground() throws Exception {
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        clip.createNewFile();
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ActivityController<ShareVideoPreviewPage> page = Robolectric.buildActivity(ShareVideoPreviewPage.class, new Intent()
                .putExtra("video_url", clip.getPath()).putExtra("video_cover_url", "").putExtra("video_duration", 5000)).setup().visible();
        TextView play = page.get().findViewById(R.id.txtStartPlay);
        play.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        page.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("暂停", play.getText().toString());
        page.start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("预览", play.getText().toString());
    }

    /** The view is shown and lies wholly on the screen. */
    static boolean onScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        android.util.DisplayMetrics screen = view.getResources().getDisplayMetrics();
        return view.isShown() && view.getWidth() > 0 && at[0] >= 0 && at[1] >= 0
                && at[0] + view.getWidth() <= screen.widthPixels && at[1] + view.getHeight() <= screen.heightPixels;
    }

    /** A finger's tap (down, then up) on the view. */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** The anchor, live, opens the lucky bag form from the more menu and asks to send nums bags of amount. */
    LivePublishActivity sendLuckyBag(int balance, String nums, String amount) throws Exception {
        server.getStore().find("users", "userid", 201).put("balance", balance);
        return sendLuckyBag(anchorLive(), nums, amount);
    }

    LivePublishActivity sendLuckyBag(LivePublishActivity publish, String nums, String amount) throws Exception {
        publish.findViewById(R.id.moreMenu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.fubaoLayout).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        TextView hint = form.findViewById(R.id.numberHint);
        Jobs.until(() -> hint.getText().toString().equals("福包个数最多为100个"));
        ((EditText) form.findViewById(R.id.numberEdit)).setText(nums);
        ((EditText) form.findViewById(R.id.amountEdit)).setText(amount);
        form.findViewById(R.id.sendBttn).performClick();
        form.findViewById(R.id.positiveBttn).performClick();
        return publish;
    }

    /** The anchor, live, finds a viewer in the room control and makes them a room manager. */
    @Test
    public void anchorMakesAViewerRoomManager() throws Exception {
        LivePublishActivity publish = anchorLive();
        publish.findViewById(R.id.moreMenu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.fieldControlLayout).performClick();
        Dialog control = ShadowDialog.getLatestDialog();
        ((EditText) control.findViewById(R.id.inputFEdit)).setText("观禅0001");
        control.findViewById(R.id.searchFText).performClick();
        android.widget.ListView found = control.findViewById(R.id.searchListView);
        Jobs.until(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
        found.getAdapter().getView(0, null, found).findViewById(R.id.statusBttn).performClick();
        Jobs.until(() -> server.getStore().find("live_managers", "userid", 1) != null);
        assertEquals(201, server.getStore().find("live_managers", "userid", 1).optInt("anchorid"));
        // The blacklist, from the more menu: adding and removing the viewer answer in its words
        publish.findViewById(R.id.moreMenu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.pullBlackLayout).performClick();
        Dialog black = ShadowDialog.getLatestDialog();
        assertEquals("加入黑名单|黑名单", Jobs.shown(black.findViewById(R.id.jinFrame)) + "|" + Jobs.shown(black.findViewById(R.id.yijinFrame)));
        ((EditText) black.findViewById(R.id.inputGEdit)).setText("观禅0001");
        black.findViewById(R.id.searchGText).performClick();
        android.widget.ListView people = black.findViewById(R.id.listGView);
        Jobs.until(() -> people.getAdapter() != null && people.getAdapter().getCount() == 1);
        people.getAdapter().getView(0, null, people).findViewById(R.id.statusBttn).performClick();
        Jobs.until(() -> "已加入黑名单".equals(Jobs.toast()));
        assertEquals("已加入黑名单", Jobs.toast());
        people.getAdapter().getView(0, null, people).findViewById(R.id.statusBttn).performClick();
        Jobs.until(() -> "已解除黑名单".equals(Jobs.toast()));
        assertEquals("已解除黑名单", Jobs.toast());
    }

    /** The anchor sends lucky bags into the room, paid from the balance. */
    @Test
    public void sendLuckyBags() throws Exception {
        sendLuckyBag(100, "5", "60");
        Dialog form = ShadowDialog.getLatestDialog();
        Jobs.until(() -> server.getStore().find("fubaos", "uid", 201) != null);
        JSONObject bag = server.getStore().find("fubaos", "uid", 201);
        assertEquals(5, bag.optInt("nums"));
        assertEquals(room("晨课共修").optInt("liveid"), bag.optInt("liveid"));
        assertEquals(40, server.getStore().find("users", "userid", 201).optInt("balance"));
        Jobs.until(() -> !form.isShowing());
        assertTrue(!form.isShowing());
    }

    /** Lucky bags above what the anchor holds: nothing is sent, the form leads to buying coins. */
    @Test
    public void luckyBagsAboveTheBalance() throws Exception {
        LivePublishActivity publish = sendLuckyBag(30, "5", "60");
        Intent next = Jobs.started(publish);
        assertEquals(VoucherCenterPage.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("fromtype", 0));
        assertTrue(server.getStore().table("fubaos").isEmpty());
        // 前去充值's coin page lists the packages; the chosen one's order starts (Alipay cancels it)
        VoucherCenterPage center = Jobs.open(VoucherCenterPage.class, next);
        android.widget.AbsListView packages = center.findViewById(R.id.amountGridView);
        Jobs.until(() -> packages.getChildCount() > 0);
        packages.getChildAt(0).findViewById(R.id.concernLinear).performClick();
        center.findViewById(R.id.amountOlderBttn).performClick();
        VoucherPayment payment = Jobs.open(VoucherPayment.class, Jobs.started(center));
        Jobs.until(() -> ((android.widget.AbsListView) payment.findViewById(R.id.listView)).getChildCount() > 0);
        payment.findViewById(R.id.comtBttn).performClick();
        Jobs.until(payment::isFinishing);
        assertEquals("支付已取消", Jobs.toast());
        assertEquals("6", server.getStore().find("orders", "userid", 201).optString("price"));
    }

    /**
     * The anchor sends two lots of lucky bags (the room's bag icon shows); a viewer enters the room from the
     * home tab, taps the bag icon and opens the bag: a share of the newest lot goes to the viewer's lucky-bag coins.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void aViewerOpensALuckyBag() throws Exception {
        LivePublishActivity publish = sendLuckyBag(200, "5", "60");
        Jobs.until(() -> server.getStore().table("fubaos").size() == 1);
        Jobs.idle(500);
        sendLuckyBag(publish, "3", "30");
        Jobs.until(() -> server.getStore().table("fubaos").size() == 2);
        assertTrue(Jobs.visible(publish.findViewById(R.id.rightMenuLayout), R.id.fubaoIconImage) != null);

        Jobs.login();
        LivePlayerActivity player = enterFromHome("晨课共修");
        View bag = player.findViewById(R.id.playFubaoImage);
        Jobs.until(bag::isShown);
        bag.performClick();
        Jobs.until(() -> ShadowDialog.getLatestDialog() instanceof LiveFBOpenDialog);
        Dialog open = ShadowDialog.getLatestDialog();
        View frame = open.findViewById(R.id.openFrame), image = open.findViewById(R.id.openImage), close = open.findViewById(R.id.openClose);
        assertTrue(image.getParent() == frame && close.getParent() == frame && onScreen(close));
        assertEquals(frame.getWidth() / 2, image.getLeft() + image.getWidth() / 2, 1);
        assertEquals(frame.getHeight() / 2, image.getTop() + image.getHeight() / 2, 1);
        close.performClick();
        assertTrue(!open.isShowing());
        bag.performClick();
        Jobs.until(() -> ShadowDialog.getLatestDialog() instanceof LiveFBOpenDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.openImage).performClick();
        Jobs.until(() -> ShadowDialog.getLatestDialog() instanceof LiveFBStatusDialog);
        assertEquals("抢到10.0福币", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.statusText)).getText().toString());
        assertEquals(10.0, server.getStore().find("fubao_gets", "userid", 1).optDouble("amount"), 0.001);
        assertEquals(10.0, server.getStore().find("users", "userid", 1).optDouble("fubao"), 0.001);
    }

    /** The anchor logs in, taps the live button on the home screen and goes live in a room titled 晨课共修, its chat joined as its IM user. */
    LivePublishActivity anchorLive() {
        Jobs.login("13800000201", "123456");
        MainActivity main = Jobs.open(MainActivity.class, null);
        main.findViewById(R.id.pushImage).performClick();
        Jobs.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = Jobs.started(main);
        assertEquals(LivePublishActivity.class.getName(), next.getComponent().getClassName());
        LivePublishActivity publish = goLive(Jobs.open(LivePublishActivity.class, next), "晨课共修");
        Jobs.until(() -> "13800000201".equals(V2TIMManager.getInstance().getLoginUser()));
        Jobs.idle(300);
        return publish;
    }

    /** The logged-in viewer starts on the home tab and taps the live titled so among the hot lives. */
    LivePlayerActivity enterFromHome(String title) {
        MainActivity main = Jobs.open(MainActivity.class, null);
        GridView hot = main.findViewById(R.id.scrollableGridView);
        Jobs.until(() -> rowOf(hot, title) != null);
        rowOf(hot, title).performClick();
        Jobs.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        LivePlayerActivity player = Jobs.open(LivePlayerActivity.class, Jobs.started(main));
        int me = ((App) RuntimeEnvironment.getApplication()).getUserData().getUserid();
        Jobs.until(() -> server.getStore().find("live_members", "userid", me) != null);
        return player;
    }

    /** The viewer taps 聊天, writes the line and sends it. */
    static void chat(LivePlayerActivity player, String line) {
        player.findViewById(R.id.playChatText).performClick();
        ((EditText) player.findViewById(R.id.playInputEdit)).setText(line);
        player.findViewById(R.id.playSendText).performClick();
    }

    static View rowOf(GridView grid, String title) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View row = grid.getAdapter().getView(i, null, grid);
            if (Jobs.texts(row).contains(title)) return row;
        }
        return null;
    }

    /**
     * The anchor's phone. One app holds one chat manager (LPChatRoomMgr), so while a viewer's room holds it here,
     * what the IM brings to the anchor's user is kept; deliverTo gives the manager back to the anchor's room and lets
     * the IM bring it there.
     */
    static class AnchorPhone extends V2TIMSimpleMsgListener {
        final List<byte[]> received = new ArrayList<>();

        /** Made while the IM user is the anchor. */
        AnchorPhone() {
            V2TIMManager.getInstance().addSimpleMsgListener(this);
        }

        @Override
        public void onRecvGroupCustomMessage(String msgID, String groupID, V2TIMGroupMemberInfo sender, byte[] data) {
            received.add(data);
        }

        @Override
        public void onRecvC2CCustomMessage(String msgID, V2TIMUserInfo sender, byte[] data) {
            received.add(data);
        }

        /** The last message of the user action that reached the anchor, or null. */
        JSONObject got(int userAction) {
            JSONObject found = null;
            for (byte[] data : received) {
                try {
                    JSONObject message = new JSONObject(new String(data));
                    if (message.optInt("userAction") == userAction) found = message;
                } catch (org.json.JSONException notJson) {
                    throw new AssertionError(notJson);
                }
            }
            return found;
        }

        /** The anchor's room hears, in order, what reached the anchor's phone (through the IM user holding the manager). */
        void deliverTo(LivePublishActivity publish) {
            V2TIMManager.getInstance().removeSimpleMsgListener(this);
            LPChatRoomMgr.getInstance().setOnLPChatRoomMessageListener(publish);
            for (byte[] data : received) {
                V2TIMManager.getInstance().sendC2CCustomMessage(data, V2TIMManager.getInstance().getLoginUser(), null);
            }
            Jobs.idle(300);
        }
    }

    /** Names the room and taps the start; returns once the stream runs (the server holds the room as live). */
    LivePublishActivity goLive(LivePublishActivity publish, String title) {
        ((EditText) publish.findViewById(R.id.setTitleEdit)).setText(title);
        publish.findViewById(R.id.setPublishText).performClick();
        Jobs.until(() -> room(title) != null && room(title).optInt("status") == 1);
        return publish;
    }

    /**
     * Two viewers enter the live room from the home tab (where the room's notice shows) and chat; the
     * anchor's room counts each viewer once and shows their lines, readable over the camera; a tap on the first
     * viewer's line opens the card of that viewer.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void anchorOpensTheCardOfAViewerWhoChats() throws Exception {
        LivePublishActivity publish = anchorLive();
        AnchorPhone anchorPhone = new AnchorPhone();
        Jobs.login();
        LivePlayerActivity player = enterFromHome("晨课共修");
        RecyclerView viewerChat = player.findViewById(R.id.playMsgListview);
        Jobs.until(() -> rows(viewerChat).contains("欢迎来到直播间，请文明发言，共修善法"));
        assertTrue(!rows(viewerChat).contains("登录即表示同意用户协议"));
        chat(player, "阿弥陀佛");
        Jobs.until(() -> anchorPhone.got(1) != null);
        // The second viewer, on a phone of its own, enters from the home tab and chats too
        Jobs.login("13800000002", "123456");
        chat(enterFromHome("晨课共修"), "随喜赞叹");
        Jobs.until(() -> anchorPhone.got(1).toString().contains("随喜赞叹"));
        anchorPhone.deliverTo(publish);

        RecyclerView list = publish.findViewById(R.id.msgListview);
        Jobs.until(() -> lastRow(list).contains("随喜赞叹"));
        assertTrue(row(list, 0), row(list, 0).contains("欢迎来到直播间，请文明发言，共修善法"));
        assertEquals("观众:2", ((TextView) publish.findViewById(R.id.txtUserNumber)).getText().toString());
        Screenshots.savePng(publish.getWindow().getDecorView(), 720, 1280, "live-anchor-room");
        int first = list.getAdapter().getItemCount() - 1;
        while (!row(list, first).contains("阿弥陀佛")) first--;
        int line = first;
        Jobs.until(() -> list.findViewHolderForAdapterPosition(line) != null);
        list.findViewHolderForAdapterPosition(line).itemView.performClick();
        Dialog card = ShadowDialog.getLatestDialog();
        TextView name = card.findViewById(R.id.userName);
        Jobs.until(() -> "观禅0001".equals(name.getText().toString()));
        assertEquals("观禅号:10000001", ((TextView) card.findViewById(R.id.fobiText)).getText().toString());
    }

    /** The texts of all of a list's rows, as its adapter binds them. */
    static String rows(RecyclerView list) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) all.append(row(list, i));
        return all.toString();
    }

    /** The texts of a list's last row, as its adapter binds it. */
    static String lastRow(RecyclerView list) {
        int last = list.getAdapter().getItemCount() - 1;
        return last < 0 ? "" : row(list, last);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static String row(RecyclerView list, int last) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(last));
        adapter.bindViewHolder(holder, last);
        List<String> texts = new ArrayList<>();
        Screenshots.texts(holder.itemView, texts);
        return texts.toString();
    }

    /** The viewer (balance given) starts the app, which loads the gifts, enters the room and sends its first gift. */
    LivePlayerActivity sendGift(int balance) throws Exception {
        return sendGift(balance, false);
    }

    LivePlayerActivity sendGift(int balance, boolean fromPackage) throws Exception {
        server.getStore().find("users", "userid", 1).put("balance", balance);
        UserData viewer = Jobs.login();
        App app = (App) RuntimeEnvironment.getApplication();
        Jobs.open(MainActivity.class, null);
        Jobs.until(() -> app.getGiftListData() != null && !app.getGiftListData().isEmpty());
        LivePlayerActivity player = Jobs.open(LivePlayerActivity.class, playerIntent());
        Jobs.until(() -> server.getStore().find("live_members", "userid", viewer.getUserid()) != null);
        assertEquals("明心法师", ((TextView) player.findViewById(R.id.playAnchorNameText)).getText().toString());
        assertEquals(1, server.getStore().find("live_rooms", "liveid", 1).optInt("MemberNum"));
        player.findViewById(R.id.playGiftImage).performClick();
        Dialog gifts = ShadowDialog.getLatestDialog();
        Jobs.idle(300);
        if (fromPackage) {
            gifts.findViewById(R.id.txtPackageGift).performClick();
            Jobs.until(() -> {
                GridView shown = firstGrid(gifts.getWindow().getDecorView());
                return shown != null && shown.getAdapter().getCount() > 0
                        && ((com.tellaro.buddhas.tools.GiftChildData) shown.getAdapter().getItem(0)).giftType == 1;
            });
        }
        GridView grid = firstGrid(gifts.getWindow().getDecorView());
        grid.getAdapter().getView(0, null, grid).performClick();
        // the chosen gift shows selected: its cell's frame, with the gift's image in it
        View chosen = grid.getAdapter().getView(0, null, grid);
        assertTrue(chosen.findViewById(R.id.giftFrame).isSelected() && chosen.findViewById(R.id.giftImage).isSelected());
        gifts.findViewById(R.id.sendText).performClick();
        return player;
    }

    static GridView firstGrid(View view) {
        if (view instanceof GridView) return (GridView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView found = firstGrid(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A viewer opens a running room as its callers do (the anchor shows, the viewer joins) and sends a gift, paid from the balance. */
    @Test
    public void viewerSendsAGift() throws Exception {
        sendGift(100);
        Jobs.until(() -> server.getStore().find("live_gifts", "userid", 1) != null);
        assertEquals(201, server.getStore().find("live_gifts", "userid", 1).optInt("tf_userid"));
        assertEquals(90, server.getStore().find("users", "userid", 1).optInt("balance"));
    }

    /** A gift out of the viewer's package comes out of the package, not the balance. */
    @Test
    public void viewerSendsAGiftFromThePackage() throws Exception {
        sendGift(100, true);
        Jobs.until(() -> server.getStore().find("live_gifts", "userid", 1) != null);
        assertEquals(2, server.getStore().find("gift_packages", "userid", 1).optInt("nums"));
        assertEquals(100, server.getStore().find("users", "userid", 1).optInt("balance"));
    }

    /** A gift above the balance is refused by the server and the viewer is led to buy coins. */
    @Test
    public void giftAboveTheBalance() throws Exception {
        LivePlayerActivity player = sendGift(5);
        Jobs.until(() -> shadowOf(player).peekNextStartedActivity() != null);
        assertEquals(VoucherCenterPage.class.getName(), Jobs.started(player).getComponent().getClassName());
        assertTrue(server.getStore().table("live_gifts").isEmpty());
    }

    /** The extras that BaseActivity.startLivePlayerActivity puts for the seeded room. */
    static Intent playerIntent() {
        return new Intent().putExtra("pusher_id", 1).putExtra("cover_pic", "").putExtra("group_id", "live1")
                .putExtra("play_url", "rtmp://127.0.0.1/live/live_1").putExtra("screen_mode", 1).putExtra("come_mode", 1);
    }

    /** The extras that BaseActivity.startLiveReplayActivity puts for the seeded replay. */
    static Intent replayIntent() {
        return new Intent().putExtra("pusher_id", 1).putExtra("cover_pic", "").putExtra("group_id", "live1")
                .putExtra("file_id", "tape1").putExtra("play_url", "http://127.0.0.1/vod/tape1.mp4").putExtra("screen_mode", 1);
    }

    LiveReplayActivity openReplayAndTip(int balance, String amount) throws Exception {
        server.getStore().find("users", "userid", 1).put("balance", balance);
        Jobs.login();
        LiveReplayActivity replay = Jobs.open(LiveReplayActivity.class, replayIntent());
        Jobs.until(() -> "明心法师".equals(((TextView) replay.findViewById(R.id.userName)).getText().toString()));
        replay.findViewById(R.id.rejoiceImage).performClick();
        View panel = replay.findViewById(R.id.rejoiceView);
        Jobs.until(() -> ("账户余额：" + balance + "福币").equals(((TextView) panel.findViewById(R.id.balanceText)).getText().toString()));
        ((EditText) panel.findViewById(R.id.inputEdit)).setText(amount);
        TextView commit = panel.findViewById(R.id.commitBttn);
        assertTrue(onScreen(panel.findViewById(R.id.inputEdit)) && onScreen(commit) && "确定随喜".equals(commit.getText().toString()));
        commit.performClick();
        return replay;
    }

    /** A replay shows its anchor; a tip ("随喜") out of the balance reaches the anchor. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void replayTip() throws Exception {
        LiveReplayActivity replay = openReplayAndTip(100, "30");
        Jobs.until(() -> server.getStore().find("users", "userid", 1).optInt("balance") == 70);
        assertEquals(201, server.getStore().find("tape_rejoices", "userid", 1).optInt("tf_userid"));
        View panel = replay.findViewById(R.id.rejoiceView);
        Jobs.until(() -> ((TextView) panel.findViewById(R.id.messageText)).getText().toString().startsWith("感恩师兄随喜"));
        assertEquals(View.VISIBLE, panel.getVisibility());
        // the replay's ranking (愿力) lists the tip in dark words on its white panel
        replay.findViewById(R.id.rankingLayout).performClick();
        Dialog ranking = ShadowDialog.getLatestDialog();
        android.widget.ListView rows = ranking.findViewById(R.id.desireListView);
        Jobs.until(() -> rows.getCount() == 1);
        assertTrue(dark(ranking.findViewById(R.id.txtDesireValueTotal)) && dark(rows.getAdapter().getView(0, null, rows).findViewById(R.id.masterName)));
    }

    /** A tip above the balance is refused by the server and the panel leads to buying coins. */
    @Test
    public void replayTipAboveTheBalance() throws Exception {
        LiveReplayActivity replay = openReplayAndTip(10, "30");
        View panel = replay.findViewById(R.id.rejoiceView);
        Jobs.until(() -> ((TextView) panel.findViewById(R.id.messageText)).getText().toString().startsWith("您的福币余额不足"));
        assertEquals(10, server.getStore().find("users", "userid", 1).optInt("balance"));
        panel.findViewById(R.id.commitBttn).performClick();
        assertEquals(VoucherCenterPage.class.getName(), Jobs.started(replay).getComponent().getClassName());
    }

    /** Following a replay's anchor (not a monk) from its info panel counts the follow under 关注. */
    @Test
    public void followTheReplaysAnchorFromItsPanel() throws Exception {
        Jobs.login();
        LiveReplayActivity replay = Jobs.open(LiveReplayActivity.class, replayIntent());
        Jobs.until(() -> "明心法师".equals(((TextView) replay.findViewById(R.id.userName)).getText().toString()));
        replay.findViewById(R.id.userLayout).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        TextView count = info.findViewById(R.id.attentionText);
        assertEquals("关注: 0", count.getText().toString());
        info.findViewById(R.id.attentText).performClick();
        Jobs.until(() -> "已关注".equals(((TextView) info.findViewById(R.id.attentText)).getText().toString()));
        assertEquals("关注: 1", count.getText().toString());
    }

    /** A replay that was playing when the app went to the background plays on when the user comes back. */
    @Test
    public void replayPlaysOnWhenTheAppComesBack() throws Exception {
        Jobs.login();
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<LiveReplayActivity> replay = Robolectric.buildActivity(LiveReplayActivity.class,
                replayIntent().setClassName(app, LiveReplayActivity.class.getName())).setup().visible();
        View play = replay.get().findViewById(R.id.playImage);
        Jobs.until(() -> "明心法师".equals(((TextView) replay.get().findViewById(R.id.userName)).getText().toString()));
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setProcesses(List.of(process));
        replay.pause().stop();
        Jobs.idle(500);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        replay.restart().start().resume();
        Jobs.idle(500);
        assertTrue(!play.isSelected());
    }

    JSONObject room(String name) {
        return server.getStore().find("live_rooms", "name", name);
    }
}
