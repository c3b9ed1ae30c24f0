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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.dialog.PromptDialog;
import com.tellaro.buddhas.dialog.WaterDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.RecyclerViewPager;
import com.tellaro.buddhas.widget.UiPagerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VenerateBuddhasPage extends BaseActivity {

    /**
     * Request codes for the three screens started from this page. onActivityResult tells their
     * results apart by these values.
     */
    private static final int REQUEST_LOGIN = 0x01;
    private static final int REQUEST_BUDDHAS = 0x02;
    private static final int REQUEST_TRIBUTE = 0x03;

    WaterDialog waterDialog = null;
    LoadingDialog loadDialog = null;

    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    UiPagerView pagerview = null;

    RecyclerViewPager mRecyclerView = null;

    BuddhasAdapter mAdapter = null;
    List<BuddhasObject> buddhasList = null;

    ImageView loadImage = null;

    PromptDialog promptDialog = null;

    int type = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView( R.layout.venerate_buddhas_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        Bundle extras = getIntent().getExtras();
        // getInt returns 0 when "type" is absent, but getExtras returns null when the page is
        // started without any extras, and this line then throws.
        type = extras.getInt("type");

        waterDialog = new WaterDialog(this);
        loadDialog = new LoadingDialog(this);
        promptDialog = new PromptDialog(this);

        FrameLayout titleFrame = findViewById(R.id.titleFrame);
        // The title bar with its own back button is shown only when offline at creation time. With
        // network, each pager page supplies an appBack button instead. This is not re-evaluated
        // when connectivity changes later.
        titleFrame.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);

        ImageView appBack = findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView appTitle = findViewById(R.id.appTitle);
        appTitle.setText("礼佛");

        networkLayout = findViewById(R.id.networkLayout);
        networkBttn = findViewById(R.id.networkBttn);
        pagerview = findViewById(R.id.pagerview);
        mRecyclerView = (RecyclerViewPager)findViewById(R.id.mRecyclerView);

        loadImage = findViewById(R.id.loadImage);
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPleaseBuddhas();
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        getPleaseBuddhas();
    }

    public void getPleaseBuddhas(){
        networkLayout.setVisibility(RegHelper.isNetwork(this)? View.GONE: View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        // When offline the request is skipped, and the pager keeps whatever it last showed.
        // networkBttn calls this method again to retry.
        if(!RegHelper.isNetwork(this)) return;

        // The loading animation started here is stopped only when onPleaseResult clears the
        // drawable, so every outcome of the request must reach onPleaseResult.
        AnimationDrawable animationEye = (AnimationDrawable)getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(animationEye);
        loadImage.setVisibility(View.VISIBLE);
        animationEye.start();

        JSONObject params = new JSONObject();
        App ctx = (App)getApplication();
        UserData userData = ctx.getUserData();

        try {
            // Without a logged-in user, both fields are sent as empty strings rather than left
            // out.
            params.put("userid", userData==null?"":userData.getUserid());
            params.put("token", userData!=null?userData.getToken():"");
        }catch (Exception e){
            e.printStackTrace();
        }

        // Success and failure both end in onPleaseResult. On failure the body is null and the
        // error number takes the place of the result code. An error number of 0 would therefore be
        // treated as a success with no body.
        HttpRequest.getInstance().executePost(true, "/api.php?c=Gift&a=myTribute", params, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int result, String resultMessage, String resultData) {
                onPleaseResult(result, resultMessage, resultData);
            }
            @Override
            public void onHttpFail(int errorNumber, String errorMsg){
                onPleaseResult(errorNumber, errorMsg, null);
            }
        });
    }

    public void onPleaseResult(int result, String hintsMessage, String resultData){
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);

        // A new list replaces the previous one on every result, so a reload never mixes in entries
        // from an earlier response.
        buddhasList = new ArrayList<BuddhasObject>();

        if(result==0){
            try {
                // A success with a null or empty body yields no entries, so only the placeholder
                // page is shown.
                if(!TextUtils.isEmpty(resultData)){
                    JSONObject jsonObject;
                    JSONArray jsonArray = new JSONArray(resultData);

                    for(int i=0; i<jsonArray.length();i++){
                        jsonObject = jsonArray.getJSONObject(i);

                        List<ChildObject> childList = new ArrayList<ChildObject>();

                        JSONObject childObject;
                        // getJSONArrayText supplies the text of the entry's "list" field. The
                        // JSONArray constructor throws if that text is not a JSON array, which
                        // ends parsing for this and all later entries.
                        JSONArray childArray = new JSONArray(RegHelper.getJSONArrayText(jsonObject, "list"));
                        for(int j=0; j<childArray.length(); j++){
                            childObject = childArray.getJSONObject(j);
                            childList.add(new ChildObject(
                                RegHelper.getJSONString(childObject,"title"),
                                RegHelper.getJSONInt(childObject,"typeid"),
                                RegHelper.getJSONString(childObject,"coverpath_1"),
                                RegHelper.getJSONString(childObject,"endtime"),
                                RegHelper.getJSONInt(jsonObject,"lifoid"),
                                RegHelper.getJSONString(childObject,"coverpath"),
                                RegHelper.getJSONString(childObject,"coverpath_desc")
                            ));
                        }

                        buddhasList.add(
                            new BuddhasObject(
                                RegHelper.getJSONInt(jsonObject, "id"),
                                RegHelper.getJSONString(jsonObject, "title"),
                                RegHelper.getJSONInt(jsonObject, "typeid"),
                                RegHelper.getJSONString(jsonObject, "coverpath_1"),
                                RegHelper.getJSONString(jsonObject, "endtime"),
                                RegHelper.getJSONInt(jsonObject, "lifoid"),
                                childList
                            )
                        );
                    }
                }
            }catch (Exception e){
                // Any parse failure turns the result into -1. Entries added before the failure
                // stay in buddhasList and are still shown, followed by the placeholder.
                result = -1;
                e.printStackTrace();
                // The hint depends on whether a body arrived: a null body selects the network
                // message, any other body the JSON message.
                hintsMessage = getResources().getString(resultData==null? R.string.network_exception: R.string.json_exception);
            }
        }

        App ctx = (App)getApplication();
        UserData userData = ctx.getUserData();

        List<ChildObject> childArray = new ArrayList<ChildObject>();

        // A placeholder page with id 0, typeid 0 and an empty child list is appended after every
        // result, success or failure, so the pager never has zero pages. Its typeid 0 makes every
        // offering tap on it show the choose-a-Buddha toast.
        buddhasList.add(new BuddhasObject(0,"礼佛",0,"", "", 0, childArray));

        mAdapter = new BuddhasAdapter(this, buddhasList);

        pagerview.setAdapter(mAdapter);

        if(result!=0 && !TextUtils.isEmpty(hintsMessage)){
            doToast(hintsMessage);
        }

        // Result code 2 clears the stored user data and opens the login page. This runs after the
        // adapter is set, so the placeholder page is already showing when the session is dropped.
        // A successful login reloads the altar.
        if(result==2){
            ctx.setUserData(null);
            startActivityForResult(new Intent(this, LoginPage.class), REQUEST_LOGIN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Each request code triggers a reload only on RESULT_OK with a result intent. Login
        // reloads unconditionally; the other two reload only when their boolean extra is true.
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK && intent != null) {
            getPleaseBuddhas();
        }else
        if (requestCode == REQUEST_BUDDHAS && resultCode == RESULT_OK && intent != null) {
            boolean please = intent.getBooleanExtra("please",false);
            if(please) {
                getPleaseBuddhas();
            }
        }else
        if (requestCode == REQUEST_TRIBUTE && resultCode == RESULT_OK && intent != null) {
            boolean tribute = intent.getBooleanExtra("tribute",false);
            if(tribute) {
                getPleaseBuddhas();
            }
        }
    }

    /**
     * RecyclerView counterpart of BuddhasAdapter, binding the same item layout. Offering taps here
     * work in milliseconds through TCUtils.getTimeLong. The remaining time is folded into the
     * message text rather than a separate time line.
     */
    private class LayoutAdapter extends RecyclerView.Adapter<LayoutAdapter.SimpleViewHolder> {
        private List<BuddhasObject> datalist;
        private Context mContext;

        public LayoutAdapter(Context context, List<BuddhasObject> datalist) {
            this.mContext = context;
            this.datalist = datalist;
        }

        public void updateDataList(List<BuddhasObject> datalist){
            this.datalist = datalist;
            notifyDataSetChanged();
        }

        public class SimpleViewHolder extends RecyclerView.ViewHolder {
            public final ImageView appBack;

            public final TextView titleText;
            public final ImageView buddhaImage;
            public final ImageView flowerLeftImage,flowerRightImage;
            public final ImageView candleLeftImage,candleRightImage;
            public final ImageView burnerImage;
            public final ImageView plateLeftImage,plateRightImage;
            public final ImageView oilImage;
            public final ImageView bowltImage;

            public SimpleViewHolder(View view) {
                super(view);

                appBack = view.findViewById(R.id.appBack);

                titleText =view.findViewById(R.id.titleText);
                buddhaImage = view.findViewById(R.id.buddhaImage);

                flowerLeftImage = view.findViewById(R.id.flowerLeftImage);
                flowerRightImage = view.findViewById(R.id.flowerRightImage);

                candleLeftImage = view.findViewById(R.id.candleLeftImage);
                candleRightImage = view.findViewById(R.id.candleRightImage);

                burnerImage = view.findViewById(R.id.burnerImage);
                plateLeftImage = view.findViewById(R.id.plateLeftImage);
                plateRightImage = view.findViewById(R.id.plateRightImage);
                oilImage = view.findViewById(R.id.oilImage);
                bowltImage = view.findViewById(R.id.bowltImage);
            }
        }

        @Override
        public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_venerate_buddhas, parent, false);
            return new SimpleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final SimpleViewHolder holder, int position) {
            final BuddhasObject data = datalist.get(position);

            List<ChildObject> childlist = data.childlist;
            // Title and images are bound only when the entry has a child list. A recycled holder
            // bound to an entry without one keeps the views from its previous entry.
            if(childlist!=null){
                holder.titleText.setText(data.title);
                // The Buddha cover is loaded only for typeid 1. For other entries this image view
                // is not touched here.
                if(data.typeid==1) {
                    TCUtils.showSquarepicWithUrl(VenerateBuddhasPage.this, holder.buddhaImage, data.coverpath_1, R.drawable.venerate_buddha_image);
                }

                // 1:礼佛、2:香、3:蜡烛、4:蓝花、5:灯油、6:鲜花
                ChildObject xiangObject = null;
                ChildObject zhulaObject = null;
                ChildObject lanhuaObject = null;
                ChildObject dengyouObject = null;
                ChildObject xianhuaObject = null;
                // If several children share a typeid, the last one in the list wins; the tap
                // handlers search the same way.
                for(ChildObject obj: childlist){
                    if(obj.typeid==2) xiangObject = obj;
                    if(obj.typeid==3) zhulaObject = obj;
                    if(obj.typeid==4) lanhuaObject = obj;
                    if(obj.typeid==5) dengyouObject = obj;
                    if(obj.typeid==6) xianhuaObject = obj;
                }

                // Each slot falls back to its own default drawable when no child of that type
                // exists. The left and right candles, plates and flowers each show the same child.
                TCUtils.showSquarepicWithUrl(VenerateBuddhasPage.this, holder.burnerImage, (xiangObject==null)?"":xiangObject.coverpath_1, R.drawable.venerate_burner_default);
                TCUtils.showSquarepicWithUrl(VenerateBuddhasPage.this, holder.candleLeftImage, (zhulaObject==null)?"":zhulaObject.coverpath_1, R.drawable.venerate_candle_default);
                TCUtils.showSquarepicWithUrl(VenerateBuddhasPage.this, holder.candleRightImage, (zhulaObject==null)?"":zhulaObject.coverpath_1, R.drawable.venerate_candle_default);
                TCUtils.showSquarepicWithUrl(VenerateBuddhasPage.this, holder.plateLeftImage, (lanhuaObject==null)?"":lanhuaObject.coverpath_1, R.drawable.venerate_plate_default);
                TCUtils.showSquarepicWithUrl(VenerateBuddhasPage.this, holder.plateRightImage, (lanhuaObject==null)?"":lanhuaObject.coverpath_1, R.drawable.venerate_plate_default);
                TCUtils.showSquarepicWithUrl(VenerateBuddhasPage.this, holder.oilImage, (dengyouObject==null)?"":dengyouObject.coverpath_1, R.drawable.venerate_oil_default);
                TCUtils.showSquarepicWithUrl(VenerateBuddhasPage.this, holder.flowerLeftImage, (xianhuaObject==null)?"":xianhuaObject.coverpath_1, R.drawable.venerate_flower_default);
                TCUtils.showSquarepicWithUrl(VenerateBuddhasPage.this, holder.flowerRightImage, (xianhuaObject!=null)?xianhuaObject.coverpath_1:"", R.drawable.venerate_flower_default);
            }

            holder.appBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            holder.buddhaImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(VenerateBuddhasPage.this, PleaseBuddhas.class);
                    // typeid 1 stands for the Buddha itself in the offering table. PleaseBuddhas
                    // answers under REQUEST_BUDDHAS, and a true "please" extra reloads the list.
                    intent.putExtra("typeid", 1);
                    intent.putExtra("lifoid", data.lifoid);
                    startActivityForResult(intent, REQUEST_BUDDHAS);
                }
            });

            holder.flowerLeftImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Offerings can be placed only on an entry whose typeid is 1, a chosen Buddha.
                    // The placeholder and any other entry show a toast instead.
                    if(data.typeid!=1){
                        doToast("请先选择供奉的佛像");
                    }else{
                        ChildObject dataObject = null;
                        for(ChildObject obj: data.childlist){
                            if(obj.typeid==6){
                                dataObject = obj;
                            }
                        }

                        if(dataObject==null){
                            Intent intent = new Intent(VenerateBuddhasPage.this, TributePage.class);
                            intent.putExtra("typeid", 6);
                            // The extra is named lifoid but carries the entry's id, while the
                            // Buddha tap sends data.lifoid under the same name.
                            intent.putExtra("lifoid", data.id);

                            startActivityForResult(intent, REQUEST_TRIBUTE);
                        }else{
                            promptDialog.setMessageImage(dataObject.coverpath, R.drawable.ic_venerate_bg);

                            long currentTime = System.currentTimeMillis();
                            // endtime is taken as whole seconds and scaled to milliseconds in long
                            // arithmetic; the 1000L keeps the product out of int range. For
                            // example, endtime 90 becomes 90000. Integer.valueOf throws
                            // NumberFormatException on an empty value, a non-numeric value or one
                            // beyond int range.
                            long endTimes = TCUtils.getTimeLong(Integer.valueOf(dataObject.endtime) * 1000L);
                            long rTimes = TCUtils.getTimeLong(endTimes-currentTime);
                            promptDialog.setMessage(dataObject.coverpath_desc + TCUtils.formattedTimeW(rTimes) + "可重新选择贡品");

                            promptDialog.show();
                        }
                    }
                }
            });

            holder.flowerRightImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(data.typeid!=1){
                        doToast("请先选择供奉的佛像");
                    }else{
                        ChildObject dataObject = null;
                        for(ChildObject obj: data.childlist){
                            if(obj.typeid==6){
                                dataObject = obj;
                            }
                        }

                        if(dataObject==null){
                            Intent intent = new Intent(VenerateBuddhasPage.this, TributePage.class);
                            intent.putExtra("typeid", 6);
                            intent.putExtra("lifoid", data.id);

                            startActivityForResult(intent, REQUEST_TRIBUTE);
                        }else{
                            promptDialog.setMessageImage(dataObject.coverpath, R.drawable.ic_venerate_bg);

                            long currentTime = TCUtils.getTimeLong(System.currentTimeMillis());
                            long endTimes = TCUtils.getTimeLong(Integer.valueOf(dataObject.endtime) * 1000L);
                            long rTimes = endTimes-currentTime;

                            promptDialog.setMessage(dataObject.coverpath_desc + TCUtils.formattedTimeW(rTimes) + "可重新选择贡品");

                            promptDialog.show();
                        }
                    }
                }
            });

            holder.candleLeftImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(data.typeid!=1){
                        doToast("请先选择供奉的佛像");
                    }else{
                        ChildObject dataObject = null;
                        for(ChildObject obj: data.childlist){
                            if(obj.typeid==3){
                                dataObject = obj;
                            }
                        }

                        if(dataObject==null){
                            Intent intent = new Intent(VenerateBuddhasPage.this, TributePage.class);
                            intent.putExtra("typeid", 3);
                            intent.putExtra("lifoid", data.id);

                            startActivityForResult(intent, REQUEST_TRIBUTE);
                        }else{
                            promptDialog.setMessageImage(dataObject.coverpath, R.drawable.ic_venerate_bg);

                            long currentTime = TCUtils.getTimeLong(System.currentTimeMillis());
                            long endTimes = TCUtils.getTimeLong(Integer.valueOf(dataObject.endtime) * 1000L);
                            long rTimes = endTimes-currentTime;

                            promptDialog.setMessage(dataObject.coverpath_desc + TCUtils.formattedTimeW(rTimes) + "可重新选择贡品");

                            promptDialog.show();
                        }
                    }
                }
            });

            holder.candleRightImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(data.typeid!=1){
                        doToast("请先选择供奉的佛像");
                    }else{
                        ChildObject dataObject = null;
                        for(ChildObject obj: data.childlist){
                            if(obj.typeid==3){
                                dataObject = obj;
                            }
                        }

                        if(dataObject==null){
                            Intent intent = new Intent(VenerateBuddhasPage.this, TributePage.class);
                            intent.putExtra("typeid", 3);
                            intent.putExtra("lifoid", data.id);

                            startActivityForResult(intent, REQUEST_TRIBUTE);
                        }else{
                            promptDialog.setMessageImage(dataObject.coverpath, R.drawable.ic_venerate_bg);

                            long currentTime = TCUtils.getTimeLong(System.currentTimeMillis());
                            long endTimes = TCUtils.getTimeLong(Integer.valueOf(dataObject.endtime) * 1000L);
                            long rTimes = endTimes-currentTime;

                            promptDialog.setMessage(dataObject.coverpath_desc + TCUtils.formattedTimeW(rTimes) + "可重新选择贡品");

                            promptDialog.show();
                        }
                    }
                }
            });

            holder.burnerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(data.typeid!=1){
                        doToast("请先选择供奉的佛像");
                    }else{
                        ChildObject dataObject = null;
                        for(ChildObject obj: data.childlist){
                            if(obj.typeid==2){
                                dataObject = obj;
                            }
                        }

                        if(dataObject==null){
                            Intent intent = new Intent(VenerateBuddhasPage.this, TributePage.class);
                            intent.putExtra("typeid", 2);
                            intent.putExtra("lifoid", data.id);

                            startActivityForResult(intent, REQUEST_TRIBUTE);
                        }else{
                            promptDialog.setMessageImage(dataObject.coverpath, R.drawable.ic_venerate_bg);

                            long currentTime = TCUtils.getTimeLong(System.currentTimeMillis());
                            long endTimes = TCUtils.getTimeLong(Integer.valueOf(dataObject.endtime) * 1000L);
                            long rTimes = endTimes-currentTime;

                            promptDialog.setMessage(dataObject.coverpath_desc + TCUtils.formattedTimeW(rTimes) + "可重新选择贡品");

                            promptDialog.show();
                        }
                    }
                }
            });

            holder.plateLeftImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(data.typeid!=1){
                        doToast("请先选择供奉的佛像");
                    }else{
                        ChildObject dataObject = null;
                        for(ChildObject obj: data.childlist){
                            if(obj.typeid==4){
                                dataObject = obj;
                            }
                        }

                        if(dataObject==null){
                            Intent intent = new Intent(VenerateBuddhasPage.this, TributePage.class);
                            intent.putExtra("typeid", 4);
                            intent.putExtra("lifoid", data.id);

                            startActivityForResult(intent, REQUEST_TRIBUTE);
                        }else{
                            promptDialog.setMessageImage(dataObject.coverpath, R.drawable.ic_venerate_bg);

                            long currentTime = TCUtils.getTimeLong(System.currentTimeMillis());
                            long endTimes = TCUtils.getTimeLong(Integer.valueOf(dataObject.endtime) * 1000L);
                            long rTimes = endTimes-currentTime;

                            promptDialog.setMessage(dataObject.coverpath_desc + TCUtils.formattedTimeW(rTimes)+ "可重新选择贡品");

                            promptDialog.show();
                        }
                    }
                }
            });

            holder.plateRightImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(data.typeid!=1){
                        doToast("请先选择供奉的佛像");
                    }else{
                        ChildObject dataObject = null;
                        for(ChildObject obj: data.childlist){
                            if(obj.typeid==4){
                                dataObject = obj;
                            }
                        }

                        if(dataObject==null){
                            Intent intent = new Intent(VenerateBuddhasPage.this, TributePage.class);
                            intent.putExtra("typeid", 4);
                            intent.putExtra("lifoid", data.id);

                            startActivityForResult(intent, REQUEST_TRIBUTE);
                        }else{
                            promptDialog.setMessageImage(dataObject.coverpath, R.drawable.ic_venerate_bg);

                            long currentTime = TCUtils.getTimeLong(System.currentTimeMillis());
                            long endTimes = TCUtils.getTimeLong(Integer.valueOf(dataObject.endtime) * 1000L);
                            long rTimes = endTimes-currentTime;

                            promptDialog.setMessage(dataObject.coverpath_desc + TCUtils.formattedTimeW(rTimes)+ "可重新选择贡品");

                            promptDialog.show();
                        }
                    }
                }
            });

            holder.oilImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(data.typeid!=1){
                        doToast("请先选择供奉的佛像");
                    }else{
                        ChildObject dataObject = null;
                        for(ChildObject obj: data.childlist){
                            if(obj.typeid==5){
                                dataObject = obj;
                            }
                        }

                        if(dataObject==null){
                            Intent intent = new Intent(VenerateBuddhasPage.this, TributePage.class);
                            intent.putExtra("typeid", 5);
                            intent.putExtra("lifoid", data.id);

                            startActivityForResult(intent, REQUEST_TRIBUTE);
                        }else{
                            promptDialog.setMessageImage(dataObject.coverpath, R.drawable.ic_venerate_bg);

                            long currentTime = TCUtils.getTimeLong(System.currentTimeMillis());
                            long endTimes = TCUtils.getTimeLong(Integer.valueOf(dataObject.endtime) * 1000L);
                            long rTimes = endTimes-currentTime;

                            promptDialog.setMessage(dataObject.coverpath_desc + TCUtils.formattedTimeW(rTimes)+ "可重新选择贡品");

                            promptDialog.show();
                        }
                    }
                }
            });

            holder.bowltImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The water bowl has no offering behind it, so it opens the shared dialog with
                    // a fixed text whatever the entry's typeid.
                    promptDialog.setMessage("水代表心境，提醒人们要清澈如水也要心无波澜");
                    promptDialog.show();

                }
            });
        }

        @Override
        public int getItemCount() {
            return datalist.size();
        }
    }

    /**
     * The adapter installed on pagerview: one page per BuddhasObject, inflated from the same item
     * layout as LayoutAdapter.
     */
    class BuddhasAdapter extends BaseAdapter{
        private Context context = null;
        private List<BuddhasObject> datalist = null;

        public BuddhasAdapter(Context context, List<BuddhasObject> datalist){
            this.context = context;
            this.datalist = datalist;
        }

        public void updateDataList(List<BuddhasObject> datalist){
            this.datalist = datalist;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return datalist.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId return fixed values; getView looks pages up by position in
            // datalist directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Views are reused through the tag: the first inflation stores a ViewHolder, and later
            // calls read it back. Because of this reuse, every image and listener below is set on
            // every call, so no page keeps another page's data or handlers.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                // Inflated without a parent, so the layout parameters of the item's root are not
                // taken from a container.
                convertView = LayoutInflater.from(context).inflate(R.layout.item_venerate_buddhas, null);

                viewHolder.appBack = convertView.findViewById(R.id.appBack);
                viewHolder.titleText =convertView.findViewById(R.id.titleText);
                viewHolder.buddhaImage = convertView.findViewById(R.id.buddhaImage);

                viewHolder.flowerLeftImage = convertView.findViewById(R.id.flowerLeftImage);
                viewHolder.flowerRightImage = convertView.findViewById(R.id.flowerRightImage);

                viewHolder.candleLeftImage = convertView.findViewById(R.id.candleLeftImage);
                viewHolder.candleRightImage = convertView.findViewById(R.id.candleRightImage);

                viewHolder.burnerImage = convertView.findViewById(R.id.burnerImage);
                viewHolder.plateLeftImage = convertView.findViewById(R.id.plateLeftImage);
                viewHolder.plateRightImage = convertView.findViewById(R.id.plateRightImage);
                viewHolder.oilImage = convertView.findViewById(R.id.oilImage);
                viewHolder.bowltImage = convertView.findViewById(R.id.bowltImage);

                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder)convertView.getTag();
            }

            // The listeners below capture this entry, which is why they are created anew on each
            // getView rather than once per holder.
            final BuddhasObject data = datalist.get(position);
            List<ChildObject> childlist = data.childlist;

            viewHolder.titleText.setText(data.title);
            // Unlike LayoutAdapter, the cover is loaded for every entry. The placeholder passes
            // its empty path together with the default Buddha drawable.
            TCUtils.showSquarepicWithUrl(VenerateBuddhasPage.this, viewHolder.buddhaImage, data.coverpath_1, R.drawable.venerate_buddha_image);

            // 1:礼佛、2:香、3:蜡烛、4:蓝花、5:灯油、6:鲜花
            ChildObject xiangObject = null;
            ChildObject zhulaObject = null;
            ChildObject lanhuaObject = null;
            ChildObject dengyouObject = null;
            ChildObject xianhuaObject = null;
            // childlist must not be null here. Parsing and the placeholder both always supply a
            // list, possibly empty.
            for(ChildObject obj: childlist){
                if(obj.typeid==2) xiangObject = obj;
                if(obj.typeid==3) zhulaObject = obj;
                if(obj.typeid==4) lanhuaObject = obj;
                if(obj.typeid==5) dengyouObject = obj;
                if(obj.typeid==6) xianhuaObject = obj;
            }

            TCUtils.showSquarepicWithUrl(VenerateBuddhasPage.this, viewHolder.burnerImage, (xiangObject==null)?"":xiangObject.coverpath_1, R.drawable.venerate_burner_default);
            TCUtils.showSquarepicWithUrl(VenerateBuddhasPage.this, viewHolder.candleLeftImage, (zhulaObject==null)?"":zhulaObject.coverpath_1, R.drawable.venerate_candle_default);
            TCUtils.showSquarepicWithUrl(VenerateBuddhasPage.this, viewHolder.candleRightImage, (zhulaObject==null)?"":zhulaObject.coverpath_1, R.drawable.venerate_candle_default);
            TCUtils.showSquarepicWithUrl(VenerateBuddhasPage.this, viewHolder.plateLeftImage, (lanhuaObject==null)?"":lanhuaObject.coverpath_1, R.drawable.venerate_plate_default);
            TCUtils.showSquarepicWithUrl(VenerateBuddhasPage.this, viewHolder.plateRightImage, (lanhuaObject==null)?"":lanhuaObject.coverpath_1, R.drawable.venerate_plate_default);
            TCUtils.showSquarepicWithUrl(VenerateBuddhasPage.this, viewHolder.oilImage, (dengyouObject==null)?"":dengyouObject.coverpath_1, R.drawable.venerate_oil_default);
            TCUtils.showSquarepicWithUrl(VenerateBuddhasPage.this, viewHolder.flowerLeftImage, (xianhuaObject==null)?"":xianhuaObject.coverpath_1, R.drawable.venerate_flower_default);
            TCUtils.showSquarepicWithUrl(VenerateBuddhasPage.this, viewHolder.flowerRightImage, (xianhuaObject!=null)?xianhuaObject.coverpath_1:"", R.drawable.venerate_flower_default);

            viewHolder.appBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            viewHolder.buddhaImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(VenerateBuddhasPage.this, PleaseBuddhas.class);
                    intent.putExtra("typeid", 1);
                    intent.putExtra("lifoid", data.lifoid);
                    startActivityForResult(intent, REQUEST_BUDDHAS);
                }
            });

            viewHolder.flowerLeftImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The placeholder page has typeid 0, so all offering taps on it end in this
                    // toast.
                    if(data.typeid!=1){
                        doToast("请先选择供奉的佛像");
                    }else{
                        ChildObject dataObject = null;
                        // Same lookup as in binding: the last child with the matching typeid is
                        // the one whose countdown is shown.
                        for(ChildObject obj: data.childlist){
                            if(obj.typeid==6){
                                dataObject = obj;
                            }
                        }

                        if(dataObject==null){
                            Intent intent = new Intent(VenerateBuddhasPage.this, TributePage.class);
                            intent.putExtra("typeid", 6);
                            // As in LayoutAdapter, the lifoid extra carries the entry's id; only
                            // the Buddha tap sends data.lifoid.
                            intent.putExtra("lifoid", data.id);

                            startActivityForResult(intent, REQUEST_TRIBUTE);
                        }else{

                            // Both sides are in whole seconds here: endtime from the server is
                            // parsed as seconds and the clock is divided down to match. If endtime
                            // lies 3600 seconds past the current second, rTimes is 3600. An
                            // endtime already passed gives a negative rTimes, which goes to
                            // formattedTimeW unchanged.
                            long currentTime = System.currentTimeMillis() / 1000L;
                            // endtime must be a decimal integer string. Long.valueOf throws
                            // NumberFormatException on an empty or non-numeric value, and nothing
                            // in this listener catches it.
                            long endTimes = Long.valueOf(dataObject.endtime);
                            long rTimes = endTimes - currentTime;

                            // An endtime of zero or below counts as no running offering. The tap
                            // then opens TributePage exactly as when no child of this type exists.
                            if(Long.valueOf(dataObject.endtime)>0) {
                                promptDialog.setMessageImage(dataObject.coverpath, R.drawable.venerate_flower_default);
                                promptDialog.setMessage(dataObject.coverpath_desc);
                                promptDialog.setMessageTime(TCUtils.formattedTimeW(rTimes) + "可重新选择贡品");
                                promptDialog.show();
                            }else{
                                Intent intent = new Intent(VenerateBuddhasPage.this, TributePage.class);
                                intent.putExtra("typeid", 6);
                                intent.putExtra("lifoid", data.id);

                                startActivityForResult(intent, REQUEST_TRIBUTE);
                            }
                        }
                    }
                }
            });

            viewHolder.flowerRightImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(data.typeid!=1){
                        doToast("请先选择供奉的佛像");
                    }else{
                        ChildObject dataObject = null;
                        for(ChildObject obj: data.childlist){
                            if(obj.typeid==6){
                                dataObject = obj;
                            }
                        }

                        if(dataObject==null){
                            Intent intent = new Intent(VenerateBuddhasPage.this, TributePage.class);
                            intent.putExtra("typeid", 6);
                            intent.putExtra("lifoid", data.id);

                            startActivityForResult(intent, REQUEST_TRIBUTE);
                        }else{

                            long currentTime = System.currentTimeMillis() / 1000L;
                            long endTimes = Long.valueOf(dataObject.endtime);
                            long rTimes = endTimes - currentTime;

                            if(Long.valueOf(dataObject.endtime)>0) {
                                promptDialog.setMessageImage(dataObject.coverpath, R.drawable.venerate_flower_default);
                                promptDialog.setMessage(dataObject.coverpath_desc);
                                promptDialog.setMessageTime(TCUtils.formattedTimeW(rTimes) + "可重新选择贡品");
                                promptDialog.show();
                            }else{
                                Intent intent = new Intent(VenerateBuddhasPage.this, TributePage.class);
                                intent.putExtra("typeid", 6);
                                intent.putExtra("lifoid", data.id);

                                startActivityForResult(intent, REQUEST_TRIBUTE);
                            }
                        }
                    }
                }
            });

            viewHolder.candleLeftImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(data.typeid!=1){
                        doToast("请先选择供奉的佛像");
                    }else{
                        ChildObject dataObject = null;
                        for(ChildObject obj: data.childlist){
                            if(obj.typeid==3){
                                dataObject = obj;
                            }
                        }

                        if(dataObject==null){
                            Intent intent = new Intent(VenerateBuddhasPage.this, TributePage.class);
                            intent.putExtra("typeid", 3);
                            intent.putExtra("lifoid", data.id);

                            startActivityForResult(intent, REQUEST_TRIBUTE);
                        }else{
                            long currentTime = System.currentTimeMillis() / 1000L;
                            long endTimes = Long.valueOf(dataObject.endtime);
                            long rTimes = endTimes - currentTime;

                            if(Long.valueOf(dataObject.endtime)>0) {
                                promptDialog.setMessageImage(dataObject.coverpath, R.drawable.venerate_candle_default);
                                promptDialog.setMessage(dataObject.coverpath_desc);
                                promptDialog.setMessageTime(TCUtils.formattedTimeW(rTimes) + "可重新选择贡品");
                                promptDialog.show();
                            }else{
                                Intent intent = new Intent(VenerateBuddhasPage.this, TributePage.class);
                                intent.putExtra("typeid", 3);
                                intent.putExtra("lifoid", data.id);

                                startActivityForResult(intent, REQUEST_TRIBUTE);
                            }
                        }
                    }
                }
            });

            viewHolder.candleRightImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(data.typeid!=1){
                        doToast("请先选择供奉的佛像");
                    }else{
                        ChildObject dataObject = null;
                        for(ChildObject obj: data.childlist){
                            if(obj.typeid==3){
                                dataObject = obj;
                            }
                        }

                        if(dataObject==null){
                            Intent intent = new Intent(VenerateBuddhasPage.this, TributePage.class);
                            intent.putExtra("typeid", 3);
                            intent.putExtra("lifoid", data.id);

                            startActivityForResult(intent, REQUEST_TRIBUTE);
                        }else{
                            long currentTime = System.currentTimeMillis() / 1000L;
                            long endTimes = Long.valueOf(dataObject.endtime);
                            long rTimes = endTimes - currentTime;

                            if(Long.valueOf(dataObject.endtime)>0) {
                                promptDialog.setMessageImage(dataObject.coverpath, R.drawable.venerate_candle_default);
                                promptDialog.setMessage(dataObject.coverpath_desc);
                                promptDialog.setMessageTime(TCUtils.formattedTimeW(rTimes) + "可重新选择贡品");
                                promptDialog.show();
                            }else{
                                Intent intent = new Intent(VenerateBuddhasPage.this, TributePage.class);
                                intent.putExtra("typeid", 3);
                                intent.putExtra("lifoid", data.id);

                                startActivityForResult(intent, REQUEST_TRIBUTE);
                            }
                        }
                    }
                }
            });

            viewHolder.burnerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(data.typeid!=1){
                        doToast("请先选择供奉的佛像");
                    }else{
                        ChildObject dataObject = null;
                        for(ChildObject obj: data.childlist){
                            if(obj.typeid==2){
                                dataObject = obj;
                            }
                        }

                        if(dataObject==null){
                            Intent intent = new Intent(VenerateBuddhasPage.this, TributePage.class);
                            intent.putExtra("typeid", 2);
                            intent.putExtra("lifoid", data.id);

                            startActivityForResult(intent, REQUEST_TRIBUTE);
                        }else{
                            long currentTime = System.currentTimeMillis() / 1000L;
                            long endTimes = Long.valueOf(dataObject.endtime);
                            long rTimes = endTimes - currentTime;

                            if(Long.valueOf(dataObject.endtime)>0) {
                                promptDialog.setMessageImage(dataObject.coverpath, R.drawable.venerate_burner_default);
                                promptDialog.setMessage(dataObject.coverpath_desc);
                                promptDialog.setMessageTime(TCUtils.formattedTimeW(rTimes) + "可重新选择贡品");

                                promptDialog.show();
                            }else{
                                Intent intent = new Intent(VenerateBuddhasPage.this, TributePage.class);
                                intent.putExtra("typeid", 2);
                                intent.putExtra("lifoid", data.id);

                                startActivityForResult(intent, REQUEST_TRIBUTE);
                            }
                        }
                    }
                }
            });

            viewHolder.plateLeftImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(data.typeid!=1){
                        doToast("请先选择供奉的佛像");
                    }else{
                        ChildObject dataObject = null;
                        for(ChildObject obj: data.childlist){
                            if(obj.typeid==4){
                                dataObject = obj;
                            }
                        }

                        if(dataObject==null){
                            Intent intent = new Intent(VenerateBuddhasPage.this, TributePage.class);
                            intent.putExtra("typeid", 4);
                            intent.putExtra("lifoid", data.id);

                            startActivityForResult(intent, REQUEST_TRIBUTE);
                        }else{
                            long currentTime = System.currentTimeMillis() / 1000L;
                            long endTimes = Long.valueOf(dataObject.endtime);
                            long rTimes = endTimes - currentTime;

                            if(Long.valueOf(dataObject.endtime)>0) {
                                promptDialog.setMessageImage(dataObject.coverpath, R.drawable.venerate_plate_default);
                                promptDialog.setMessage(dataObject.coverpath_desc);
                                promptDialog.setMessageTime(TCUtils.formattedTimeW(rTimes) + "可重新选择贡品");
                                promptDialog.show();
                            }else{
                                Intent intent = new Intent(VenerateBuddhasPage.this, TributePage.class);
                                intent.putExtra("typeid", 4);
                                intent.putExtra("lifoid", data.id);

                                startActivityForResult(intent, REQUEST_TRIBUTE);
                            }
                        }
                    }
                }
            });

            viewHolder.plateRightImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(data.typeid!=1){
                        doToast("请先选择供奉的佛像");
                    }else{
                        ChildObject dataObject = null;
                        for(ChildObject obj: data.childlist){
                            if(obj.typeid==4){
                                dataObject = obj;
                            }
                        }

                        if(dataObject==null){
                            Intent intent = new Intent(VenerateBuddhasPage.this, TributePage.class);
                            intent.putExtra("typeid", 4);
                            intent.putExtra("lifoid", data.id);

                            startActivityForResult(intent, REQUEST_TRIBUTE);
                        }else{
                            long currentTime = System.currentTimeMillis() / 1000L;
                            long endTimes = Long.valueOf(dataObject.endtime);
                            long rTimes = endTimes - currentTime;

                            if(Long.valueOf(dataObject.endtime)>0) {
                                promptDialog.setMessageImage(dataObject.coverpath, R.drawable.venerate_plate_default);
                                promptDialog.setMessage(dataObject.coverpath_desc);
                                promptDialog.setMessageTime(TCUtils.formattedTimeW(rTimes) + "可重新选择贡品");
                                promptDialog.show();
                            }else{
                                Intent intent = new Intent(VenerateBuddhasPage.this, TributePage.class);
                                intent.putExtra("typeid", 4);
                                intent.putExtra("lifoid", data.id);

                                startActivityForResult(intent, REQUEST_TRIBUTE);
                            }
                        }
                    }
                }
            });

            viewHolder.oilImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(data.typeid!=1){
                        doToast("请先选择供奉的佛像");
                    }else{
                        ChildObject dataObject = null;
                        for(ChildObject obj: data.childlist){
                            if(obj.typeid==5){
                                dataObject = obj;
                            }
                        }

                        if(dataObject==null){
                            Intent intent = new Intent(VenerateBuddhasPage.this, TributePage.class);
                            intent.putExtra("typeid", 5);
                            intent.putExtra("lifoid", data.id);

                            startActivityForResult(intent, REQUEST_TRIBUTE);
                        }else{
                            long currentTime = System.currentTimeMillis() / 1000L;
                            long endTimes = Long.valueOf(dataObject.endtime);
                            long rTimes = endTimes - currentTime;

                            if(Long.valueOf(dataObject.endtime)>0) {
                                promptDialog.setMessageImage(dataObject.coverpath, R.drawable.venerate_oil_default);
                                promptDialog.setMessage(dataObject.coverpath_desc);
                                promptDialog.setMessageTime(TCUtils.formattedTimeW(rTimes) + "可重新选择贡品");
                                promptDialog.show();
                            }else{
                                Intent intent = new Intent(VenerateBuddhasPage.this, TributePage.class);
                                intent.putExtra("typeid", 5);
                                intent.putExtra("lifoid", data.id);

                                startActivityForResult(intent, REQUEST_TRIBUTE);
                            }
                        }
                    }
                }
            });

            viewHolder.bowltImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every field of the shared promptDialog is set again, including an empty time
                    // line. The same dialog instance still holds the image, message and countdown
                    // left by the previous tap.
                    promptDialog.setMessageImage("", R.drawable.venerate_bowl_water);
                    promptDialog.setMessage("水代表心境，提醒人们要清澈如水也要心无波澜");
                    promptDialog.setMessageTime("");
                    promptDialog.show();

                }
            });

            return convertView;
        }

        class ViewHolder{
            public ImageView appBack;

            public TextView titleText;
            public ImageView buddhaImage;

            public ImageView flowerLeftImage, flowerRightImage;
            public ImageView candleLeftImage, candleRightImage;
            public ImageView burnerImage;

            public ImageView plateLeftImage, plateRightImage;
            public ImageView oilImage;
            public ImageView bowltImage;
        }
    }

    // 供奉的佛像下的子供奉物
    class ChildObject{
        /**
         * Filled in by onPleaseResult. lifoid holds the parent entry's value, not one from the
         * child's own JSON. endtime is a decimal string of seconds and is parsed only when a tap
         * reaches the countdown.
         */
        String title;
        int typeid;
        String coverpath_1; // 封面
        String endtime; // 当前子供奉物的时间
        int lifoid;
        String coverpath;
        /**
         * Shown as the dialog message when the offering slot is tapped while its countdown runs;
         * coverpath is the dialog image and coverpath_1 the slot image.
         */
        String coverpath_desc; // 描述

        public ChildObject(String title, int typeid, String coverpath_1, String endtime, int lifoid, String coverpath, String coverpath_desc){
            this.title = title;
            this.typeid = typeid;
            this.coverpath_1 = coverpath_1;
            this.endtime = endtime;
            this.lifoid = lifoid;
            this.coverpath = coverpath;
            this.coverpath_desc = coverpath_desc;
        }
    }


    // 供奉的佛像
    class BuddhasObject{
        // 1:礼佛、2:香、3:蜡烛、4:蓝花、5:灯油、6:鲜花
        int id;
        /**
         * Offering taps send id as the lifoid extra, and only the Buddha tap sends lifoid itself.
         * typeid 1 enables offerings, and 0 marks the placeholder page.
         */
        String title;
        int typeid;
        String coverpath_1;
        String endtime; // 当前供奉的佛的供奉的删除时间
        int lifoid;
        List<ChildObject> childlist;

        public BuddhasObject(int id, String title, int typeid, String coverpath_1, String endtime, int lifoid, List<ChildObject> childlist){
            this.id = id;
            this.title = title;
            this.typeid = typeid;
            this.coverpath_1 = coverpath_1;
            this.endtime = endtime;
            this.lifoid = lifoid;
            this.childlist = childlist;
        }
    }
}
