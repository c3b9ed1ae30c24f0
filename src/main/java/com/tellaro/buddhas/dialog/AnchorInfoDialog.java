/*
 * Shows a broadcaster's profile card and a report panel in one dialog, lets the viewer follow or
 * unfollow and report, and sends navigation choices to a callback. The caller builds the dialog
 * and fills it through setAnchorInfoData. That call also stores the room id, user id and follow
 * state that later requests send, and updateAnchorInfoData can push follow changes afterwards. A
 * follow or report tap posts JSON through the shared HttpRequest and shows a loading overlay until
 * the reply, which then updates the views and the callback. The info panel and the report panel
 * swap visibility in place, and mode 1 picks landscape layouts for both the card and the report
 * rows.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.HeadPortraitView;
import com.tellaro.buddhas.widget.WrapListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AnchorInfoDialog extends Dialog implements View.OnClickListener {

    /**
     * Receives this dialog's outcomes. onAnchorInfoCallBack gets one of the AnchorInfo_ codes with
     * a flag: the new follow state for AnchorInfo_Attention, and 0 for every other code. onDismiss
     * gets true from dismiss() and false after setAnchorInfoData fills the views.
     */
    public interface OnAnchorInfoCallBack {
        public void onAnchorInfoCallBack(int mode,int flag);
        public void onDismiss(boolean iscancel);
    }

    /**
     * Codes passed as the mode argument of onAnchorInfoCallBack.
     */
    public final static int AnchorInfo_HomePage=1;
    public final static int AnchorInfo_Login=2;
    public final static int AnchorInfo_Attention=3;
    public final static int AnchorInfo_Message=4;
    public final static int AnchorInfo_MemberPage=5;

    OnAnchorInfoCallBack mListener=null;
    AnimationDrawable animationDrawable=null;
    Context mContext=null;
    View infoFrame=null;
    HeadPortraitView headPortraitView =null;
    TextView userName=null;
    TextView fobiText=null;
    TextView txtPostiton=null;
    TextView txtIntroduce=null;
    TextView attentionText=null;
    TextView anchorHome=null;
    TextView attentText=null;
    TextView reportText=null;
    TextView txtMessageAnchor=null;
    TextView txtTotalMoney=null;
    TextView txtTotalYuanli=null;
    View closeImage=null;
    View bottomView=null;
    android.widget.LinearLayout bottomLayout=null;
    View line1View=null;
    View line2View=null;
    View reportFrame=null;
    WrapListView listView=null;
    TextView reportBttn= null;
    List<ReportObject> reportlist=null;
    ReportAdapter mAdapter=null;
    FrameLayout loadFrame=null;
    ImageView loadImage=null;

    App appDefault=null;
    /**
     * These are filled by setAnchorInfoData and read by the click handlers and the request
     * builders; until that call they keep these defaults.
     */
    int VChatRoomID=0;
    int serverUserId=0;
    /**
     * 1 means followed and 0 means not followed; it is flipped locally after each successful
     * follow request.
     */
    int isAttention=0;
    int attentionNum=0;
    /**
     * usertype 11 selects one set of labels and the AnchorInfo_HomePage code; any other value
     * selects the alternate labels and AnchorInfo_MemberPage.
     */
    int usertype=11;
    int avatarLight=0;
    /**
     * 1 selects landscape layouts; it is copied from the constructor mode.
     */
    int screenMode=0;

    public AnchorInfoDialog(Context context) {
        this(context,0);
    }

    /**
     * Mode 1 picks the right-side style and the landscape layout, and any other value picks the
     * bottom style and portrait. The content view must be set before intialize, because intialize
     * finds its views with findViewById. The window is widened to MATCH_PARENT so rootFrame covers
     * the screen and can catch taps around the card.
     */
    public AnchorInfoDialog(Context context,int mode) {
        super(context, mode ==1 ? R.style.dialogStyleLiveRight : R.style.dialogStyleLiveBottom);
        setCanceledOnTouchOutside(false);
        setContentView(mode==1 ? R.layout.dialog_anchor_info_landscape : R.layout.dialog_anchor_info_portrait);
        // The loading animation is loaded once here and reused by both the follow request and the
        // report request.
        animationDrawable= (AnimationDrawable) context.getResources().getDrawable(R.drawable.ic_loading);
        mContext=context;
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
        attributes.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(attributes);
        intialize(context,mode);
    }

    /**
     * Uses the plain dialog style and the portrait layout; the flag and listener arguments are not
     * read.
     */
    protected AnchorInfoDialog(Context context, boolean flag, DialogInterface.OnCancelListener listener) {
        super(context, R.style.dialogStyle);
        setContentView(R.layout.dialog_anchor_info_portrait);
        intialize(context,0);
    }

    private void intialize(Context context,int mode){
        screenMode=mode;
        View rootFrame=findViewById(R.id.rootFrame);
        infoFrame=findViewById(R.id.infoFrame);
        headPortraitView = (HeadPortraitView) findViewById(R.id.headPortraitView);
        userName = (TextView) findViewById(R.id.userName);
        fobiText = (TextView) findViewById(R.id.fobiText);
        attentionText = (TextView) findViewById(R.id.attentionText);
        anchorHome = (TextView) findViewById(R.id.anchorHome);
        attentText = (TextView) findViewById(R.id.attentText);
        txtPostiton = (TextView) findViewById(R.id.txtPostiton);
        txtIntroduce = (TextView) findViewById(R.id.txtIntroduce);
        reportText = (TextView) findViewById(R.id.reportText);
        txtMessageAnchor = (TextView) findViewById(R.id.txtMessageAnchor);
        txtTotalMoney = (TextView) findViewById(R.id.txtTotalMoney);
        txtTotalYuanli = (TextView) findViewById(R.id.txtTotalYuanli);
        closeImage = findViewById(R.id.closeImage);
        bottomView = findViewById(R.id.bottomView);
        bottomLayout = (LinearLayout) findViewById(R.id.bottomLayout);
        line1View = findViewById(R.id.line1View);
        line2View = findViewById(R.id.line2View);
        reportFrame = findViewById(R.id.reportFrame);
        listView = (WrapListView) findViewById(R.id.listView);
        reportBttn = (TextView) findViewById(R.id.reportBttn);
        loadFrame = (FrameLayout) findViewById(R.id.loadFrame);
        loadImage = (ImageView) findViewById(R.id.loadImage);

        // Five fixed report reasons, each starting unselected; the text of the tapped reason is
        // sent as the report content.
        reportlist=new ArrayList<>();
        reportlist.add(new ReportObject("广告欺骗"));
        reportlist.add(new ReportObject("骚扰谩骂"));
        reportlist.add(new ReportObject("反动政治"));
        reportlist.add(new ReportObject("淫秽色情"));
        reportlist.add(new ReportObject("其他内容"));

        // Every wired view routes to onClick, which switches on the view id. loadFrame and
        // reportFrame fall to the default branch, so a tap on either of them does nothing.
        rootFrame.setOnClickListener(this);
        loadFrame.setOnClickListener(this);
        reportText.setOnClickListener(this);
        closeImage.setOnClickListener(this);
        attentText.setOnClickListener(this);
        reportFrame.setOnClickListener(this);
        reportBttn.setOnClickListener(this);
        // The avatar's inner image is wired directly; its id, R.id.userImage, shares the home-page
        // branch with anchorHome.
        headPortraitView.userImage.setOnClickListener(this);
        anchorHome.setOnClickListener(this);
        txtMessageAnchor.setOnClickListener(this);

        mAdapter=new ReportAdapter(LayoutInflater.from(context),mode,reportlist);
        listView.setAdapter(mAdapter);
        // Tapping a reason marks only that row as selected (compared by reference), redraws the
        // list and sends the report at once. There is no separate confirm step: reportBttn only
        // returns to the info panel.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ReportObject obj=reportlist.get(position);
                for (ReportObject entity:reportlist){
                    entity.selected=(entity==obj);
                }
                mAdapter.updateListAdapter(reportlist);

                setReportSendData(obj.valuesMsg);
            }
        });
    }

    /**
     * 设置数据
     * @param roomId        直播室ID
     * @param anchorUserId, 主播用户ID
     * @param attint        是否已关注  0：未关注  1：已关注
     * @param totalmoney,   佛缘总金额
     * @param totalyuanli   信息主播助力值
     *
     * */
    public void setAnchorInfoData(App mApp, int roomId, int anchorUserId ,int attint , int attentionCount,String iconUrl,
                String username, String guanchan_number,String position, String content,int totalmoney,int totalyuanli,int usertype,int avatar_light){
        // Must run before any follow or report tap, because those read appDefault and
        // serverUserId. appDefault.getUserData() is also called below, so mApp cannot be null.
        appDefault=mApp;
        VChatRoomID=roomId;
        serverUserId=anchorUserId;
        isAttention=attint;
        attentionNum=attentionCount;
        this.usertype=usertype;
        avatarLight=avatar_light;

        // In landscape the avatar's backdrop is hidden.
        if (screenMode ==1){
            headPortraitView.setBackdropShow(false);
        }

        headPortraitView.setImageCover(avatar_light==1);
        TCUtils.showCirclepicWithUrl(mContext, headPortraitView.userImage, iconUrl, R.drawable.head_photo_default);

        userName.setText(username);
        fobiText.setText("观禅号: "+guanchan_number);
        txtTotalMoney.setText("总供养: "+totalmoney);
        // For example, usertype 11 with attentionCount 3 shows the first label followed by 3; any
        // other type uses the second label.
        attentionText.setText((usertype==11 ? "善信: " : "关注: ")+attentionNum);
        txtTotalYuanli.setVisibility(usertype==11 ? View.VISIBLE :View.GONE );
        txtTotalYuanli.setText("愿力值: "+totalyuanli);
        // The position line shows only for usertype 11 and only when parseFamai returns non-empty
        // text. parseFamai runs twice here, once for the check and once for the text.
        txtPostiton.setVisibility(!TextUtils.isEmpty(parseFamai(position)) && usertype==11 ? View.VISIBLE : View.GONE);
        txtPostiton.setText(parseFamai(position));
        // When content is null or empty, a fixed placeholder is shown instead.
        txtIntroduce.setText(TextUtils.isEmpty(content) ? "师父暂时没有简介" : content);
        // The selected state of attentText drives both its colour and its label, so setSelected
        // has to run first.
        attentText.setSelected(attint ==1 );
        attentText.setTextColor(attentText.isSelected() ? 0XFF979797 : 0XFF04A936);
        attentText.setText(attentText.isSelected() ? "已关注" : "+关注");

        anchorHome.setText(usertype==11 ? "僧伽主页" : "个人主页");
        // When the logged-in user is the broadcaster, the follow, message and report actions and
        // their divider lines are hidden. With no logged-in user (null), all of them stay visible.
        UserData userData=appDefault.getUserData();
        attentText.setVisibility((userData!=null && userData.getUserid()==serverUserId) ? View.GONE : View.VISIBLE);
        line1View.setVisibility((userData!=null && userData.getUserid()==serverUserId) ? View.GONE : View.VISIBLE);
        txtMessageAnchor.setVisibility((userData!=null && userData.getUserid()==serverUserId) ? View.GONE : View.VISIBLE);
        line2View.setVisibility((userData!=null && userData.getUserid()==serverUserId) ? View.GONE : View.VISIBLE);
        reportText.setVisibility((userData!=null && userData.getUserid()==serverUserId) ? View.GONE : View.VISIBLE);

        // The listener only gets this onDismiss(false) if setOnAnchorInfoCallBack was called
        // before setAnchorInfoData.
        if (mListener!=null){
            mListener.onDismiss(false);
        }
    }

    /**
     * Refreshes the follow state, its button and the counter.
     */
    public void updateAnchorInfoData(int followflag,int attentionCount){
        // Sets the given values as they are, rather than flipping them, and sends no callback,
        // unlike onAttentionResult.
        isAttention=followflag;
        attentText.setSelected(followflag ==1 );
        attentText.setTextColor(attentText.isSelected() ? 0XFF979797 : 0XFF04A936);
        attentText.setText(attentText.isSelected() ? "已关注" : "+关注");
        attentionNum=attentionCount;
        attentionText.setText((usertype==11 ? "善信: " : "关注: ")+attentionCount);
    }

    public void setOnAnchorInfoCallBack(OnAnchorInfoCallBack listener){
        this.mListener=listener;
    }

    @Override
    public void dismiss() {
        // Every close that goes through this method, including the close button and the rootFrame
        // tap, reports onDismiss(true) after super.dismiss().
        super.dismiss();
        if (mListener!=null){
            mListener.onDismiss(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // The avatar and the home link share one branch. usertype 11 sends AnchorInfo_HomePage
            // and other types send AnchorInfo_MemberPage, and the dialog stays open.
            case R.id.anchorHome:
            case R.id.userImage:
                if (mListener!=null){
                    mListener.onAnchorInfoCallBack(
                            usertype==11 ? AnchorInfo_HomePage : AnchorInfo_MemberPage,
                            0);
                }
                break;
            case R.id.txtMessageAnchor:
                // Login state is read from the global App here, not from appDefault. With no user
                // and a listener, the caller is asked to log in and the dialog closes. With no
                // user and no listener, the code falls through and only closes the dialog.
                if (App.getApplication().getUserData()==null )
                {
                    if( mListener!=null ){
                        mListener.onAnchorInfoCallBack(AnchorInfo_Login,0);
                        dismiss();
                        return;
                    }
                }
                if (mListener!=null){
                    mListener.onAnchorInfoCallBack(AnchorInfo_Message,0);
                }
                dismiss();
                break;
            case R.id.attentText:
                // Sends the current state as the flag; on success onAttentionResult flips the
                // local state.
                setAttentionSendData(isAttention);
                break;
            case R.id.reportText:
                reportFrame.setVisibility(View.VISIBLE);
                infoFrame.setVisibility(View.GONE);
                break;
            case R.id.closeImage:
                dismiss();
                break;
            case R.id.rootFrame:
                // A tap on the background first closes an open report panel, and only dismisses
                // the dialog when the info panel is already showing.
                if (reportFrame.getVisibility()==View.GONE){
                    dismiss();
                }else {
                    reportFrame.setVisibility(View.GONE);
                    infoFrame.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.reportBttn:
                reportFrame.setVisibility(View.GONE);
                infoFrame.setVisibility(View.VISIBLE);
                break;
            default: break;
        }
    }

    /**
     * Splits on the full-width comma and keeps at most the first two parts. For example, "A，B，C"
     * gives "法脉:A B...", "A" gives "法脉:A", and "，" splits into no parts, so it gives "".
     */
    public String parseFamai(String famai){
        String[] temp = famai.split("\\，");
        if (temp.length>=2){
            return "法脉:"+temp[0]+" "+temp[1]+"...";
        }else if (temp.length==1){
            return "法脉:"+famai;
        }else{
            return "";
        }
    }

    /**========================================================================================
     * 关注
     * **/
    private void setAttentionSendData(final int attflag){
        // Without a network, nothing is sent and no feedback is shown.
        if (!RegHelper.isNetwork(mContext)){
            return;
        }

        // The overlay stays up until onAttentionResult hides it; the success path and the failure
        // path both lead there.
        loadImage.setImageDrawable(animationDrawable);
        loadFrame.setVisibility(View.VISIBLE);
        animationDrawable.start();

        UserData userData=appDefault.getUserData();

        JSONObject data=new JSONObject();
        try {
            data.put("Action","ChangeCount");
            // With no logged-in user, userid and token are sent as empty strings.
            data.put("userid",(userData==null ? "" : userData.getUserid()));
            data.put("token",(userData==null ? "" : userData.getToken()));
            data.put("anchorid",serverUserId);
            data.put("flag",attflag);
        }catch (Exception e){
            e.printStackTrace();
        }

        // Both the success reply and the failure reply go to onAttentionResult; a failure passes a
        // null body.
        HttpRequest.getInstance().executePost(false,"/api.php?c=My&a=attention",data,new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int statusCode, String errorMsg,String str) {
                onAttentionResult(statusCode,errorMsg,str);
            }

            @Override
            public void onHttpFail(int statusCode, String errorMsg) {
                onAttentionResult(statusCode,errorMsg,null);
            }
        });
    }

    private void onAttentionResult(int statusCode, String errorMsg,String str){
        loadImage.setImageDrawable(null);
        loadFrame.setVisibility(View.GONE);

        // On status 0 the state flips from the local value, not from the reply body. For example,
        // not followed with 5 followers becomes followed with 6, and followed with 6 becomes not
        // followed with 5. The listener then gets AnchorInfo_Attention with the new state.
        if (statusCode ==0){
            isAttention=(isAttention==0 ? 1 :0);
            attentionNum=(isAttention ==0 ?
                    attentionNum-1 : attentionNum+1);

            attentText.setSelected(isAttention ==1 );
            attentText.setTextColor(attentText.isSelected() ? 0XFF979797 : 0XFF04A936);
            attentText.setText(attentText.isSelected() ? "已关注" : "+关注");
            attentionText.setText((usertype==11 ? "善信: " : "关注: ")+attentionNum);

            if (mListener!=null){
                mListener.onAnchorInfoCallBack(AnchorInfo_Attention,isAttention);
            }
        }else {
            // Any non-zero status shows the reply message; status 2 also sends AnchorInfo_Login to
            // the listener.
            Toast.makeText(mContext,errorMsg,Toast.LENGTH_SHORT).show();
            if (statusCode==2 && mListener!=null){
                mListener.onAnchorInfoCallBack(AnchorInfo_Login,0);
            }
        }
    }

    /**========================================================================================
     * 举报
     * **/
    private void setReportSendData(String content){
        // This is called straight from a list tap, so without a network the tapped row stays
        // selected and nothing is sent.
        if (!RegHelper.isNetwork(mContext)){
            return;
        }

        loadImage.setImageDrawable(animationDrawable);
        loadFrame.setVisibility(View.VISIBLE);
        animationDrawable.start();

        UserData userData=appDefault.getUserData();

        JSONObject data=new JSONObject();
        try {
            data.put("Action","ChangeCount");
            data.put("userid",(userData==null ? "" : userData.getUserid()));
            data.put("token",(userData==null ? "" : userData.getToken()));
            data.put("anchorid",serverUserId);
            // The report carries the room id and the chosen reason text along with the broadcaster
            // id.
            data.put("liveid",VChatRoomID);
            data.put("content",content);
        }catch (Exception e){
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false,"/api.php?c=Gift&a=informAction",data,new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int statusCode, String errorMsg, String str) {
                onReportResult(statusCode,errorMsg,str);
            }

            @Override
            public void onHttpFail(int statusCode, String errorMsg) {
                onReportResult(statusCode,errorMsg,null);
            }
        });
    }

    private void onReportResult(int statusCode, String errorMsg,String str){
        loadImage.setImageDrawable(null);
        loadFrame.setVisibility(View.GONE);

        // On success the dialog returns to the info panel, clears every selection so the next
        // report starts fresh, and shows the reply message. On failure the report panel stays open
        // and the selection is kept.
        if (statusCode ==0){
            reportFrame.setVisibility(View.GONE);
            infoFrame.setVisibility(View.VISIBLE);
            for (ReportObject entity:reportlist){
                entity.selected=false;
            }
            mAdapter.updateListAdapter(reportlist);
            Toast.makeText(mContext,errorMsg,Toast.LENGTH_SHORT).show();
        }else {
            Toast.makeText(mContext,errorMsg,Toast.LENGTH_SHORT).show();
            if (statusCode==2 && mListener!=null){
                mListener.onAnchorInfoCallBack(AnchorInfo_Login,0);
            }
        }
    }

    /**
     * One report reason; selected is set by the item click and cleared after a successful report.
     */
    class ReportObject{
        String valuesMsg;
        boolean selected;
        public ReportObject(String msg){
            this.valuesMsg=msg;
            this.selected=false;
        }
    }

    /**
     * Holds the same list instance that the dialog changes, so updateListAdapter mainly triggers a
     * redraw.
     */
    class ReportAdapter extends BaseAdapter{

        LayoutInflater inflater;
        List<ReportObject> datalist;
        int screenMode=0;
        public ReportAdapter(LayoutInflater inflater,int mode,List<ReportObject> list){
            this.inflater=inflater;
            screenMode=mode;
            datalist=list;
        }

        public void updateListAdapter(List<ReportObject> dataList){
            this.datalist=dataList;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when no recycled view is passed in. Text and selected state
            // are set on every call, so a recycled row never keeps another row's state.
            if (convertView==null){
                convertView=inflater.inflate(
                        screenMode ==1 ? R.layout.item_report_view_lands : R.layout.item_report_view,
                        null);
            }
            TextView reportText= (TextView) convertView.findViewById(R.id.reportText);
            ReportObject entity=datalist.get(position);
            reportText.setText(entity.valuesMsg);
            reportText.setSelected(entity.selected);
            return convertView;
        }
    }
}
