/*
 * Lists the new comments the server returns for the stored user, and opens the related dynamic's
 * detail page when a row is tapped. onCreate wires the back and retry buttons and calls getPrompt.
 * getPrompt either shows the retry layout when offline or starts a loading animation and posts the
 * user id and token. onPromptResult parses the returned JSON array into CommentObject entries,
 * appends them to datalist and binds them through CommentAdapter. A status 2 answer clears the
 * stored user and starts the login page for a result, and onActivityResult reloads the list when
 * that page reports a login. When the page is destroyed, it calls the application's
 * setMessageNewDynamicCommentData.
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

public class FindDynamicNewPrompt extends BaseActivity {

    ListView listView = null;
    CommentAdapter commentAdapter = null;
    /**
     * The adapter is given this same list reference, so rows appended here are shown once the
     * adapter is told the data changed.
     */
    List<CommentObject> datalist = null;

    LoadingDialog loadDialog = null;
    ImageView loadImage = null;

    LinearLayout dataLayout = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    /**
     * Passed to startActivityForResult for the login page and matched in onActivityResult.
     */
    private static final int REQUEST_LOGIN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_new_prompt);
        RegHelper.setStatuBarPage(FindDynamicNewPrompt.this, findViewById(R.id.statusBarView));

        // Created before the first request so onPromptResult always has a list to append to.
        datalist = new ArrayList<CommentObject>();

        loadDialog = new LoadingDialog(this);

        ((ImageView)findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView)findViewById(R.id.appTitle)).setText("新的评论");
        listView = (ListView) findViewById(R.id.listView);

        loadImage = (ImageView) findViewById(R.id.loadImage);

        dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
        dataText = (TextView) findViewById(R.id.dataText);
        networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
        networkBttn = (TextView) findViewById(R.id.networkBttn);

        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPrompt();
            }
        });

        getPrompt();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((App) getApplication()).setMessageNewDynamicCommentData();
    }

    public void getPrompt() {
        boolean isNetwork = RegHelper.isNetwork(this);
        // When offline, the retry layout is shown and no request is made; networkBttn calls this
        // method again.
        networkLayout.setVisibility(isNetwork ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if (!isNetwork) {
            return;
        }
        AnimationDrawable anim = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(anim);
        loadImage.setVisibility(View.VISIBLE);
        anim.start();

        JSONObject object = new JSONObject();
        UserData userData = ((App) getApplication()).getUserData();
        try {
            // With no stored user, empty strings are sent, and a status 2 answer then leads to the
            // login page.
            object.put("userid", userData == null ? "" : userData.getUserid());
            object.put("token", userData == null ? "" : userData.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(true, "/api.php?c=FaxianDynamic&a=getNewCommentList", object, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int status, String error, String dataResult) {
                onPromptResult(status, error, dataResult);
            }
            @Override
            public void onHttpFail(int status, String error) {
                onPromptResult(status, error, null);
            }
        });
    }
    /**
     * Both callbacks route here, and the failure callback passes null data.
     */
    public void onPromptResult(int status, String error, String dataResult) {
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);

        try {
            if (status == 0) {
                if (!TextUtils.isEmpty(dataResult)) {
                    // The data must be a JSON array of objects; an element that is not an object
                    // throws into the catch, where rows already appended stay in datalist but the
                    // error branch skips binding.
                    JSONArray jsonArray = new JSONArray(dataResult);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObj = jsonArray.getJSONObject(i);
                        String name = RegHelper.getJSONString(jsonObj, "name");
                        String picurl = RegHelper.getJSONString(jsonObj, "picurl");
                        String comment_content = RegHelper.getJSONString(jsonObj, "comment_content");
                        int anchor_type = RegHelper.getJSONInt(jsonObj, "is_anchor");
                        int userlevel = RegHelper.getJSONInt(jsonObj, "userlevel");
                        String dynamic_content = RegHelper.getJSONString(jsonObj, "dynamic_content");
                        String dynamic_pic_list = RegHelper.getJSONString(jsonObj, "dynamic_pic_list");
                        int faxian_dynamic_id = RegHelper.getJSONInt(jsonObj, "faxian_dynamic_id");
                        String create_time = RegHelper.getJSONString(jsonObj, "create_time");
                        int nGrade = RegHelper.getJSONInt(jsonObj, "grade");
                        int gradeicon = RegHelper.getJSONInt(jsonObj, "gradeicon");

                        // Note the argument order: grade and gradeicon come last, after
                        // create_time, which differs from the field order in CommentObject.
                        datalist.add(new CommentObject(name, picurl, comment_content, anchor_type, userlevel, dynamic_content, dynamic_pic_list, faxian_dynamic_id, create_time,nGrade,gradeicon));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            status = -1;
            // A parse failure becomes status -1, with a message chosen by whether any data
            // arrived, so only the error branch runs.
            error = getResources().getString(dataResult == null ? R.string.network_exception : R.string.json_exception);
        }

        if (status == 0) {
            // The empty-state layout appears only after a successful load with no rows, e.g. an
            // empty array "[]" shows the placeholder text.
            dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
            dataText.setText("暂无内容");
            // The adapter is built on the first successful load; later loads reuse it and only
            // notify it of the changed list.
            if (commentAdapter == null) {
                commentAdapter = new CommentAdapter(this, datalist);
                listView.setAdapter(commentAdapter);
            } else {
                commentAdapter.updateListData(datalist);
            }
        } else {
            if (status == 2) {
                ((App) getApplication()).setUserData(null);
                // Started for a result so that a successful login can trigger a reload through
                // onActivityResult.
                startActivityForResult(new Intent(this, LoginPage.class), REQUEST_LOGIN);
            }
            doToast(error);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list reloads only when the login page returns RESULT_OK with a "login" extra of
        // true; a cancel or a missing intent leaves the page as it is.
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK && data != null) {
            boolean isLogin = data.getBooleanExtra("login", false);
            if (isLogin)
                getPrompt();
        }
    }


    /**
     * Holds one parsed comment row exactly as read from the server, including the key of the
     * dynamic it belongs to.
     */
    class CommentObject {
        String name;
        String picurl;
        String comment_content;
        int anchor_type;
        int userlevel;
        public int grade;
        public int gradeicon;
        String dynamic_content;
        String dynamic_pic_list;
        int faxian_dynamic_id;
        String create_time;

        public CommentObject(String name, String picurl, String comment_content, int anchor_type, int userlevel, String dynamic_content, String dynamic_pic_list, int faxian_dynamic_id, String create_time,int grade,int gradeicon) {
            this.name = name;
            this.picurl = picurl;
            this.comment_content = comment_content;
            this.anchor_type = anchor_type;
            this.userlevel = userlevel;
            this.dynamic_content = dynamic_content;
            this.dynamic_pic_list = dynamic_pic_list;
            this.faxian_dynamic_id = faxian_dynamic_id;
            this.create_time = create_time;
            this.grade = grade;
            this.gradeicon = gradeicon;
        }
    }
    /**
     * Binds CommentObject rows to list items; it keeps a reference to the caller's list rather
     * than a copy, so changes to that list show after notifyDataSetChanged.
     */
    class CommentAdapter extends BaseAdapter {
        Context context = null;
        List<CommentObject> datalist = null;

        public CommentAdapter(Context context, List<CommentObject> datalist) {
            this.context = context;
            this.datalist = datalist;
        }
        /**
         * Swaps in the given list and redraws; onPromptResult passes the same list it appended to.
         */
        public void updateListData(List<CommentObject> datalist) {
            this.datalist = datalist;
            notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            return datalist.size();
        }
        @Override
        public Object getItem(int i) {
            return datalist.get(i);
        }
        @Override
        public long getItemId(int i) {
            // The row position is used as the id, so ids are not stable across reloads.
            return i;
        }
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // Child views are looked up once per inflated row and stored in the view's tag, so a
            // recycled row reuses them.
            if (view == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.item_find_prompt_list, null);
                viewHolder.fansImg = (ImageView) view.findViewById(R.id.fansImg);
                viewHolder.nameText = (TextView) view.findViewById(R.id.nameText);
                viewHolder.gradeImage = (ImageView) view.findViewById(R.id.gradeImage);
                viewHolder.contentText = (TextView) view.findViewById(R.id.contentText);
                viewHolder.timeText = (TextView) view.findViewById(R.id.timeText);
                viewHolder.dynamicImg = (ImageView) view.findViewById(R.id.dynamicImg);
                viewHolder.dynamicText = (TextView) view.findViewById(R.id.dynamicText);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            final CommentObject comment = datalist.get(i);

            // Shows the commenter's avatar as a circle, falling back to the default head drawable.
            TCUtils.showCirclepicWithUrl(getApplication(), viewHolder.fansImg, comment.picurl, R.drawable.head_photo_default);
            viewHolder.nameText.setText(comment.name);
            viewHolder.contentText.setText(comment.comment_content);
            viewHolder.timeText.setText(comment.create_time);
            // The dynamic_pic_list value is passed directly as one image url, with a transparent
            // placeholder.
            TCUtils.showSquarepicWithUrl(getApplication(), viewHolder.dynamicImg, comment.dynamic_pic_list, R.color.transparent);
            // The dynamic's text is shown only when dynamic_pic_list is exactly the empty string,
            // so a dynamic without a picture shows its text instead of an image.
            viewHolder.dynamicText.setVisibility(comment.dynamic_pic_list.equals("") ? View.VISIBLE : View.GONE);
            viewHolder.dynamicText.setText(comment.dynamic_content);

            // The click listener is set again on every bind so a recycled row opens the dynamic
            // for its current position, captured in the final comment.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(FindDynamicNewPrompt.this, DiscoverDynamicDetails.class);
                    intent.putExtra("faxian_dynamic_id",comment.faxian_dynamic_id);
                    intent.putExtra("templeType",1);
                    startActivity(intent);
                }
            });

            return view;
        }

        /**
         * Caches a row's child views so getView does not have to search for them again when the
         * row is reused.
         */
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

}
