/*
 * Shows the signed-in user's new comments on dynamics as a list. onCreate wires the views and
 * calls getPrompt, which checks the network, starts a loading animation and posts the user id and
 * token to the comment-list endpoint. Both HTTP callbacks end in onPromptResult, which parses a
 * JSON array into PromptObject rows, appends them to datalist and binds that list to
 * PromptAdapter. A code of 2 clears the stored user and opens LoginPage for a result, and
 * onActivityResult fetches again after a login that reports success. Tapping a row opens
 * DiscoverDynamicDetails for that row's dynamic id.
 */
package com.tellaro.buddhas.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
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
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.utils.RegHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 动态 新的评论
 */
public class DynamicNewPrompt extends BaseActivity {

    /**
     * Request code for the LoginPage launch; onActivityResult checks it before fetching again.
     */
    private static final int REQUEST_LOGIN = 0x01;

    ListView listView = null;

    PromptAdapter promptAdapter = null;
    /**
     * The adapter receives this same list instance, so rows appended in onPromptResult appear once
     * the adapter is notified.
     */
    List<PromptObject> datalist = null;

    LoadingDialog loadDialog = null;

    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    /**
     * Retry control inside networkLayout; a tap runs getPrompt again.
     */
    TextView networkBttn = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_prompt);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));


        // Must exist before the first getPrompt call, because onPromptResult appends to it without
        // a null check.
        datalist = new ArrayList<PromptObject>();
        loadDialog = new LoadingDialog(this);

        ImageView appBack = findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView appTitle = findViewById(R.id.appTitle);
        appTitle.setText("新的评论");


        listView = findViewById(R.id.listView);
        loadImage = findViewById(R.id.loadImage);
        dataLayout = findViewById(R.id.dataLayout);
        dataText = findViewById(R.id.dataText);
        networkLayout = findViewById(R.id.networkLayout);
        networkBttn = findViewById(R.id.networkBttn);
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPrompt();
            }
        });


        // First load; later loads come from the retry button or from a successful login.
        getPrompt();
    }

    //获取信息
    public void getPrompt() {

        // The offline panel is shown only when there is no network, and the same check below
        // returns before any request or animation starts.
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));

        //检查网络
        if (!RegHelper.isNetwork(this)) return;

        // The spinner keeps running until onPromptResult clears it, on both the success and the
        // failure path.
        AnimationDrawable animation = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(animation);
        loadImage.setVisibility(View.VISIBLE);
        animation.start();

        //请求参数
        JSONObject jsonObject = new JSONObject();
        UserData userData = ((App) this.getApplication()).getUserData();
        try {
            // With no user data, empty strings are still sent; if the server answers with code 2,
            // onPromptResult sends the user to the login page.
            jsonObject.put("userid", userData == null ? "" : userData.getUserid());
            jsonObject.put("token", userData == null ? "" : userData.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both callbacks go to onPromptResult; a failure passes null data, so only the code and
        // message reach the result handling.
        HttpRequest.getInstance().executePost(true, "/api.php?c=dynamic&a=getNewCommentList", jsonObject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String msg, String data) {
                onPromptResult(code, msg, data);
            }

            @Override
            public void onHttpFail(int code, String msg) {
                onPromptResult(code, msg, null);
            }
        });
    }

    //获取结果
    public void onPromptResult(int code, String msg, String data) {

        // Stops the spinner first, so it is hidden whatever branch follows.
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);

        if (code == 0) {
            try {
                // Null or empty data on success adds nothing; if the list is still empty, the
                // empty-state layout is shown below.
                if (!TextUtils.isEmpty(data)) {
                    JSONArray object = new JSONArray(data);
                    // Each element is appended after any rows already held in datalist from an
                    // earlier call.
                    for (int i = 0; i < object.length(); i++) {
                        JSONObject jsonObject = object.getJSONObject(i);
                        int grade = RegHelper.getJSONInt(jsonObject, "grade");//星级数量
                        int gradeicon = RegHelper.getJSONInt(jsonObject, "gradeicon");//獲得星星图标
                        // Argument order must match the PromptObject constructor; the server's
                        // is_anchor field lands in anchor_type.
                        datalist.add(new PromptObject(
                                RegHelper.getJSONString(jsonObject, "name"),
                                RegHelper.getJSONString(jsonObject, "picurl"),
                                RegHelper.getJSONString(jsonObject, "comment_content"),
                                RegHelper.getJSONInt(jsonObject, "is_anchor"),
                                RegHelper.getJSONInt(jsonObject, "userlevel"),
                                RegHelper.getJSONString(jsonObject, "dynamic_content"),
                                RegHelper.getJSONString(jsonObject, "dynamic_pic_list"),
                                RegHelper.getJSONInt(jsonObject, "dynamic_id"),
                                RegHelper.getJSONString(jsonObject, "create_time"),grade,gradeicon));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                // A parse failure becomes an error: code -1 sends it to the toast branch, with
                // network_exception when data is null and json_exception otherwise.
                code = -1;
                msg = getResources().getString((data == null) ? R.string.network_exception : R.string.json_exception);
            }
        }

        if (code == 0) {
            // The empty-state panel shows only when no rows exist after parsing, e.g. an empty
            // array "[]" with an empty list gives size 0 and VISIBLE.
            dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
            dataText.setText("暂无内容");


            // The adapter is created on the first success only; later successes reuse it and
            // trigger notifyDataSetChanged.
            if (promptAdapter == null) {
                promptAdapter = new PromptAdapter(this, datalist);
                listView.setAdapter(promptAdapter);
            } else {
                promptAdapter.updateListData(datalist);
            }
        } else {
            // Code 2 clears the stored user and opens the login page; the toast is shown for every
            // non-zero code, including 2.
            if (code == 2) {
                ((App) getApplication()).setUserData(null);
                startActivityForResult(new Intent(this, LoginPage.class), REQUEST_LOGIN);
            }
            doToast(msg);
        }
    }

    /**
     * Binds PromptObject rows to item_prompt_list views; it reads the list it was last given,
     * which here is the activity's datalist.
     */
    class PromptAdapter extends BaseAdapter {

        Context context = null;
        List<PromptObject> datalist = null;

        public PromptAdapter(Context context, List<PromptObject> promptList) {
            this.context = context;
            this.datalist = promptList;
        }

        /**
         * Replaces the list reference and refreshes; it is called with the same instance, so the
         * refresh shows what was appended.
         */
        public void updateListData(List<PromptObject> promptList) {
            this.datalist = promptList;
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
            // The position doubles as the id, so ids are not stable across list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Holder pattern: a row is inflated and its child views are looked up once, then
            // cached in the tag for reuse when the row is recycled.
            if (convertView == null) {
                holder = new ViewHolder();
                // Inflating with a null parent means the root layout params of the item layout are
                // not applied.
                convertView = LayoutInflater.from(context).inflate(R.layout.item_prompt_list, null);
                holder.fansImg = convertView.findViewById(R.id.fansImg);
                holder.nameText = convertView.findViewById(R.id.nameText);
                holder.gradeImage = convertView.findViewById(R.id.gradeImage);
                holder.contentText = convertView.findViewById(R.id.contentText);
                holder.timeText = convertView.findViewById(R.id.timeText);
                holder.dynamicImg = convertView.findViewById(R.id.dynamicImg);
                holder.dynamicText = convertView.findViewById(R.id.dynamicText);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final PromptObject prompt = datalist.get(position);

            TCUtils.showCirclepicWithUrl(getApplication(), holder.fansImg, prompt.picurl, R.drawable.head_photo_default);
            holder.nameText.setText(prompt.name);
            holder.contentText.setText(prompt.comment_content);
            holder.timeText.setText(prompt.create_time);

            // dynamic_pic_list is passed as a single image URL; a transparent placeholder is used
            // when it cannot be shown.
            TCUtils.showSquarepicWithUrl(getApplication(), holder.dynamicImg, prompt.dynamic_pic_list, R.color.transparent);
            // The dynamic text shows only when the picture string is empty, so a row displays
            // either the image or the text.
            holder.dynamicText.setVisibility(prompt.dynamic_pic_list.equals("") ? View.VISIBLE : View.GONE);
            holder.dynamicText.setText(prompt.dynamic_content);

            // The listener is set on every bind, so a recycled row opens the dynamic of its
            // current item, which is captured through the final prompt.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(DynamicNewPrompt.this, DiscoverDynamicDetails.class);
                    // templeType and dynamic_type are fixed at 1 for every row opened from this
                    // list.
                    intent.putExtra("faxian_dynamic_id", prompt.dynamic_id);
                    intent.putExtra("templeType", 1);
                    intent.putExtra("dynamic_type", 1);
                    startActivity(intent);

                }
            });

            return convertView;
        }

        class ViewHolder {
            ImageView fansImg;
            TextView nameText;
            ImageView gradeImage;
            TextView contentText;
            TextView timeText;
            ImageView dynamicImg;
            TextView dynamicText;
        }
    }

    /**
     * One parsed comment row; the adapter shows only the name, picture, comment, time and dynamic
     * fields.
     */
    class PromptObject {

        String name = null;
        String picurl = null;
        String comment_content = null;
        int anchor_type = 0;
        int userlevel = 0;
        String dynamic_content = null;
        String dynamic_pic_list = null;
        int dynamic_id = 0;
        String create_time = null;
        public int grade;
        public  int gradeicon;
        public PromptObject(String name, String picurl, String comment_content, int anchor_type,
                            int userlevel, String dynamic_content, String dynamic_pic_list,
                            int dynamic_id, String create_time,int grade,int gradeicon) {

            this.name = name;
            this.picurl = picurl;
            this.comment_content = comment_content;
            this.anchor_type = anchor_type;
            this.userlevel = userlevel;
            this.dynamic_content = dynamic_content;
            this.dynamic_pic_list = dynamic_pic_list;
            this.dynamic_id = dynamic_id;
            this.create_time = create_time;
            this.grade=grade;
            this.gradeicon=gradeicon;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Fetches again only when the login page returns RESULT_OK with a true "register" extra;
        // any other return leaves the list unchanged.
        if(requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
            if(data != null && data.getBooleanExtra("register", false)) {
                //登录成功 重新获取评论数据
                getPrompt();
            }
        }
    }

}
