/*
 * Shows a profile dialog for one chat participant and lets the viewer follow, report, message,
 * mute or blacklist them. The constructor picks the landscape (screen mode 1) or portrait layout,
 * and intialize wires the views and the report list. A caller then calls initUserId, which resets
 * the views, sets which moderation buttons are visible and posts a userInfo request;
 * setUserInfoData renders the reply and stores it in userId, isAttention, isShutup and isBlack.
 * Until that reply succeeds userId stays -1, and the action clicks that check it show a wait toast
 * instead. Follow and report post their own requests behind a loading overlay, while login,
 * message, mute, blacklist and navigation requests go to the OnUserInfoCallBack listener.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tencent.logic.TCChatEntity;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.HeadPortraitView;
import com.tellaro.buddhas.widget.WrapListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The dialog is itself the click listener for all its buttons, and onClick dispatches on the
 * clicked view's id.
 */
public class UserInfoDialog extends Dialog implements android.view.View.OnClickListener {

    public final static int UserInfo_Login = 0x01; // 登录
    public final static int UserInfo_Message = 0x02; // 私信主播
    public final static int UserInfo_Forbid = 0x03; // 禁言
    public final static int UserInfo_PullBlack = 0x04; // 拉黑
    public final static int UserInfo_To_Rank = 0x05; // 排行榜
    /**
     * Sent to the listener from dismiss when flag is 6, just as UserInfo_To_Rank is sent when flag
     * is 5.
     */
    public final static int UserInfo_To_Desire = 0x06;

    /**
     * Receives the actions the dialog cannot finish itself; show reports onDismiss(false) and
     * dismiss reports onDismiss(true).
     */
    public interface OnUserInfoCallBack {
        /**
         * flag is one of the UserInfo_ constants; the last argument carries the current isShutup
         * or isBlack value for the mute and blacklist actions and is 0 for every other action.
         */
        void onUserInfoCallBack(int flag, TCChatEntity data, int aUserId,
                int isBlack);

        void onDismiss(boolean ischange);
    }

    OnUserInfoCallBack mListener = null;
    AnimationDrawable animationDrawable = null;

    Context mContext = null;

    /**
     * 1 selects the landscape layouts and styles; any other value gives portrait.
     */
    int screenMode;

    View infoFrame = null;
    HeadPortraitView headPortraitView = null;
    FrameLayout gradeFrame = null;
    ImageView gradeImage = null;
    TextView gradeText = null;
    TextView userName = null;
    TextView fobiText = null;
    TextView qinjinText = null;
    TextView txtIntroduce = null;
    TextView attentText = null;
    TextView reportText = null;
    TextView txtMessageAnchor = null;
    TextView vForbid = null;
    TextView vPullBlack = null;

    View line1View = null;
    View line2View = null;
    View line3View = null;

    View closeImage = null;
    View bottomView = null;
    View bottomLayout = null;
    View reportFrame = null;
    WrapListView listView = null;
    TextView reportBttn = null;

    /**
     * This one list is shared by the adapter and the item click handler, so selection changes made
     * in place show up after notifyDataSetChanged.
     */
    List<ReportObject> reportlist = null;
    ReportAdapter mAdapter = null;

    FrameLayout loadFrame = null;
    ImageView loadImage = null;

    /**
     * Adapter for the report reasons; each row shows a reason's text and its selected state.
     */
    class ReportAdapter extends BaseAdapter {

        LayoutInflater inflater;
        int screenMode;
        List<ReportObject> datalist;

        public ReportAdapter(LayoutInflater aInflater, int anScreenMode,
                List<ReportObject> alist) {
            inflater = aInflater;
            screenMode = anScreenMode;
            datalist = alist;
        }

        /**
         * Callers pass back the same list after changing its items, so this mainly forces a
         * redraw.
         */
        public void updateListAdapter(List<ReportObject> alist) {
            datalist = alist;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return datalist.size();
        }

        @Override
        public Object getItem(int position) {
            return datalist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int arg0, View convertView, ViewGroup arg2) {

            // The row layout depends only on the screenMode fixed at construction, so a recycled
            // view always has the right layout.
            if (convertView == null) {
                convertView = inflater
                        .inflate(screenMode == 1 ? R.layout.item_report_view_lands
                                : R.layout.item_report_view, null);
            }

            TextView titleText = null;

            titleText = (TextView) convertView.findViewById(R.id.reportText);

            ReportObject valueObj = datalist.get(arg0);

            titleText.setText(valueObj.valuesMsg);
            // The selected state marks the reason that was just tapped so the row can be styled
            // differently.
            titleText.setSelected(valueObj.selected);

            return convertView;
        }

    }

    App appDefault = null;
    /**
     * Entity whose identifier is sent as touserid; when the request flag is 0 it is replaced by
     * the username from the reply.
     */
    TCChatEntity data = null;
    int VChatRoomID = 0;
    /**
     * -1 until initUserId runs; dismiss turns 5 and 6 into navigation callbacks, and only 1 is
     * sent to the server as 1.
     */
    int flag = -1;
    /**
     * -1 means the profile is not loaded yet, and the action handlers check this before acting.
     */
    int userId = -1;

    int anchorid = 0;
    /**
     * 1 when the viewer follows this user; flipped only after the follow request succeeds.
     */
    int isAttention = 0;
    int isShutup = 0;
    int isBlack = 0;

    public UserInfoDialog(Context context) {
        this(context, 0);
    }

    /**
     * Chooses the window style and layout from anScreenMode, for example 1 gives the right-side
     * landscape dialog.
     */
    public UserInfoDialog(Context context, int anScreenMode) {
        super(context, anScreenMode == 1 ? R.style.dialogStyleLiveRight
                : R.style.dialogStyleLiveBottom);
        // Outside taps do not cancel the dialog, because a tap on rootFrame is handled in onClick,
        // which can close the report panel before dismissing.
        setCanceledOnTouchOutside(false);

        int nLayoutId = anScreenMode == 1 ? R.layout.dialog_user_info_landscape
                : R.layout.dialog_user_info_portrait;

        setContentView(nLayoutId);

        animationDrawable = (AnimationDrawable) context.getResources()
                .getDrawable(R.drawable.ic_loading);

        mContext = context;

        // A full-screen window lets rootFrame cover the whole screen, so taps around the card
        // reach its click handler.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

        intialize(context, anScreenMode);
    }

    /**
     * Ignores cancelable and cancelListener, always uses the portrait layout with dialogStyle, and
     * leaves the window size unchanged.
     */
    protected UserInfoDialog(Context context, boolean cancelable,
            OnCancelListener cancelListener) {
        super(context, R.style.dialogStyle);
        setContentView(R.layout.dialog_user_info_portrait);
        animationDrawable = (AnimationDrawable) context.getResources()
                .getDrawable(R.drawable.ic_loading);
        mContext = context;

        intialize(context, 0);
    }

    /**
     * Binds every view, fills the five fixed report reasons and registers the click handlers; it
     * runs once from each constructor.
     */
    private void intialize(Context context, int anScreenMode) {
        screenMode = anScreenMode;

        View rootFrame = (View) findViewById(R.id.rootFrame);
        headPortraitView = (HeadPortraitView) findViewById(R.id.headPortraitView);
        infoFrame = (View) findViewById(R.id.infoFrame);
        gradeFrame = (FrameLayout) findViewById(R.id.gradeFrame);
        gradeImage = (ImageView) findViewById(R.id.gradeImage);
        gradeText = (TextView) findViewById(R.id.gradeText);

        userName = (TextView) findViewById(R.id.userName);
        fobiText = (TextView) findViewById(R.id.fobiText);
        qinjinText = (TextView) findViewById(R.id.qinjinText);
        attentText = (TextView) findViewById(R.id.attentText);
        txtIntroduce = (TextView) findViewById(R.id.txtIntroduce);
        reportText = (TextView) findViewById(R.id.reportText);
        txtMessageAnchor = (TextView) findViewById(R.id.txtMessageAnchor);

        vForbid = (TextView) findViewById(R.id.vForbid);
        vPullBlack = (TextView) findViewById(R.id.vPullBlack);

        closeImage = (View) findViewById(R.id.closeImage);
        bottomView = (View) findViewById(R.id.bottomView);
        bottomLayout = (View) findViewById(R.id.bottomLayout);
        line1View = (View) findViewById(R.id.line1View);
        line2View = (View) findViewById(R.id.line2View);
        line3View = (View) findViewById(R.id.line3View);
        reportFrame = (View) findViewById(R.id.reportFrame);
        listView = (WrapListView) findViewById(R.id.listView);
        reportBttn = (TextView) findViewById(R.id.reportBttn);

        loadFrame = (FrameLayout) findViewById(R.id.loadFrame);
        loadImage = (ImageView) findViewById(R.id.loadImage);

        // The grade badge and closeness value stay hidden until profile data says to show them.
        gradeFrame.setVisibility(View.GONE);
        qinjinText.setVisibility(View.GONE);

        // The tapped reason's text is sent verbatim as the report content.
        reportlist = new ArrayList<>();
        reportlist.add(new ReportObject("广告欺骗"));
        reportlist.add(new ReportObject("骚扰谩骂"));
        reportlist.add(new ReportObject("反动政治"));
        reportlist.add(new ReportObject("淫秽色情"));
        reportlist.add(new ReportObject("其他内容"));

        rootFrame.setOnClickListener(this);
        loadFrame.setOnClickListener(this);
        reportText.setOnClickListener(this);
        closeImage.setOnClickListener(this);
        attentText.setOnClickListener(this);
        reportFrame.setOnClickListener(this);
        reportBttn.setOnClickListener(this);
        txtMessageAnchor.setOnClickListener(this);

        vForbid.setOnClickListener(this);
        vPullBlack.setOnClickListener(this);

        mAdapter = new ReportAdapter(LayoutInflater.from(context),
                anScreenMode, reportlist);
        listView.setAdapter(mAdapter);
        // Tapping a reason sends the report at once, with no separate confirm step.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int arg2,
                    long arg3) {
                if (userId == -1) {
                    Toast.makeText(getContext(), "请稍等，还没加载出来...",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                ReportObject reportObject = reportlist.get(arg2);
                // Exactly one reason ends up selected, found by identity with the tapped object.
                for (ReportObject reprotObj : reportlist) {
                    reprotObj.selected = reprotObj == reportObject;
                }

                mAdapter.updateListAdapter(reportlist);

                setReportSendData(reportObject.valuesMsg);
            }

        });

    }

    /**
     * Must be called after initUserId, because it compares memberId with data's identifier; other
     * members are ignored. With flag 0 the same value sets both isBlack and isShutup and both
     * labels; any other flag updates only the mute state.
     */
    public void setShutupAndBlack(String memberId, int flag, int isShutup) {
        if (memberId.equals(data.getIdentifier())) {
            if (flag == 0) {
                this.isBlack = isShutup;
                vPullBlack.setText(isShutup == 1 ? "解除\n黑名单" : "拉黑");
                this.isShutup = isShutup;
                vForbid.setText(isShutup == 1 ? "解除禁言" : "禁言");
            } else {
                this.isShutup = isShutup;
                vForbid.setText(isShutup == 1 ? "解除禁言" : "禁言");
            }
        }
    }

    /**
     * Resets all fields to placeholders first so a reused dialog never shows the previous user
     * while the new request is pending. The blacklist button needs isPresenter, and the mute
     * button needs isPresenter or isShutUp.
     */
    public void initUserId(final TCChatEntity data, int VSpeakerID,
            int VChatRoomID, int flag, boolean isShutUp, boolean isPresenter) {

        this.flag = flag;
        this.data = data;

        // appDefault is assigned here, and getUserInfo and both send methods read it, so this call
        // must come first.
        this.appDefault = App.getApplication();

        headPortraitView.userImage.setImageResource(0);
        userName.setText("");
        fobiText.setText("观禅号:--");
        qinjinText.setText("亲近值:--");
        txtIntroduce.setText("");

        gradeFrame.setVisibility(View.GONE);
        gradeImage.setImageResource(0);
        gradeText.setText("");

        vPullBlack.setVisibility(isPresenter ? View.VISIBLE : View.GONE);
        line3View.setVisibility(isPresenter ? View.VISIBLE : View.GONE);

        vForbid.setVisibility(isPresenter || isShutUp ? View.VISIBLE
                : View.GONE);
        line2View
                .setVisibility(isPresenter || isShutUp ? View.VISIBLE
                        : View.GONE);

        // Only flag 1 is sent as 1; every other flag, including 5 and 6, is sent as 0, which makes
        // setUserInfoData treat the identifier as a user id.
        getUserInfo(data.getIdentifier(), VSpeakerID, VChatRoomID,
                flag == 1 ? 1 : 0);
    }

    /**
     * Resets userId to -1 before anything else, so action clicks are blocked while loading;
     * without a network it shows a toast and returns, leaving the dialog locked.
     */
    public void getUserInfo(final String touserid, int VSpeakerID,
            int VChatRoomID, final int flag) {

        this.VChatRoomID = VChatRoomID;
        anchorid = VSpeakerID;
        userId = -1;
        if (!RegHelper.isNetwork(mContext)) {
            Toast.makeText(mContext, R.string.no_network, Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        final UserData userData = appDefault.getUserData();

        JSONObject m_json = new JSONObject();
        try {
            // A signed-out viewer sends empty userid and token strings.
            m_json.put("userid", userData == null ? "" : userData.getUserid());
            m_json.put("token", userData == null ? "" : userData.getToken());
            m_json.put("anchorid", VSpeakerID);
            m_json.put("touserid", touserid);
            m_json.put("liveid", VChatRoomID);
            m_json.put("flag", flag);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Success and failure both end in setUserInfoData; a failure passes a null body.
        HttpRequest.getInstance().executePost(false,
                "/api.php?c=Homepage&a=userInfo", m_json,
                new OnHttpResultListener() {

                    @Override
                    public void onHttpSuccess(int stateCode, String msg,
                            String responseObj) {

                        setUserInfoData(stateCode, msg, responseObj, flag,
                                touserid);

                    }

                    @Override
                    public void onHttpFail(int stateCode, String error) {
                        setUserInfoData(stateCode, error, null, flag, touserid);

                    }
                });

    }

    /**
     * Parses into local variables first, so the dialog's fields change only when the whole reply
     * is usable.
     */
    public void setUserInfoData(int stateCode, String msg, String responseObj,
            int flag, String touserid) {
        String username = "";
        String picurl = "";
        String nickname = "";
        String guanchan_number = "";
        String idiograph = "";
        int usertype = 0;
        int amount = 0;
        int id = 0;
        int isAttention = 0;
        int isBlack = 0;
        int isShutup = 0;
        int avatarLight = 0;
        int grade = 0;
        int gradeicon = 0;

        String showMsg = msg;
        int stateCodes = stateCode;
        // Parsing runs only for state 0 with a non-empty body; a state 0 with an empty body keeps
        // the defaults, so userId becomes 0.
        if (stateCode == 0 && !TextUtils.isEmpty(responseObj)) {
            try {
                JSONObject rootJson = new JSONObject(responseObj);
                id = RegHelper.getJSONInt(rootJson, "uid");
                isAttention = RegHelper.getJSONInt(rootJson, "isAttention");
                isBlack = RegHelper.getJSONInt(rootJson, "isBlack");
                isShutup = RegHelper.getJSONInt(rootJson, "isShutup");
                username = RegHelper.getJSONString(rootJson, "username");
                picurl = RegHelper.getJSONString(rootJson, "picurl");
                nickname = RegHelper.getJSONString(rootJson, "nickname");
                guanchan_number = RegHelper.getJSONString(rootJson,
                        "guanchan_number");
                idiograph = RegHelper.getJSONString(rootJson, "idiograph");
                avatarLight = RegHelper.getJSONInt(rootJson, "avatarLight");

                grade = RegHelper.getJSONInt(rootJson, "grade");
                gradeicon = RegHelper.getJSONInt(rootJson, "gradeicon");
                amount = RegHelper.getJSONInt(rootJson, "amount");
                usertype = RegHelper.getJSONInt(rootJson, "usertype");

            } catch (Exception e) {
                e.printStackTrace();
                // A parse error turns the result into a failure and replaces the server message
                // with a local error string.
                stateCodes = -1;
                showMsg = mContext.getResources()
                        .getString(
                                responseObj == null ? R.string.network_exception
                                        : R.string.json_exception);
            }
        }

        if (stateCodes == 0) {
            userId = id;
            this.isAttention = isAttention;
            this.isShutup = isShutup;
            this.isBlack = isBlack;
            // ---画头像
            headPortraitView.setImageCover(avatarLight == 1 ? true : false);
            TCUtils.showCirclepicWithUrl(mContext, headPortraitView.userImage,
                    picurl, R.drawable.head_photo_default);
            // 頭像畫完

            userName.setText(nickname);

            fobiText.setText("观禅号:" + guanchan_number);

            // Users with usertype 11 have no closeness value shown.
            qinjinText.setVisibility(usertype == 11 ? View.GONE : View.VISIBLE);
            qinjinText.setText("亲近值:" + amount);

            txtIntroduce
                    .setText(TextUtils.isEmpty(idiograph) ? "这个人很忙，忘记签名了。"
                            : idiograph);

            // A positive helper result is used as the badge drawable; zero or less hides the
            // badge.
            gradeFrame
                    .setVisibility(RegHelper.getGradeRectangle212Icon(gradeicon) > 0 ? View.VISIBLE
                            : View.GONE);
            if (RegHelper.getGradeRectangle212Icon(gradeicon) > 0) {
                gradeImage.setImageResource(RegHelper
                        .getGradeRectangle212Icon(gradeicon));
                gradeText
                        .setText(RegHelper.getGradeRectangle212Values(grade));
            }

            final UserData userData = appDefault.getUserData();
            // With request flag 0 the identifier was a numeric user id, so it is replaced by the
            // username that later callbacks and setShutupAndBlack compare against.
            if (flag == 0) {
                data.setIdentifier(username);
            }

            if (userData != null) {
                // True when the profile belongs to the signed-in viewer: with flag 0 and viewer id
                // 42, touserid must equal "42"; otherwise it must equal the viewer's username. Own
                // profiles hide the action bar and report link.
                boolean isAnchor = touserid
                        .equals(flag == 0 ? ("" + userData.getUserid())
                                : userData.getUsername());
                bottomLayout.setVisibility(isAnchor ? View.GONE : View.VISIBLE);
                bottomView.setVisibility(isAnchor ? View.GONE : View.VISIBLE);
                reportText.setVisibility(isAnchor ? View.GONE : View.VISIBLE);

                if (!isAnchor) {
                    attentText.setSelected(isAttention == 1);
                    attentText
                            .setTextColor(attentText.isSelected() ? (0xff979797)
                                    : (0xff04a936));
                    attentText
                            .setText(attentText.isSelected() ? "取消关注"
                                    : "+关注");

                    // Labels show the action that would undo the current state when it is already
                    // applied.
                    vForbid.setText(isShutup == 1 ? "解除禁言" : "禁言");
                    vPullBlack.setText(isBlack == 1 ? "解除\n黑名单" : "拉黑");
                }

            } else {
                // A signed-out viewer always sees the not-followed style.
                attentText.setTextColor(0xff04a936);
                attentText.setText("+关注");
            }
        } else {
            // On failure only a toast is shown, and userId stays -1.
            Toast.makeText(mContext, showMsg, Toast.LENGTH_SHORT).show();
        }
    }

    public void setOnUserInfoCallBack(OnUserInfoCallBack Listener) {
        this.mListener = Listener;
    }

    /**
     * The listener is told after the window is shown.
     */
    @Override
    public void show() {
        super.show();

        if (mListener != null)
            mListener.onDismiss(false);
    }

    /**
     * Navigation callbacks for flags 5 and 6 fire before onDismiss(true); userId is still -1 here
     * if the profile never loaded.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (mListener != null) {
            if (flag == 5) {
                mListener.onUserInfoCallBack(UserInfo_To_Rank, data, userId, 0);
            } else if (flag == 6) {
                mListener.onUserInfoCallBack(UserInfo_To_Desire, data, userId, 0);

            }
            mListener.onDismiss(true);
        }
    }

    @Override
    public void onClick(View v) {
        App mainApp = App.getApplication();
        UserData userData = mainApp.getUserData();
        switch (v.getId()) {
        // A tap outside the card first closes an open report panel and only dismisses when the
        // panel is already hidden.
        case R.id.rootFrame:
            if (reportFrame.getVisibility() == View.GONE)
                dismiss();
            else {
                reportFrame.setVisibility(View.GONE);
                infoFrame.setVisibility(View.VISIBLE);
            }
            break;
        // Registering a listener on the loading overlay and on the report panel makes them consume
        // taps, so those taps never reach rootFrame's dismiss.
        case R.id.loadFrame:

            break;
        case R.id.reportText: {
            // The login redirect runs only when a listener exists; without one a signed-out viewer
            // falls through to the normal action.
            if (userData == null && mListener != null) {
                dismiss();
                mListener
                        .onUserInfoCallBack(
                                UserInfoDialog.UserInfo_Login,
                                data, userId, 0);
                return;
            }
            reportFrame.setVisibility(View.VISIBLE);
            infoFrame.setVisibility(View.GONE);
        }
            break;
        case R.id.closeImage:
            dismiss();
            break;
        case R.id.attentText: {
            if (userData == null && mListener != null) {
                dismiss();
                mListener
                        .onUserInfoCallBack(
                                UserInfoDialog.UserInfo_Login,
                                data, userId, 0);
                return;
            }

            if (userId == -1) {
                Toast.makeText(getContext(), "请稍等，还没加载出来...",
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // The current state is sent as the flag, and the local toggle waits for the server's
            // reply.
            setAttentionSendData(isAttention);
        }
            break;
        case R.id.reportFrame:
            break;
        case R.id.reportBttn: {
            reportFrame.setVisibility(View.GONE);
            infoFrame.setVisibility(View.VISIBLE);
        }
            break;
        case R.id.txtMessageAnchor: {
            if (userData == null && mListener != null) {
                dismiss();
                mListener
                        .onUserInfoCallBack(
                                UserInfoDialog.UserInfo_Login,
                                data, userId, 0);
                return;
            }
            if (userId == -1) {
                Toast.makeText(getContext(), "请稍等，还没加载出来...",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // The listener gets the message action before the dialog is dismissed.
            if (mListener != null)
                mListener.onUserInfoCallBack(
                        UserInfoDialog.UserInfo_Message, data, userId, 0);

            dismiss();
        }
            break;
        case R.id.vForbid: {
            // For mute and blacklist the login callback fires before dismiss, the reverse of the
            // report, follow and message branches.
            if (userData == null && mListener != null) {
                mListener
                        .onUserInfoCallBack(
                                UserInfoDialog.UserInfo_Login,
                                data, userId, 0);
                dismiss();
                return;
            }

            if (userId == -1) {
                Toast.makeText(getContext(), "请稍等，还没加载出来...",
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // The dialog does not change isShutup itself; the caller reports the new state back
            // through setShutupAndBlack.
            if (mListener != null) {
                mListener.onUserInfoCallBack(
                        UserInfoDialog.UserInfo_Forbid, data, userId,
                        isShutup);
            }
        }
            break;

        case R.id.vPullBlack: {
            if (userData == null && mListener != null) {
                mListener
                        .onUserInfoCallBack(
                                UserInfoDialog.UserInfo_Login,
                                data, userId, 0);
                dismiss();
                return;
            }

            if (userId == -1) {
                Toast.makeText(getContext(), "请稍等，还没加载出来...",
                        Toast.LENGTH_SHORT).show();
                return;
            }

            if (mListener != null) {
                mListener.onUserInfoCallBack(
                        UserInfoDialog.UserInfo_PullBlack, data, userId,
                        isBlack);
            }
        }
            break;

        default:
            break;
        }
    }

    /**
     * Without a network this returns silently; otherwise the loading overlay and animation start
     * and stay until onAttentionResult hides them.
     */
    private void setAttentionSendData(int attentionFlag) {
        if (!RegHelper.isNetwork(mContext)) {
            return;
        }
        loadImage.setImageDrawable(animationDrawable);
        loadFrame.setVisibility(View.VISIBLE);
        animationDrawable.start();

        JSONObject m_json = new JSONObject();

        UserData userData = appDefault.getUserData();
        try {
            m_json.put("Action", "ChangeCount");
            m_json.put("userid", userData == null ? "" : userData.getUserid());
            m_json.put("token", userData == null ? "" : userData.getToken());
            // The viewed user's id goes in the anchorid field.
            m_json.put("anchorid", userId);
            m_json.put("flag", attentionFlag);

        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false,
                "/api.php?c=My&a=attention", m_json,
                new OnHttpResultListener() {

                    @Override
                    public void onHttpSuccess(int stateCode, String msg,
                            String responseObj) {

                        onAttentionResult(stateCode, msg, responseObj);

                    }

                    @Override
                    public void onHttpFail(int stateCode, String error) {
                        onAttentionResult(stateCode, error, null);

                    }
                });
    }

    /**
     * Always removes the overlay first, whatever the result.
     */
    private void onAttentionResult(int stateCodes, String msg,
            String responseObj) {
        loadImage.setImageDrawable(null);
        loadFrame.setVisibility(View.GONE);

        if (stateCodes == 0) {
            // Flips 0 to 1 or 1 to 0 and restyles the button to match.
            isAttention = isAttention == 0 ? 1 : 0;
            attentText.setSelected(isAttention == 1);
            attentText.setTextColor(attentText.isSelected() ? (0xff979797)
                    : (0xff04a936));
            attentText.setText(attentText.isSelected() ? "取消关注"
                    : "+关注");
        } else {
            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            // State 2 also asks the listener to start a login, while the dialog stays open.
            if (stateCodes == 2 && mListener != null)
                mListener.onUserInfoCallBack(
                        UserInfoDialog.UserInfo_Login, data,
                        userId, 0);
        }
    }

    /**
     * Posts the chosen reason with the viewed user and room ids; like the follow request, it
     * returns silently without a network.
     */
    private void setReportSendData(String reportstr) {
        if (!RegHelper.isNetwork(mContext)) {
            return;
        }

        loadImage.setImageDrawable(animationDrawable);
        loadFrame.setVisibility(View.VISIBLE);
        animationDrawable.start();
        JSONObject m_json = new JSONObject();

        UserData userData = appDefault.getUserData();
        try {
            m_json.put("Action", "ChangeCount");
            m_json.put("userid", userData == null ? "" : userData.getUserid());
            m_json.put("token", userData == null ? "" : userData.getToken());
            m_json.put("anchorid", userId);
            m_json.put("liveid", VChatRoomID);
            m_json.put("content", reportstr);

        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false,
                "/api.php?c=Gift&a=informAction", m_json,
                new OnHttpResultListener() {

                    @Override
                    public void onHttpSuccess(int stateCode, String msg,
                            String responseObj) {

                        onReportResult(stateCode, msg, responseObj);

                    }

                    @Override
                    public void onHttpFail(int stateCode, String error) {
                        onReportResult(stateCode, error, null);
                    }
                });
    }

    /**
     * Success closes the report panel and clears the selection, so the list starts fresh next
     * time; a failure keeps the panel and selection so another reason can be tapped.
     */
    private void onReportResult(int stateCodes, String msg, String responseObj) {
        loadImage.setImageDrawable(null);
        loadFrame.setVisibility(View.GONE);
        if (stateCodes == 0) {
            reportFrame.setVisibility(View.GONE);
            infoFrame.setVisibility(View.VISIBLE);

            for (ReportObject reportObj : reportlist) {
                reportObj.selected = false;
            }

            mAdapter.updateListAdapter(reportlist);

            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
        } else {

            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();

            if (stateCodes == 2 && mListener != null)
                mListener.onUserInfoCallBack(
                        UserInfoDialog.UserInfo_Login, data,
                        userId, 0);

        }
    }

    /**
     * One report reason and whether it is the currently chosen one; it starts unselected.
     */
    class ReportObject {
        String valuesMsg;
        boolean selected;

        public ReportObject(String msg) {
            this.valuesMsg = msg;
            selected = false;
        }
    }

}
