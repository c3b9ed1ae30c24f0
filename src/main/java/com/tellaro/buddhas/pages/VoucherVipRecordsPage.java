/*
 * Shows a signed-in user's VIP purchase history as a scrolling list fetched from the server.
 * onCreate wires the views and calls getRecordList, which checks connectivity, starts a loading
 * animation and posts the user's id and token. Both success and failure land in onRecordResult,
 * which stops the animation, parses the JSON array into RecordObject items and hands them to
 * RecordAdapter, or shows a toast. A flag of 2 opens the login page, and a successful return from
 * it reloads the list through onActivityResult.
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

public class VoucherVipRecordsPage extends BaseActivity {
    /**
     * Request code for the login screen; onActivityResult reloads the list only when this code
     * comes back.
     */
    private static final int REQUEST_LOGIN = 1;

    ListView listView = null;
    /**
     * Replaced by a new list on every result, and that same list is passed to the adapter.
     */
    List<RecordObject> datalist = null;

    /**
     * Created on the first successful result and reused after that, so the ListView keeps one
     * adapter.
     */
    RecordAdapter recordAdapter = null;

    ImageView loadImage = null;

    LinearLayout dataLayout = null;
    TextView dataText = null;

    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voucher_vip_records_page);

        View statuBar = findViewById(R.id.statusBarView);
        RegHelper.setStatuBarPage(this, statuBar);

        ImageView appBack = findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView appTitle = findViewById(R.id.appTitle);
        appTitle.setText("购买VIP记录");

        listView = findViewById(R.id.listView);
        loadImage = findViewById(R.id.loadImage);
        dataLayout = findViewById(R.id.dataLayout);
        dataText = findViewById(R.id.dataText);
        networkLayout = findViewById(R.id.networkLayout);
        networkBttn = findViewById(R.id.networkBttn);
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getRecordList();
            }
        });

        getRecordList();
    }

    public void getRecordList() {
        // When offline, the retry layout is shown and no request is sent; its button calls this
        // method again.
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        if (!RegHelper.isNetwork(this)) {
            return;
        }

        // The animation keeps running until onRecordResult clears the drawable and hides the
        // image.
        AnimationDrawable loadDraw = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(loadDraw);
        loadImage.setVisibility(View.VISIBLE);
        loadDraw.start();

        // 请求数据
        JSONObject json = new JSONObject();
        UserData userData = ((App) getApplication()).getUserData();

        try {
            // With no stored user data, empty strings are sent for userid and token, and the
            // server's reply decides what happens next.
            json.put("userid", userData == null ? "" : userData.getUserid());
            json.put("token", userData == null ? "" : userData.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both callbacks go to onRecordResult; the failure path passes a null body.
        HttpRequest.getInstance().executePost(true, "/api.php?c=Payordertwo&a=payLogs",
                json, new OnHttpResultListener() {
                    @Override
                    public void onHttpSuccess(int flag, String msg, String jsonstr) {
                        onRecordResult(flag, msg, jsonstr);
                    }

                    @Override
                    public void onHttpFail(int flag, String msg) {
                        onRecordResult(flag, msg, null);
                    }
                });
    }

    public void onRecordResult(int flag, String msg, String jsonstr) {
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);

        // A failed parse never reaches the adapter, so the rows from an earlier success stay on
        // screen.
        datalist = new ArrayList<>();

        if (flag == 0) {
            try {
                // A success with an empty body yields zero records, which shows the empty-data
                // message rather than an error.
                if (!TextUtils.isEmpty(jsonstr)) {
                    // The body must be a JSON array of objects carrying id, date, amount_txt and
                    // amount_fubi_txt.
                    JSONArray jsonArray = new JSONArray(jsonstr);
                    for (int i = 0; i < jsonArray.length(); i ++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        int id = RegHelper.getJSONInt(jsonObject, "id");
                        String date = RegHelper.getJSONString(jsonObject, "date");
                        String amount_txt = RegHelper.getJSONString(jsonObject, "amount_txt");
                        String amount_fubi_txt = RegHelper.getJSONString(jsonObject, "amount_fubi_txt");

                        RecordObject obj = new RecordObject(id, date, amount_txt, amount_fubi_txt);
                        datalist.add(obj);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any parse error sends the result down the error branch, and records read before
                // the error are dropped. A null body selects the network message and anything else
                // the JSON message.
                flag = -1;
                msg = getResources().getString((jsonstr == null)
                        ? R.string.network_exception : R.string.json_exception);
            }
        }

        if (flag == 0) {
            // The empty message is shown only for zero records; with 3 records the layout is
            // hidden and the list shows 3 rows.
            dataLayout.setVisibility(datalist.size() <= 0 ? View.VISIBLE : View.GONE);
            dataText.setText("暂无购买记录");

            if (recordAdapter == null) {
                recordAdapter = new RecordAdapter(this, datalist);
                listView.setAdapter(recordAdapter);
            }
            else {
                recordAdapter.updateListData(datalist);
            }
        }
        else {
            // flag 2: the user has to log in again
            if (flag == 2) {
                Intent intent = new Intent(this, LoginPage.class);
                // The list reloads only if the login page returns RESULT_OK with a non-null
                // Intent.
                startActivityForResult(intent, REQUEST_LOGIN);
            }

            // A toast appears for every non-zero flag, including flag 2 after the login page has
            // been started.
            doToast(msg);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled login, or RESULT_OK with no data Intent, leaves the page as it is.
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK && data != null) {
            getRecordList();
        }
    }

    // RecordObject
    class RecordObject {
        /**
         * Only date and the two amount texts are shown; id is stored but the adapter never reads
         * it.
         */
        int id;
        String date, amount_txt, amount_fubi_txt;

        public RecordObject(int id, String date, String amount_txt, String amount_fubi_txt) {
            this.id = id;
            this.date = date;
            this.amount_txt = amount_txt;
            this.amount_fubi_txt = amount_fubi_txt;
        }
    }

    // RecordAdapter
    class RecordAdapter extends BaseAdapter {
        Context context = null;
        List<RecordObject> datalist = null;

        public RecordAdapter(Context con, List<RecordObject> dataList) {
            this.context = con;
            // Keeps the caller's list reference, so updateListData must be called to show a new
            // list.
            this.datalist = dataList;
        }

        public void updateListData(List<RecordObject> dataList) {
            this.datalist = dataList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list reports zero rows rather than throwing.
            return datalist == null ? 0 : datalist.size();
        }

        @Override
        public Object getItem(int position) {
            return datalist.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the row id, so ids follow list order and not the record's
            // own id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RecordObject obj = datalist.get(position);
            ViewHolder viewHolder;

            // A new row is inflated and its TextViews cached in the tag only when no recycled view
            // is given; recycled rows reuse the cached holder.
            if (convertView == null) {
                viewHolder = new ViewHolder();

                convertView = LayoutInflater.from(context).inflate(R.layout.item_voucher_record, null);

                viewHolder.dateText = convertView.findViewById(R.id.dateText);
                viewHolder.contentText = convertView.findViewById(R.id.contentText);

                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.dateText.setText(obj.date);

            // The amount is shown in a dark red at twice the large size, and the second text
            // follows in the default style. With amount_txt "30" the markup wraps only "30". Both
            // server texts are read as HTML by Html.fromHtml.
            String txt = "<font color='#6f2108'><big><big>"+obj.amount_txt+"</big></big></font>";
            txt += obj.amount_fubi_txt;
            viewHolder.contentText.setText(Html.fromHtml(txt));

            return convertView;
        }

        class ViewHolder {
            TextView dateText;
            TextView contentText;
        }
    }
}
