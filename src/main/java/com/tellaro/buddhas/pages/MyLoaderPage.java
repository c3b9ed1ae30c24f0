/*
 * Shows the user's downloads in two top tabs, finished and in progress, each split into an audio
 * sub-list and a scripture sub-list that are read again from ASDBHelper whenever a sub-tab is
 * chosen. Two ASDownManager instances, one for "musics" and one for "books", carry out start,
 * pause and delete requests. A broadcast receiver registered in onCreate and unregistered in
 * onDestroy feeds progress back into the in-progress lists. The four adapters share the activity's
 * list fields, one empty-state layout and one reusable delete dialog, so each change to a list
 * field is followed by an adapter update and an empty-state check. Tapping a finished scripture
 * fetches its details from the server before opening the reader, or opens it at once when offline.
 */
package com.tellaro.buddhas.pages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.DynamicDelDialog;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tools.ASBookHelper;
import com.tellaro.buddhas.tools.ASDBHelper;
import com.tellaro.buddhas.tools.ASDownBean;
import com.tellaro.buddhas.tools.ASDownManager;
import com.tellaro.buddhas.tools.ASDownState;
import com.tellaro.buddhas.tools.ASFileUtils;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.PagerLayout;
import com.tellaro.buddhas.widget.PagesLayout;
import com.tellaro.common.LogUtils;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

/**
 * 我的下载页面
 */
public class MyLoaderPage extends BaseActivity {

    //点击防抖时间
    long currentTime;
    /**
     * Top-level tab frames; their selected flags follow the index reported by headTablayout, and
     * tapping either frame asks headTablayout to move to that index.
     */
    FrameLayout alreadFrame = null ;
    FrameLayout underwayFrame = null ;
    PagesLayout headTablayout = null ;
    //tab已下载
    FrameLayout alreadAFrame = null ;
    FrameLayout alreadSFrame = null ;
    /**
     * Sub-tab switcher inside the finished tab, where position 0 is audio and 1 is scripture;
     * underwayTabLayout below uses the same numbering for the in-progress tab.
     */
    PagerLayout alreadTablayout = null ;
    ListView alreadAListview = null ;
    ListView alreadSListview = null ;

    //tab进行中
    FrameLayout underwayAFrame = null ;
    FrameLayout underwaySFrame = null ;
    PagerLayout underwayTabLayout = null ;
    /**
     * Start/pause-all toggle for in-progress audio. Its selected flag stores the last choice, and
     * switching to the audio sub-tab re-applies that choice to every item; statusSText does the
     * same for scripture.
     */
    TextView statusAText = null ;
    TextView clearAText = null ;
    ListView underwayAListview = null ;
    TextView statusSText = null ;
    TextView clearSText = null ;
    ListView underwaySListview = null ;
    //图标
    ImageView loadImage = null ;
    /**
     * One empty-state view shared by all four sub-lists, so its visibility and text always reflect
     * whichever list was loaded or changed most recently.
     */
    LinearLayout dataLayout = null ;
    TextView dataText = null ;
    ImageView dataImage = null ;
    LinearLayout networkLayout = null ;
    TextView networkBttn = null ;

    //Managers
    ASDownManager scripDownManager = null;
    /**
     * Both managers come from ASDownManager.getInstance keyed by a category name: this one uses
     * "musics" and serves audio, scripDownManager uses "books" and serves scripture. Every start,
     * pause and delete below goes through the matching one.
     */
    ASDownManager mDownloadManager = null;
    //已下载经文数据
    List<ASDownBean> alreadSlist = null ;
    /**
     * Each adapter holds the same List object as its field until updateListData or updateDataList
     * swaps in a new one. Item clicks and deletes index or mutate the field, so the field and the
     * adapter's list must be replaced together.
     */
    AlreadSAdapter alreadSAdapter = null ;
    //进行中经文数据
    List<ASDownBean> underwaySlist = null ;
    UnderwaySAdapter underwaySdapter = null ;
    //已下载音频数据
    List<ASDownBean> alreadAlist = null ;
    AlreadAAdapter alreadAAdapter = null ;
    //进行中音频数据
    List<ASDownBean> underwayAlist = null ;
    UnderwayAAdapter underwayAAdapter = null ;

    /**
     * One dialog instance serves every delete and clear action. Each caller sets the message and
     * both buttons again before show, which replaces the handlers left by the previous use.
     */
    DynamicDelDialog delectDialog = null ;
    DynamicDelDialog netDialog = null ;
    /**
     * Shown while the scripture detail request runs; onEnshrineResult dismisses it first, for both
     * success and failure.
     */
    LoadingDialog loadDialog = null ;

    LoaderBroadcastReceiver loaderReceiver = null ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_loader_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
        //初始化广播
        loaderReceiver = new LoaderBroadcastReceiver() ;
        // Only the update action is subscribed; the receiver still compares the action itself
        // before reading the extra.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ASDOWN_ITEM_UPDATE");
        registerReceiver(loaderReceiver,intentFilter);
        //加载框
        loadDialog = new LoadingDialog(this);
        //删除dialog
        delectDialog = new DynamicDelDialog(this);
        //流量提示Dialog
        netDialog = new DynamicDelDialog(this) ;

        mDownloadManager = ASDownManager.getInstance(this,"musics");
        scripDownManager = ASDownManager.getInstance(this,"books") ;

        //返回
        ((ImageView)findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyLoaderPage.this.finish();
            }
        });
        ((TextView)findViewById(R.id.appTitle)).setVisibility(View.GONE);
        // getNetWorkType is queried once per comparison. Value 1 keeps the warning closed, values
        // 2 to 4 show the data-usage warning, and any other value shows nothing.
        if(TCUtils.getNetWorkType(this) == 1){
            netDialog.dismiss();
        }else if(TCUtils.getNetWorkType(this) == 2 || TCUtils.getNetWorkType(this) == 3 ||TCUtils.getNetWorkType(this) == 4) {
            //流量
            netDialog.setMessage("施主，下载可能会消耗较多流量\n建议您使用无线网络下载");
            netDialog.setCloseButton("先不下载", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // Both warning buttons only close the dialog; neither starts nor stops any download.
            netDialog.setPositiveButton("继续下载", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            netDialog.show();
        }

        // All view fields are bound here, before any listener that touches them is attached or
        // triggered.
        alreadFrame = this.findViewById(R.id.alreadFrame) ;
        underwayFrame = this.findViewById(R.id.underwayFrame) ;
        headTablayout = this.findViewById(R.id.headTablayout) ;
        alreadAFrame = this.findViewById(R.id.alreadAFrame) ;
        alreadSFrame = this.findViewById(R.id.alreadSFrame) ;
        alreadTablayout = this.findViewById(R.id.alreadTablayout) ;
        alreadAListview = this.findViewById(R.id.alreadAListview) ;
        alreadSListview = this.findViewById(R.id.alreadSListview) ;
        loadImage = this.findViewById(R.id.loadImage) ;
        dataLayout = this.findViewById(R.id.dataLayout) ;
        dataLayout.setBackgroundColor(getResources().getColor(R.color.page_base_bg));
        dataText = this.findViewById(R.id.dataText) ;
        dataImage = this.findViewById(R.id.dataImage) ;
        dataImage.setBackgroundResource(R.drawable.ic_no_follow);
        networkLayout = this.findViewById(R.id.networkLayout) ;
        networkBttn = this.findViewById(R.id.networkBttn) ;
        underwayAFrame = this.findViewById(R.id.underwayAFrame) ;
        underwaySFrame = this.findViewById(R.id.underwaySFrame) ;
        underwayTabLayout = this.findViewById(R.id.underwayTabLayout) ;
        statusAText = this.findViewById(R.id.statusAText) ;
        clearAText = this.findViewById(R.id.clearAText) ;
        underwayAListview = this.findViewById(R.id.underwayAListview) ;
        statusSText = this.findViewById(R.id.statusSText) ;
        clearSText = this.findViewById(R.id.clearSText) ;
        underwaySListview = this.findViewById(R.id.underwaySListview) ;

        // Switching the top tab marks the matching frame selected and asks that tab's sub-tab to
        // return to position 0, so entering a top tab always targets its audio list first.
        headTablayout.setOnPagesListener(new PagesLayout.OnPagesListener() {
            @Override
            public void onPageChange(int index) {
                //点击标题监听
                alreadFrame.setSelected(index == 0);
                underwayFrame.setSelected(index == 1);
                if(index == 0){
                    alreadTablayout.setPosition(0);
                }
                if(index == 1){
                    underwayTabLayout.setPosition(0);
                }
            }
        });
        // This runs before alreadTablayout gets its page listener further down, so the finished
        // lists are filled directly right after instead of through that listener.
        headTablayout.setPosition(0);

        //已下载点击事件
        alreadFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                headTablayout.setPosition(0);
            }
        });
        //正在下载
        underwayFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                headTablayout.setPosition(1);
            }
        });


        //----------------------已下载----------------------//
        alreadAlist = ASDBHelper.getInstance().getAllMusicLocal() ;
        dataLayout.setVisibility(alreadAlist.size() > 0 ? View.GONE : View.VISIBLE);
        dataText.setText("暂无已下载音频");
        alreadAAdapter = new AlreadAAdapter(this,alreadAlist);
        alreadAListview.setAdapter(alreadAAdapter);
        // The finished scripture list is loaded now too, but the empty view reflects only the
        // audio list until the scripture sub-tab is chosen.
        alreadSlist = ASDBHelper.getInstance().getAllBookLocal(false) ;
        alreadSAdapter = new AlreadSAdapter(LayoutInflater.from(this),alreadSlist) ;
        alreadSListview.setAdapter(alreadSAdapter);
        // Each sub-tab switch hides the shared empty view, reloads the chosen list from the
        // database, hands it to the adapter and shows the empty view only when that list is empty.
        alreadTablayout.setOnPageListener(new PagerLayout.OnPageListener() {
            @Override
            public void onPageChange(int position) {
                alreadAFrame.setSelected(position == 0);
                alreadSFrame.setSelected(position == 1);
                dataLayout.setVisibility(View.GONE);
                if(position == 0){
                    //已下载音频
                    alreadAlist = ASDBHelper.getInstance().getAllMusicLocal() ;
                    alreadAAdapter.updateListData(alreadAlist);
                    dataLayout.setVisibility(alreadAlist.size() > 0 ? View.GONE : View.VISIBLE);
                    dataText.setText("暂无已下载音频");
                }
                if(position == 1){
                    alreadSlist = ASDBHelper.getInstance().getAllBookLocal(false) ;
                    alreadSAdapter.updateListData(alreadSlist);
                    dataLayout.setVisibility(alreadSlist.size() > 0 ? View.GONE : View.VISIBLE);
                    dataText.setText("暂无已下载经文");
                }
            }
        });
        // Marks the audio frame as selected at start without going through the page listener.
        alreadAFrame.setSelected(true);
        alreadAFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alreadTablayout.setPosition(0);
            }
        });
        alreadSFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alreadTablayout.setPosition(1);
            }
        });

        // position indexes alreadAlist, the same list the adapter renders; the whole list, the
        // tapped item's file_id and its position are passed to AppUtils.MusicPlayTo.
        alreadAListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //跳转到播放音频
                ASDownBean item = alreadAlist.get(position);
                AppUtils.MusicPlayTo(MyLoaderPage.this,alreadAlist,""+item.file_id,position, 2);
            }
        });
        // Scripture taps go through getScriptureData, which may call the server before opening the
        // reader.
        alreadSListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //跳转到阅读
                ASDownBean item = alreadSlist.get(position);
                getScriptureData(item) ;
            }
        });

        //-------------------- 正在下载 --------------------//
        underwayAlist = ASDBHelper.getInstance().getAllMusicLoader() ;
        underwayAAdapter = new UnderwayAAdapter(LayoutInflater.from(this),underwayAlist) ;
        underwayAListview.setAdapter(underwayAAdapter);
        // Both toggles start unselected; the first click flips a toggle to selected and runs its
        // state-1 branch.
        statusAText.setSelected(false);

        underwaySlist = ASDBHelper.getInstance().getAllLoaderBook() ;
        underwaySdapter = new UnderwaySAdapter(LayoutInflater.from(this),underwaySlist);
        underwaySListview.setAdapter(underwaySdapter);
        statusSText.setSelected(false);

        // Selecting an in-progress sub-tab reloads that list and pushes the toggle's current
        // choice to every item: selected sends each item to the manager with state 1, unselected
        // with state -1. For example, three items with the toggle unselected produce three down
        // calls, each with state -1. An empty list instead shows the empty view and disables the
        // toggle and clear buttons.
        underwayTabLayout.setOnPageListener(new PagerLayout.OnPageListener() {
            @Override
            public void onPageChange(int position) {
                //点击标题监听
                underwayAFrame.setSelected(position == 0);
                underwaySFrame.setSelected(position == 1);
                dataLayout.setVisibility(View.GONE);
                if(position == 0){
                    //正在下载音频
                    underwayAlist = ASDBHelper.getInstance().getAllMusicLoader() ;
                    underwayAAdapter.updateDataList(underwayAlist);
                    if(underwayAlist.size() > 0){
                        //开始按钮状态
                        if(statusAText.isSelected()){
                            for(ASDownBean item : underwayAlist){
                                //点击了全部下载
                                item.downloadState = 1;
                                item.isLoader = true;
                                //执行下载任务
                                mDownloadManager.down(item);
                            }
                        }else{
                            for(ASDownBean item : underwayAlist){
                                //点击了全部下载
                                item.downloadState = -1;
                                item.isLoader = true;
                                //执行下载任务
                                mDownloadManager.down(item);
                            }
                        }
                    }else{
                        // This branch runs only when the list is empty, so the empty view is
                        // always shown here and both audio buttons are always disabled.
                        dataLayout.setVisibility(underwayAlist.size() > 0 ? View.GONE : View.VISIBLE);
                        dataText.setText("暂无音频下载");
                        if(underwayAlist.size() <= 0){
                            statusAText.setEnabled(false);
                            clearAText.setEnabled(false);
                        }
                    }
                }
                if(position == 1){
                    //正在下载经文
                    underwaySlist = ASDBHelper.getInstance().getAllLoaderBook() ;
                    underwaySdapter.updateDataList(underwaySlist);
                    if(underwaySlist.size() > 0){
                        //开始按钮状态
                        if(statusSText.isSelected()){
                            for(ASDownBean item : underwaySlist){
                                //点击了全部下载
                                item.downloadState = 1;
                                item.isLoader = true;
                                //执行下载任务
                                scripDownManager.down(item);
                            }
                        }else{
                            for(ASDownBean item : underwaySlist){
                                //点击了全部下载
                                item.downloadState = -1;
                                item.isLoader = true;
                                //执行下载任务
                                scripDownManager.down(item);
                            }
                        }
                    }else{
                        // As on the audio side, the list is empty here, so the empty view shows
                        // and both scripture buttons are disabled.
                        dataLayout.setVisibility(underwaySlist.size() > 0 ? View.GONE : View.VISIBLE);
                        dataText.setText("暂无经文下载");
                        if(underwaySlist.size() <= 0){
                            statusSText.setEnabled(false);
                            clearSText.setEnabled(false);
                        }
                    }
                }
            }
        });

        underwayAFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                underwayTabLayout.setPosition(0);
            }
        });
        underwaySFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                underwayTabLayout.setPosition(1);
            }
        });

        // Clicks within 1500 ms of the last accepted one are dropped. currentTime is shared with
        // the per-row download buttons in UnderwayAAdapter, so a tap on either blocks the other
        // for that window. Example: after a click accepted at t=10000, a tap at t=11200 is ignored
        // and one at t=11600 is taken.
        statusAText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentTime == 0 || System.currentTimeMillis() - currentTime > 1500) {
                    currentTime = System.currentTimeMillis();
                    //开始按钮状态
                    statusAText.setSelected(!statusAText.isSelected());
                    if (statusAText.isSelected()) {
                        //全部开始
                        statusAText.setText("全部开始");
                        // Every in-progress audio item gets state 1 and isLoader true and is
                        // handed to the manager; what that state triggers is up to
                        // ASDownManager.down.
                        for (ASDownBean item : underwayAlist) {
                            //点击了全部下载
                            item.downloadState = 1;
                            item.isLoader = true;
                            //执行下载任务
                            mDownloadManager.down(item);
                        }
                    } else {
                        // The opposite branch sends every item with state -1.
                        statusAText.setText("全部暂停");
                        //全部暂停
                        for (ASDownBean item : underwayAlist) {
                            //点击了全部下载
                            item.downloadState = -1;
                            item.isLoader = true;
                            //执行下载任务
                            mDownloadManager.down(item);
                        }
                    }
                }
            }
        });
        // Asks for confirmation, then for each in-progress audio item removes its loader row, its
        // manager entry and any partial file at local_path; items with no local_path skip the file
        // step. The list is then reloaded from the database rather than cleared, so the view shows
        // whatever rows remain.
        clearAText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delectDialog.setMessage("确定清空全部音频？");
                delectDialog.setCloseButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                delectDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //先删除数据，再删除视图
                        //数据删除
                        for(ASDownBean item : underwayAlist){
                            ASDBHelper.getInstance().deleteMusicLoader(item);
                            mDownloadManager.delete(item);
                            if(item.local_path != null){
                                File file = new File(item.local_path);
                                if(file.exists()) file.delete() ;
                            }
                        }
                        //重新赋值
                        underwayAlist = ASDBHelper.getInstance().getAllMusicLoader();
                        underwayAAdapter.updateDataList(underwayAlist);
                        dataLayout.setVisibility(underwayAlist.size() > 0 ? View.GONE : View.VISIBLE);
                        dataText.setText("暂无音频下载");
                        dialog.dismiss();
                    }
                });
                delectDialog.show();
            }
        });
        // Same toggle as the audio one, but driving scripDownManager over underwaySlist; this
        // handler has no click debounce.
        statusSText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //开始按钮状态
                statusSText.setSelected(!statusSText.isSelected());
                if(statusSText.isSelected()){
                    //全部开始
                    statusSText.setText("全部开始");
                    for(ASDownBean item : underwaySlist){
                        //点击了全部下载
                        item.downloadState = 1;
                        item.isLoader = true;
                        //执行下载任务
                        scripDownManager.down(item);
                    }
                }else{
                    statusSText.setText("全部暂停");
                    //全部暂停
                    for(ASDownBean item : underwaySlist){
                        //点击了全部下载
                        item.downloadState = -1;
                        item.isLoader = true;
                        //执行下载任务
                        scripDownManager.down(item);
                    }
                }
            }
        });
        // Scripture counterpart of clear-all: each loader row, manager entry and partial file
        // goes, then underwaySlist is reloaded from the database.
        clearSText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delectDialog.setMessage("确定清空全部经文？");
                delectDialog.setCloseButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                delectDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //先删除数据，再删除视图
                        //数据删除
                        for(ASDownBean item : underwaySlist){
                            ASDBHelper.getInstance().deleteLoaderBook(item);
                            scripDownManager.delete(item);
                            if(item.local_path != null){
                                File file = new File(item.local_path);
                                if(file.exists()) file.delete() ;
                            }
                        }
                        //重新赋值
                        underwaySlist = ASDBHelper.getInstance().getAllLoaderBook();
                        underwaySdapter.updateDataList(underwaySlist);
                        dataLayout.setVisibility(underwaySlist.size() > 0 ? View.GONE : View.VISIBLE);
                        dataText.setText("暂无经文下载");
                        dialog.dismiss();
                    }
                });
                delectDialog.show();
            }
        });


    }

    // 删除已下载状态的音频条目
    private void setAlreadItemAudioDelete(ASDownBean data){
        // Reconfigures the shared dialog; nothing is deleted until the positive button is pressed.
        delectDialog.setMessage("确定删除此音频？");
        delectDialog.setCloseButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Removal order is manager entry, then both database tables, then the in-memory list.
        // alreadAlist is the list the adapter holds, so remove followed by updateListData
        // refreshes the rows; remove drops the first element equal to data.
        delectDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //执行删除操作
                mDownloadManager.delete(data);
                //删除数据库
                ASDBHelper.getInstance().deleteBookWithChapters(data);
                ASDBHelper.getInstance().deleteMusicLocal(data);
                //更新适配器
                alreadAlist.remove(data);
                alreadAAdapter.updateListData(alreadAlist);
                dataLayout.setVisibility(alreadAlist.size() > 0 ? View.GONE : View.VISIBLE);
                dataText.setText("暂无已下载");
                dialog.dismiss();
            }
        });
        delectDialog.show();
    }


    //删除正在下载状态的音频条目
    private void setUnderwayItemAudioDelete(final ASDownBean data){
        // Confirmation for a single in-progress audio row.
        delectDialog.setMessage("确定删除此音频？");
        delectDialog.setCloseButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Unlike clear-all, this path removes only the manager entry and the loader row; any
        // partial file at local_path stays on disk.
        delectDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //执行删除操作
                mDownloadManager.delete(data);
                //删除数据库
                ASDBHelper.getInstance().deleteMusicLoader(data);
                //更新适配器
                underwayAlist.remove(data);
                underwayAAdapter.updateDataList(underwayAlist);
                dataLayout.setVisibility(underwayAlist.size() > 0 ? View.GONE : View.VISIBLE);
                dataText.setText("暂无下载音频");
                dialog.dismiss();
            }
        });
        delectDialog.show();
    }

    //单个完成正在下载状态的音频条目
    private void setUnderwayItemAudioDowned(ASDownBean data){
        //重新更新数据
        underwayAlist = ASDBHelper.getInstance().getAllMusicLoader();
        // Called from UnderwayAAdapter.getView when a row renders with state 4. Reloading from the
        // loader table, rather than removing one item, lets every row that has left that table
        // disappear at once; the data argument is not read.
        underwayAAdapter.updateDataList(underwayAlist);
        dataLayout.setVisibility(underwayAlist.size() > 0 ? View.GONE : View.VISIBLE);
        dataText.setText("暂无音频下载");
    }

    //删除已下载状态的条目
    private void setAlreadItemDelete(ASDownBean data){
        // Confirmation for deleting one finished scripture.
        delectDialog.setMessage("确定删除此经文？");
        delectDialog.setCloseButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        delectDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog closes first. The book and its chapters then leave the database, its
                // bookmark is deleted and its start and end marks, keyed by file_name, are set to
                // 0, and the file at local_path is removed before the row leaves alreadSlist.
                dialog.dismiss();
                //删除数据，更新UI
                ASDBHelper.getInstance().deleteBookWithChapters(data);
                ASBookHelper.getInstance().deleteBookMark(data.file_name);
                ASBookHelper.getInstance().setBookmarkStart(data.file_name,0);
                ASBookHelper.getInstance().setBookmarkEnd(data.file_name,0);
                File file = new File(data.local_path);
                if(file.exists()) file.delete();
                alreadSlist.remove(data);
                alreadSAdapter.updateListData(alreadSlist);
                dataLayout.setVisibility(alreadSlist.size() > 0 ? View.GONE : View.VISIBLE);
                dataText.setText("暂无已下载");
            }
        });
        delectDialog.show();
    }
    //删除正在下载状态的条目
    private void setUnderwayItemDelete(final ASDownBean data){
        // Confirmation for deleting one in-progress scripture.
        delectDialog.setMessage("确定删除此经文？");
        delectDialog.setCloseButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        delectDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //删除数据，更新UI
                scripDownManager.delete(data);
                ASDBHelper.getInstance().deleteBookWithChapters(data);
                ASBookHelper.getInstance().deleteBookMark(data.file_name);
                ASDBHelper.getInstance().deleteLoaderBook(data);
                underwaySlist.remove(data);
                underwaySdapter.updateDataList(underwaySlist);
                dataLayout.setVisibility(underwaySlist.size() > 0 ? View.GONE : View.VISIBLE);
                dataText.setText("暂无经文下载");
                dialog.dismiss();
            }
        });
        delectDialog.show();
    }
    //处理正在状态的下载完成的条目
    private void setUnderwayItemDowned(ASDownBean data){
        //重新更新数据
        underwaySlist = ASDBHelper.getInstance().getAllLoaderBook();
        // Scripture counterpart of setUnderwayItemAudioDowned, reached from
        // UnderwaySAdapter.getView on state 4; the list comes again from the loader table and data
        // is not read.
        underwaySdapter.updateDataList(underwaySlist);
        dataLayout.setVisibility(underwaySlist.size() > 0 ? View.GONE : View.VISIBLE);
        dataText.setText("暂无经文下载");
    }

    /**
     * Pairs with registerReceiver in onCreate so progress broadcasts stop reaching this activity
     * once it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(loaderReceiver != null){
            //取消监听
            unregisterReceiver(loaderReceiver);
        }
    }

    //----------------------已下载音频适配器----------------------//
    class AlreadAAdapter extends BaseAdapter{
        /**
         * Finished-audio adapter; it caches row views in a ViewHolder stored in the row's tag, so
         * recycled rows skip the findViewById calls.
         */
        Context context = null ;
        List<ASDownBean> datalist = null ;
        public AlreadAAdapter(Context context,List<ASDownBean> datalist){
            this.context = context ;
            this.datalist = datalist ;
        }
        /**
         * Replaces the held list reference rather than copying it, then asks the ListView to
         * redraw.
         */
        public void updateListData(List<ASDownBean> datalist){
            this.datalist = datalist ;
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
            // Row ids are simply positions.
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null ;
            View itemView = convertView ;
            if(itemView == null){
                holder = new ViewHolder() ;
                itemView = LayoutInflater.from(context).inflate(R.layout.item_myloader_alread_audio,null);
                holder.nameText = itemView.findViewById(R.id.nameText) ;
                holder.timesText = itemView.findViewById(R.id.timesText) ;
                holder.numText = itemView.findViewById(R.id.numText) ;
                holder.deleteImage = itemView.findViewById(R.id.deleteImage) ;
                itemView.setTag(holder);
            }else{
                holder = (ViewHolder)itemView.getTag();
            }
            ASDownBean item = datalist.get(position);
            holder.nameText.setText(item.file_name);
            holder.timesText.setText("时长: "+item.time_str);
            holder.numText.setText(item.play_num);
            //删除
            holder.deleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setAlreadItemAudioDelete(item);
                }
            });

            return itemView;
        }
        class ViewHolder{
            TextView nameText ;
            TextView timesText ;
            TextView numText ;
            ImageView deleteImage ;
        }
    }
    //----------------------已下载经文适配器----------------------//
    class AlreadSAdapter extends BaseAdapter{
        /**
         * Finished-scripture adapter; it looks up its child views on every getView call instead of
         * caching them.
         */
        LayoutInflater inflater = null ;
        List<ASDownBean> datalist = null ;
        public AlreadSAdapter(LayoutInflater inflater , List<ASDownBean> datalist){
            this.inflater = inflater ;
            this.datalist = datalist ;
        }
        public void updateListData(List<ASDownBean> datalist){
            this.datalist = datalist ;
            notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            return datalist.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView ;
            if(itemView == null){
                itemView = inflater.inflate(R.layout.item_myloader_alread_scripture,null);
            }
            ImageView coverImage = itemView.findViewById(R.id.coverImage) ;
            TextView titleText = itemView.findViewById(R.id.titleText) ;
            TextView contentText = itemView.findViewById(R.id.contentText) ;
            TextView anchorText = itemView.findViewById(R.id.anchorText) ;
            ImageView deleteImage = itemView.findViewById(R.id.deleteImage) ;
            final ASDownBean item = datalist.get(position);

            // The cover comes from file_cover through TCUtils, with the scripture placeholder
            // drawable as fallback.
            TCUtils.showSquarepicWithUrl(MyLoaderPage.this,coverImage,item.file_cover,R.drawable.image_default_scripture_loader);
            titleText.setText(item.file_name);
            contentText.setText(item.file_introduction);
            anchorText.setText(item.file_anchor);

            //删除
            deleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setAlreadItemDelete(item);
                }
            });

            return itemView;
        }
    }

    //----------------------正在下载音频适配器----------------------//
    private class UnderwayAAdapter extends BaseAdapter{
        /**
         * In-progress audio adapter; besides full redraws it supports per-row updates driven by
         * the broadcast receiver.
         */
        LayoutInflater inflater ;
        List<ASDownBean> datalist ;
        public UnderwayAAdapter(LayoutInflater inflater ,List<ASDownBean> datalist){
            this.inflater = inflater ;
            this.datalist = datalist ;
        }
        public void updateDataList(List<ASDownBean> datalist){
            this.datalist = datalist ;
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
        /**
         * Binds one in-progress audio row: texts, a progress bar that never moves backward for the
         * same file, a status label derived from downloadState, a tap handler on that label and a
         * delete handler.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView ;
            if(itemView == null){
                itemView = inflater.inflate(R.layout.item_myloader_underway_audio,null);
            }
            TextView titleText = itemView.findViewById(R.id.titleText);
            TextView popNum = itemView.findViewById(R.id.popNum);
            TextView timeText = itemView.findViewById(R.id.timeText);
            ImageView deleteImage = itemView.findViewById(R.id.deleteImage);
            //下载状态
            final TextView loaderText = itemView.findViewById(R.id.loaderText);
            ProgressBar progressBar = itemView.findViewById(R.id.progressBar);
            TextView progressText = itemView.findViewById(R.id.progressText);

            //赋值
            final ASDownBean item = datalist.get(position);
            titleText.setText(item.file_name);
            popNum.setText(item.play_num);
            timeText.setText(item.time_str);
            // The bar's maximum is the file size in bytes, cast to int, and progress is measured
            // in the same unit.
            progressBar.setMax((int)item.file_size);
            //进度只增不减
            boolean sameItem = item.file_id.equals(progressBar.getTag());
            progressBar.setTag(item.file_id);
            int progress = sameItem && progressBar.getProgress() > (int)item.currentSize ? progressBar.getProgress() : (int)item.currentSize ;
            progressBar.setProgress(progress);
            progressText.setText(ASFileUtils.convertFileSize(item.currentSize) + "/" + ASFileUtils.convertFileSize(item.file_size));
            //下载状态
            loaderText.setTextSize(10);
            // Maps downloadState to the label; the label text matters beyond display because the
            // click handler below decides by it.
            switch (item.downloadState){
                case -1 :
                    //点击下载
                    loaderText.setText("点击下载");
                    break;
                case 1 :
                    //等待下载
                    loaderText.setText("等待下载");
                    break;
                case 2 :
                    //正在下载 - 获取的瞬时速度
                    if(sameItem && loaderText.getTag() instanceof Long){
                        loaderText.setText(ASFileUtils.convertFileSize(item.currentSize - (long)loaderText.getTag()) + "/s");
                    }
                    //记录本次大小，用于计算速度
                    loaderText.setTag(item.currentSize);
                    loaderText.setTextSize(6);
                    break;
                case 3 :
                    //继续下载
                    loaderText.setText("继续下载");
                    break;
                case 4 :
                    //下载完成
                    loaderText.setText("下载完毕");
                    //数据刷新
                    setUnderwayItemAudioDowned(item);
                    break;
                case 5 :
                    //下载错误
                    loaderText.setText("下载错误");
                    break;
                case 6 :
                    //连接中
                    loaderText.setText("连接中");
                    break;
                default:
                    break;
            }
            // Uses the 1500 ms debounce shared with statusAText. The handler clears its own
            // listener, which getView sets again on the next render, and acts on the label it
            // shows: the two download and resume labels send state -1, the connecting, finished,
            // error and waiting labels do nothing, and any other text, such as the speed shown in
            // state 2, sends state 1.
            loaderText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //点击更新状态
                    if (currentTime == 0 || System.currentTimeMillis() - currentTime > 1500) {
                        currentTime = System.currentTimeMillis();
                        if(v instanceof TextView){
                            ((TextView)v).setOnClickListener(null);
                            switch (((TextView)v).getText().toString()){
                                case "连接中" :
                                case "下载完毕" :
                                case "下载错误" :
                                case "等待下载" :
                                    break;
                                case "继续下载" :
                                case "点击下载" :
                                    //继续下载
                                    item.downloadState = -1;
                                    item.isLoader = true;
                                    //下载
                                    mDownloadManager.down(item);
                                    break;
                                default:
                                    //暂停下载
                                    item.downloadState = 1;
                                    item.isLoader = true;
                                    //暂停
                                    mDownloadManager.down(item);
                                    break;
                            }
                        }
                    }
                }
            });

            deleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setUnderwayItemAudioDelete(item);
                }
            });
            return itemView;
        }

        /**
         * Copies progress, size and state into the list entry at position only when its file_id
         * matches the broadcast bean's.
         */
        public void updateSingleRow(ASDownBean bean , int position){
            ASDownBean downBean = datalist.get(position);
            if(bean.file_id.equals(downBean.file_id)){
                //更新源数据
                downBean.currentSize = bean.currentSize ;
                downBean.file_size = bean.file_size ;
                downBean.downloadState = bean.downloadState ;
            }
        }
        /**
         * Redraws one row in place: position minus the first visible position gives the child
         * index. When the row is off screen, getChildAt returns null and getView builds a detached
         * row, so nothing on screen changes.
         */
        private void updateSingleRow(ListView listView , int position){
            if(listView != null){
                View view = listView.getChildAt(position - listView.getFirstVisiblePosition());
                getView(position,view,listView);
            }
        }
    }

    //----------------------正在下载经文适配器----------------------//
    private class UnderwaySAdapter extends BaseAdapter{
        /**
         * In-progress scripture adapter; unlike the audio one it has no per-row label click and no
         * speed display, and it is redrawn only as a whole.
         */
        LayoutInflater inflater = null ;
        List<ASDownBean> datalist ;
        public UnderwaySAdapter(LayoutInflater inflater , List<ASDownBean> datalist){
            this.inflater = inflater ;
            this.datalist = datalist ;
        }
        public void updateDataList(List<ASDownBean> datalist){
            this.datalist = datalist ;
            notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            return datalist.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView ;
            if(itemView == null){
                itemView = inflater.inflate(R.layout.item_myloader_underway_scripture,null);
            }
            ImageView coverImage = itemView.findViewById(R.id.coverImage);
            TextView titleText = itemView.findViewById(R.id.titleText);
            TextView contentText = itemView.findViewById(R.id.contentText);
            TextView anchorText = itemView.findViewById(R.id.anchorText);
            //下载状态
            TextView loaderText = itemView.findViewById(R.id.loaderText);
            ProgressBar progressBar = itemView.findViewById(R.id.progressBar);
            TextView progressText = itemView.findViewById(R.id.progressText);
            ImageView deleteImage = itemView.findViewById(R.id.deleteImage);
            final ASDownBean item = datalist.get(position);

            //封面图
            TCUtils.showSquarepicWithUrl(MyLoaderPage.this,coverImage,item.file_cover,R.drawable.image_default_scripture_loader);
            titleText.setText(item.file_name);
            contentText.setText(item.file_introduction);
            anchorText.setText(item.file_anchor);

            // Same bytes-based progress rule as the audio adapter: progress never goes backward
            // while the row keeps showing the same file_id.
            progressBar.setMax((int)item.file_size);
            //进度只增不减
            boolean sameItem = item.file_id.equals(progressBar.getTag());
            progressBar.setTag(item.file_id);
            int progress = sameItem && progressBar.getProgress() > (int)item.currentSize ? progressBar.getProgress() : (int)item.currentSize ;
            progressBar.setProgress(progress);
            progressText.setText(ASFileUtils.convertFileSize(item.currentSize) + "/" + ASFileUtils.convertFileSize(item.file_size));
            //下载状态
            switch (item.downloadState){
                case -1 :
                    //点击下载
                    loaderText.setText("点击下载");
                    break;
                case 1 :
                    //等待下载
                    loaderText.setText("等待下载");
                    break;
                case 2 :
                    //正在下载
                    loaderText.setText("正在下载");
                    break;
                case 3 :
                    //继续下载
                    loaderText.setText("继续下载");
                    break;
                // State 4 reloads underwaySlist from the loader table through
                // setUnderwayItemDowned, dropping finished books from the list.
                case 4 :
                    //下载完成
                    loaderText.setText("下载完毕");
                    //数据刷新
                    setUnderwayItemDowned(item);
                    break;
                case 5 :
                    //下载错误
                    loaderText.setText("下载错误");
                    break;
                case 6 :
                    //连接中
                    loaderText.setText("连接中");
                    break;
                default:
                    break;
            }
            //删除
            deleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setUnderwayItemDelete(item);
                }
            });
            return itemView;
        }
    }

    /**
     * Applies progress broadcasts. The bean in the extra carries file_type: 1 updates matching
     * audio rows one at a time without a full redraw, 2 updates matching scripture items and
     * redraws the whole scripture list. Other types are ignored.
     */
    class LoaderBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("ASDOWN_ITEM_UPDATE")){
                ASDownBean bean = (ASDownBean) intent.getSerializableExtra("ITEM_BEAN");
                if(bean.file_type == 1){
                    //音频
                    for(int i= 0 ; i< underwayAlist.size(); i++){
                        ASDownBean item = underwayAlist.get(i) ;
                        if(item.file_id.equals(bean.file_id)){
                            //更新数据
                            if(bean.downloadState == ASDownState.STATE_DOWNLOADED){
                                item.local_path = bean.local_path ;
                            }
                            item.currentSize = bean.currentSize ;
                            item.file_size = bean.file_size ;
                            item.downloadState = bean.downloadState ;
                            //更新单条数据
                            underwayAAdapter.updateSingleRow(bean,i);
                            //更新视图
                            underwayAAdapter.updateSingleRow(underwayAListview,i);
                        }
                    }
                }
                if(bean.file_type == 2){
                    //经文
                    for(ASDownBean item : underwaySlist){
                        if(item.file_id.equals(bean.file_id)){
                            item.currentSize = bean.currentSize ;
                            item.file_size = bean.file_size ;
                            item.downloadState = bean.downloadState ;
                        }
                    }
                    LogUtils.e("MyLoader","currentSize: " + (bean.currentSize )) ;
                    // The same list is passed back, which serves only to trigger
                    // notifyDataSetChanged after the in-place edits.
                    underwaySdapter.updateDataList(underwaySlist);
                }
            }
        }
    }

    ///------------------- 经文拉取接口 -----------------///
    private long mLastClickTime = 0 ;
    /**
     * Opens a finished scripture in DetailsScriptureReadPage. Offline, it sets is_loader to 1,
     * fills a missing book_encoding via ASBookHelper.getEncoding and opens the reader at once.
     * Online, it posts userid and jingwen_id and leaves the rest to onEnshrineResult.
     */
    public void getScriptureData(final ASDownBean data){
        if(!RegHelper.isNetwork(this)){
            data.is_loader = 1 ;
            //如果没有网络 读取本地编码存储
            if(data.book_encoding == null || TextUtils.isEmpty(data.book_encoding)){
                //本地取编码
                data.book_encoding = ASBookHelper.getEncoding(data) ;
            }
            //直接访问
            Intent bookIntent = new Intent(MyLoaderPage.this, DetailsScriptureReadPage.class);
            bookIntent.putExtra("book", data);
            startActivity(bookIntent);
            return ;
        }
        // mLastClickTime is stamped on every online call, throttled ones included, so repeated
        // taps keep pushing the 3000 ms window back: after a first request, taps every 2000 ms
        // never send another. The offline path returns before the stamp.
        if(0 == mLastClickTime || System.currentTimeMillis() - mLastClickTime > 3000) {
            loadDialog.show();
            //请求接口
            UserData userData = ((App) getApplication()).getUserData();
            JSONObject jsonObject = new JSONObject();
            try {
                // A missing UserData sends an empty userid instead of skipping the request.
                jsonObject.put("userid", (userData == null ? "" : userData.getUserid()));
                jsonObject.put("jingwen_id", data.file_id) ;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Both outcomes go to onEnshrineResult with the bean; failures arrive with a null
            // body.
            HttpRequest.getInstance().executePost(true, "/api.php?c=XiuxingAJ&a=getJingwen", jsonObject, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int statusCode, String statusMsg, String jsonStr) {
                    //请求结果
                    onEnshrineResult(statusCode, statusMsg, jsonStr,data);
                }
                @Override
                public void onHttpFail(int failCode, String failMsg) {
                    onEnshrineResult(failCode, failMsg,null,data);
                }
            });
        }
        mLastClickTime = System.currentTimeMillis() ;
    }
    /**
     * Status 0 means success. Its body is parsed, but of the fields read only is_collect is kept.
     * A parse exception turns the call into a failure with code -1, so the bean is not opened.
     */
    public void onEnshrineResult(int statusCode, String statusMsg,String jsonStr,ASDownBean bean){
        loadDialog.dismiss();
        int is_collect = 0 ;
        if(statusCode == 0) {
            try {
                //解析数据
                if (!TextUtils.isEmpty(jsonStr)) {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    RegHelper.getJSONString(jsonObject, "jingwen_id");
                    RegHelper.getJSONString(jsonObject, "people_name");
                    RegHelper.getJSONString(jsonObject, "people_picurl");
                    RegHelper.getJSONString(jsonObject,"jingwen_name");
                    RegHelper.getJSONString(jsonObject,"jingwen_url");
                    RegHelper.getJSONString(jsonObject,"create_time");
                    is_collect = RegHelper.getJSONInt(jsonObject,"is_collect");
                }
            } catch (Exception e) {
                statusCode = -1 ;
                // The message depends on whether a body arrived: network_exception for a null
                // body, json_exception otherwise.
                statusMsg = getResources().getString(jsonStr == null ? R.string.network_exception : R.string.json_exception);
                is_collect = 0 ;
                e.printStackTrace();
            }
        }
        // On success the bean is marked is_loader 1, takes is_collect, gets its encoding from the
        // local file if none is set, and is passed to the reader.
        if(statusCode == 0){
            //成功
            bean.is_loader = 1 ;
            bean.is_collect = is_collect ;
            //读取本地编码
            if(bean.book_encoding == null || TextUtils.isEmpty(bean.book_encoding)){
                //本地取编码
                bean.book_encoding = ASBookHelper.getEncoding(bean) ;
            }
            //直接访问
            Intent bookIntent = new Intent(MyLoaderPage.this, DetailsScriptureReadPage.class);
            bookIntent.putExtra("book", bean);
            startActivity(bookIntent);
        }else{
            // Status 2 clears the stored user and opens LoginPage; every failure, that one
            // included, also shows statusMsg as a short toast.
            if(statusCode == 2){
                //token失效 重新登录
                ((App)getApplication()).setUserData(null);
                startActivity(new Intent(this, LoginPage.class));
            }
            Toast.makeText(this, statusMsg, Toast.LENGTH_SHORT).show();
        }

    }

}
