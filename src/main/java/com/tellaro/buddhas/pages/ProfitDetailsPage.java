/*
 * Shows the support earnings for the item whose int id arrived in the launching intent. It has a
 * balance, a vow-income figure and a per-entry list, with two tabs switched through a PagerLayout.
 * onCreate binds views, wires the tab frames to the pager and then calls getDetaileCenter, which
 * posts userid, token and id. Both callbacks go to onDetaileResult, which parses the reply, fills
 * the header and the DetaileAdapter list, and keeps the content text for the detail dialog. Status
 * 2 opens LoginPage, and a successful login triggers a new fetch.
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
import android.widget.Button;
import android.widget.FrameLayout;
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
import com.tellaro.buddhas.widget.PagerLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfitDetailsPage extends BaseActivity {


    /**
     * Request code that onActivityResult checks before reloading after login.
     */
    private final static int REQUEST_LOGIN=1;//登录

    TextView detailedText=null;//明细
    LoadingDialog loadDialog=null;
    ImageView loadImage =null;
    LinearLayout networkLayout =null;
    TextView networkBttn =null;

    List<DetaileObject> datalist=null;
    DetaileAdapter detaileAdapter=null;

    List<ProfitObjectV> v_datalist=null;
    ProfitVAdapter v_profitAdapter=null;

    LinearLayout dataLayout =null;
    ImageView dataImage =null;
    TextView dataText =null;

    TextView moneyText =null;
    TextView small_moneyText =null;
    TextView giftText =null;
    TextView vowText =null;
    FrameLayout gift_incomeFrame =null;
    ListView listGView =null;
    FrameLayout vow_incomeFrame =null;
    TextView timeText =null;
    TextView screenText =null;
    PagerLayout tabLayout =null;

    TextView dateText=null;
    /**
     * Text of the current month's detail. It is kept across loads so the title-bar button can show
     * it in promptDialog at any time.
     */
    String content="";

    PromptDialog promptDialog =null;

    /**
     * Item id taken from the launching intent and sent with every request.
     */
    int id=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profit_details_page);
        RegHelper.setStatuBarPage(this,findViewById(R.id.statusBarView));
        promptDialog =new PromptDialog(this);

        datalist=new ArrayList<>();
        loadDialog=new LoadingDialog(this);
        // The caller must start this page with extras. Bundle.getInt returns 0 when no id key is
        // present.
        id=getIntent().getExtras().getInt("id");

        ((ImageView)findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView)findViewById(R.id.appTitle)).setText("扶持详情");
        detailedText=(TextView)findViewById(R.id.appRightText);
        detailedText.setText("本月明细");
        // Shows whatever content the last parse stored. Before the first successful load that is
        // the empty string.
        detailedText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptDialog.setMessage(content);
                promptDialog.show();
            }
        });

        loadImage =(ImageView)findViewById(R.id.loadImage);
        networkLayout =(LinearLayout)findViewById(R.id.networkLayout);
        networkBttn =(TextView)findViewById(R.id.networkBttn);

        moneyText =(TextView)findViewById(R.id.moneyText);//余额
        dateText=(TextView)findViewById(R.id.dateText);
        small_moneyText=(TextView)findViewById(R.id.small_moneyText);
        giftText=(TextView)findViewById(R.id.giftText);
        vowText=(TextView)findViewById(R.id.vowText);
        vowText.setText(Html.fromHtml("<font color='#6f2108'>愿力收益</font>"+
                "<font color='#6f2108'> <small>(元)</small></font>"));
        tabLayout=(PagerLayout)findViewById(R.id.tabLayout);
        gift_incomeFrame=(FrameLayout)findViewById(R.id.gift_incomeFrame);
        listGView=(ListView)findViewById(R.id.listGView);
        vow_incomeFrame=(FrameLayout)findViewById(R.id.vow_incomeFrame);
        timeText=(TextView)findViewById(R.id.timeText);//愿力
        screenText=(TextView)findViewById(R.id.screenText);
        dataLayout =(LinearLayout)findViewById(R.id.dataLayout);
        dataImage =(ImageView)findViewById(R.id.dataImage);
        dataText =(TextView)findViewById(R.id.dataText);

        // Selects the frame that matches the tab and hides the no-network and empty-data panels on
        // each tab change.
        tabLayout.setOnPageListener(new PagerLayout.OnPageListener() {
            @Override
            public void onPageChange(int position) {
                gift_incomeFrame.setSelected(position==0?true:false);
                vow_incomeFrame.setSelected(position==1?true:false);

                networkLayout.setVisibility(View.GONE);
                dataLayout.setVisibility(View.GONE);
            }
        });
        gift_incomeFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tab frames drive the pager. The pager's OnPageListener then updates each
                // frame's selected state.
                tabLayout.setPosition(0);
            }
        });
        vow_incomeFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabLayout.setPosition(1);
            }
        });
        // Runs after the listener is set, so the first tab starts out selected.
        tabLayout.setPosition(0);


        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDetaileCenter();
            }
        });
        getDetaileCenter();
    }

    /**
     * 获取明细数据
     */
    public void getDetaileCenter(){
        // With no network, shows the retry panel and returns before starting the spinner or making
        // any request.
        networkLayout.setVisibility(RegHelper.isNetwork(this)?View.GONE:View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if (!RegHelper.isNetwork(this)){
            return;
        }
        AnimationDrawable animationDrawable=(AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(animationDrawable);
        loadImage.setVisibility(View.VISIBLE);
        animationDrawable.start();

        JSONObject jsonObject=new JSONObject();
        UserData userData=((App)getApplication()).getUserData();
        try {
            jsonObject.put("userid",userData==null?"":userData.getUserid());
            jsonObject.put("token",userData==null?"":userData.getToken());
            // Unlike the other request fields, id is sent as an int, taken from the intent extra.
            jsonObject.put("id",id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(true, "/api.php?c=My&a=myEarningsLogs", jsonObject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int status, String info, String jsonData) {
                onDetaileResult(status,info,jsonData);
            }

            @Override
            public void onHttpFail(int severCode, String erroString) {
                // Failures pass null data into the same handler, with the server code as the
                // status.
                onDetaileResult(severCode,erroString,null);
            }
        });
    }

    /**
     * 明细数据返回
     */
    public void onDetaileResult(int status,String info,String jsonData){
        // The spinner is cleared and the list is replaced with a new empty one before parsing, so
        // stale rows never survive a reload.
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);
        datalist=new ArrayList<>();

        String balance="";//余额
        String yuanli_rmb="";//愿力收益
        int yuanli=-1;
        if (status==0){
            try {
                // Unlike the praise page, nothing guards against empty data here. Null or empty
                // data at status 0 makes the parse throw, and the catch below turns that into an
                // error.
                JSONObject jsonObject = new JSONObject(jsonData);
                balance=RegHelper.getJSONString(jsonObject,"balance");
                yuanli=RegHelper.getJSONInt(jsonObject,"yuanli");
                yuanli_rmb=RegHelper.getJSONString(jsonObject,"yuanli_rmb");
                // dateText and content are written inside the try, before the list is parsed. A
                // later exception still leaves them updated even though the rest of the page keeps
                // its old values.
                dateText.setText(RegHelper.getJSONString(jsonObject,"datetitle"));

                content=RegHelper.getJSONString(jsonObject,"content");

                JSONArray jsonArray = new JSONArray(RegHelper.getJSONArrayText(jsonObject, "list"));
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject itemObject = jsonArray.getJSONObject(i);
                    DetaileObject detaileObject=new DetaileObject(
                            RegHelper.getJSONString(itemObject,"date"),
                            RegHelper.getJSONString(itemObject,"chang"),
                            RegHelper.getJSONString(itemObject,"amount"),
                            RegHelper.getJSONString(itemObject,"jierigift_rmb")
                    );
                    datalist.add(detaileObject);
                }
            }catch (Exception e){
                e.printStackTrace();
                status=-1;
                // Any exception turns the status into -1 for the error branch. Null data picks
                // network_exception and other bad data picks json_exception.
                info=getResources().getString(jsonData==null?R.string.network_exception:R.string.json_exception);
            }
        }
        if (status==0) {
            moneyText.setText(balance);
            // The extra vow income is shown only when it is non-empty, with a plus sign in front.
            // For example, "5.20" becomes +5.20 next to the balance.
            small_moneyText.setVisibility(TextUtils.isEmpty(yuanli_rmb) ? View.GONE : View.VISIBLE);
            small_moneyText.setText("+" + yuanli_rmb);
            // The detail button in the title bar appears only when the reply carried a non-empty
            // content text.
            detailedText.setVisibility(TextUtils.isEmpty(content)?View.GONE:View.VISIBLE);//详情按钮

            // The adapter is built on the first success and fed each later list through
            // updateListData.
            if (detaileAdapter==null){
                detaileAdapter=new DetaileAdapter(this,datalist);
                listGView.setAdapter(detaileAdapter);
            }else {
                detaileAdapter.updateListData(datalist);
            }

            // The yuanli count is shown as plain text. For example, 30 appears as "30" and
            // yuanli_rmb appears beside it as given.
            timeText.setText(String.valueOf(yuanli));
            screenText.setText(yuanli_rmb);
        }else {
            // Status 2 opens the login page for a result. Every error, including this one, also
            // shows its message as a toast.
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
            getDetaileCenter();
        }
    }

    /**
     * Binds DetaileObject rows to item_profit_details views with a tag-held ViewHolder.
     */
    class DetaileAdapter extends BaseAdapter{

        Context context =null;
        List<DetaileObject> datalist =null;

        /**
         * Replaces the list reference without copying, then refreshes the ListView.
         */
        public void updateListData(List<DetaileObject> list){
            datalist=list;
            notifyDataSetChanged();
        }

        public DetaileAdapter(Context context, List<DetaileObject> datalist){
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
            if (convertView==null){
                holder=new ViewHolder();
                convertView= LayoutInflater.from(context).inflate(R.layout.item_profit_details,null);
                holder.timeText=(TextView)convertView.findViewById(R.id.timeText);
                holder.screenText=(TextView)convertView.findViewById(R.id.screenText);
                holder.amountText=(TextView)convertView.findViewById(R.id.amountText);
                convertView.setTag(holder);
            }else {
                holder=(ViewHolder)convertView.getTag();
            }
            DetaileObject detaileObject=datalist.get(position);
            holder.timeText.setText(detaileObject.date);
            holder.screenText.setText(detaileObject.chang);
            // Only the exact strings "0" and "0.00" count as no gift, and the amount is then shown
            // alone. Otherwise the amount is coloured and the gift follows in small text. For
            // example, amount "12.00" with gift "3.00" shows 12.00 +3.00.
            if (detaileObject.jierigift_rmb.equals("0")||detaileObject.jierigift_rmb.equals("0.00")){
                holder.amountText.setText(detaileObject.amount);
            }else {
                holder.amountText.setText(Html.fromHtml("<font color='#6f2108'>" + detaileObject.amount + "</font>" +
                        "<font color='#6f2108'> <small>+" + detaileObject.jierigift_rmb + "</small></font>"));
            }
            return convertView;
        }
        class ViewHolder{
            TextView timeText =null;
            TextView screenText =null;
            TextView amountText =null;
        }
    }
    /**
     * One entry of the reply's list. jierigift_rmb must not be null, because getView calls equals
     * on it.
     */
    class DetaileObject{
        String date="";
        String chang="";
        String amount="";
        String jierigift_rmb="";

        public DetaileObject(String date,String chang,String amount,String jierigift_rmb){
            this.date=date;
            this.chang=chang;
            this.amount=amount;
            this.jierigift_rmb=jierigift_rmb;
        }
    }

    /**
     * Binds ProfitObjectV rows to item_my_vow_profit views. getCount reads the size without a null
     * check, so the list passed in must be non-null.
     */
    class ProfitVAdapter extends BaseAdapter{

        Context context =null;
        List<ProfitObjectV> datalist =null;

        public void updateListData(List<ProfitObjectV> list){
            datalist=list;
            notifyDataSetChanged();
        }

        public ProfitVAdapter(Context context,List<ProfitObjectV> _list){
            this.context=context;
            this.datalist=_list;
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
            ViewHolder holder=null;
            if (convertView==null){
                holder=new ViewHolder();
                convertView= LayoutInflater.from(context).inflate(R.layout.item_my_vow_profit,null);
                holder.timeText=(TextView)convertView.findViewById(R.id.timeText);
                holder.screenText=(TextView)convertView.findViewById(R.id.screenText);
                convertView.setTag(holder);
            }else {
                holder=(ViewHolder)convertView.getTag();
            }
            final ProfitObjectV profitObjectV = datalist.get(position);
            holder.timeText.setText(profitObjectV.date);
            // screenText is only shown or hidden depending on whether content is empty. Its text
            // is left as the layout or a reused row set it.
            holder.screenText.setVisibility(TextUtils.isEmpty(profitObjectV.content)?View.GONE:View.VISIBLE);
            return convertView;
        }
        class ViewHolder{
            TextView timeText =null;
            TextView screenText =null;
            Button delBtn =null;
        }
    }
    /**
     * One row for ProfitVAdapter. id, amount and amount1 are held but not read by the adapter's
     * getView.
     */
    class ProfitObjectV{
        int id=0;
        String date="";
        String amount="";
        float amount1=0;

        String content="";
        public ProfitObjectV(int id,String date,String amount,float amount1,String content){
            this.id=id;
            this.date=date;
            this.amount=amount;
            this.amount1=amount1;
            this.content=content;

        }
    }
}
