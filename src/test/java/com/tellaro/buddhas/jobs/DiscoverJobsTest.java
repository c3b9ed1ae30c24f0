/*
 * Exercises the Discover community flows against a StubServer: browsing the category feed, opening
 * posts, commenting, praising, sharing, reporting, tipping, deleting, searching, signing up,
 * publishing and recording voice clips. The static helpers find things the way a user would. click
 * picks a shown view by its exact text. feed digs the list of one pager page out of the tab's
 * fragment. rows and lastRow build rows through the adapter so rows off screen count too. dialog
 * gives the latest dialog's decor view. Tests seed or read the server's store tables directly and
 * inspect what the app sent through server.getReceived().
 */
package com.tellaro.buddhas.jobs;

import static com.tellaro.buddhas.Jobs.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;
import java.io.FileOutputStream;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.tellaro.buddhas.pages.AudioPage;
import com.tellaro.buddhas.pages.EdiAudioPage;
import com.tellaro.buddhas.pages.FindReleaseDynamicPage1;
import com.tellaro.buddhas.pages.FindDynamicNewPrompt;
import java.io.File;
import java.time.Duration;
import org.robolectric.shadows.ShadowMediaPlayer;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import org.robolectric.Robolectric;
import androidx.fragment.app.FragmentPagerAdapter;
import com.tellaro.buddhas.pages.FragmentFourthView1;
import androidx.viewpager.widget.ViewPager;
import com.tellaro.buddhas.App;
import com.tellaro.buddhas.dialog.AnchorInfoDialog;
import com.tellaro.buddhas.dialog.CurrencyDialog;
import com.tellaro.buddhas.dialog.IWillRejoiceDialog;
import com.tellaro.buddhas.pages.DiscoverDynamicDetails;
import com.tellaro.buddhas.pages.DynamicSearchPage;
import com.tellaro.buddhas.pages.IWantSignPage;
import com.tellaro.buddhas.pages.MBCommunionDetails;
import com.tellaro.buddhas.pages.PhoneImagePage;
import com.tellaro.buddhas.dialog.SharePageDialog;
import com.tellaro.buddhas.pages.MoreBuddhasCommunion;
import com.tellaro.buddhas.pages.VoucherCenterPage;
import com.tellaro.buddhas.pages.WavePlayActivity;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import android.view.ViewGroup;
import com.tellaro.buddhas.Jobs;
import com.tellaro.buddhas.MainActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.Screenshots;
import com.tellaro.stubserver.StubServer;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The Discover community (MainActivity's fourth tab). */
@RunWith(RobolectricTestRunner.class)
public class DiscoverJobsTest {
    StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
    }

    /**
     * This also runs after the video test, which has already stopped the server itself.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    /** Clicks the shown view whose text is the given one. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void click(View root, String text) {
        // findViewsWithText takes an ArrayList<View>; the raw cast lets this List-typed variable
        // be passed to it.
        List<View> found = new ArrayList<>();
        // The search matches text by case-insensitive containment and includes hidden views, and
        // with FIND_VIEWS_WITH_TEXT only text views report a match, which the cast below relies
        // on.
        root.findViewsWithText((ArrayList<View>) (List) found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            // Requires the view to be shown and its text to equal the given text exactly, so a
            // hidden copy or a longer label that merely contains the text is skipped; only the
            // first such view is clicked.
            if (v.isShown() && text.equals(((android.widget.TextView) v).getText().toString())) {
                v.performClick();
                // Gives work posted by the click time to run before the caller looks at the
                // result.
                Jobs.idle(100);
                return;
            }
        }
        // The failure message lists what shown finds under root, so a wrong label can be spotted
        // from the test report.
        throw new AssertionError("no " + text + " in " + shown(root));
    }

    /** The feed list of the Discover tab's page i. */
    static ListView feed(MainActivity main, int i) {
        // The loop keeps the pager of the last FragmentFourthView1 found. Before the fourth tab
        // has created its fragment the pager stays null.
        ViewPager pager = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentFourthView1) pager = f.getView().findViewById(R.id.menuPager);
        }
        // Returns null rather than throwing while the tab, its pager or the adapter are not built
        // yet, so callers can poll feed inside Jobs.until.
        if (pager == null || pager.getAdapter() == null) return null;
        // The page view is read from the fragment the adapter's getItem returns; a null view means
        // that page has not created its view yet.
        View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView();
        return page == null ? null : page.findViewById(R.id.listView);
    }

    /** The texts of all the list's rows as its adapter makes them (the screen may show only some). */
    static String rows(ListView list) {
        // An empty string for a missing list or adapter makes contains checks plainly false while
        // the feed is still loading.
        if (list == null || list.getAdapter() == null) return "";
        StringBuilder out = new StringBuilder();
        // getView with a null convertView builds a fresh row for every position, e.g. an adapter
        // of 5 posts gives five lines even if only 3 rows fit on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.append(shown(list.getAdapter().getView(i, null, list))).append("\n");
        return out.toString();
    }

    /** The fourth tab shows the categories as tabs and the feed of the chosen one. */
    @Test
    public void browseTheFeedByCategory() {
        Jobs.login();
        MainActivity main = Jobs.open(MainActivity.class, null);
        main.findViewById(R.id.menu_fourth).performClick();
        View root = main.getWindow().getDecorView();
        // Page 0 is the first category; its feed must show that post and, checked below, must not
        // show the post of the temple category.
        Jobs.until(() -> rows(feed(main, 0)).contains("浴佛节法会"));
        assertTrue(shown(root).contains("推荐"));
        assertFalse(rows(feed(main, 0)).contains("大殿落成"));
        // Clicking the category label switches the pager to page 1, whose feed then must hold both
        // of its posts.
        click(root, "寺院");
        Jobs.until(() -> rows(feed(main, 1)).contains("大殿落成"));
        assertTrue(rows(feed(main, 1)), rows(feed(main, 1)).contains("大殿落成") && rows(feed(main, 1)).contains("早课随笔"));
    }

    static DiscoverDynamicDetails openPost(int id, int dynamicType) {
        // templeType is always 1 here; dynamicType is the caller's second argument and the post id
        // the first.
        Intent intent = new Intent().putExtra("faxian_dynamic_id", id).putExtra("templeType", 1).putExtra("dynamic_type", dynamicType);
        DiscoverDynamicDetails page = Jobs.open(DiscoverDynamicDetails.class, intent);
        // The page is returned only once menuWrapLayout can be found, so callers can reach the
        // post's views without waiting again.
        Jobs.until(() -> page.findViewById(R.id.menuWrapLayout) != null);
        return page;
    }

    /** The list's last row as its adapter makes it (rows below the screen have no view yet). */
    static View lastRow(ListView list) {
        // Callers must wait until the adapter has rows: with an empty adapter the position asked
        // for is -1.
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    static View dialog() {
        // getLatestDialog gives the most recently shown dialog, or null when none was shown, in
        // which case this throws.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The feed's new-comment banner opens the list of new comments on the user's posts. */
    @Test
    public void newCommentsOnMyPosts() throws Exception {
        // The comment is on post 3, written by user 301 and addressed to user 1 (to_uid), the
        // account that logs in next, so it counts as a new comment on that user's post.
        server.getStore().insert("dynamic_comments", new JSONObject().put("comment_id", 1).put("faxian_dynamic_id", 3)
                .put("userid", 301).put("nickname", "灵隐寺").put("picurl", "").put("create_time", "2026-12-04 07:00")
                .put("content", "善哉善哉").put("to_uid", 1).put("to_name", "").put("user_identification", 2).put("avatarLight", 0));
        Jobs.login();
        FindDynamicNewPrompt list = Jobs.open(FindDynamicNewPrompt.class, null);
        ListView rows = list.findViewById(R.id.listView);
        Jobs.until(() -> rows(rows).contains("善哉善哉"));
        // A row must show both the comment text and the title of the post it was written on.
        assertTrue(rows(rows), rows(rows).contains("善哉善哉") && rows(rows).contains("早课随笔"));
    }

    /**
     * A comment written under a post is stored and shows in its list; on the user's own post, opened from My,
     * the share, praise and comment frames of its header share it, praise it and take a comment. A post's picture is
     * saved from the picture viewer, and a post's audio plays with its played time.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void commentOnAPost() throws Exception {
        Jobs.login();
        DiscoverDynamicDetails page = openPost(1, 1);
        View root = page.getWindow().getDecorView();
        // The logged-in account is not the author of post 1, so its page must have no delete
        // control.
        assertNull(Jobs.visible(root, R.id.delText));
        // The post's picture, saved from the picture viewer on a phone with shared storage, is in its file and in the gallery.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ViewGroup pictures = page.findViewById(R.id.picGridview);
        // The post has one picture; the grid is waited on until that single cell exists before it
        // is clicked.
        Jobs.until(() -> pictures.getChildCount() == 1);
        pictures.getChildAt(0).performClick();
        dialog().findViewById(R.id.loaderText).performClick();
        Jobs.until(() -> String.valueOf(Jobs.toast()).startsWith("图片已成功保存到"));
        // The text after the fixed toast prefix is taken as the saved file's path, and that file
        // must exist.
        assertTrue(new File(Jobs.toast().substring("图片已成功保存到".length())).exists());
        // The saved picture must also have been inserted into the MediaStore external images
        // table.
        assertTrue(shadowOf(page.getContentResolver()).getInsertStatements().stream()
                .anyMatch(insert -> insert.getUri().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)));
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) page.findViewById(R.id.inputMsgEdit)).setText("随喜赞叹");
        page.findViewById(R.id.sendBttn).performClick();
        ListView list = page.findViewById(R.id.listView);
        // A new comment is checked in the list's last row built through the adapter, since it may
        // sit below the screen.
        Jobs.until(() -> shown(lastRow(list)).contains("随喜赞叹"));
        assertTrue(shown(lastRow(list)), shown(lastRow(list)).contains("随喜赞叹"));
        assertEquals("随喜赞叹", server.getStore().find("dynamic_comments", "faxian_dynamic_id", 1).optString("content"));

        // The user's own post, from My: share, praise and comment through the frames of its header.
        MainActivity main = Jobs.open(MainActivity.class, null);
        main.findViewById(R.id.menu_more).performClick();
        Jobs.until(() -> main.findViewById(R.id.communionFrame).isShown());
        main.findViewById(R.id.communionFrame).performClick();
        // My's communion frame starts MoreBuddhasCommunion, opened here from that intent.
        MoreBuddhasCommunion mine = Jobs.open(MoreBuddhasCommunion.class, Jobs.started(main));
        ListView posts = mine.findViewById(R.id.listFView);
        // getChildCount counts laid-out rows, so this waits for the list to be filled and drawn,
        // with the first row being the user's own post.
        Jobs.until(() -> posts.getChildCount() > 0 && shown(posts.getChildAt(0)).contains("早课随笔"));
        posts.getChildAt(0).performClick();
        MBCommunionDetails post = Jobs.open(MBCommunionDetails.class, Jobs.started(mine));
        View head = post.getWindow().getDecorView();
        // A height above 0 means the header frames have been laid out; checking before that could
        // see a zero-sized frame.
        Jobs.until(() -> Jobs.visible(head, R.id.shareFrame).getHeight() > 0);
        // The sign-up control is expected to be absent from the header of this post.
        assertNull(Jobs.visible(head, R.id.enrollText));
        View share = Jobs.visible(head, R.id.shareFrame), praise = Jobs.visible(head, R.id.appreciateFrame), comment = Jobs.visible(head, R.id.commentFrame);
        // A share count of zero is expected on this post before the share click.
        assertTrue(shown(share), share.getHeight() > 0 && shown(share).contains("分享(0)"));
        assertTrue(shown(praise), praise.getHeight() > 0 && shown(praise).contains("赞("));
        assertTrue(shown(comment), comment.getHeight() > 0 && shown(comment).contains("评论("));
        share.performClick();
        Jobs.idle(100);
        assertTrue(ShadowDialog.getLatestDialog() instanceof SharePageDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        praise.performClick();
        // A praise from the header adds a row for post 3 by user 1, which shows the first of the
        // user's posts here is post 3.
        Jobs.until(() -> server.getStore().table("dynamic_praises").stream().anyMatch(r -> r.optInt("faxian_dynamic_id") == 3 && r.optInt("userid") == 1));
        assertTrue(server.getStore().table("dynamic_praises").stream().anyMatch(r -> r.optInt("faxian_dynamic_id") == 3 && r.optInt("userid") == 1));
        comment.performClick();
        EditText input = post.findViewById(R.id.inputMsgEdit);
        // The comment frame only focuses the input and sets its hint; the comment is sent with the
        // page's send button like any other.
        assertTrue(input.hasFocus());
        assertEquals("请输入要评论的内容", input.getHint().toString());
        input.setText("一日一省");
        post.findViewById(R.id.sendBttn).performClick();
        Jobs.until(() -> server.getStore().find("dynamic_comments", "content", "一日一省") != null);
        // The comment from this page must be stored against post 3, the post opened from My.
        assertEquals(3, server.getStore().find("dynamic_comments", "content", "一日一省").optInt("faxian_dynamic_id"));

        // A post's audio (its address, picture, name and length): the player shows the time played while it plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        DiscoverDynamicDetails audioPost = openPost(4, 0);
        audioPost.findViewById(R.id.musicFrame).performClick();
        WavePlayActivity player = Jobs.open(WavePlayActivity.class, Jobs.started(audioPost));
        TextView played = player.findViewById(R.id.doTime);
        // Matches a played time from 00:01 to 00:05, within that 5000 ms length; 00:00 would mean
        // playback never moved.
        Jobs.until(() -> played.getText().toString().matches("00:0[1-5]"));
        assertTrue(played.getText().toString(), played.getText().toString().matches("00:0[1-5]"));
    }

    /** Home pressed on a post's audio player before its playback has begun leaves the player open. */
    @Test
    public void homeRightAfterOpeningAPostsAudio() {
        Jobs.login();
        DiscoverDynamicDetails audioPost = openPost(4, 0);
        audioPost.findViewById(R.id.musicFrame).performClick();
        WavePlayActivity player = Jobs.open(WavePlayActivity.class, Jobs.started(audioPost));
        // The home key reaches the app as a close-system-dialogs broadcast with reason homekey,
        // sent right after the player opens and before playback has begun.
        player.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        Jobs.idle(100);
        assertFalse(player.isFinishing());
    }

    /** The author deletes a post from its page; it leaves the store, the page closes and the feed drops it. */
    @Test
    public void deleteOwnPost() {
        // Signs in as the author of post 2, so its page offers delete.
        Jobs.login("13800000301", "123456");
        MainActivity main = Jobs.open(MainActivity.class, null);
        main.findViewById(R.id.menu_fourth).performClick();
        Jobs.until(() -> feed(main, 0) != null);
        // The second category is opened first so its feed holds the post before it is deleted,
        // which lets the drop from the feed be seen afterwards.
        click(main.getWindow().getDecorView(), "寺院");
        Jobs.until(() -> rows(feed(main, 1)).contains("大殿落成"));
        DiscoverDynamicDetails page = openPost(2, 0);
        page.findViewById(R.id.delText).performClick();
        // The delete click opens a dialog; the item with the delete label in it confirms.
        click(dialog(), "删除");
        Jobs.until(page::isFinishing);
        assertNull(server.getStore().find("dynamics", "faxian_dynamic_id", 2));
        assertTrue(page.isFinishing());
        // The feed is polled until the deleted post is gone, since it is refreshed after the page
        // closes.
        Jobs.until(() -> !rows(feed(main, 1)).contains("大殿落成"));
        assertFalse(rows(feed(main, 1)), rows(feed(main, 1)).contains("大殿落成"));
    }

    /** Deleting one post closes its page only; the page of another post, open behind it, stays open. */
    @Test
    public void deletingAPostLeavesAnotherPostsPageOpen() {
        Jobs.login("13800000301", "123456");
        // Post 1's page is opened first, so it sits behind post 2's page when that one is deleted.
        DiscoverDynamicDetails other = openPost(1, 1);
        DiscoverDynamicDetails page = openPost(2, 0);
        page.findViewById(R.id.delText).performClick();
        click(dialog(), "删除");
        Jobs.until(page::isFinishing);
        // Extra time after the deleted page finishes, so a late close of the other page would have
        // happened before the check.
        Jobs.idle(500);
        assertFalse(other.isFinishing());
    }

    /** A tip on a temple's post takes the coins from the balance. */
    @Test
    public void tipAPost() throws Exception {
        // The seed user is given a balance of 100 before logging in, so the tip of 10 fits.
        server.getStore().find("users", "userid", 1).put("balance", 100);
        Jobs.login();
        DiscoverDynamicDetails page = openPost(1, 1);
        ((ViewGroup) page.findViewById(R.id.menuWrapLayout)).getChildAt(0).performClick();
        Jobs.until(() -> ShadowDialog.getLatestDialog() instanceof IWillRejoiceDialog);
        IWillRejoiceDialog rejoice = (IWillRejoiceDialog) ShadowDialog.getLatestDialog();
        ((EditText) rejoice.findViewById(R.id.amountEdit)).setText("10");
        ((EditText) rejoice.findViewById(R.id.nameEdit)).setText("张三");
        rejoice.findViewById(R.id.positiveButton).performClick();
        Jobs.until(() -> server.getStore().find("suixi_records", "faxian_dynamic_id", 1) != null);
        assertEquals(10, server.getStore().find("suixi_records", "faxian_dynamic_id", 1).optInt("amount"));
        // The balance drops by the tip: 100 - 10 = 90.
        assertEquals(90, server.getStore().find("users", "userid", 1).optInt("balance"));
    }

    /** The gate: with too few coins the tip is refused and the recharge page is offered. */
    @Test
    public void tipWithTooFewCoinsLeadsToRecharge() {
        // The balance stays as seeded here, which is too small for a tip of 10, so the gate offers
        // recharge instead.
        Jobs.login();
        DiscoverDynamicDetails page = openPost(1, 1);
        ((ViewGroup) page.findViewById(R.id.menuWrapLayout)).getChildAt(0).performClick();
        tipTenAndRecharge();
        assertEquals(VoucherCenterPage.class.getName(), Jobs.started(page).getComponent().getClassName());
        // A refused tip leaves no tip record for the post.
        assertNull(server.getStore().find("suixi_records", "faxian_dynamic_id", 1));
    }

    /** The gate, from a joined post opened under My: with too few coins the recharge page is offered. */
    @Test
    public void tipOnAJoinedPostWithTooFewCoinsOffersRecharge() throws Exception {
        // A comment by user 1 on post 1 makes that post one the user has joined, so it lists under
        // the joined tab.
        server.getStore().insert("dynamic_comments", new JSONObject().put("comment_id", 1).put("faxian_dynamic_id", 1)
                .put("userid", 1).put("content", "随喜"));
        Jobs.login();
        MoreBuddhasCommunion mine = Jobs.open(MoreBuddhasCommunion.class, null);
        // The all frame switches My's list to the joined posts, listed in listPView.
        mine.findViewById(R.id.allFrame).performClick();
        ListView joined = mine.findViewById(R.id.listPView);
        Jobs.until(() -> joined.getChildCount() > 0);
        joined.getChildAt(0).performClick();
        MBCommunionDetails post = Jobs.open(MBCommunionDetails.class, Jobs.started(mine));
        View head = post.getWindow().getDecorView();
        // The header's menu row is filled after loading, so the test waits until it has at least
        // one entry to click.
        Jobs.until(() -> ((ViewGroup) Jobs.visible(head, R.id.menuWrapLayout)).getChildCount() > 0);
        ((ViewGroup) Jobs.visible(head, R.id.menuWrapLayout)).getChildAt(0).performClick();
        tipTenAndRecharge();
        assertEquals(VoucherCenterPage.class.getName(), Jobs.started(post).getComponent().getClassName());
    }

    /** Tips 10 coins in the open tip dialog and takes the recharge offer that follows. */
    void tipTenAndRecharge() {
        Jobs.until(() -> ShadowDialog.getLatestDialog() instanceof IWillRejoiceDialog);
        IWillRejoiceDialog rejoice = (IWillRejoiceDialog) ShadowDialog.getLatestDialog();
        ((EditText) rejoice.findViewById(R.id.amountEdit)).setText("10");
        rejoice.findViewById(R.id.positiveButton).performClick();
        // The recharge offer comes as a CurrencyDialog after the refused tip; its button with the
        // recharge label is clicked.
        Jobs.until(() -> ShadowDialog.getLatestDialog() instanceof CurrencyDialog);
        click(dialog(), "前去充值");
    }

    /** Sharing a post asks the server what to share, then hands it to the share SDK (no share client here). */
    @Test
    public void shareAPost() throws Exception {
        Jobs.login();
        DiscoverDynamicDetails page = openPost(1, 1);
        page.findViewById(R.id.shareLayout).performClick();
        Jobs.idle(100);
        dialog().findViewById(R.id.wxLayout).performClick();
        // No share client is installed here, so the share ends with a failure toast naming the
        // missing client.
        Jobs.until(() -> String.valueOf(Jobs.toast()).contains("分享失败"));
        assertTrue(Jobs.toast(), Jobs.toast().contains("is not installed"));
        JSONObject asked = null;
        // Keeps the last request to the share/fenxiang route; if none was sent, asked stays null
        // and the next line throws.
        for (JSONObject r : server.getReceived()) if (r.getString("route").equals("share/fenxiang")) asked = r.getJSONObject("params");
        // Type 16 and the post id are the parameters sent when sharing a post.
        assertEquals(16, asked.getInt("type"));
        assertEquals(1, asked.getInt("dynamic_id"));
    }

    /** A report on a post is stored with the chosen reason. */
    @Test
    public void reportAPost() {
        Jobs.login();
        DiscoverDynamicDetails page = openPost(1, 1);
        page.findViewById(R.id.reportText).performClick();
        Jobs.idle(100);
        ListView reasons = dialog().findViewById(R.id.listView);
        // The row is built through the adapter and passed with position 0 and id 0, as a tap on
        // the first reason would.
        reasons.performItemClick(reasons.getAdapter().getView(0, null, reasons), 0, 0);
        Jobs.until(() -> server.getStore().find("dynamic_reports", "faxian_dynamic_id", 1) != null);
        assertNotNull(server.getStore().find("dynamic_reports", "faxian_dynamic_id", 1));
    }

    /** A master reported from the info dialog of a live replay. */
    @Test
    public void reportAMaster() {
        Jobs.login();
        // A plain FragmentActivity hosts the dialog, so it opens without a live room page.
        FragmentActivity room = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AnchorInfoDialog info = new AnchorInfoDialog(room);
        // 7 and 301 are what the stored report reads back as liveid and anchorid; the other
        // arguments are passed as they are.
        info.setAnchorInfoData((App) room.getApplication(), 7, 301, 0, 0, "", "灵隐寺", "10000301", "", "", 0, 0, 11, 0);
        info.show();
        info.findViewById(R.id.reportText).performClick();
        // In report mode this button reads as cancel; clicking it must bring back the info frame
        // and hide the button.
        TextView cancel = info.findViewById(R.id.reportBttn);
        assertEquals("取消", cancel.getText().toString());
        cancel.performClick();
        assertTrue(info.findViewById(R.id.infoFrame).isShown() && !cancel.isShown());
        info.findViewById(R.id.reportText).performClick();
        ListView reasons = info.findViewById(R.id.listView);
        // The second reason is picked, and its text must be the content of the stored report.
        reasons.performItemClick(reasons.getAdapter().getView(1, null, reasons), 1, 1);
        Jobs.until(() -> server.getStore().find("user_reports", "anchorid", 301) != null);
        JSONObject report = server.getStore().find("user_reports", "anchorid", 301);
        assertEquals(7, report.optInt("liveid"));
        assertEquals("骚扰谩骂", report.optString("content"));
    }

    /** Following told to the info dialog after it opened is what its follow button undoes. */
    @Test
    public void unfollowAMasterAfterTheFollowStateChanged() throws Exception {
        Jobs.login();
        // The follow row keeps userid as the string "1"; the unfollow must still find and remove
        // it.
        server.getStore().insert("attentions", new JSONObject().put("userid", "1").put("anchorid", 301).put("ispush", 1));
        FragmentActivity room = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AnchorInfoDialog info = new AnchorInfoDialog(room);
        info.setAnchorInfoData((App) room.getApplication(), 7, 301, 0, 0, "", "灵隐寺", "10000301", "", "", 0, 0, 11, 0);
        // Tells the open dialog about the follow after setAnchorInfoData and before show, so the
        // follow button must act on this newer state.
        info.updateAnchorInfoData(1, 1);
        info.show();
        info.findViewById(R.id.attentText).performClick();
        // The loading frame going away marks the unfollow request as answered; only then are the
        // store and the button text checked.
        Jobs.until(() -> info.findViewById(R.id.loadFrame).getVisibility() == View.GONE);
        assertTrue(server.getStore().table("attentions").isEmpty());
        assertEquals("+关注", ((TextView) info.findViewById(R.id.attentText)).getText().toString());
    }

    /** A search shows the posts holding the words, and only those. */
    @Test
    public void searchPosts() {
        Jobs.login();
        DynamicSearchPage page = Jobs.open(DynamicSearchPage.class, null);
        ((EditText) page.findViewById(R.id.wordsEdit)).setText("大殿");
        page.findViewById(R.id.searchText).performClick();
        ListView list = page.findViewById(R.id.listView);
        Jobs.until(() -> rows(list).contains("大殿落成"));
        assertTrue(rows(list), rows(list).contains("大殿落成"));
        // A post without the search words must not be listed.
        assertFalse(rows(list).contains("浴佛节法会"));
    }

    /** Pulling the search list up, before tapping search, lists the posts holding the words. */
    @Test
    public void searchPostsByPullingUp() {
        Jobs.login();
        DynamicSearchPage page = Jobs.open(DynamicSearchPage.class, null);
        ((EditText) page.findViewById(R.id.wordsEdit)).setText("大殿");
        // Pulling up the refresh layout must search with the typed words even though the search
        // button was never tapped.
        Jobs.pullUp(page.findViewById(R.id.refreshLayout));
        ListView list = page.findViewById(R.id.listView);
        Jobs.until(() -> rows(list).contains("大殿落成"));
        assertTrue(rows(list), rows(list).contains("大殿落成"));
    }

    /** Signing up for a temple's event from its post. */
    @Test
    public void signUpForAnEvent() {
        Jobs.login();
        Intent intent = new Intent().putExtra("faxian_dynamic_id", 1).putExtra("temple_id", 1);
        IWantSignPage page = Jobs.open(IWantSignPage.class, intent);
        ((EditText) page.findViewById(R.id.nameEdit)).setText("张三");
        ((EditText) page.findViewById(R.id.mobileEdit)).setText("13900000000");
        page.findViewById(R.id.commitBttn).performClick();
        Jobs.until(page::isFinishing);
        // The sign-up row holds the typed phone as apply_phone, keyed by the post id from the
        // intent.
        assertEquals("13900000000", server.getStore().find("event_applies", "faxian_dynamic_id", 1).optString("apply_phone"));
    }

    /** My posts lists the user's own posts; the joined tab a post of another the user praised. */
    @Test
    public void myPostsAndJoinedPosts() {
        Jobs.login("13800000301", "123456");
        MoreBuddhasCommunion page = Jobs.open(MoreBuddhasCommunion.class, null);
        ListView mine = page.findViewById(R.id.listFView);
        // The author of post 2 has exactly two posts, and the last row must be that one.
        Jobs.until(() -> mine.getAdapter() != null && mine.getAdapter().getCount() == 2);
        assertTrue(shown(lastRow(mine)), shown(lastRow(mine)).contains("浴佛节法会"));
        page.findViewById(R.id.allFrame).performClick();
        ListView joined = page.findViewById(R.id.listPView);
        Jobs.until(() -> joined.getAdapter() != null && joined.getAdapter().getCount() > 0);
        assertTrue(shown(lastRow(joined)), shown(lastRow(joined)).contains("早课随笔"));
    }

    /** A post of the first type with two pictures, both shown on the publish page as the feed opens it, published. */
    @Test
    public void publishAPost() throws Exception {
        Jobs.login();
        // typid 0 and category 3 are the extras the feed gives the page.
        Intent intent = new Intent().putExtra("typid", 0).putExtra("category", 3);
        FindReleaseDynamicPage1 page = Jobs.open(FindReleaseDynamicPage1.class, intent);
        // The page must first show the category name for category 3 before the form is filled.
        Jobs.until(() -> "法会".contentEquals(((TextView) page.findViewById(R.id.dynamicText)).getText()));
        ((EditText) page.findViewById(R.id.contentEdit)).setText("今日禅修心得");
        // Two pictures picked in the album, which the picture button's dialog opens: both show in the form.
        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The picture button opens a dialog whose album entry starts PhoneImagePage.
        page.findViewById(R.id.picLayout).performClick();
        dialog().findViewById(R.id.pic_lib).performClick();
        Intent album = Jobs.started(page);
        assertEquals(PhoneImagePage.class.getName(), album.getComponent().getClassName());
        ArrayList<String> picked = new ArrayList<>();
        // Writes two real 400x300 PNG files into the cache, so the page gets pictures it can
        // decode, not bare paths.
        for (int i = 0; i < 2; i++) {
            File f = new File(page.getCacheDir(), "picked" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(f)) {
                Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            picked.add(f.getPath());
        }
        // The picked paths come back as the album's result under imagelist, as PhoneImagePage
        // returns them.
        shadowOf(page).receiveResult(album, Activity.RESULT_OK, new Intent().putStringArrayListExtra("imagelist", picked));
        Jobs.idle(300);
        GridView grid = page.findViewById(R.id.wrapGridview);
        for (int i = 0; i < 2; i++) {
            View cell = grid.getChildAt(i);
            int[] at = new int[2];
            cell.getLocationInWindow(at);
            // Each cell must be shown, have height, be at most half the grid's width (e.g. at most
            // 360 in a 720-wide grid) and end within the window, so both pictures fit side by side
            // on screen.
            assertTrue(cell.isShown() && cell.getHeight() > 0 && cell.getWidth() <= grid.getWidth() / 2
                    && at[1] + cell.getHeight() <= page.getWindow().getDecorView().getHeight());
        }
        page.findViewById(R.id.appRightText).performClick();
        Jobs.until(page::isFinishing);
        JSONObject post = server.getStore().find("dynamics", "content", "今日禅修心得");
        assertEquals(1, post.optInt("uid"));
        // The intent's typid 0 is expected to reach the server as type_id 1.
        assertEquals(1, post.optInt("type_id"));
        assertEquals(3, post.optInt("category"));
        // Both picked pictures must reach the post's picture list.
        assertEquals(2, post.optJSONArray("pic_list").length());
    }

    /** A video post whose upload signature can't be had (the server is gone) ends with a message, not a spinner for ever. */
    @Test
    public void publishAVideoPostWithoutTheServer() throws Exception {
        Jobs.login();
        File cache = org.robolectric.RuntimeEnvironment.getApplication().getCacheDir();
        File video = new File(cache, "clip.mp4");
        File cover = new File(cache, "clip.jpg");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // The video file is 2048 zero bytes and the cover a real 64x64 JPEG; only the paths
            // matter here.
            out.write(new byte[2048]);
        }
        try (FileOutputStream out = new FileOutputStream(cover)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        Intent intent = new Intent().putExtra("videoPath", video.getPath()).putExtra("bitmapPath", cover.getPath())
                .putExtra("pic_type", 1).putExtra("id", 8).putExtra("category", 3).putExtra("startType", 4);
        FindReleaseDynamicPage1 page = Jobs.open(FindReleaseDynamicPage1.class, intent);
        ((EditText) page.findViewById(R.id.contentEdit)).setText("晨课片段");
        // The server is stopped before publishing, so the upload signature request fails.
        server.stop();
        // Clears earlier toasts, so Jobs.toast stays null until the failure shows a new one.
        org.robolectric.shadows.ShadowToast.reset();
        page.findViewById(R.id.appRightText).performClick();
        Jobs.until(() -> Jobs.toast() != null);
        assertNotNull(Jobs.toast());
        // The progress dialog must be gone once the message shows, not left spinning.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A voice clip of at least 10 s is kept and offered for use; a shorter one is refused. */
    @Test
    public void recordAVoiceClip() {
        // Every media source reports 12000 ms, so a recorded clip reads as 12 seconds long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(12000, 0));
        AudioPage page = Jobs.open(AudioPage.class, null);
        page.findViewById(R.id.payImg).performClick();
        // Recording runs about one second of clock time between the start and stop clicks.
        Jobs.idle(1100);
        page.findViewById(R.id.payImg).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.completeFrame).getVisibility());
        // 00:12 comes from the media length of 12000 ms, not from the one second recorded, so the
        // shown time is the clip's length.
        assertEquals("00:12", ((TextView) page.findViewById(R.id.timeText)).getText().toString());
        Jobs.idle(1100);
        int[] at = new int[2];
        page.findViewById(R.id.useImg).getLocationInWindow(at);
        // The use button must end within the window, so it is reachable on screen.
        assertTrue(at[1] + page.findViewById(R.id.useImg).getHeight() <= page.getWindow().getDecorView().getHeight());
        page.findViewById(R.id.useImg).performClick();
        Intent edit = Jobs.started(page);
        assertEquals(EdiAudioPage.class.getName(), edit.getComponent().getClassName());
        // The clip's file path is passed to EdiAudioPage as audio_url and must exist.
        assertTrue(new File(edit.getStringExtra("audio_url")).exists());
    }

    /** A clip stopped by hand goes on with its own length, however long the user waits before using it. */
    @Test
    public void voiceClipKeepsItsLengthWhenUsedLater() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(12000, 0));
        AudioPage page = Jobs.open(AudioPage.class, null);
        page.findViewById(R.id.payImg).performClick();
        Jobs.idle(1100);
        page.findViewById(R.id.payImg).performClick();
        // Six minutes pass on the main looper between stopping and using the clip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        Jobs.idle(1100);
        page.findViewById(R.id.useImg).performClick();
        // The length passed on must still be the clip's 12 seconds, not the time waited.
        assertEquals("00:12", Jobs.started(page).getStringExtra("audio_time"));
    }

    @Test
    public void voiceClipUnderTenSecondsIsRefused() {
        // A 5000 ms clip is under the 10 second minimum, so it must be refused and the complete
        // frame must stay hidden.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        AudioPage page = Jobs.open(AudioPage.class, null);
        page.findViewById(R.id.payImg).performClick();
        Jobs.idle(1100);
        page.findViewById(R.id.payImg).performClick();
        assertEquals("录制时间需大于10秒", Jobs.toast());
        assertEquals(View.GONE, page.findViewById(R.id.completeFrame).getVisibility());
    }
}
