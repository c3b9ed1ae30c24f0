/*
 * Opens every dialog class of the app in one Robolectric test and checks that each shows without
 * error and holds one view id from its layout. The test builds a single visible AppCompatActivity
 * and passes it to each dialog's constructor inside a Supplier, which the show helper runs through
 * construct, show, Jobs.idle, view lookup and dismiss. Each failure is added to a shared list
 * instead of thrown, so one run reports every broken dialog at once. After the dialogs come the
 * PopWinMenu popup and a set of list-row layouts, inflated and measured one by one, which report
 * into the same list. A single assertion at the end fails with all collected messages.
 */
package com.tellaro.buddhas.dialog;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import androidx.appcompat.app.AppCompatActivity;
import com.tellaro.buddhas.Jobs;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.tools.StatuMenu;
import com.tellaro.stubserver.StubServer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each dialog opens from an activity as the app opens it, with the views it looks up in its layout. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * Assigned only inside the test method, not in setup; the lambdas handed to show read it when
     * they run, so it must be set before the first show call.
     */
    AppCompatActivity activity;
    /**
     * A new server is started before each test and stopped after it; this class never reads its
     * store, it only needs the server to answer.
     */
    StubServer server;

    /** Some dialogs ask the server as they open (the city list, the link-mic list): the stand-in answers them. */
    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
    }

    /**
     * JUnit runs this after each test even when the final assertion fails, so a server from one
     * test does not stay running into the next.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Records a message in failed instead of throwing, so one broken dialog does not hide the
     * rest. The Supplier delays construction until inside the try, so an exception from the
     * dialog's constructor is caught and reported under name as well. Catching Throwable also
     * catches Errors, not just exceptions.
     */
    static void show(List<String> failed, String name, Supplier<Dialog> make, int viewId) {
        try {
            Dialog d = make.get();
            d.show();
            // Called between show and the lookup so that anything failing in the work Jobs.idle
            // runs is thrown inside this try and charged to this dialog rather than the next one.
            Jobs.idle(0);
            // findViewById on a Dialog searches its window's views, so null means the expected id
            // is not in what the dialog put on screen. The dialog is still dismissed and the run
            // goes on.
            if (d.findViewById(viewId) == null) failed.add(name + ": view missing");
            d.dismiss();
        } catch (Throwable t) {
            // Defaults to the top frame, or to null when the throwable carries an empty stack
            // trace; the message then ends in "at null".
            StackTraceElement at = t.getStackTrace().length > 0 ? t.getStackTrace()[0] : null;
            // Replaces the default with the first frame from the app's own packages (class names
            // starting with com.tellaro). For example, a NullPointerException thrown inside a
            // framework setter that a dialog's constructor called is reported at the constructor's
            // frame, not inside the framework.
            for (StackTraceElement e : t.getStackTrace()) if (e.getClassName().startsWith("com.tellaro")) { at = e; break; }
            // The message is the name, then the throwable's toString (class and message), then the
            // chosen frame, e.g. "AlertDialog: java.lang.NullPointerException ... at
            // com.tellaro...".
            failed.add(name + ": " + t + " at " + at);
        }
    }

    @Test
    public void everyDialogShowsItsLayout() {
        // One shown, resumed activity is built and shared by every dialog below, so the dialogs
        // have a live window to attach to.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().visible().get();
        List<String> failed = new ArrayList<>();
        // Dialogs that take an int second argument are checked once for each value, so a value
        // that breaks on its own is reported under its own name, e.g. "AdmixtureDialog(1): ...",
        // while the other value passes.
        show(failed, "AdmixtureDialog(0)", () -> new AdmixtureDialog(activity, 0), R.id.msgTitle);
        show(failed, "AdmixtureDialog(1)", () -> new AdmixtureDialog(activity, 1), R.id.msgTitle);
        show(failed, "AlertDialog", () -> new AlertDialog(activity), R.id.sureBttn);
        show(failed, "AnchorInfoDialog(0)", () -> new AnchorInfoDialog(activity, 0), R.id.rootFrame);
        show(failed, "AnchorInfoDialog(1)", () -> new AnchorInfoDialog(activity, 1), R.id.rootFrame);
        show(failed, "AppUpdateDialog", () -> new AppUpdateDialog(activity), R.id.updateText);
        show(failed, "AttentionDialog(0)", () -> new AttentionDialog(activity, 0), R.id.rootFrame);
        show(failed, "AttentionDialog(1)", () -> new AttentionDialog(activity, 1), R.id.rootFrame);
        show(failed, "AuthenticationDialog", () -> new AuthenticationDialog(activity), R.id.messageText);
        show(failed, "BannerDialog", () -> new BannerDialog(activity), R.id.txtContent);
        show(failed, "BindingDialog", () -> new BindingDialog(activity), R.id.delImage);
        show(failed, "ConfirmDialog", () -> new ConfirmDialog(activity), R.id.msgTitle);
        show(failed, "CurrencyDialog", () -> new CurrencyDialog(activity), R.id.titleText);
        show(failed, "DynamicDelDialog", () -> new DynamicDelDialog(activity), R.id.messageText);
        show(failed, "GiftViewDialog(0)", () -> new GiftViewDialog(activity, 0), R.id.rootFrame);
        show(failed, "GiftViewDialog(1)", () -> new GiftViewDialog(activity, 1), R.id.rootFrame);
        show(failed, "GoodGoldDialog", () -> new GoodGoldDialog(activity), R.id.appBack);
        show(failed, "GuideRegisterDialog(0)", () -> new GuideRegisterDialog(activity, 0), R.id.rootFrame);
        show(failed, "GuideRegisterDialog(1)", () -> new GuideRegisterDialog(activity, 1), R.id.rootFrame);
        show(failed, "IWillRejoiceDialog", () -> new IWillRejoiceDialog(activity), R.id.nameFrame);
        show(failed, "ImageShowDialog", () -> new ImageShowDialog(activity), R.id.appBack);
        show(failed, "InheritDialog", () -> new InheritDialog(activity), R.id.messageText);
        show(failed, "IntimityAddDialog", () -> new IntimityAddDialog(activity), R.id.intimityText);
        show(failed, "IssuanceNoticeDialog(0)", () -> new IssuanceNoticeDialog(activity, 0), R.id.msgText);
        show(failed, "IssuanceNoticeDialog(1)", () -> new IssuanceNoticeDialog(activity, 1), R.id.msgText);
        show(failed, "JapaAddDialog", () -> new JapaAddDialog(activity), R.id.inputEdit);
        show(failed, "LinkMicListDialog", () -> new LinkMicListDialog(activity), R.id.appBack);
        // Shown first with no data list set; it is shown again further down with two banks, so
        // both the empty and the filled list are covered.
        show(failed, "ListBankDialog", () -> new ListBankDialog(activity), R.id.container);
        show(failed, "ListDynamicDialog", () -> new ListDynamicDialog(activity), R.id.closeText);
        show(failed, "ListDynamicsDialog", () -> new ListDynamicsDialog(activity), R.id.closeText);
        show(failed, "LiveBeautyDialog", () -> new LiveBeautyDialog(activity), R.id.beautyPSeekbar);
        show(failed, "LiveBlackListDialog", () -> new LiveBlackListDialog(activity), R.id.appBack);
        show(failed, "LiveDesireDialog(0)", () -> new LiveDesireDialog(activity, 0), R.id.vMark);
        show(failed, "LiveDesireDialog(1)", () -> new LiveDesireDialog(activity, 1), R.id.vMark);
        show(failed, "LiveFBGivedDialog(0)", () -> new LiveFBGivedDialog(activity, 0), R.id.givedFrame);
        show(failed, "LiveFBGivedDialog(1)", () -> new LiveFBGivedDialog(activity, 1), R.id.givedFrame);
        show(failed, "LiveFBOpenDialog(0)", () -> new LiveFBOpenDialog(activity, 0), R.id.openFrame);
        show(failed, "LiveFBOpenDialog(1)", () -> new LiveFBOpenDialog(activity, 1), R.id.openFrame);
        show(failed, "LiveFBSendDialog", () -> new LiveFBSendDialog(activity), R.id.appBack);
        show(failed, "LiveFBStatusDialog(0)", () -> new LiveFBStatusDialog(activity, 0), R.id.statusClose);
        show(failed, "LiveFBStatusDialog(1)", () -> new LiveFBStatusDialog(activity, 1), R.id.statusClose);
        show(failed, "LiveFieldGagDialog", () -> new LiveFieldGagDialog(activity), R.id.appBack);
        show(failed, "LiveModeDialog", () -> new LiveModeDialog(activity), R.id.phoneLayout);
        show(failed, "LiveMoreMenuAdminDialog(0)", () -> new LiveMoreMenuAdminDialog(activity, 0), R.id.rootFrame);
        show(failed, "LiveMoreMenuAdminDialog(1)", () -> new LiveMoreMenuAdminDialog(activity, 1), R.id.rootFrame);
        show(failed, "LiveMoreMenuDialog(0)", () -> new LiveMoreMenuDialog(activity, 0), R.id.rootFrame);
        show(failed, "LiveMoreMenuDialog(1)", () -> new LiveMoreMenuDialog(activity, 1), R.id.rootFrame);
        show(failed, "LiveRankingDialog1(0)", () -> new LiveRankingDialog1(activity, 0), R.id.vMark);
        show(failed, "LiveRankingDialog1(1)", () -> new LiveRankingDialog1(activity, 1), R.id.vMark);
        show(failed, "LiveShareDialog(0)", () -> new LiveShareDialog(activity, 0), R.id.rootFrame);
        show(failed, "LiveShareDialog(1)", () -> new LiveShareDialog(activity, 1), R.id.rootFrame);
        show(failed, "LiveSpecialGiftDialog(0)", () -> new LiveSpecialGiftDialog(activity, 0), R.id.openFrame);
        show(failed, "LiveSpecialGiftDialog(1)", () -> new LiveSpecialGiftDialog(activity, 1), R.id.openFrame);
        show(failed, "LiveWebViewDialog", () -> new LiveWebViewDialog(activity), R.id.appBack);
        show(failed, "LoadingDialog", () -> new LoadingDialog(activity), R.id.loadImage);
        show(failed, "MessageDialog(0)", () -> new MessageDialog(activity, 0), R.id.appBack);
        show(failed, "MessageDialog(1)", () -> new MessageDialog(activity, 1), R.id.appBack);
        show(failed, "OfferingsUnitDialog", () -> new OfferingsUnitDialog(activity), R.id.closeImage);
        show(failed, "ProgressBarDialog", () -> new ProgressBarDialog(activity), R.id.progressBar);
        show(failed, "ProgressDialog", () -> new ProgressDialog(activity), R.id.progress);
        show(failed, "PromptDialog", () -> new PromptDialog(activity), R.id.cancleText);
        show(failed, "RecommendDialog", () -> new RecommendDialog(activity), R.id.messageText);
        show(failed, "ReportDialog", () -> new ReportDialog(activity), R.id.rootFrame);
        show(failed, "SelectCityDialog", () -> new SelectCityDialog(activity), R.id.vMark);
        show(failed, "SelectEducationDialog(1)", () -> new SelectEducationDialog(activity, 1), R.id.closeImage);
        show(failed, "SelectEducationDialog(2)", () -> new SelectEducationDialog(activity, 2), R.id.closeImage);
        // SelectEducationDialog is the one dialog here checked with 1, 2 and 3 rather than 0 and
        // 1.
        show(failed, "SelectEducationDialog(3)", () -> new SelectEducationDialog(activity, 3), R.id.closeImage);
        show(failed, "SelectLinkMicDialog", () -> new SelectLinkMicDialog(activity), R.id.imgClose);
        show(failed, "SelectPictureDialog", () -> new SelectPictureDialog(activity), R.id.chos_camera);
        show(failed, "SelectSexDialog", () -> new SelectSexDialog(activity), R.id.closeImage);
        show(failed, "SelectStartVoiceDialog", () -> new SelectStartVoiceDialog(activity), R.id.closeImage);
        show(failed, "SharePageDialog", () -> new SharePageDialog(activity), R.id.rootFrame);
        show(failed, "ShareSupportRejoiceDialog", () -> new ShareSupportRejoiceDialog(activity), R.id.rootFrame);
        show(failed, "ShareVideoDialog(0)", () -> new ShareVideoDialog(activity, 0), R.id.imgShareLive);
        show(failed, "ShareVideoDialog(1)", () -> new ShareVideoDialog(activity, 1), R.id.imgShareLive);
        show(failed, "Standard2Dialog", () -> new Standard2Dialog(activity), R.id.messageText);
        show(failed, "Standard3Dialog", () -> new Standard3Dialog(activity), R.id.messageText);
        show(failed, "StandardDialog", () -> new StandardDialog(activity), R.id.messageText);
        show(failed, "StandardNoticeDialog", () -> new StandardNoticeDialog(activity), R.id.messageText);
        show(failed, "TempleReleaseDialog", () -> new TempleReleaseDialog(activity), R.id.bcoverImage);
        // Both checks pass true as the third argument; only the int changes between them.
        show(failed, "TimerPickerDialog(0)", () -> new TimerPickerDialog(activity, 0, true), R.id.closeImage);
        show(failed, "TimerPickerDialog(1)", () -> new TimerPickerDialog(activity, 1, true), R.id.closeImage);
        show(failed, "TimingPickerDialog", () -> new TimingPickerDialog(activity), R.id.closeImage);
        show(failed, "TributeDialog", () -> new TributeDialog(activity), R.id.messageText);
        show(failed, "UserInfoDialog(0)", () -> new UserInfoDialog(activity, 0), R.id.reportText);
        show(failed, "UserInfoDialog(1)", () -> new UserInfoDialog(activity, 1), R.id.reportText);
        show(failed, "WaterDialog", () -> new WaterDialog(activity), R.id.contextText);
        show(failed, "WebAgreementDialog", () -> new WebAgreementDialog(activity), R.id.titleText);
        // Copied into an ArrayList so the dialog gets a list that allows add and remove, which a
        // bare Arrays.asList result rejects.
        List<SelectObject> banks = new ArrayList<>(Arrays.asList(new SelectObject(0, "bank A"), new SelectObject(1, "bank B")));
        show(failed, "ListBankDialog with banks", () -> {
            // This variant uses the two-argument constructor with the bankListDialog style and
            // sets the data before show, so the list is filled when the lookup runs.
            ListBankDialog d = new ListBankDialog(activity, R.style.bankListDialog);
            d.setDataList(banks);
            return d;
        }, R.id.container);
        show(failed, "ImageShowDialog with images", () -> {
            ImageShowDialog d = new ImageShowDialog(activity);
            // Passes one image entry in a growable list; the two zeros are handed to setDataList
            // as they are.
            d.setDataList(new ArrayList<>(Arrays.asList(new ImageObject("a.jpg", false, true))), 0, 0);
            return d;
        }, R.id.appBack);
        // PopWinMenu is a popup, not a Dialog, so it cannot go through show. It is anchored on the
        // activity's decor view and reported if it is not showing after Jobs.idle.
        try {
            // The item-click listener does nothing; the check covers only building and showing the
            // menu, not a choice from it.
            PopWinMenu menu = new PopWinMenu(activity, new ArrayList<>(Arrays.asList(new StatuMenu(1, "my"))), (p, v, i, id) -> {});
            menu.showAsDropDown(activity.getWindow().getDecorView(), 0, 0);
            Jobs.idle(0);
            if (!menu.isShowing()) failed.add("PopWinMenu: not showing");
        } catch (Throwable t) {
            // Only the throwable is recorded here, without the app-frame search that show does.
            failed.add("PopWinMenu: " + t);
        }
        // the list rows the dialogs fill from the server's answers
        int[] rows = {R.layout.item_black_list, R.layout.item_desire_list, R.layout.item_desire_list_land,
                R.layout.item_dialog_giftview_child, R.layout.item_dialog_message_context, R.layout.item_field_control,
                R.layout.item_gallery, R.layout.item_gift_third_menu, R.layout.item_goodgold_detail,
                R.layout.item_linkmic_list, R.layout.item_operation_record, R.layout.item_ranking_list1,
                R.layout.item_ranking_list_land, R.layout.item_report_view_lands, R.layout.item_select_city,
                R.layout.item_temple_dialog, R.layout.dialog_gift_group_item, R.layout.dialog_gift_group_item_land};
        // Each row layout is inflated with a throwaway ListView as parent but not attached
        // (false), so its layout params resolve as a list item's would. It is then measured at an
        // exact 720-pixel width with unlimited height, so errors that surface only on measuring
        // are caught as well as inflation errors.
        for (int row : rows) {
            try {
                View v = LayoutInflater.from(activity).inflate(row, new ListView(activity), false);
                v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
            } catch (Throwable t) {
                // Reported under the layout's resource entry name, e.g. "item_gallery: ...", since
                // the int id alone would not say which row failed.
                failed.add(activity.getResources().getResourceEntryName(row) + ": " + t);
            }
        }
        // The message joins every failure on its own line; when the list is empty the assertion
        // passes and the message is empty.
        assertTrue(String.join("\n", failed), failed.isEmpty());
    }
}
