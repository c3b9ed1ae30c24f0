/*
 * Shows a list of tribute items for one tribute type, lets the user confirm and submit one, and
 * returns the server's reply to the calling screen. onCreate reads typeid and lifoid from the
 * launching intent and calls getFruitList, which posts a list request whose reply goes to
 * onDateResult, which fills TributeAdapter. Tapping a row opens TributeDialog, and confirming
 * calls getAddBuddhas, whose reply goes to onDetailResult. On success that method sets RESULT_OK
 * with the parsed fields and finishes. A reply code of 2 clears the stored user and opens
 * LoginPage.
 */
package com.tellaro.buddhas.pages;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.tellaro.buddhas.dialog.TributeDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.utils.RegHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TributePage extends BaseActivity {
    /**
     * Request code for LoginPage; onActivityResult reloads the list only for this code.
     */
    private static final int REQUEST_LOGIN  = 1;

    ListView listView = null;

    /**
     * Replaced by a fresh list on every list reply, so the adapter never shares a list with an
     * earlier load.
     */
    List<TributeObject> datalist = null;
    TributeAdapter tributeAdapter = null;

    ImageView loadImage = null;

    LinearLayout dataLayout = null;
    ImageView dataImage = null;
    TextView dataText = null;

    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    LoadingDialog loadDialog = null;
    TributeDialog tributeDialog = null;

    /**
     * Both ids come from the launching intent; -1 only remains if onCreate has not run yet.
     */
    int typeid = -1;
    int lifologid = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tribute_page);

        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
        loadDialog = new LoadingDialog(this);
        tributeDialog = new TributeDialog(this);

        ((ImageView)findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView textView = (TextView)findViewById(R.id.appTitle);

        // Bundle.getInt returns 0 for a missing key, so a caller that leaves out typeid gets no
        // title and requests type 0.
        typeid = getIntent().getExtras().getInt("typeid");
        // The extra is named lifoid but is stored as lifologid and sent back in addTribute
        // requests and in the result intent's "id" extra.
        lifologid = getIntent().getExtras().getInt("lifoid");
        // Each typeid from 2 to 6 gets its own one-character title; any other value keeps the
        // layout's title text.
        if(typeid == 2) {
            textView.setText("香");
        }else if(typeid == 3) {
            textView.setText("灯");
        }else if(typeid == 4) {
            textView.setText("果");
        }else if(typeid == 5) {
            textView.setText("油");
        }else if(typeid == 6) {
            textView.setText("花");
        }

        listView = (ListView)findViewById(R.id.listView);

        loadImage = (ImageView)findViewById(R.id.loadImage);

        dataLayout = (LinearLayout)findViewById(R.id.dataLayout);
        dataImage = (ImageView)findViewById(R.id.dataImage);
        dataText = (TextView)findViewById(R.id.dataText);

        networkLayout = (LinearLayout)findViewById(R.id.networkLayout);
        networkBttn = (TextView)findViewById(R.id.networkBttn);
        // The retry button reruns the same request, which shows or hides this layout again based
        // on connectivity.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFruitList();
            }
        });

        getFruitList();
    }

    public void getFruitList() {
        // The offline layout is visible exactly when there is no network, so a retry that succeeds
        // hides it again.
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));

        if(!RegHelper.isNetwork(this)) {
            return;
        }

        // A new AnimationDrawable is created for each load; onDateResult clears it from the
        // ImageView when the reply arrives.
        AnimationDrawable animationDrawable = (AnimationDrawable)getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(animationDrawable);

        loadImage.setVisibility(View.VISIBLE);
        animationDrawable.start();
        JSONObject data = new JSONObject();

        UserData userData = ((App)getApplication()).getUserData();
        // A failed put is only logged and the request is still sent with whatever fields were
        // added.
        try {
            data.put("userid", userData.getUserid());
            data.put("typeid", typeid);
        }catch (Exception e){
            e.printStackTrace();
        }

        // Success and failure both go to onDateResult; on failure result is null, which that
        // method uses to pick the error text.
        HttpRequest.getInstance().executePost(true, "/api.php?c=Gift&a=tributeList", data, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int responseCode, String responseMsg, String result) {
                onDateResult(responseCode, responseMsg, result);
            }

            @Override
            public void onHttpFail(int responseCode, String failMsg) {
                onDateResult(responseCode, failMsg, null);
            }
        });
    }

    /**
     * Code 0 means success; any other code leaves the list unchanged, shows the message, and for
     * code 2 also signs the user out.
     */
    public void onDateResult(int responseCode, String responseMsg, String result){
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);
        datalist = new ArrayList<>();

        if(responseCode == 0) {
            try {
                // An empty or null body with code 0 leaves datalist empty, so the list shows no
                // rows instead of an error.
                if(!TextUtils.isEmpty(result)) {
                    JSONArray jsonArray = new JSONArray(result);
                    JSONObject jsonObject = null;
                    for(int i = 0; i < jsonArray.length(); i++) {
                        jsonObject = jsonArray.getJSONObject(i);
                        // Each array element becomes one row. The fields are read through
                        // RegHelper, and price stays a string here.
                        datalist.add(new TributeObject(RegHelper.getJSONInt(jsonObject, "id"), RegHelper.getJSONString(jsonObject, "title"),
                                RegHelper.getJSONString(jsonObject, "coverpath"), RegHelper.getJSONString(jsonObject, "content"),
                                RegHelper.getJSONString(jsonObject, "price"), RegHelper.getJSONInt(jsonObject, "ishad")));
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                // A parse failure is turned into error code -1 so the branch below shows a toast.
                // A null result selects the network text and a non-null one selects the JSON text.
                responseCode = -1;
                responseMsg = getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        if(responseCode == 0) {
            // The adapter is created on the first good reply; later replies only swap its list,
            // which keeps the ListView's adapter.
            if(tributeAdapter == null){
                tributeAdapter = new TributeAdapter(this, datalist);
                listView.setAdapter(tributeAdapter);
            }else{
                tributeAdapter.updateListData(datalist);
            }

        }else{
            if(responseCode == 2){
                ((App)getApplication()).setUserData(null);
                // Started for result, so a successful login that returns data reloads the list
                // through onActivityResult.
                startActivityForResult(new Intent(this, LoginPage.class), REQUEST_LOGIN);
            }
            doToast(responseMsg);
        }
    }

    /**
     * Called from the dialog's confirm button with the row's item; the no-network case shows a
     * toast and sends nothing.
     */
    public void getAddBuddhas(TributeObject tributeObject) {
        if(!RegHelper.isNetwork(this)) {
            doToast(R.string.no_network);
            return;
        }

        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();
        JSONObject data = new JSONObject();

        UserData userData = ((App)getApplication()).getUserData();
        try {
            // With no stored user, userid and token are sent as empty strings and left to the
            // server to reject.
            data.put("userid", (userData == null ? "" : Integer.valueOf(userData.getUserid())));
            data.put("token", (userData == null ? "" : userData.getToken()));
            data.put("lifologid", lifologid);
            // The item's id is sent under lifoid, while the page's lifologid goes under its own
            // key.
            data.put("lifoid", tributeObject.id);
        }catch (Exception e){
            e.printStackTrace();
        }

        // Both outcomes close the loading dialog in onDetailResult; failure passes a null result.
        HttpRequest.getInstance().executePost(true, "/api.php?c=Gift&a=addTribute", data, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int responseCode, String responseMsg, String result) {
                onDetailResult(responseCode, responseMsg, result);
            }

            @Override
            public void onHttpFail(int responseCode, String failMsg) {
                onDetailResult(responseCode, failMsg, null);
            }
        });
    }

    /**
     * On code 0 the reply must be a JSON object. Its fields fill the result intent, and then the
     * activity finishes.
     */
    public void onDetailResult(int responseCode, String responseMsg, String result){
        loadDialog.dismiss();

        int lifoid = -1;
        String title = "";
        // This local typeid hides the field, so the value returned is the server's and the page's
        // own typeid is not changed.
        int typeid = -1;
        String coverpath_1 = "";
        String endtime = "";
        String coverpath = "";
        String coverpath_desc = "";

        if(responseCode == 0) {
            try {
                JSONObject jsonObject = new JSONObject(result);

                // The id is read but its value is not kept; the result intent's "id" comes from
                // lifologid.
                RegHelper.getJSONInt(jsonObject, "id");
                title = RegHelper.getJSONString(jsonObject, "title");
                typeid = RegHelper.getJSONInt(jsonObject, "typeid");
                coverpath_1 = RegHelper.getJSONString(jsonObject, "coverpath_1");
                endtime = RegHelper.getJSONString(jsonObject, "endtime");
                lifoid = RegHelper.getJSONInt(jsonObject, "lifoid");
                coverpath = RegHelper.getJSONString(jsonObject, "coverpath");
                coverpath_desc = RegHelper.getJSONString(jsonObject, "coverpath_desc");
            }catch (Exception e){
                e.printStackTrace();
                responseCode = -1;
                responseMsg = getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        if(responseCode == 0) {
            Intent intent = new Intent();
            // Pairs the page's lifologid under "id" with the server's lifoid; "tribute" set to
            // true marks the result as a completed tribute.
            intent.putExtra("id", lifologid);
            intent.putExtra("lifoid", lifoid);
            intent.putExtra("title", title);
            intent.putExtra("typeid", typeid);
            intent.putExtra("coverpath_1", coverpath_1);
            intent.putExtra("endtime", endtime);
            intent.putExtra("coverpath", coverpath);
            intent.putExtra("coverpath_desc", coverpath_desc);
            intent.putExtra("tribute", true);
            setResult(RESULT_OK, intent);
            finish();
        }else{
            if(responseCode == 2){
                ((App)getApplication()).setUserData(null);
                // Unlike the list path, LoginPage is started without a request code, so logging in
                // here does not reload anything and the user must tap the item again.
                startActivity(new Intent(this, LoginPage.class));
            }
            doToast(responseMsg);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_LOGIN:
                // Reload only when login reports RESULT_OK with a data intent; a cancelled login
                // leaves the page as it was.
                if(resultCode == RESULT_OK && data != null){
                    getFruitList();
                }
                break;
        }
    }

    /**
     * One row of the list. price is kept as text and parsed with Integer.valueOf wherever it is
     * compared, so the server must send it as a whole number.
     */
    class TributeObject {
        int id = -1;
        String title = "";
        String coverpath = "";
        String content = "";
        String price = "";
        int ishad = -1;

        public TributeObject(int id, String title, String coverpath, String content, String price, int ishad) {
            this.id = id;
            this.title = title;
            this.coverpath = coverpath;
            this.content = content;
            this.price = price;
            this.ishad = ishad;
        }
    }

    /**
     * Reads rows from the list it is given and replaces that list by reference in updateListData.
     */
    class TributeAdapter extends BaseAdapter {
        Context context = null;
        List<TributeObject> datalist = null;

        public TributeAdapter(Context context, List<TributeObject> datalist) {
            this.context = context;
            this.datalist = datalist;
        }

        public void updateListData(List<TributeObject> datalist){
            this.datalist = datalist;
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
            // Item ids are just positions, so they change whenever the list is replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            View view = null;
            // New views get a ViewHolder with the money label's original colors and background
            // saved, so a reused view can return either one to its layout default.
            if(convertView == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.item_tribute_list, null);
                viewHolder.tributeFrame = (FrameLayout)view.findViewById(R.id.tributeFrame);
                viewHolder.lineView = view.findViewById(R.id.lineView);
                viewHolder.tributeImg = (ImageView)view.findViewById(R.id.tributeImg);
                viewHolder.contntText = (TextView)view.findViewById(R.id.contntText);
                viewHolder.moneyText = (TextView)view.findViewById(R.id.moneyText);
                viewHolder.moneyColors = viewHolder.moneyText.getTextColors();
                viewHolder.moneyBackground = viewHolder.moneyText.getBackground();
                view.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder)convertView.getTag();
                view = convertView;
            }

            // Only the first row shows the top divider; the call runs for every row because reused
            // views may have been shown at position 0.
            viewHolder.lineView.setVisibility(position == 0 ? View.VISIBLE : View.GONE);

            TributeObject tributeObject = datalist.get(position);
            TCUtils.showSquarepicWithUrl(TributePage.this, viewHolder.tributeImg, tributeObject.coverpath, R.drawable.ship_btn_false_bg);

            viewHolder.contntText.setText(tributeObject.title);

            // The listener is set on each bind so that it uses the item at this position, not the
            // item the reused view showed earlier.
            viewHolder.tributeFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A price above zero asks to confirm spending that amount, for example "10"
                    // puts 10 in the message. Zero or less asks to confirm the title instead. Both
                    // confirm buttons send the same request.
                    if(Integer.valueOf(tributeObject.price) > 0) {
                        tributeDialog.setMessage("是否确定消费" + tributeObject.price + "福币购买贡品？");
                        // Buttons are set again on each tap because TributeDialog is one instance
                        // shared by all rows.
                        tributeDialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                getAddBuddhas(tributeObject);
                            }
                        });
                        tributeDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        tributeDialog.show();
                    }else{
                        tributeDialog.setMessage("是否确定供奉" + tributeObject.title + "？");
                        tributeDialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                getAddBuddhas(tributeObject);
                            }
                        });
                        tributeDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        tributeDialog.show();
                    }
                }
            });

            // Paid rows, for example price "10", show "10" plus the currency label with the saved
            // text color and a stroked background. Free rows show the free label with the saved
            // background and a fixed color, so each path resets both properties a reused view may
            // carry.
            if(Integer.valueOf(tributeObject.price) > 0) {
                viewHolder.moneyText.setText(tributeObject.price + "福币");
                viewHolder.moneyText.setTextColor(viewHolder.moneyColors);
                viewHolder.moneyText.setBackgroundResource(R.drawable.shape_round_strokefc9153_solidffffff_radius5);
            }else{
                viewHolder.moneyText.setText("免费");
                viewHolder.moneyText.setBackgroundDrawable(viewHolder.moneyBackground);
                viewHolder.moneyText.setTextColor(getResources().getColor(R.color.colorff9600));
            }
            return view;
        }

        /**
         * Holds the row's views plus the money label's original colors and background, which are
         * read once at inflate time.
         */
        class ViewHolder {
            FrameLayout tributeFrame;
            View lineView;
            ImageView tributeImg;
            TextView contntText;
            TextView moneyText;
            ColorStateList moneyColors;
            Drawable moneyBackground;
        }
    }
}
