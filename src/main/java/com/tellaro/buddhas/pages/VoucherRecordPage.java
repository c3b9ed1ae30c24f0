/*
 * Shows a list of donation or purchase records fetched from the server, with the kind chosen by
 * the integer fromtype extra. onCreate reads that extra once into mFromtype. Every load goes
 * through getRecordList, whether from the first open, the retry button or a successful return from
 * LoginPage: it checks the network, starts the loading animation and posts to payLogs. Both HTTP
 * callbacks end in onRecordResult, which stops the animation, parses the JSON array into
 * RecordObject rows, and then either hands them to the single RecordAdapter or toasts the error.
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
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.utils.RegHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 捐赠、购买记录页面
 */
public class VoucherRecordPage extends BaseActivity {

    /**
     * Request code that lets onActivityResult recognise the LoginPage result; a reload happens
     * only for this code.
     */
    private static final int	REQUEST_LOGIN	= 1;

    ListView					listView		= null;
    ImageView					loadImage		= null;
    LinearLayout				dataLayout		= null;
    TextView					dataText		= null;
    LinearLayout				networkLayout	= null;
    TextView					networkBttn		= null;
    /**
     * Rebuilt as a new list at the start of every onRecordResult, but the adapter only receives it
     * on success.
     */
    List<RecordObject>			datalist		= null;
    /**
     * Stays null until the first successful load, so ListView.setAdapter is called at most once
     * and later loads only swap the list.
     */
    RecordAdapter				recordAdapter	= null;
    int							mFromtype		= 0;				// 10时显示有效期 20为捐赠记录 其它为购买记录

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voucher_record_page);

        // 动态设置状态栏高度
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        // 记录类型
        mFromtype = getIntent().getIntExtra("fromtype", 0);

        // 返回按钮
        ImageView backImg = (ImageView) findViewById(R.id.appBack);
        backImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 标题
        TextView titleText = (TextView) findViewById(R.id.appTitle);
        // Any fromtype other than 20 gets the purchase title, including the default 0 when the
        // extra is missing.
        titleText.setText(mFromtype == 20 ? "捐赠记录" : "购买记录");

        listView = (ListView) findViewById(R.id.listView);
        loadImage = (ImageView) findViewById(R.id.loadImage);
        dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
        dataText = (TextView) findViewById(R.id.dataText);
        networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
        networkBttn = (TextView) findViewById(R.id.networkBttn);
        networkBttn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Retry reuses the type read at creation, so the page never switches between
                // record kinds.
                getRecordList(mFromtype);

            }
        });

        getRecordList(mFromtype);
    }

    /**
     * 加载列表数据
     */
    @SuppressWarnings("deprecation")
    public void getRecordList(final int fromtype) {
        // The no-network panel shows exactly when isNetwork is false, and the method then returns
        // before the animation starts or any request is sent.
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        if (!RegHelper.isNetwork(this))
            return;

        // A fresh AnimationDrawable is fetched on each call and must be attached before start();
        // onRecordResult stops showing it by setting a null drawable.
        AnimationDrawable animationDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(animationDrawable);
        loadImage.setVisibility(View.VISIBLE);
        animationDrawable.start();

        JSONObject parObject = new JSONObject();
        UserData userData = ((App) getApplication()).getUserData();
        try {
            // Without a logged-in user, empty userid and token are still sent; a reply with code 2
            // then opens LoginPage.
            parObject.put("userid", userData == null ? "" : userData.getUserid());
            parObject.put("token", userData == null ? "" : userData.getToken());
            parObject.put("fromtype", fromtype);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String httpPath = "/api.php?c=Payordertwo&a=payLogs";
        // Both callbacks carry the fromtype passed in, so parsing uses the same type as the
        // request; a failure forwards null data.
        HttpRequest.getInstance().executePost(true, httpPath, parObject, new OnHttpResultListener() {

            @Override
            public void onHttpSuccess(int code, String msg, String data) {
                onRecordResult(code, msg, data, fromtype);
            }

            @Override
            public void onHttpFail(int code, String msg) {
                onRecordResult(code, msg, null, fromtype);
            }
        });
    }

    /**
     * Code 0 is the only success value. A parse error is turned into code -1 with a localized
     * message, so from the second check on, parse failures and server errors share the toast path.
     */
    public void onRecordResult(int code, String msg, String data, int fromtype) {
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);
        datalist = new ArrayList<RecordObject>();

        if (code == 0) {
            try {
                // Empty or null data with code 0 is not an error: the list stays empty and the
                // empty-state panel appears.
                if (!TextUtils.isEmpty(data)) {
                    JSONArray jsonArray = new JSONArray(data);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        // valid_date is read only for type 10; other types store an empty string,
                        // which the adapter uses to hide the validity row.
                        RecordObject recordObject = new RecordObject(RegHelper.getJSONInt(object, "id"),
                            (fromtype == 10 ? RegHelper.getJSONString(object, "valid_date") : ""),
                            RegHelper.getJSONString(object, "date"),
                            RegHelper.getJSONString(object, "amount_txt"),
                            RegHelper.getJSONString(object, "amount_fubi_txt"));
                        datalist.add(recordObject);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                code = -1;
                // Null data picks network_exception and any other parse failure picks
                // json_exception. Rows parsed before the failure are dropped, because the error
                // branch never shows datalist.
                msg = getResources().getString(data == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        // On success the empty-state panel shows when no rows were parsed; for example data "[]"
        // gives size 0, so dataLayout becomes visible and its text names the record kind.
        if (code == 0) {
            // 记录列表
            dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
            dataText.setText(fromtype == 20 ? "暂无捐赠记录" : "暂无购买记录");
            if (recordAdapter == null) {
                recordAdapter = new RecordAdapter(this, datalist);
                listView.setAdapter(recordAdapter);
            } else {
                recordAdapter.updateListData(datalist);
            }
        } else {
            // Code 2 opens LoginPage for a result, and the message is still toasted alongside it.
            if (code == 2) {
                Intent intent = new Intent(this, LoginPage.class);
                startActivityForResult(intent, REQUEST_LOGIN);
            }
            doToast(msg);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads only when login returned RESULT_OK with a non-null Intent; a cancelled login
        // leaves the page as it was.
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK && data != null) {
            getRecordList(mFromtype);
        }
    }

    /**
     * One parsed record row; every value except id is a display string, and valid_date is empty
     * unless the type was 10.
     */
    class RecordObject {
        int		id			= 0;
        String	valid_date	= "";
        String	date		= "";
        String	amount_txt	= "";
        String	amount_fubi_txt	= "";

        public RecordObject(int id, String valid_date, String date, String amount_txt, String amount_fubi_txt) {
            this.id = id;
            this.valid_date = valid_date;
            this.date = date;
            this.amount_txt = amount_txt;
            this.amount_fubi_txt = amount_fubi_txt;
        }
    }

    class RecordAdapter extends BaseAdapter {
        Context				context		= null;
        List<RecordObject>	datalist	= null;

        public RecordAdapter(Context context, List<RecordObject> datalist) {
            this.context = context;
            this.datalist = datalist;
        }

        /**
         * Replaces the list reference and redraws; the caller passes a newly built list each time.
         */
        public void updateListData(List<RecordObject> datalist) {
            this.datalist = datalist;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows.
            return datalist == null ? 0 : datalist.size();
        }

        @Override
        public Object getItem(int position) {
            return datalist.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id; the record id is not used here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            // A row is inflated only when the ListView offers no recycled view; otherwise the
            // ViewHolder stored as the tag saves the findViewById lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater mInflater = LayoutInflater.from(context);
                convertView = mInflater.inflate(R.layout.item_voucher_record, null);

                holder.dateText = (TextView) convertView.findViewById(R.id.dateText);
                holder.contentText = (TextView) convertView.findViewById(R.id.contentText);
                holder.validDateText = (TextView) convertView.findViewById(R.id.validDateText);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final RecordObject object = datalist.get(position);

            holder.dateText.setText(object.date);
            // The amount is wrapped in a colored, doubly enlarged font and followed by
            // amount_fubi_txt in normal size; both server strings go into the HTML unchanged.
            String amntTxtColor = "<font color='#6f2108'><big><big>"+object.amount_txt+"</big></big></font>";
            holder.contentText.setText(Html.fromHtml(amntTxtColor + object.amount_fubi_txt));
            // Visibility is set on every bind because a recycled row may still show a previous
            // record's validity date.
            holder.validDateText.setVisibility(TextUtils.isEmpty(object.valid_date) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(object.valid_date)) {
                holder.validDateText.setText(object.valid_date);
            }
            return convertView;
        }

        class ViewHolder {
            TextView	dateText     = null;
            TextView	contentText  = null;
            TextView	validDateText  = null;
        }
    }
}
