/*
 * Shows the user's withdrawal records as an expandable list, grouped under titles returned by the
 * server. onCreate wires the views and calls getPresentationRecord. That method checks the
 * network, starts a loading animation and posts userid, token and pagetab. Both HTTP callbacks
 * feed onPresentationResult, which parses the JSON into RecordObject groups of RecordSon rows,
 * rebuilds CPAswerAdapter and opens the first group, or shows a toast on error. The expand
 * listener keeps at most one group open by tracking lastPoint.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.utils.RegHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WithRecordPage extends BaseActivity {
    /**
     * A new list is created on every result, even a failed one; the list on screen is whatever the
     * current adapter was built with.
     */
    List<RecordObject> datalist=null;

    ExpandableListView listView =null;
    CPAswerAdapter sonAdapter =null;

    /**
     * Index of the group that was expanded last; starts at 0 and is compared against each newly
     * expanded group so the previous one can be collapsed.
     */
    private int lastPoint;  //定义回收组的id

    ImageView loadImage=null;

    LinearLayout dataLayout=null;
    ImageView dataImage=null;
    TextView dataText=null;

    LinearLayout networkLayout=null;
    TextView networkBttn=null;
    /**
     * Holds -1 only until onCreate reads the "venerate" extra; a value of 4 switches the request
     * to pagetab 1.
     */
    int venerate=-1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.with_record_page);

        RegHelper.setStatuBarPage(this,findViewById(R.id.statusBarView));

        // The launching intent must carry an extras bundle; if the key is absent from that bundle,
        // getInt returns 0, which selects pagetab 0.
        venerate=getIntent().getExtras().getInt("venerate");

        ImageView appBack = (ImageView)findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The back arrow returns RESULT_OK with "withdrawals" set to true, so the calling
                // screen gets a result it can act on.
                Intent intent = new Intent();
                intent.putExtra("withdrawals", true);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        TextView appTitle = (TextView)findViewById(R.id.appTitle);
        appTitle.setText("提现记录");

        loadImage=(ImageView) findViewById(R.id.loadImage);

        dataLayout=(LinearLayout) findViewById(R.id.dataLayout);
        dataImage=(ImageView) findViewById(R.id.dataImage);
        dataText=(TextView)findViewById(R.id.dataText);

        networkLayout=(LinearLayout) findViewById(R.id.networkLayout);
        networkBttn = (TextView)findViewById(R.id.networkBttn);
        // The retry button on the offline panel simply repeats the whole request.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPresentationRecord();
            }
        });

        listView =(ExpandableListView) findViewById(R.id.listView);

        // The default indicator is removed because getGroupView draws its own up or down arrow in
        // statuImage.
        listView.setGroupIndicator(null);
        listView.setOnGroupExpandListener(new GroupExpandListener());
        listView.setOnGroupCollapseListener(new GroupCollapseListener());
        listView.setOnChildClickListener(new ChildClickListener());

        //初始化数据
        getPresentationRecord();
    }

    /**
     * Shows the offline panel and stops when there is no network; otherwise starts the spinner and
     * posts the list request. The spinner keeps running until onPresentationResult clears it.
     */
    public void getPresentationRecord(){
        networkLayout.setVisibility(!RegHelper.isNetwork(WithRecordPage.this)?View.VISIBLE:View.GONE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if(!RegHelper.isNetwork(WithRecordPage.this)){
            return ;
        }

        AnimationDrawable rocketAnimation=(AnimationDrawable)getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(rocketAnimation);
        loadImage.setVisibility(View.VISIBLE);
        rocketAnimation.start();

        JSONObject param = new JSONObject();
        UserData userdata = ((App) getApplication()).getUserData();

        try {
            // Without logged-in user data, empty strings are sent for userid and token; the
            // server's reply then goes through the normal result path.
            param.put("userid", (userdata == null ? "" : userdata.getUserid()));
            param.put("token", (userdata == null ? "" : userdata.getToken()));
            // For example, venerate 4 posts pagetab 1, while venerate 2 or 0 posts pagetab 0.
            if(venerate==4){
                param.put("pagetab", 1);
            }else{
                param.put("pagetab", 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both callbacks go to the same handler: success passes taskcode as the error code along
        // with the data, and failure passes null data.
        HttpRequest.getInstance().executePost(true,"/api.php?c=My&a=tixianList", param, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int taskcode, String respanse,String resultData) {
                onPresentationResult(taskcode, respanse,resultData);
            }

            @Override
            public void onHttpFail(int errCode,String errMsg) {
                onPresentationResult(errCode, errMsg,null);
            }
        });
    }

    /**
     * Error code 0 means success. Any other code, including -1 from a parse failure, leaves the
     * current adapter in place and shows app_msg as a toast.
     */
    public void onPresentationResult(int errCode, String app_msg,String resultData){
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);

        datalist=new ArrayList<>();
        if(errCode == 0) {
            try{
                // An empty or null payload is not an error; it produces an adapter with zero
                // groups.
                if(!TextUtils.isEmpty(resultData)){
                    JSONArray array=new JSONArray(resultData);
                    for (int i=0;i<array.length();i++){
                        JSONObject feedObject=array.getJSONObject(i);
                        String month = RegHelper.getJSONString(feedObject,"title");
                        // Each group's "list" is fetched as text and parsed again, so malformed
                        // text throws and is caught below.
                        JSONArray listArray=new JSONArray(RegHelper.getJSONArrayText(feedObject,"list"));

                        List<RecordSon> childlist = new ArrayList<>();
                        for (int j=0;j<listArray.length();j++){
                            JSONObject sitemObject=listArray.getJSONObject(j);
                            childlist.add(new RecordSon(
                                    RegHelper.getJSONInt(sitemObject,"id"),
                                    RegHelper.getJSONString(sitemObject,"amount"),
                                    RegHelper.getJSONString(sitemObject,"paytype"),
                                    RegHelper.getJSONString(sitemObject,"addtime"),
                                    RegHelper.getJSONInt(sitemObject,"status"),
                                    RegHelper.getJSONString(sitemObject,"status_format"),
                                    RegHelper.getJSONString(sitemObject,"audittime")
                                    )
                            );
                        }
                        datalist.add(new RecordObject(
                                month,
                                childlist
                                )
                        );
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                // A parse failure turns into error -1; the message is the network string when
                // resultData is null and the JSON string otherwise.
                errCode=-1;
                app_msg=getResources().getString(resultData==null?R.string.network_exception:R.string.json_exception);
            }
        }

        if(errCode == 0) {
            // Both branches build a fresh adapter over the new datalist, so every successful load
            // replaces the adapter; lastPoint is not reset.
            if(sonAdapter != null){
                sonAdapter =new CPAswerAdapter(LayoutInflater.from(this),datalist);
                listView.setAdapter(sonAdapter);
            }else {
                sonAdapter =new CPAswerAdapter(LayoutInflater.from(this),datalist);
                listView.setAdapter(sonAdapter);
            }

            // Expanding group 0 runs onGroupExpand. If lastPoint was 3 from an earlier load, group
            // 3 of the new data is collapsed and lastPoint becomes 0.
            if(datalist.size()>0)listView.expandGroup(0);
        }else{
            // Error code 2 clears the stored user and opens LoginPage; the toast is still shown
            // for this code as for any other non-zero code.
            if(errCode==2){
                ((App)getApplication()).setUserData(null);
                startActivity(new Intent(this,LoginPage.class));
            }
            doToast(app_msg);
        }
    }


    /**
     * listview GroupExpandListener监听器
     * */
    public class GroupExpandListener implements android.widget.ExpandableListView.OnGroupExpandListener{

        /**
         * For example, with group 0 open, expanding group 2 collapses group 0 and sets lastPoint
         * to 2. Expanding the group already in lastPoint changes nothing.
         */
        @Override
        public void onGroupExpand(int arg0) {
            if(lastPoint != arg0) {//判断点击的组是否同之前一样，不等的话加载相应组的内容
                listView.collapseGroup(lastPoint);//回收组
                lastPoint = arg0;//记录组id
            }

        }
    }

    /**
     * listview GroupCollapseListener监听器
     * */
    public class GroupCollapseListener implements android.widget.ExpandableListView.OnGroupCollapseListener{

        /**
         * Does nothing, so lastPoint keeps the collapsed group's index; re-expanding that same
         * group skips the collapse step.
         */
        @Override
        public void onGroupCollapse(int arg0) {
        }
    }

    /**
     * listview ChildClickListener监听器
     * */
    public class ChildClickListener implements android.widget.ExpandableListView.OnChildClickListener{

        @Override
        public boolean onChildClick(ExpandableListView arg0, View arg1, int arg2, int arg3, long arg4) {
            // Returning false marks the click as unhandled, so the list applies its default
            // behaviour.
            return false;
        }

    }

    /**
     * Reads the caller's list directly, without a copy, so group and child positions index
     * straight into grouplist and each group's childlist.
     */
    class CPAswerAdapter extends BaseExpandableListAdapter {
        public List<RecordObject> grouplist;//一级列表
        LayoutInflater mInflater;

        public CPAswerAdapter(LayoutInflater mInflater,List<RecordObject> grouplist){
            this.grouplist=grouplist;
            this.mInflater=mInflater;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return grouplist.get(groupPosition).childlist.get(childPosition);
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return grouplist.get(groupPosition).childlist.size();
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            return getView(groupPosition,childPosition,convertView,parent);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are just positions, which matches hasStableIds returning false.
            return childPosition;
        }


        /**
         * Binds one record row and reuses convertView when the list passes one in. A new row is
         * inflated without a parent, so layout params from the item's root are not applied.
         */
        public View getView(final int groupPosition, final int childPosition, View convertView, ViewGroup parent){
            if(convertView == null){//得到当前视图
                convertView=mInflater.inflate(R.layout.item_record_two, null);
            }

            FrameLayout childFrame = (FrameLayout)convertView.findViewById(R.id.childFrame);
            TextView recordText = (TextView)convertView.findViewById(R.id.recordText);
            TextView channelText = (TextView)convertView.findViewById(R.id.channelText);
            TextView timeText = (TextView)convertView.findViewById(R.id.timeText);
            TextView statusText = (TextView)convertView.findViewById(R.id.statusText);
            TextView rechargeText = (TextView)convertView.findViewById(R.id.rechargeText);

            RecordSon sweetChild =grouplist.get(groupPosition).childlist.get(childPosition);
            // The amount is wrapped in two nested big tags after a ¥ sign, so only the number is
            // enlarged.
            recordText.setText(Html.fromHtml("¥<big><big>"+ sweetChild.amount +"</big></big>"));
            channelText.setText(sweetChild.paytype);
            timeText.setText(sweetChild.addtime);

            // Status 0 shows as in progress, 1 as successful and -1 as failed, each in its own
            // colour. Any other code shows the server's status_format text in a fourth colour.
            if(sweetChild.status==0){
                statusText.setText("提现中");
                statusText.setTextColor(getResources().getColor(R.color.colorfc9153));
            }else if(sweetChild.status==1){
                statusText.setText("提现成功");
                statusText.setTextColor(getResources().getColor(R.color.color42a4ff));
            }else if(sweetChild.status==-1){
                statusText.setText("提现失败");
                statusText.setTextColor(getResources().getColor(R.color.colorff525d));
            }else{
                statusText.setText(sweetChild.status_format);
                statusText.setTextColor(getResources().getColor(R.color.color88252a));
            }

            // rechargeText shows the audit time, not a recharge value.
            rechargeText.setText(sweetChild.audittime);

            return convertView;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return grouplist.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return grouplist.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // The header shows the group's title, and the arrow image follows isExpanded:
            // ic_down_img when open and ic_up_img when closed.
            if(convertView == null){//得到当前视图
                convertView=mInflater.inflate(R.layout.item_record_one, null);
            }

            ((TextView)convertView.findViewById(R.id.titleText)).setText(grouplist.get(groupPosition).month);
            ((ImageView)convertView.findViewById(R.id.statuImage)).setBackgroundResource(isExpanded?R.drawable.ic_down_img:R.drawable.ic_up_img);
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * One group in the list; month holds the JSON "title", which may be any label the server
     * sends.
     */
    class RecordObject {
        String month;
        List<RecordSon> childlist;//二级列表

        public RecordObject(String month,List<RecordSon> childlist) {
            this.month = month;
            this.childlist = childlist;
        }
    }

    /**
     * One record row, built from a "list" item: id, amount, paytype, addtime, status,
     * status_format and audittime are copied from the matching JSON keys through the RegHelper
     * getters.
     */
    class RecordSon {
        int id;
        String amount;
        String paytype;
        String addtime;
        int status;
        String status_format;
        String audittime;
        public RecordSon(int id,String amount,String paytype,
                         String addtime,int status,String status_format,
                         String audittime) {
            this.id = id;
            this.amount = amount;
            this.paytype = paytype;
            this.addtime = addtime;
            this.status = status;
            this.status_format = status_format;
            this.audittime = audittime;
        }
    }
}
