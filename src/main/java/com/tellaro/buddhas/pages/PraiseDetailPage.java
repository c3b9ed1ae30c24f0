/*
 * Shows the signed-in user's appreciation earnings: a balance header, a date title, a summary text
 * and a list of entries fetched from the server. onCreate binds the views and starts
 * getDetailData, which posts the user's id and token. Both the success and the failure callback go
 * to onDetailResult, which parses the reply, fills the header and hands a fresh list to the inner
 * adapter. A status of 2 opens LoginPage. A successful return from login, or from a withdrawal
 * that reports a change, triggers a new fetch.
 */
package com.tellaro.buddhas.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.dialog.PromptDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.utils.RegHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PraiseDetailPage extends BaseActivity {

    /**
     * Request codes that onActivityResult uses to tell which started page has returned.
     */
    private final static int REQUEST_LOGIN=1;//登录
    private final static int REQUEST_WITHDRAWALS=2;//提现

    TextView withdrawalsText=null;//提现
    ImageView detailImage =null;//图片
    TextView detailText =null;//金额
    TextView dateText =null;
    TextView totalIncomeText =null;
    ListView listView =null;
    ImageView loadImage =null;
    LinearLayout dataLayout =null;
    ImageView dataImage =null;
    TextView dataText =null;
    LinearLayout networkLayout =null;
    TextView networkBttn =null;

    /**
     * Replaced with a new list on every result, so the adapter and this field point to the same
     * newest list after each load.
     */
    List<PraiseObject> datalist =null;
    PraiseAdapter detaileAdapter =null;

    PromptDialog promptDialog =null;
    LoadingDialog loadDialog =null;

    /**
     * Views must be looked up after setContentView. getDetailData runs last because its callback
     * writes to the views bound here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.praise_detail_page);
        RegHelper.setStatuBarPage(this,findViewById(R.id.statusBarView));
        promptDialog =new PromptDialog(this);
        datalist=new ArrayList<>();
        loadDialog=new LoadingDialog(this);

        ((ImageView)findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView)findViewById(R.id.appTitle)).setText("赞赏明细");
        withdrawalsText=(TextView)findViewById(R.id.appRightText);
        withdrawalsText.setVisibility(View.VISIBLE);
        withdrawalsText.setText("我要提现");
        detailImage =(ImageView)findViewById(R.id.detailImage);
        detailText =(TextView)findViewById(R.id.detailText);
        dateText =(TextView)findViewById(R.id.dateText);
        totalIncomeText =(TextView)findViewById(R.id.totalIncomeText);
        listView =(ListView)findViewById(R.id.listView);
        loadImage =(ImageView)findViewById(R.id.loadImage);
        dataLayout =(LinearLayout)findViewById(R.id.dataLayout);
        dataImage =(ImageView)findViewById(R.id.dataImage);
        dataText =(TextView)findViewById(R.id.dataText);
        networkLayout =(LinearLayout)findViewById(R.id.networkLayout);
        networkBttn =(TextView)findViewById(R.id.networkBttn);

        withdrawalsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(PraiseDetailPage.this,WithdrawalsPage.class);
                // fromtype 0 is passed through to WithdrawalsPage unchanged. A result started with
                // REQUEST_WITHDRAWALS reloads this page only when the returned intent has drawals
                // set to true.
                intent.putExtra("fromtype",0);
                startActivityForResult(intent,REQUEST_WITHDRAWALS);
            }
        });
        // The retry button sits in networkLayout, which is visible only when the last attempt
        // found no network, and it simply runs the fetch again.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDetailData();
            }
        });
        getDetailData();
    }

    /**
     * 获取明细数据
     */
    public void getDetailData(){
        // Shows the no-network panel and stops before any request is made when RegHelper reports
        // no connection. The spinner is never started in that case.
        networkLayout.setVisibility(RegHelper.isNetwork(this)?View.GONE:View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if (!RegHelper.isNetwork(this)){
            return;
        }
        // The spinner stays on until onDetailResult clears it, whichever callback fires.
        AnimationDrawable animationDrawable=(AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(animationDrawable);
        loadImage.setVisibility(View.VISIBLE);
        animationDrawable.start();

        JSONObject jsonObject=new JSONObject();
        UserData userData=((App)getApplication()).getUserData();
        try {
            // With no signed-in user, empty strings are sent instead of skipping the request. The
            // server's reply, for example status 2, then decides what happens.
            jsonObject.put("userid",userData==null?"":userData.getUserid());
            jsonObject.put("token",userData==null?"":userData.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(true, "/api.php?c=My&a=myEarningsLogs", jsonObject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int status, String info, String jsonData) {
                onDetailResult(status,info,jsonData);
            }

            @Override
            public void onHttpFail(int severCode, String erroString) {
                // A failure is sent down the same path as a success, with the server code as the
                // status and null data. onDetailResult then skips parsing unless that code is 0.
                onDetailResult(severCode,erroString,null);
            }
        });
    }

    /**
     * 明细数据返回
     */
    public void onDetailResult(int status,String info,String jsonData){
        // Clears the spinner first, so it is hidden on every outcome, including errors.
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);
        // Starts from an empty list, so a reply with no list, or one that fails partway, never
        // mixes with the rows from the previous load.
        datalist=new ArrayList<>();

        String balance="";//余额
        String datetitle="";
        String content="";

        // Only status 0 is parsed. Empty or null data at status 0 leaves every value empty and the
        // list empty, and the page still shows as a success with the empty-data panel.
        if (status==0){
            try {
                if (!TextUtils.isEmpty(jsonData)) {
                    JSONObject jsonObject = new JSONObject(jsonData);
                    balance=RegHelper.getJSONString(jsonObject,"balance");
                    datetitle=RegHelper.getJSONString(jsonObject,"datetitle");
                    content=RegHelper.getJSONString(jsonObject,"content");

                    JSONArray jsonArray = new JSONArray(RegHelper.getJSONArrayText(jsonObject, "list"));
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject itemObject = jsonArray.getJSONObject(i);
                        PraiseObject praiseObject=new PraiseObject(
                                RegHelper.getJSONString(itemObject,"date"),
                                RegHelper.getJSONString(itemObject,"chang"),
                                RegHelper.getJSONString(itemObject,"amount")
                        );
                        datalist.add(praiseObject);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                // A parse failure is turned into a non-zero status so it falls into the error
                // branch below. Null data picks the network_exception message and any other bad
                // data picks json_exception.
                status=-1;
                info=getResources().getString(jsonData==null?R.string.network_exception:R.string.json_exception);
            }
        }
        if (status==0) {
            // The empty-data panel is shown only when the parsed list has no rows.
            dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
            dataText.setText("暂时无消息哦");
            // The balance is shown very large with a currency sign, followed by the date title in
            // brackets. For example, balance "88.00" and date title "本月" display as ¥88.00 (本月).
            detailText.setText(Html.fromHtml("<font color='#28828B'><big><big><big><big>¥" + balance + "</big></big></big></big></font><font color='#28828B'></font> ("+datetitle+")"));
            dateText.setText(balance);
            totalIncomeText.setText(content);

            // The adapter is created only once. Later loads swap in the new list and call
            // notifyDataSetChanged instead of setting a new adapter.
            if (detaileAdapter==null){
                detaileAdapter=new PraiseAdapter(this,datalist);
                listView.setAdapter(detaileAdapter);
            }else {
                detaileAdapter.updateListData(datalist);
            }
        }else {
            // Status 2 opens the login page for a result. The message is shown as a toast in every
            // error case, including this one.
            if (status == 2) {
                Intent intent = new Intent(this, LoginPage.class);
                startActivityForResult(intent, REQUEST_LOGIN);
            }
            doToast(info);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode==REQUEST_LOGIN&&resultCode==RESULT_OK){
            getDetailData();
        }
        // Only a withdrawal that returns RESULT_OK with drawals set to true causes a reload. Other
        // returns leave the shown data as it is.
        if (requestCode==REQUEST_WITHDRAWALS&&resultCode==RESULT_OK){
            if (data.getBooleanExtra("drawals", false)){
                getDetailData();
            }
        }
    }

    /**
     * Binds PraiseObject rows to item_praise_detail views, reusing each row view's holder through
     * its tag.
     */
    class PraiseAdapter extends BaseAdapter{

        Context context =null;
        List<PraiseObject> datalist =null;

        /**
         * Swaps the list reference rather than copying the rows, then redraws the list.
         */
        public void updateListData(List<PraiseObject> list){
            datalist=list;
            notifyDataSetChanged();
        }
        public PraiseAdapter(Context context, List<PraiseObject> datalist){
            this.context=context;
            this.datalist=datalist;
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows.
            return datalist==null?0:datalist.size();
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
            ViewHolder holder=null;
            // A new row view is inflated and its three TextViews are found only once. After that
            // the holder stored in the tag is reused, so scrolling does not repeat findViewById.
            if (convertView==null){
                holder=new ViewHolder();
                convertView= LayoutInflater.from(context).inflate(R.layout.item_praise_detail,null);
                holder.nameText=(TextView)convertView.findViewById(R.id.nameText);
                holder.timeText=(TextView)convertView.findViewById(R.id.timeText);
                holder.moneyText=(TextView)convertView.findViewById(R.id.moneyText);
                convertView.setTag(holder);
            }else {
                holder=(ViewHolder)convertView.getTag();
            }
            PraiseObject praiseObject=datalist.get(position);
            // chang goes to the name column, date to the time column and amount to the money
            // column, each shown as the raw string from the reply.
            holder.nameText.setText(praiseObject.chang);
            holder.timeText.setText(praiseObject.date);
            holder.moneyText.setText(praiseObject.amount);
            return convertView;
        }
        class ViewHolder{
            TextView nameText =null;
            TextView timeText =null;
            TextView moneyText =null;
        }
    }
    /**
     * One entry from the reply's list array. Each value is read with RegHelper.getJSONString.
     */
    class PraiseObject{
        String date="";
        String chang="";
        String amount="";

        public PraiseObject(String date,String chang,String amount){
            this.date=date;
            this.chang=chang;
            this.amount=amount;
        }
    }
}
