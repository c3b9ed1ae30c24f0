/*
 * Shows one completed scripture-copying dedication for the rid passed in the Intent, then lets the
 * user share a snapshot of it. onCreate reads the extras and calls getBackImageData, which posts
 * the detail request; on success onImageResult fills the header and chains getBackImageListData,
 * whose result builds ItemObject entries for the WrapGridView and makes scrollView visible.
 * Sharing runs from the button through getStoragePermiss, SharePageDialog and onItemShareListener,
 * which captures a bitmap. getShareInfo then reports with is_success 0 and onShareResult launches
 * the share, and a successful share reports again with is_success 1. A result code of 2 from any
 * load clears the user data and opens LoginPage, and a RESULT_OK return from it reloads.
 */
package com.tellaro.buddhas.pages;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.dialog.SharePageDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.utils.PictureUtil;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.WrapGridView;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the dialog's platform callback and the EasyPermissions callbacks so the storage check
 * and the chosen share platform route back into this activity.
 */
public class RepairBackScriptingPage extends BaseActivity implements SharePageDialog.OnItemPageShareListener,EasyPermissions.PermissionCallbacks {
    /**
     * Stays hidden until the image-list request succeeds, and the share button checks its
     * visibility to refuse sharing before loading finishes.
     */
    ScrollView scrollView = null;
    ImageView coverImage = null;
    TextView contentText = null;
    ImageView statuImage = null;
    TextView nameText = null;
    TextView timeText = null;
    /**
     * Passed with scrollView to PictureUtil.getBitmapByView when building the share bitmap, and
     * made visible only alongside scrollView.
     */
    View vBottomCode = null;
    WrapGridView mGridView = null;

    /**
     * One spinner shared by both sequential requests; each result handler clears and hides it
     * before updating the UI.
     */
    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    ImageView dataImage = null;
    TextView dataText = null;

    LinearLayout networkLayout = null;
    TextView networkBttn = null;
    LoadingDialog loadDialog = null;

    /**
     * Defaults to 0 when the extra is missing; sent as "rid" in both load requests and as "liveid"
     * in the share report.
     */
    int rid = 0;
    /**
     * Sent only in the share report, as "dynamic_id".
     */
    int htype = 0;
    /**
     * Can become null if the extra is absent; onImageResult uses TextUtils.isEmpty, so null or
     * empty falls back to the server's content text.
     */
    String backWords = "";
    App appDefault = null;

    private static final int REQUEST_LOGIN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.repair_back_scripting_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
        appDefault = (App) getApplication();
        loadDialog = new LoadingDialog(this);

        // getIntExtra returns the given default of 0 when the Intent lacks the key.
        rid = getIntent().getIntExtra("rid", 0);
        htype = getIntent().getIntExtra("htype", 0);
        backWords = getIntent().getStringExtra("backWords");


        // 标题栏
        LinearLayout titleLayout = (LinearLayout)findViewById(R.id.titleLayout);
        // Alpha byte 0x00 makes the title bar fully transparent.
        titleLayout.setBackgroundColor(0x00FFFFFF);
        TextView titleText = (TextView)findViewById(R.id.appTitle);
        titleText.setText("");
        ImageView backImage = (ImageView)findViewById(R.id.appBack);
        backImage.setImageResource(R.drawable.headbar_white_back);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView txtBackType = (TextView)findViewById(R.id.txtBackType);
        txtBackType.setText("圆满 • 抄经");


        scrollView = (ScrollView)findViewById(R.id.scrollView);
        coverImage = (ImageView)findViewById(R.id.coverImage);
        contentText = (TextView)findViewById(R.id.contentText);
        statuImage = (ImageView)findViewById(R.id.statuImage);
        nameText = (TextView)findViewById(R.id.nameText);
        timeText = (TextView)findViewById(R.id.timeText);
        vBottomCode = (View)findViewById(R.id.vBottomCode);

        Button shareBttn = (Button)findViewById(R.id.shareBttn);
        mGridView = (WrapGridView)findViewById(R.id.mGridView);
        loadImage = (ImageView)findViewById(R.id.loadImage);
        dataLayout = (LinearLayout)findViewById(R.id.dataLayout);
        dataImage = (ImageView)findViewById(R.id.dataImage);
        dataText = (TextView)findViewById(R.id.dataText);
        networkLayout = (LinearLayout)findViewById(R.id.networkLayout);
        networkBttn = (TextView)findViewById(R.id.networkBttn);

        // 分享功能
        shareBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // scrollView turns VISIBLE only in the success branch of onImageListResult, so
                // tapping share during loading or after any failure shows a toast instead.
                if(scrollView.getVisibility() != View.VISIBLE){
                    doToast("数据出现异常，请重新进入...");
                    return;
                }
                // The share dialog is reached only through the storage-permission check.
                getStoragePermiss();
            }
        });
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry restarts the whole chain from the detail request, not just the list.
                getBackImageData();
            }
        });

        getBackImageData();
    }



    // 开启加载动画
    public void getBackImageData(){
        // The offline panel shows only without network, and the early return leaves the spinner
        // unstarted and sends nothing.
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if(!RegHelper.isNetwork(this)){
            return;
        }
        // A fresh AnimationDrawable is fetched on each call; the cast requires ic_loading to be an
        // animation-list drawable.
        AnimationDrawable anim = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(anim);
        loadImage.setVisibility(View.VISIBLE);
        anim.start();

        // 准备参数
        JSONObject params = new JSONObject();
        // With no logged-in user, userid and token are sent as empty strings and the request still
        // goes out.
        UserData ud = ((App)getApplication()).getUserData();
        try {
            params.put("userid", ud == null ? "" : ud.getUserid());
            params.put("token", ud == null ? "" : ud.getToken());
            params.put("rid", rid);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // 通信
        HttpRequest.getInstance().executePost(false, "/api.php?c=Xiu&a=huixiangDetail", params, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int resultCode, String resulte, String content) {
                // Success and failure both go to onImageResult; failure passes null content, which
                // the catch block uses to pick the message.
                onImageResult(resultCode, resulte, content);
            }
            @Override
            public void onHttpFail(int resultCode, String message) {
                onImageResult(resultCode, message, null);
            }
        });
    }
    // 获取图文回向
    public void onImageResult(int resultCode, String resulte, String content){
        // 停止动画
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);

        String title1 = "";
        String title2 = "";
        String content0 = "";
        String imgUrl = "";
        String backImg = "";
        String nickname = "";
        String timeString = "";
        try {
            if(resultCode == 0){
                // If resultCode is 0 but content is null or not a JSON object, this throws; the
                // catch then sets resultCode to -1 and chooses json_exception when content is
                // non-null, network_exception otherwise.
                JSONObject jsonObject = new JSONObject(content);
                title1 = RegHelper.getJSONString(jsonObject,"title1");
                title2 = RegHelper.getJSONString(jsonObject, "title2");
                content0 = RegHelper.getJSONString(jsonObject, "content");
                imgUrl = RegHelper.getJSONString(jsonObject, "picurl");
                backImg = RegHelper.getJSONString(jsonObject, "backgroudimg");
                nickname = RegHelper.getJSONString(jsonObject, "nickname");
                timeString = RegHelper.getJSONString(jsonObject, "timestring");
            }
        }catch (Exception e){
            e.printStackTrace();
            resultCode = -1;
            resulte = getResources().getString(content != null ? R.string.json_exception : R.string.network_exception);
        }

        // 刷新UI
        if(resultCode == 0){
            dataLayout.setVisibility(View.GONE);
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            coverImage.getLayoutParams().width = screenWidth;
            // Keeps the cover at a 564:250 width-to-height ratio with integer division; for
            // example a 1080-pixel screen gives 1080 * 250 / 564 = 478 pixels high.
            coverImage.getLayoutParams().height = (screenWidth * 250 / 564);
            // An empty or missing backgroudimg value falls back to the bundled bg_repair_cover
            // drawable.
            if(!TextUtils.isEmpty(backImg)){
                TCUtils.showSquarepicWithUrl(this, coverImage, backImg, R.color.transparent);
            }else{
                coverImage.setImageResource(R.drawable.bg_repair_cover);
            }

            // Words passed in by the caller override the server's content text.
            contentText.setText(!TextUtils.isEmpty(backWords) ? backWords : content0);
            TCUtils.showCirclepicWithUrl(this, statuImage, imgUrl, R.drawable.head_photo_default);
            nameText.setText(nickname);
            timeText.setText(timeString);
            // The list request starts only after the detail succeeds, so the two requests never
            // run at once on the shared spinner.
            getBackImageListData();
        }else{
            dataLayout.setVisibility(View.VISIBLE);
            dataText.setText("数据加载出错,请重试");
            // 登录失效，重新登录
            if(resultCode == 2){
                ((App)getApplication()).setUserData(null);
                startActivityForResult(new Intent(this, LoginPage.class), REQUEST_LOGIN);
            }
            doToast(resulte);
        }
    }

    // 开启加载动画
    public void getBackImageListData(){
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if(!RegHelper.isNetwork(this)){
            return;
        }
        AnimationDrawable anim = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(anim);
        loadImage.setVisibility(View.VISIBLE);
        anim.start();

        // 准备参数
        JSONObject params = new JSONObject();
        UserData ud = ((App)getApplication()).getUserData();
        try {
            params.put("userid", ud == null ? "" : ud.getUserid());
            params.put("token", ud == null ? "" : ud.getToken());
            params.put("rid", rid);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // 通信
        HttpRequest.getInstance().executePost(false, "/api.php?c=Xiu&a=chaoJingPicList", params, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int resultCode, String resulte, String content) {
                onImageListResult(resultCode, resulte, content);
            }
            @Override
            public void onHttpFail(int resultCode, String message) {
                onImageListResult(resultCode, message, null);
            }
        });
    }
    /**
     * Replaced on every list response; the adapter keeps the list reference it was built with.
     */
    List<ItemObject> datalist = null;
    // 获取抄经图片列表
    public void onImageListResult(int resultCode, String resulte, String content){
        // 停止动画
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);

        // A new list is created per call, so repeated loads do not duplicate entries.
        datalist = new ArrayList<>();
        try {
            JSONArray jsonArray = null;
            if(resultCode == 0){
                // An empty body with code 0 leaves the list empty, yet the page still becomes
                // visible with an empty grid.
                if(!TextUtils.isEmpty(content)){
                    jsonArray = new JSONArray(content);
                    for(int i = 0; i < jsonArray.length(); i++){
                        JSONObject jObject = jsonArray.getJSONObject(i);
                        int pid = RegHelper.getJSONInt(jObject, "pid");
                        int uid = RegHelper.getJSONInt(jObject, "uid");
                        int bookid = RegHelper.getJSONInt(jObject, "bookid");
                        // This local rid shadows the field; the per-item value goes into
                        // ItemObject and the field keeps the Intent's value.
                        int rid = RegHelper.getJSONInt(jObject, "rid");
                        int w_key = RegHelper.getJSONInt(jObject, "w_key");
                        String w_name = RegHelper.getJSONString(jObject, "w_name");
                        String w_url = RegHelper.getJSONString(jObject, "w_url");
                        int status = RegHelper.getJSONInt(jObject, "status");
                        ItemObject object = new ItemObject(pid,uid,bookid,rid,w_key,w_name,w_url,status);
                        datalist.add(object);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            resultCode = -1;
            resulte = getResources().getString(content != null ? R.string.json_exception : R.string.network_exception);
        }

        // 刷新UI
        if(resultCode == 0){
            scrollView.setVisibility(View.VISIBLE);
            vBottomCode.setVisibility(View.VISIBLE);
            // A new adapter is set on each successful load rather than updating the existing one.
            ItemAdapter adapter = new ItemAdapter(LayoutInflater.from(RepairBackScriptingPage.this), datalist);
            mGridView.setAdapter(adapter);
        }else{
            // Same login-expiry handling as the detail request, with LoginPage returning to
            // onActivityResult.
            if(resultCode == 2){
                ((App)getApplication()).setUserData(null);
                startActivityForResult(new Intent(this, LoginPage.class), REQUEST_LOGIN);
            }
            doToast(resulte);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_LOGIN:
                // Reloads only when LoginPage reports RESULT_OK with a non-null Intent; a
                // cancelled login leaves the error state as it is.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    getBackImageData();
                }
                break;
        }
    }


    String picturePath = "";
    // 获取分享数据
    SHARE_MEDIA mShareMeidia = null;
    /**
     * Runs twice per share: with isSuccess 0 and the snapshot bitmap before sharing, and with 1
     * and a null bitmap from umShareListener after the platform reports success.
     */
    private void getShareInfo(final int isSuccess, final Bitmap bitmap, final SHARE_MEDIA platform){
        loadDialog.setLoadingMsg("分享中...");
        // Shown here and dismissed first thing in onShareResult, whether the request succeeds or
        // fails.
        loadDialog.show();
        UserData ud = appDefault.getUserData();
        JSONObject params = new JSONObject();

        try {
            params.put("userid", ud == null ? "" : ud.getUserid());
            params.put("type", 26);
            params.put("liveid", rid);
            params.put("dynamic_id", htype);
            params.put("is_success", isSuccess);
            // RegHelper.getShareMeidia turns the platform enum into the value sent as "shareto".
            params.put("shareto", RegHelper.getShareMeidia(platform));
        }catch (Exception e){
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(true, "/api.php?c=Share&a=fenxiang", params, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int resultCode, String resulte, String content) {
                // The final parameters are captured so the callback can forward isSuccess,
                // platform and bitmap unchanged.
                onShareResult(resultCode,resulte,content,isSuccess,platform,bitmap);
            }

            @Override
            public void onHttpFail(int resultCode, String message) {
                onShareResult(resultCode,message,null,isSuccess,platform,bitmap);
            }
        });
    }

    // 分享信息返回回调
    private void onShareResult(int resultCode, String resulte, String content, int isSuccess, SHARE_MEDIA platform, Bitmap bitmap){
        // Dismissed before parsing so a JSON error cannot leave the dialog showing.
        loadDialog.dismiss();

        String title = "";
        String content1 = "";
        String icon0 = "";
        String weburl = "";
        try {
            if(resultCode == 0){
                JSONObject jsonObject = new JSONObject(content);
                title = RegHelper.getJSONString(jsonObject, "title");
                content1 = RegHelper.getJSONString(jsonObject, "description");
                icon0 = RegHelper.getJSONString(jsonObject, "icon");
                weburl = RegHelper.getJSONString(jsonObject, "weburl");
            }
        }catch (Exception  e){
            e.printStackTrace();
            resultCode = -1;
            resulte = getResources().getString(content != null ? R.string.json_exception : R.string.network_exception);
        }

        if (resultCode == 0) {   // 成功
            // An isSuccess of 1 is the post-share report, so only the server message is shown and
            // no new share starts; the null bitmap is never used on this path.
            if(isSuccess == 1){
                doToast(resulte);
            }else{
                // The same bitmap serves as both the main image and its thumbnail; title and
                // description come from the server response.
                final UMImage thumb = new UMImage(this, bitmap);
                UMImage image = new UMImage(this, bitmap);
                image.setTitle(title);
                image.setThumb(thumb);
                image.setDescription(content1);
                // The platform's outcome is delivered to umShareListener, whose onResult triggers
                // the second report call.
                new ShareAction(RepairBackScriptingPage.this).withText(title).withMedia(image).setPlatform(platform).setCallback(umShareListener).share();
            }
        } else {
            // Failure of either report call, including a JSON error, ends here with the message
            // toast and no share.
            Toast.makeText(RepairBackScriptingPage.this,resulte,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only onResult reports back to the server; error and cancel show a toast and send nothing.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
            //分享开始的回调
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            // Passing null is fine because the isSuccess 1 branch of onShareResult never builds a
            // UMImage.
            getShareInfo(1,null, platform);
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(RepairBackScriptingPage.this,  " 分享失败啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(RepairBackScriptingPage.this,  " 分享取消了", Toast.LENGTH_SHORT).show();
        }
    };


    /***
     * ************** 抄经图片数据 *****************
     * */
    class ItemObject{
        int pid;
        int uid;
        int bookid;
        int rid;
        int w_key;
        String w_name;
        String w_url;
        int status;

        public ItemObject(int pid, int uid, int bookid, int rid, int w_key, String w_name, String w_url, int status) {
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

    // 适配器
    public static final int RC_STORE_PERM = 1110;
    /**
     * Created lazily on the first granted share and reused for later ones, keeping the same
     * listener.
     */
    SharePageDialog sharePageDialog = null;
    /**
     * Feeds one image per ItemObject into the WrapGridView.
     */
    class ItemAdapter extends BaseAdapter{
        LayoutInflater inflater;
        List<ItemObject> datalist = null;

        public ItemAdapter(LayoutInflater inflater, List<ItemObject> list) {
            this.inflater = inflater;
            this.datalist = list;
        }

        public void updateAdapterData(List<ItemObject> list){
            this.datalist = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Requires a non-null list; onImageListResult always passes the list it just created.
            return datalist.size();
        }

        @Override
        public Object getItem(int i) {
            return datalist.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the item id, since entries have no stable id here.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Recycles cells through the ViewHolder in the view tag, so inflation and findViewById
            // happen only for new cells.
            if(view == null){
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.item_scripting_words2,null);

                holder.wordsImage = (ImageView)view.findViewById(R.id.wordsImage);
                view.setTag(holder);
            }else{
                holder = (ViewHolder)view.getTag();
            }

            ItemObject io = datalist.get(i);
            // Loads w_url into the cell with a transparent placeholder; a recycled cell is
            // reloaded with its new position's URL.
            TCUtils.showSquarepicWithUrl(inflater.getContext(), holder.wordsImage, io.w_url, R.color.transparent);
            return view;
        }

        class ViewHolder{
            ImageView wordsImage;
        }
    }

    @Override
    public void onItemShareListener(SHARE_MEDIA platform) {
        this.mShareMeidia = platform;
        getShareInfo(0,PictureUtil.getBitmapByView(scrollView, vBottomCode), mShareMeidia);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result lets EasyPermissions call onPermissionsGranted or
        // onPermissionsDenied and re-run the annotated method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A denial ends the share flow with this toast and no dialog.
        Toast.makeText(this,  "打开本地读取文件权限失败", Toast.LENGTH_SHORT).show();
    }

    /**
     * EasyPermissions re-runs this method after the user grants the RC_STORE_PERM request.
     */
    @AfterPermissionGranted(RC_STORE_PERM)
    private void getStoragePermiss(){
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // With the permission already held, the dialog opens at once; otherwise a request is made
        // with a rationale, and a grant brings control back here through the annotation.
        if(EasyPermissions.hasPermissions(this, perms)){
            if(sharePageDialog == null){
                sharePageDialog = new SharePageDialog(this);
                sharePageDialog.setOnItemPageShareListener(this);
            }
            sharePageDialog.show();
        }else{
            EasyPermissions.requestPermissions(this, "请打开本地读取文件权限", RC_STORE_PERM, perms);
        }
    }

}
