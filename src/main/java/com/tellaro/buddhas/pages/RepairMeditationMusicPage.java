/*
 * Fetches the list of background-music tracks from the server, shows them in a grid, and hands the
 * chosen one back to the screen that opened this page. onCreate reads the preselected "musicName"
 * extra, wires the buttons and calls getPageData. getPageData checks the network, starts the
 * loading animation and posts the user's id and token. Both HTTP callbacks lead to onDataResult,
 * which builds MusicData entries and feeds ItemAdapter. Tapping a cell goes through
 * setItemSelected to keep a single selection. The confirm text returns the track's name and id
 * through setResult and finishes.
 */
package com.tellaro.buddhas.pages;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.tellaro.buddhas.tools.GlideRoundTransformation;
import com.tellaro.buddhas.utils.RegHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>背景音乐</p>
 */
public class RepairMeditationMusicPage extends BaseActivity {

    GridView gridView = null;
    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    ImageView dataImage = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;
    LoadingDialog loadDialog = null;
    /**
     * Replaced with a fresh list on every server response and shared by reference with the
     * adapter; setItemSelected and the confirm handler both walk this field.
     */
    List<MusicData> datalist = null;
    ItemAdapter mAdapter = null;
    /**
     * Name of the track to mark as selected when the list arrives; it comes from the caller's
     * current background-music text.
     */
    String musicName = "";

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.repair_meditation_music_page);
        RegHelper.setStatuBarPage(this,findViewById(R.id.statusBarView));
        loadDialog = new LoadingDialog(this);
        // If the caller sent no extra this is null, and String.equals(null) is false, so no entry
        // starts selected.
        musicName = getIntent().getStringExtra("musicName");
        // ----------------------------------- 标题栏 ------------------------------------------------
        ImageView appBack = (ImageView) findViewById(R.id.appBack);
        appBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.appTitle)).setText("背景音乐");

        TextView appRightText = (TextView) findViewById(R.id.appRightText);
        appRightText.setVisibility(View.VISIBLE);
        appRightText.setText("确定");

        gridView = (GridView) findViewById(R.id.gridView);
        loadImage = (ImageView) findViewById(R.id.loadImage);
        dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
        dataImage = (ImageView) findViewById(R.id.dataImage);
        dataText = (TextView) findViewById(R.id.dataText);
        networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
        networkBttn = (TextView) findViewById(R.id.networkBttn);
        appRightText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // If several entries are flagged, the loop keeps the last one. Flags are set by
                // name, so two tracks sharing a name can both be flagged.
                MusicData selectItem = null;
                if (datalist != null) {
                    for (MusicData data:datalist){
                        if (data.isSelect){
                            selectItem = data;
                        }
                    }
                }
                // Nothing is returned until an entry is flagged, so the caller's onActivityResult
                // only sees RESULT_OK with a real musicId.
                if (selectItem == null){
                    doToast("请选择背景音乐");
                }else {
                    Intent intent = new Intent();
                    intent.putExtra("musicName", selectItem.name);
                    intent.putExtra("musicId", selectItem.musicId);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        networkBttn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry path: the same load runs again after the user taps the no-network panel's
                // button.
                getPageData();
            }
        });

        getPageData();
    }

    @SuppressWarnings("deprecation")
    public void getPageData() {
        // 检测网络状态
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        // Without a network the request is skipped and the panel stays visible. Its button is the
        // only way to try again.
        if (!RegHelper.isNetwork(this)) return;

        AnimationDrawable animationDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(animationDrawable);
        loadImage.setVisibility(View.VISIBLE);
        animationDrawable.start();
        JSONObject json = new JSONObject();
        UserData userData = ((App) getApplication()).getUserData();
        try {
            // With no logged-in user, empty strings are sent instead of throwing.
            json.put("userid", userData == null ? "" : userData.getUserid());
            json.put("token", userData == null ? "" : userData.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(false, "/api.php?c=Xiu&a=daZuoBackGround", json, new OnHttpResultListener() {

            @Override
            public void onHttpSuccess(int httpcode, String message, String data) {
                onDataResult(httpcode, message, data);
            }

            @Override
            public void onHttpFail(int httpcode, String message) {
                onDataResult(httpcode, message, null);
            }
        });
    }

    public void onDataResult(int httpcode, String message, String data) {
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);

        // Rebuilt on every call, so a failed load leaves an empty list in this field rather than
        // the previous items.
        datalist = new ArrayList<>();
        if (httpcode == 0) {
            try {
                if (!TextUtils.isEmpty(data)) {
                    JSONArray dataJson = new JSONArray(data);
                    int bgid;
                    String title, picurl, mp3url;
                    JSONObject itemJson;
                    for (int i = 0; i < dataJson.length(); i++) {
                        itemJson = dataJson.getJSONObject(i);
                        bgid = RegHelper.getJSONInt(itemJson, "bgid");
                        title = RegHelper.getJSONString(itemJson, "title");
                        picurl = RegHelper.getJSONString(itemJson, "picurl");
                        mp3url = RegHelper.getJSONString(itemJson, "mp3url");
                        MusicData musicData = new MusicData(bgid, title, picurl, mp3url);
                        // Preselects the entry whose title matches the name passed in. For
                        // example, "misty" arriving as musicName flags the item titled "misty".
                        musicData.isSelect = musicData.name.equals(musicName);
                        datalist.add(musicData);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A parse failure is folded into the error branch below by forcing a non-zero
                // code. The toast text then depends on whether any data arrived.
                httpcode = -1;
                message = getResources().getString((data == null) ? R.string.network_exception : R.string.json_exception);
            }
        }
        if (httpcode == 0) {
            // The empty-state panel shows only when the server returned zero tracks.
            dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
            dataText.setText("暂无背景音乐");

            // The adapter is created once. Later loads, such as a retry, only swap its list and
            // notify the grid.
            if (mAdapter == null) {
                mAdapter = new ItemAdapter(LayoutInflater.from(this), datalist);
                gridView.setAdapter(mAdapter);
            } else {
                mAdapter.updateAdapterData(datalist);
            }

        } else {
            // 登录失效，重新登录
            if (httpcode == 2) {
                ((App) getApplication()).setUserData(null);
                startActivity(new Intent(this, LoginPage.class));
            }
            doToast(message);
        }
    }

    /**
     * Single selection by name. Tapping a track clears every other flag, then the grid redraws so
     * only that cell's select icon is on.
     */
    private void setItemSelected(MusicData musicData){
        for (MusicData data:datalist){
            data.isSelect = data.name.equals(musicData.name);
        }
        mAdapter.updateAdapterData(datalist);
    }

    /**
     * Grid adapter over MusicData. It holds its own list reference, which updateAdapterData
     * replaces when the page reloads or the selection changes.
     */
    class ItemAdapter extends BaseAdapter {
        LayoutInflater inflater;
        List<MusicData> datalist = null;

        public ItemAdapter(LayoutInflater inflater, List<MusicData> datalist) {
            this.inflater = inflater;
            this.datalist = datalist;

        }

        public void updateAdapterData(List<MusicData> datalist) {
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused, so every field and the click listener are reset below for
            // the current position.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_meditation_music, null);
            }

            final MusicData data = datalist.get(position);
            ImageView coverImage = (ImageView) convertView.findViewById(R.id.coverImage);
            ImageView selectImage = (ImageView) convertView.findViewById(R.id.selectImage);
            TCUtils.showTopCirclepicWithUrl(RepairMeditationMusicPage.this,coverImage,data.imagepic,R.color.transparent,
                    10, GlideRoundTransformation.CornerType.ALL);
            // The select icon's selected state drives its look. It mirrors isSelect, which only
            // setItemSelected or the initial name match change.
            selectImage.setSelected(data.isSelect);
            // The listener is re-created on each bind so it always points at this position's item,
            // not at whatever the recycled cell showed before.
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setItemSelected(data);
                }
            });

            return convertView;
        }
    }

    /**
     * One server track. musicId holds the server's "bgid", and -1 means unset. isSelect is the
     * grid's selection flag.
     */
    public static class MusicData {
        String name = "", imagepic = "",mp3url = "";
        int musicId = -1;
        boolean isSelect = false;

        public MusicData(int musicId, String name, String imagepic, String mp3url) {
            this.name = name;
            this.imagepic = imagepic;
            this.musicId = musicId;
            this.mp3url = mp3url;
            isSelect = false;
        }
    }
}
