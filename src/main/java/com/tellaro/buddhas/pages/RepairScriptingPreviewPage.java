/*
 * Shows the handwritten-character images of one copied scripture in a grid, fetched from the
 * server by the rid passed in the launching intent. onCreate reads the intent extras, sets the
 * title, hint and bottom bar from comeType, wires the listeners, and then calls getBackImageData.
 * That method checks the network, starts a loading animation and posts userid, token and rid. Both
 * its success and failure callbacks end in onImageResult, which either parses a JSON array into
 * ItemObject entries and installs a new ItemAdapter, or shows a toast. A long press on a cell
 * opens RepairScriptingModifyPage, and an OK result from it or from LoginPage reloads the grid.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.utils.RegHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RepairScriptingPreviewPage extends BaseActivity {
    /**
     * Request codes that onActivityResult uses to tell a login result from a modify result; both
     * lead to a reload.
     */
    private static final int REQUEST_LOGIN = 1;
    private static final int REQUEST_MODIFY = 2;

    GridView gridView = null;

    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    ImageView dataImage = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;
    LoadingDialog loadDialog = null;
    /**
     * Replaced by a new list on every onImageResult call, before the outcome of the request is
     * known.
     */
    List<ItemObject> datalist = null;

    int comeType = 1; //来源类型 1预览，2等待回向，3抄写记录
    int rid = 1; //佛经id
    /**
     * rtype, total_stat and taskplan are only forwarded to RepairBackPage on commit; onCreate
     * overwrites these initial 1 values, and a missing extra gives -1.
     */
    int rtype = 1;
    int total_stat = 1;
    int taskplan = 1;
    String rname = ""; //佛经名称

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.repair_scripting_preview_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
        loadDialog = new LoadingDialog(this);
        
        comeType = getIntent().getIntExtra("comeType", 1);
        rid = getIntent().getIntExtra("rid", -1);
        rtype = getIntent().getIntExtra("rtype", -1);
        // rname stays null when the extra is absent, and is forwarded as null.
        rname = getIntent().getStringExtra("rname");
        total_stat = getIntent().getIntExtra("total_stat", -1);
        taskplan = getIntent().getIntExtra("taskplan", -1);
        // Only rid is checked; after this toast the page stays open with no listeners and no
        // request made.
        if(rid < 0){
            doToast("抄录经书id错误,请重试");
            return;
        }

        ((ImageView)findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView titleText = (TextView)findViewById(R.id.appTitle);
        // A comeType outside 1–3 keeps whatever title the layout defines.
        if(comeType == 1)
            titleText.setText("预览");
        else if(comeType == 2)
            titleText.setText("等待回向");
        else if(comeType == 3)
            titleText.setText("抄写记录");

        TextView msgText = (TextView)findViewById(R.id.msgText);
        FrameLayout bottomFrame = (FrameLayout)findViewById(R.id.bottomFrame);
        TextView commitText = (TextView)findViewById(R.id.commitText);
        msgText.setText(Html.fromHtml("<font color='#8c4d39'>操作提示：</font>如个别经文书写错误，请长按文字进行修改！"));
        // The long-press hint appears for comeType 1 and 2, matching the types where long-press
        // editing is enabled; the commit bar appears only for 2.
        msgText.setVisibility((comeType == 1 || comeType == 2) ? View.VISIBLE : View.GONE);
        bottomFrame.setVisibility((comeType == 2) ? View.VISIBLE : View.GONE);

        gridView = (GridView)findViewById(R.id.gridView);
        loadImage = (ImageView)findViewById(R.id.loadImage);
        dataLayout = (LinearLayout)findViewById(R.id.dataLayout);
        dataImage = (ImageView)findViewById(R.id.dataImage);
        dataText = (TextView)findViewById(R.id.dataText);
        networkLayout = (LinearLayout)findViewById(R.id.networkLayout);
        networkBttn = (TextView)findViewById(R.id.networkBttn);

        // comeType 3 is a read-only record, so no long-press handler is attached.
        if(comeType != 3) {
            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // Reads the item from the adapter currently set; it is sent as "rtype" while
                    // the item's bookid is passed.
                    ItemObject obj = (ItemObject) gridView.getAdapter().getItem(position);
                    Intent intent = new Intent(RepairScriptingPreviewPage.this, RepairScriptingModifyPage.class);
                    intent.putExtra("pid", obj.pid);
                    intent.putExtra("rid", obj.rid);
                    intent.putExtra("rtype", obj.bookid);
                    intent.putExtra("w_key", obj.w_key);
                    intent.putExtra("w_name", obj.w_name);
                    intent.putExtra("w_url", obj.w_url);
                    startActivityForResult(intent, REQUEST_MODIFY);
                    return false;
                }
            });
        }
        commitText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // htype 2 is sent together with the page-level fields, not with any grid item.
                Intent intent = new Intent(RepairScriptingPreviewPage.this, RepairBackPage.class);
                intent.putExtra("htype", 2);
                intent.putExtra("rtype", rtype);
                intent.putExtra("rid", rid);
                intent.putExtra("rname", rname);
                intent.putExtra("total_stat", total_stat);
                intent.putExtra("taskplan", taskplan);
                startActivity(intent);

                // Reports RESULT_OK to the caller and closes, so this page is not left beneath
                // RepairBackPage.
                setResult(RESULT_OK);
                finish();
            }
        });
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retrying runs the whole fetch again, including the network check.
                getBackImageData();
            }
        });

        getBackImageData();
    }

    public void getBackImageData(){
        // The network panel is shown only when offline; in that case the method returns before the
        // loading animation starts or any request is sent.
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if(!RegHelper.isNetwork(this))
            return;
        // The animation runs until onImageResult clears the drawable and hides the image.
        AnimationDrawable loadingAnim = (AnimationDrawable)getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(loadingAnim);
        loadImage.setVisibility(View.VISIBLE);
        loadingAnim.start();

        JSONObject j = new JSONObject();
        // Without user data, empty strings are sent for userid and token, and the server's
        // response code decides what happens next, such as code 2 leading to login.
        UserData data = ((App)getApplication()).getUserData();
        try {
            j.put("userid", (data==null? "" : data.getUserid()));
            j.put("token", (data==null? "" : data.getToken()));
            j.put("rid", rid);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Failure passes its error text as msg and null as data, so onImageResult handles both
        // outcomes in one place.
        HttpRequest.getInstance().executePost(false, "/api.php?c=Xiu&a=chaoJingPicList", j, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int httpCode, String msg, String data) {
                onImageResult(httpCode, msg, data);
            }

            @Override
            public void onHttpFail(int httpCode, String error) {
                onImageResult(httpCode, error, null);
            }
        });
    }

    public void onImageResult(int httpCode, String msg, String data) {
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);
        datalist = new ArrayList<ItemObject>();

        int jCode = httpCode;
        String jMsg = msg;
        // Code 0 means success: data "[{...},{...}]" yields two items, while empty or null data
        // yields an empty list and an empty grid.
        if(httpCode == 0) {
            try {
                if(!TextUtils.isEmpty(data)) {
                    JSONArray jDatas = new JSONArray(data);
                    for(int i=0; i<jDatas.length(); i++) {
                        JSONObject jdata = jDatas.getJSONObject(i);
                        int pid = RegHelper.getJSONInt(jdata, "pid");
                        int uid = RegHelper.getJSONInt(jdata, "uid");
                        int bookid = RegHelper.getJSONInt(jdata, "bookid");
                        // This local rid shadows the field and holds the item's own id.
                        int rid = RegHelper.getJSONInt(jdata, "rid");
                        int w_key = RegHelper.getJSONInt(jdata, "w_key");
                        String w_name = RegHelper.getJSONString(jdata, "w_name");
                        String w_url = RegHelper.getJSONString(jdata, "w_url");
                        int status = RegHelper.getJSONInt(jdata, "status");
                        ItemObject itemOb = new ItemObject(pid, uid, bookid, rid, w_key, w_name, w_url, status);
                        datalist.add(itemOb);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A parse error becomes code -1, with the message chosen by whether data was null.
                jCode = -1;
                jMsg = (data == null ? getResources().getString(R.string.network_exception) : getResources().getString(R.string.json_exception));
            }
        }
        // The adapter is replaced only on success, so after a failure the grid keeps the images it
        // showed before.
        if(jCode == 0) {
            gridView.setAdapter(new ItemAdapter(LayoutInflater.from(this), datalist));
        } else {
            // Code 2 clears the stored user and opens the login page; the toast is shown for every
            // non-zero code.
            if(jCode == 2){
                ((App)getApplication()).setUserData(null);
                startActivityForResult(new Intent(this, LoginPage.class), REQUEST_LOGIN);
            }
            doToast(jMsg);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After login, a reload happens only when the result is OK and carries a data intent.
        if(requestCode == REQUEST_LOGIN && resultCode == RESULT_OK && data != null){
            getBackImageData();
        }
        // An edit reports RESULT_OK, and the reload then shows the changed character image.
        if(requestCode == REQUEST_MODIFY && resultCode == RESULT_OK){
            getBackImageData();
        }
    }

    /**
     * One character cell as parsed from the server, with pid, rid, bookid, w_key, w_name and w_url
     * passed to the modify page.
     */
    class ItemObject {
        int pid, uid, bookid, rid, w_key, status;
        String w_name, w_url;

        public ItemObject(int pid, int uid, int bookid, int rid, int w_key, String w_name, String w_url, int status){
            this.pid = pid;
            this.uid = uid;
            this.bookid = bookid;
            this.rid = rid;
            this.w_key = w_key;
            this.w_name = w_name;
            this.w_url = w_url;
            this.status = status;
        }
    }

    class ItemAdapter extends BaseAdapter {
        LayoutInflater inflater;
        List<ItemObject> datalist;

        public ItemAdapter(LayoutInflater inflater, List<ItemObject> datalist) {
            this.inflater = inflater;
            this.datalist = datalist;
        }

        public void updateAdapterData(List<ItemObject> datalist) {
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
        public long getItemId(int i) {
            // The position doubles as the id, because items have no stable key here.
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Inflates a cell only when no recycled view is offered, and keeps its ImageView in a
            // ViewHolder tag so later binds skip findViewById.
            if(view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.item_scripting_words, null);
                holder.wordsImage = (ImageView)view.findViewById(R.id.wordsImage);
                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }

            ItemObject obj = datalist.get(position);
            // Runs on every bind, including for recycled views, so each cell is set again from the
            // item at its current position.
            TCUtils.showSquarepicWithUrl(inflater.getContext(), holder.wordsImage, obj.w_url, R.color.transparent);
            return view;
        }

        class ViewHolder {
            ImageView wordsImage;
        }
    }
}
