/*
 * Shows the user's balance and a list of earnings records fetched from the server, plus a button
 * that leads to withdrawal. getProfitMoney checks the network, starts a spinner and posts the
 * user's id and token. onProfitResult then parses the balance and list into the adapter, or on
 * state 2 clears the stored user and opens the login page. onActivityResult reloads the data after
 * a login or withdrawal that reports success. ProfitObject holds one record, and ProfitAdapter
 * draws the records, opening a shared prompt dialog with a record's text.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

public class MyProfitPage extends BaseActivity {
    private static final int REQUEST_LOGIN = 1;					// 请求: 登录
    private static final int REQUEST_WITHDRAWALS = 2;			// 请求: 提现

    TextView moneyText = null;
    ListView listView = null;
    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    ImageView dataImage = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    List<ProfitObject> datalist = null;
    ProfitAdapter profitAdapter = null;
    LoadingDialog loadDialog = null;
    PromptDialog promptDialog = null;
    /**
     * Passed on unchanged to the withdrawal page; it stays -1 only until onCreate reads the
     * intent.
     */
    int venerate = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.my_profit_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        promptDialog = new PromptDialog(MyProfitPage.this);
        loadDialog = new LoadingDialog(this);
        // A missing "venerate" key reads as 0, not -1.
        venerate = getIntent().getIntExtra("venerate", 0);

        ((ImageView)findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                finish();
            }
        });
        ((TextView)findViewById(R.id.appTitle)).setText("我的扶持");
        // The title bar's right-hand text is made visible here and used as the withdrawal button.
        final TextView appRightText = ((TextView)findViewById(R.id.appRightText));
        appRightText.setVisibility(View.VISIBLE);
        appRightText.setText("我要提现");

        moneyText = (TextView)findViewById(R.id.moneyText);
        listView = (ListView)findViewById(R.id.listView);
        loadImage = (ImageView)findViewById(R.id.loadImage);
        dataLayout = (LinearLayout)findViewById(R.id.dataLayout);
        dataImage = (ImageView)findViewById(R.id.dataImage);
        dataText = (TextView)findViewById(R.id.dataText);
        networkLayout = (LinearLayout)findViewById(R.id.networkLayout);
        networkBttn = (TextView)findViewById(R.id.networkBttn);


        appRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserData userData = ((App)getApplication()).getUserData();
                // The phone-binding page (typeid 4) opens only when user data exists and its phone
                // is empty. If user data is missing the else branch runs, so the withdrawal page
                // opens.
                if(userData != null && TextUtils.isEmpty(userData.getUserphone())){
                    Intent intent = new Intent(MyProfitPage.this, BindingPhonePage.class);
                    intent.putExtra("typeid", 4);
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(MyProfitPage.this, WithdrawalsPage.class);
                    intent.putExtra("fromtype", 0);
                    intent.putExtra("venerate", venerate);
                    // Started for a result so onActivityResult can reload the balance after a
                    // withdrawal.
                    startActivityForResult(intent, REQUEST_WITHDRAWALS);
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Gets the record through the adapter's getItem and opens the details page with
                // that record's id.
                ProfitObject object = (ProfitObject)parent.getItemAtPosition(position);
                Intent intent = new Intent(MyProfitPage.this, ProfitDetailsPage.class);
                intent.putExtra("id", object.id);
                startActivity(intent);
            }
        });
        // The retry button inside the no-network layout runs the whole fetch again.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getProfitMoney();
            }
        });

        getProfitMoney();
    }

    /** 获取我的收益金额 */
    public void getProfitMoney(){
        // The no-network layout shows whenever the device is offline; the network is checked again
        // just below to decide whether to stop.
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        // When offline the request is skipped and the spinner is never started, so the list and
        // balance keep their previous contents.
        if(!RegHelper.isNetwork(MyProfitPage.this)){
            return;
        }
        // The loading drawable is an AnimationDrawable; start() runs its frames until
        // onProfitResult removes it from the view.
        AnimationDrawable drawable = (AnimationDrawable)getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(drawable);
        loadImage.setVisibility(View.VISIBLE);
        drawable.start();

        JSONObject json = new JSONObject();
        UserData userData = ((App)getApplication()).getUserData();
        try{
            // Missing user data sends empty strings rather than skipping the request.
            json.put("userid", userData == null ? "" : userData.getUserid());
            json.put("token", userData == null ? "" : userData.getToken());
        }catch(Exception e){
            e.printStackTrace();
        }
        // Both outcomes go to onProfitResult; a failure passes a null response, which the parsing
        // step treats as no data.
        HttpRequest.getInstance().executePost(true, "/api.php?c=My&a=myEarnings", json, new OnHttpResultListener(){
            @Override
            public void onHttpSuccess(int state, String msg, String response) {
                onProfitResult(state, msg, response);
            }
            @Override
            public void onHttpFail(int state, String msg) {
                onProfitResult(state, msg, null);
            }
        });
    }

    public void onProfitResult(int state, String msg, String response) {
        // The spinner is cleared first, whatever the outcome, so it never keeps spinning after a
        // response.
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);
        // A new list is built on every response, so records replace the earlier ones instead of
        // being added to them.
        datalist = new ArrayList<ProfitObject>();

        String balance = "";
        int id = 0;
        String date = "";
        String amount = "";
        float amount1 = 0;
        String content = "";
        // Parsing happens only for state 0. An empty or null response skips it and still counts as
        // success, which shows an empty balance and an empty list.
        if(state == 0){
            try{
                if(!TextUtils.isEmpty(response)){
                    JSONObject resultjson = new JSONObject(response);
                    balance = RegHelper.getJSONString(resultjson, "balance");
                    // The "list" value is read back as text and parsed again into a JSONArray;
                    // records are added in array order.
                    JSONArray  jsonarray = new JSONArray (RegHelper.getJSONArrayText(resultjson, "list"));
                    for(int i = 0; i < jsonarray.length(); i++){
                        JSONObject json = jsonarray.getJSONObject(i);
                        id = RegHelper.getJSONInt(json, "id");
                        date = RegHelper.getJSONString(json, "date");
                        amount = RegHelper.getJSONString(json, "amount");
                        amount1 = RegHelper.getJSONFloat(json, "amount1");
                        content = RegHelper.getJSONString(json, "content");
                        datalist.add(new ProfitObject(id, date, amount, amount1, content));
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
                // Any parse error turns the call into a failure with state -1, so the toast branch
                // below runs instead of updating the list.
                state = -1;
                // The message is the network error text when the response is null and the JSON
                // error text otherwise.
                msg = getResources().getString(response == null ? R.string.network_exception : R.string.json_exception);
            }
        }
        if(state == 0){
            moneyText.setText(balance);
            // The adapter is created on the first success only; later successes swap in the new
            // list and notify the view.
            if(profitAdapter == null){
                profitAdapter = new ProfitAdapter(this, datalist);
                listView.setAdapter(profitAdapter);
            }else{
                profitAdapter.updateListData(datalist);
            }
        }else{
            // State 2 clears the stored user data and opens the login page for a result; the toast
            // with msg shows for every failure state, including 2.
            if(state == 2){
                ((App)this.getApplication()).setUserData(null);
                Intent intent = new Intent(MyProfitPage.this, LoginPage.class);
                startActivityForResult(intent, REQUEST_LOGIN);
            }
            doToast(msg);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After login, data is reloaded only when the login page returns OK with a "login" extra
        // set to true.
        if(requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK
                && data !=null && data.getBooleanExtra("login", false)){
            getProfitMoney();
        }
        // After a withdrawal returns OK, data is reloaded only when its "drawals" extra is true.
        if(requestCode == REQUEST_WITHDRAWALS && resultCode == Activity.RESULT_OK){
            if(data.getBooleanExtra("drawals", false)){
                getProfitMoney();
            }
        }
    }

    /**
     * One earnings record as parsed in onProfitResult. amount is kept as the server's text, while
     * amount1 is a float so it can be compared with zero when the row is drawn.
     */
    class ProfitObject{
        int id = 0;
        String date = "";
        String amount = "";		// 金额
        float amount1 = 0;      // 赠送
        String content = "";    // 说明

        public ProfitObject(int id, String date, String amount, float amount1, String content){
            this.id = id;
            this.date = date;
            this.amount = amount;
            this.amount1 = amount1;
            this.content = content;
        }
    }

    /**
     * Holds the list it was given, not a copy; updateListData replaces that reference and tells
     * the ListView to redraw.
     */
    class ProfitAdapter extends BaseAdapter {
        Context context = null;
        List<ProfitObject> datalist = null;

        public ProfitAdapter(Context context, List<ProfitObject> datalist){
            this.context = context;
            this.datalist = datalist;
        }

        public void updateListData(List<ProfitObject> datalist){
            this.datalist = datalist;
            this.notifyDataSetChanged();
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
            // The row position serves as the item id.
            return position;
        }
        @Override
        public View getView(final int position, View view, ViewGroup arg2) {
            ViewHolder viewholder = null;
            // A new row is inflated only when no recycled view is passed in; its child views are
            // cached in a ViewHolder stored as the view's tag.
            if(view == null){
                viewholder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.item_my_profit, null);
                viewholder.timeText = (TextView)view.findViewById(R.id.timeText);
                viewholder.amountText = (TextView)view.findViewById(R.id.amountText);
                viewholder.symbolText = (TextView)view.findViewById(R.id.symbolText);
                view.setTag(viewholder);
            }else{
                viewholder = (ViewHolder)view.getTag();
            }

            final ProfitObject profit = datalist.get(position);
            viewholder.timeText.setText(profit.date);
            // The info symbol shows only for records whose content is not empty.
            viewholder.symbolText.setVisibility(TextUtils.isEmpty(profit.content) ? View.GONE : View.VISIBLE);
            // A positive amount1 is appended after a plus sign; for example amount "10.00" with
            // amount1 2.5 shows "10.00+2.5", while amount1 0 shows just "10.00".
            viewholder.amountText.setText(profit.amount1 > 0 ? profit.amount+"+"+profit.amount1 : profit.amount);

            // The listener is set again on every bind so a recycled row opens the current record's
            // content, not that of the record it showed before.
            viewholder.symbolText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // All rows share the page's single prompt dialog, which is given the tapped
                    // record's content before it is shown.
                    promptDialog.setMessage(profit.content);
                    promptDialog.show();
                }
            });

            return view;
        }
        class ViewHolder{
            TextView timeText;
            TextView amountText;
            TextView symbolText;
        }

    }
}
