/*
 * Hosts the app's main screen: a bottom menu whose tabs swap fragments inside one container, plus
 * the background work started with it. On creation it registers a receiver for the app's internal
 * broadcasts, starts the city, gift list and gift package loaders, checks for a newer app version,
 * and routes any deep link or push payload in the launching intent. Gift animation files missing
 * locally are fetched through DLManager, and their paths are written back into the saved gift
 * list. Time spent on each tab and a tick counter are reported to CensusLoader. Live features are
 * reached through a permission check, then a server query for the user's last live session.
 */
package com.tellaro.buddhas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import cn.aigestudio.downloader.bizs.DLManager;
import cn.aigestudio.downloader.interfaces.SimpleDListener;
import cn.jpush.android.api.JPluginPlatformInterface;
import cn.jpush.android.api.JPushInterface;

import com.cjt2325.cameralibrary.util.CheckPermission;
import com.tellaro.buddhas.dialog.AppUpdateDialog;
import com.tellaro.buddhas.dialog.CurrencyDialog;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.dialog.ProgressDialog;
import com.tellaro.buddhas.dialog.StandardNoticeDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.pages.AlertDialogPage;
import com.tellaro.buddhas.pages.FragmentFifthView;
import com.tellaro.buddhas.pages.FragmentFirstView;
import com.tellaro.buddhas.pages.FragmentFourthView1;
import com.tellaro.buddhas.pages.FragmentMoreView;
import com.tellaro.buddhas.pages.FragmentYouZanShopView;
import com.tellaro.buddhas.pages.HomeAnchorPage;
import com.tellaro.buddhas.pages.LoginPage;
import com.tellaro.buddhas.pages.VenerateBuddhasPage;
import com.tellaro.buddhas.pages.VoucherCenterPage;
import com.tellaro.buddhas.pages.WebViewPage;
import com.tellaro.buddhas.pages.WithRecordPage;
import com.tellaro.buddhas.tencent.LivePlayerActivity;
import com.tellaro.buddhas.tencent.LivePublishActivity;
import com.tellaro.buddhas.tencent.LivesEquipmentActivity;
import com.tellaro.buddhas.tools.AppLoader;
import com.tellaro.buddhas.tools.CensusLoader;
import com.tellaro.buddhas.tools.CityListLoader;
import com.tellaro.buddhas.tools.CityObject;
import com.tellaro.buddhas.tools.ConvertUtil;
import com.tellaro.buddhas.tools.GiftChildData;
import com.tellaro.buddhas.tools.GiftGroupData;
import com.tellaro.buddhas.tools.GiftListLoader;
import com.tellaro.buddhas.utils.MusicUtils;
import com.tellaro.buddhas.tools.GiftPackageLoader;
import com.tellaro.buddhas.tools.GiftThirdData;
import com.tellaro.buddhas.tools.TimeHelper;
import com.tellaro.buddhas.tools.TimerHelper;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.InstallUtils;
import com.tellaro.buddhas.utils.PictureUtil;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.utils.StringUtils;
import com.tellaro.buddhas.utils.ToastUtils;
import com.tellaro.common.LogUtils;
import com.umeng.socialize.UMShareAPI;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class MainActivity extends BaseActivity  implements AppLoader.OnLoaderListener{


    /**
     * Message codes posted to UIHandler by the gift download callbacks; each one maps to a toast
     * in handleMessage.
     */
    public final static int FINISH_TO_DOWNLOAD=0X0;

    public final static int FAILED_TO_DOWNLOAD=0X1;

    public final static int NETWORK_ERROR=0X2;

    public final static int ERROR_REPEAT_URL=0X3;

    /**
     * Created only when the user accepts an update in the version dialog; onDestroy cancels its
     * task if it exists.
     */
    AppLoader apploader;

    ProgressDialog uiProgress;

    /**
     * Maps each bottom menu view to the fragment it shows. The menu_third entry holds null, so
     * setSelected returns early for that view and leaves the content unchanged.
     */
    HashMap<View, BaseFragment> children=null;

    CityListLoader cityLoader=new CityListLoader(this);

    /**
     * Tick counter for census slot 2; the timer raises it, saves it on each tick, and onDestroy
     * sets it back to zero.
     */
    BaseBroadcastReceiver mReceiver=null;

    TimerHelper mBroadcastHelper=null;

    int startApp=0;

    private static final String TAG="MainActivity";

    private static final int REQUEST_LOGIN=1;

    Disposable mDisposable;

    GiftListLoader giftLoader=new GiftListLoader(this);

    /**
     * Built in onCreate with the App instance; the null check in onPause covers the time before
     * that.
     */
    GiftPackageLoader packLoader=null;

    ImageView pushImage=null;

    LoadingDialog loadDialog=null;

    StandardNoticeDialog standardNoticeDialog=null;

    CurrencyDialog currencyDialog=null;

    FrameLayout menuFirstLayout=null;

    FrameLayout menuSecondLayout=null;

    FrameLayout menuThird=null;

    FrameLayout menuFourthLayout=null;

    FrameLayout menuFifthLayout=null;

    /**
     * The menu view whose fragment is showing; it stays null until the first setSelected call in
     * setChildren.
     */
    private View CurrentView=null;

    /**
     * Time of the last accepted tap on pushImage, used to ignore taps that come within 1000 ms of
     * it.
     */
    long lastClick;

    /**
     * Start times in milliseconds for the census timing of three tabs; zero means no timing is
     * running. setMenuCensusData and onKeyDown read them.
     */
    long templeTimes=0;

    long faxianTimes=0;

    long xiuxingTimes=0;
    
    /**
     * Set in onComplete; onActivityResult calls install on it again when the UNKNOWN_CODE request
     * returns.
     */
    private InstallUtils mInstallUtil;


    /**
     * Receives this activity's onStart, onStop and some onActivityResult calls, as the JPush
     * platform plugin expects.
     */
    private JPluginPlatformInterface pHuaweiPushInterface;

    /**
     *    onCreate *********************************************************************************
     * @param savedInstanceState
     */
     @Override
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.activity_main);
         final App appDefault=(App) getApplication();
         // The receiver is registered before the loaders start and before any intent is routed, so
         // broadcasts sent while they run are not lost. RECEIVER_NOT_EXPORTED restricts it to
         // broadcasts from within the app.
         mReceiver = new BaseBroadcastReceiver();
         IntentFilter intentFilter = new IntentFilter();
         intentFilter.addAction(App.MESSAGE_PAGESDATA_CHANGED);
         intentFilter.addAction(App.MESSAGE_JPUSH_RECEIVE);
		 intentFilter.addAction(App.MESSAGE_JPUSH_DIALOG);
         intentFilter.addAction(App.MESSAGE_JPUSH_NOTIFICATION);
         intentFilter.addAction(Intent.ACTION_SCREEN_ON);
         intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
         intentFilter.addAction(Intent.ACTION_USER_PRESENT);
         intentFilter.addAction(App.MESSAGE_TOKEN_CHANGED);
         intentFilter.addAction(App.MESSAGE_UDERDATA_CHANGED);
         intentFilter.addAction(App.MESSAGE_UPDATE_LIVE_DATA);
         ContextCompat.registerReceiver(this, mReceiver, intentFilter,
                 ContextCompat.RECEIVER_NOT_EXPORTED);    //注册
         MusicUtils.getIntance().registerMyReceiver(this);

         // The progress dialog's cancel button stops the app update download and dismisses the
         // dialog. The dialog is only shown after apploader has been created in the update dialog
         // handler.
         uiProgress=new ProgressDialog(this);
         uiProgress.setCancleButton("取消下载", new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int arg1) {
                 apploader.cancleTask();
                 dialog.dismiss();
             }
         });

         // A new gift list is saved along with its version, then passed to setGiftLoader with
         // isSave true, so finished animation downloads write their local paths back into that
         // list.
         giftLoader.startGiftDownload();
         giftLoader.setOnGiftListener(new GiftListLoader.OnGiftListListener() {
             @Override
             public void onGiftListener(String version,List<GiftGroupData> giflist) {
                 appDefault.saveGiftListData(version,giflist);
                 setGiftLoader(true,appDefault,giflist);
             }
         });

         // The city loader only stores the version and the two city lists it returns in App.
         cityLoader.startCityDownload();
         cityLoader.setOnCityListener(new CityListLoader.OnCityListListener() {
             @Override
             public void onCityListener(String version, List<CityObject> data, List<CityObject> datal) {
                 appDefault.saveCityListData(version,data,datal);
             }
         })  ;

         // Package gifts go through setGiftLoader with isSave false: their animation files are
         // downloaded, but no paths are written back or saved.
         packLoader=new GiftPackageLoader(this,appDefault);
         packLoader.startPackDownload();
         packLoader.setOnGiftPackageListener(new GiftPackageLoader.OnGiftPackageListener() {
             @Override
             public void onPackageListener(List<GiftGroupData> giftlist) {
                 setGiftLoader(false,appDefault,giftlist);
             }
         });

         loadDialog=new LoadingDialog(this);

         pushImage=(ImageView)this.findViewById(R.id.pushImage);

         menuFirstLayout=(FrameLayout)this.findViewById(R.id.menu_first_layout);
         menuSecondLayout=(FrameLayout)this.findViewById(R.id.menu_second_layout);

         menuThird=(FrameLayout)this.findViewById(R.id.menu_third);
         
         menuFourthLayout=(FrameLayout)this.findViewById(R.id.menu_fourth_layout);
         menuFifthLayout=(FrameLayout)this.findViewById(R.id.menu_fifth_layout);

         // Resets the App flags that other code reads: not live, main view running, screen on.
         appDefault.setUserLive(false);
         appDefault.setAppRuningView(true);
         appDefault.setScreenStatu(true);

         // The live publishing button is visible only to a signed-in user whose usertype is 10 or
         // 11. setSelected and the receiver repeat this check.
         UserData mUserData=appDefault.getUserData();
         pushImage.setVisibility(mUserData != null && (mUserData.getUsertype() == 10
                 || mUserData.getUsertype() == 11)
                 ?View.VISIBLE:View.GONE);

         // The version check runs only when getFirstStart returns false. Its callback also sets
         // whether the fourth menu layout is visible.
         if(!appDefault.getFirstStart()){
             updateAppVersion();
         }

         // setChildren has to run before the intent routing below, because a push payload with
         // topage 4 calls setSelected, which needs children. setSelected also uses pushImage,
         // which is looked up above.
         setChildren();

         setWebStartApp(this.getIntent());

         Bundle bundle =this.getIntent().getExtras();
         // JPush payloads in the launching intent's extras are handled the same way as the
         // MESSAGE_JPUSH_NOTIFICATION broadcast.
         showImDialog(bundle);

         String id = JPushInterface.getRegistrationID(this);
         LogUtils.e("RegistrationID", id);

         pHuaweiPushInterface = new JPluginPlatformInterface(getApplicationContext());

         // Reports the tick count saved by the previous run, then counts up again from zero. The
         // timer overwrites census slot 2 with startApp on each tick.
         CensusLoader.getInstance().setAppStartCensusData(2,appDefault.getCensusData(2));
         mBroadcastHelper=new TimerHelper(1000 , 1000, new TimerHelper.TimerProcessor() {
             @Override
             public void process() {
                 startApp++;
                 appDefault.saveCensusData(2,startApp);
             }
         });
         mBroadcastHelper.startTimer();

         // A signed-out tap opens LoginPage. Otherwise, once the 1000 ms debounce passes, the live
         // permissions are checked, and then the last live session is queried.
         pushImage.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 if(appDefault.getUserData()==null){
                     Intent intent=new Intent(MainActivity.this,LoginPage.class);
                     MainActivity.this.startActivity(intent);
                     return;
                 }

                 AppUtils.onUmengEvent(MainActivity.this,"my_application_anchor");
                 // lastClick is zero on the first tap, so that tap is always accepted. For
                 // example, a tap at 5000 ms followed by one at 5600 ms ignores the second,
                 // because 600 is not above 1000.
                 if (0==lastClick || System.currentTimeMillis() - lastClick>1000) {
                     lastClick = System.currentTimeMillis();

                     checkLivePermissions(new OnLivePermissionsResult() {
                         @Override
                         public void onPermissionsGranted() {
                             checkLastLiveStatu();
                         }
                     });
                 }
             }
         });


     }

    @Override
    protected void onResume() {
         super.onResume();
        // Returning to the activity refreshes only the menu_more fragment, and only when it is the
        // one showing.
        if(CurrentView!=null){
            if(findViewById(R.id.menu_more)==CurrentView &&
                 children.get(CurrentView)!=null){
                 children.get(CurrentView).refreshVisibleFragment();
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // All three loaders are paused when the activity pauses.
        cityLoader.pauseCityDownload();
        giftLoader.pauseGiftDownload();
        if(packLoader!=null){
            packLoader.pausePackDownload();
        }


    }

    /**
     *  onDestroy *******************************************************************************
     */
     @Override
     protected void onDestroy() {
         super.onDestroy();
         // Tears down in this order: unregister the receiver, dispose the pending version request,
         // cancel any app download, stop the tick timer, unbind the music receiver, reset the
         // counter, and dismiss the live status dialogs.
         if(mReceiver!=null)
         unregisterReceiver(mReceiver);
         if(mDisposable!=null){
             mDisposable.dispose();
         }
         if(apploader!=null){
            apploader.cancleTask();
         }
         mBroadcastHelper.stopTimer();
         MusicUtils.getIntance().unbindMyReceiver();
         startApp=0;

         AppUtils.dismissDialog(standardNoticeDialog);
         AppUtils.dismissDialog(currencyDialog);

     }

    @Override
    public void onStart() {
        super.onStart();

        // The push plugin is told about onStart and onStop so it can track this activity's visible
        // state.
        pHuaweiPushInterface.onStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        pHuaweiPushInterface.onStop(this);
    }

    /**
     *    onReceiveAppExit ************************************************************************
     */
    @Override
    public void onReceiveAppExit() {
        super.onReceiveAppExit();
        final App appDefault=(App) getApplication();
        // confirmDialog comes from BaseActivity. It is shown only when it is not already showing
        // and a user is signed in, so repeated exit notices open one dialog. Both buttons clear
        // the stored user; the positive one also opens LoginPage.
        if(!confirmDialog.isShowing()){
            if(appDefault.getUserData()!=null) {
                confirmDialog.setMessage("您的帐号已在其它设备登录");
                confirmDialog.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                        appDefault.setUserData(null);
                    }
                });
                confirmDialog.setPositiveButton("重新登录", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                        appDefault.setUserData(null);
                        Intent intent = new Intent(MainActivity.this, LoginPage.class);
                        MainActivity.this.startActivity(intent);
                    }
                });
                confirmDialog.show();
            }
        }
    }

    /**
     * setWebStartApp ***************************************************************************
     * @param it
     */
    private void setWebStartApp(Intent it){

        // Routes a deep link by its host. personHome opens the anchor's home page; tapeInfo and
        // initInfo open the same page with a live id and startType 1 or 2. The query key is read
        // as ancthorid. Ids that convertToInt cannot parse become 0, and an intent without data
        // does nothing.
        it.getScheme();
        Uri uri = it.getData();
        if(uri != null){
            String host = uri.getHost();
            if(host.equals("personHome")){
                String anchorId = uri.getQueryParameter("ancthorid");
                Intent intent=new Intent(this,HomeAnchorPage.class);
                intent.putExtra("serverUserId", ConvertUtil.convertToInt(anchorId,0));
                this.startActivity(intent);
            }else if(host.equals("tapeInfo")){
                String file_id = uri.getQueryParameter("file_id");
                String liveid = uri.getQueryParameter("liveid");
                String anchorId = uri.getQueryParameter("ancthorid");
                Intent intent=new Intent(this, HomeAnchorPage.class);
                intent.putExtra("serverUserId",ConvertUtil.convertToInt(anchorId,0));
                intent.putExtra("liveid",ConvertUtil.convertToInt(liveid,0));
                intent.putExtra("file_id",file_id);
                intent.putExtra("startType",1);
                this.startActivity(intent);
            }else if(host.equals("initInfo")){
                String liveid = uri.getQueryParameter("liveid");
                String groupId = uri.getQueryParameter("groupid");
                String anchorId = uri.getQueryParameter("ancthorid");
                Intent intent=new Intent(this, HomeAnchorPage.class);
                intent.putExtra("serverUserId",ConvertUtil.convertToInt(anchorId,0));
                intent.putExtra("liveid",ConvertUtil.convertToInt(liveid,0));
                intent.putExtra("groupid",groupId);
                intent.putExtra("startType",2);
                this.startActivity(intent);
            }
        }
    }

    /**
     * setGiftLoader ***************************************************************************
     * @param isSave
     * @param ap
     */
    private void setGiftLoader(boolean isSave,App ap,List<GiftGroupData> giflist) {

        // UIHandler takes the looper of the thread that calls this method, so its toasts run on
        // that thread. The callers here are onCreate, a gift loader listener, and the broadcast
        // receiver.
        Handler handler = new UIHandler();

        // With no network this shows a toast and downloads nothing, and the list is left as it is.
        if(!RegHelper.isNetwork(MainActivity.this)){
            doToast("Network error onClick");
            return ;
        }

        // An item is downloaded only when is_online is 2 and at least one of its two local paths
        // is empty. For corner_mark 2 the items checked are the entries in liansonglist, not the
        // child itself.
        for (GiftGroupData gro:giflist) {

            for (GiftChildData giftChild: gro.childlist) {
                if( giftChild.corner_mark==2 ){
                    for (GiftThirdData giftThird : giftChild.liansonglist) {
                        if (giftThird.is_online == 2) {
                            if (TextUtils.isEmpty(giftThird.animate_file_path)
                                    || TextUtils.isEmpty(giftThird.animate_file_h_path)) {
                                // Both variants are requested: flag 0 uses animate_file and flag 1
                                // uses animate_file_h. If one path already exists, that file is
                                // fetched again, but under the same name.
                                startDownloadGift(0, ap, handler, giflist, giftChild,giftThird,isSave);
                                startDownloadGift(1, ap, handler, giflist, giftChild,giftThird,isSave);
                            }
                        }
                    }
                }else{
                    if(giftChild.is_online==2) {
                        if (TextUtils.isEmpty(giftChild.animate_file_path)
                                || TextUtils.isEmpty(giftChild.animate_file_h_path)) {
                            startDownloadGift(0, ap, handler, giflist, giftChild,null,isSave);
                            startDownloadGift(1, ap, handler, giflist, giftChild,null,isSave);
                        }
                    }
                }
            }
        }
    }

    /**
     * Files currently downloading, keyed by target file name and mapped to their source URL. A
     * request for a name already in the map is skipped, and every download callback that ends a
     * transfer removes its entry.
     */
    private Map<String ,String> downloadingStickers=new ConcurrentHashMap<String ,String >();

    private void loadingStart(String key,String url) {
        downloadingStickers.put(key,url);
    }

    private void loadingEnd(String key) {
        downloadingStickers.remove(key);
    }

    public boolean isLoading(String key) {
        return downloadingStickers.containsKey(key);
    }

    /**
     * startDownloadGift***********************************************************************
     * @param screenFlag
     * @param ap
     * @param giflist
     * @param giftChild
     */
    private void startDownloadGift(final int screenFlag, final App ap, final Handler handler,
              final List<GiftGroupData> giflist, final GiftChildData giftChild,final GiftThirdData gtd
                                   , final  boolean isSave) {
        // screenFlag 1 picks the animate_file_h URL and any other value picks animate_file. The
        // values come from the third-level entry when gtd is given, otherwise from the child.
        String material_url =null;
        if(screenFlag==1){
            material_url= gtd==null?giftChild.animate_file_h:gtd.animate_file_h;
        }else{
            material_url= gtd==null?giftChild.animate_file:gtd.animate_file;
        }
        // The file name is animate_type followed by the MD5 of the URL and ".svga". For example,
        // animate_type 3 and a URL whose MD5 is abc… give "3abc….svga", so identical URLs of the
        // same type share one file and one loading entry.
        String file_name_param=(gtd==null?giftChild.animate_type:gtd.animate_type)
                +RegHelper.md5_string(material_url);
        final String file_name_svga=file_name_param+".svga";
        String fileBase = PictureUtil.getExternalFilesDir(this,"gift");

        // The isLoading check makes a second request for the same file name a no-op while the
        // first is still running.
        if(!this.isLoading(file_name_svga)){
            loadingStart(file_name_svga,material_url);

            DLManager.getInstance(this).dlStart(material_url,fileBase, file_name_svga,
                    new SimpleDListener() {
                @Override
                public void onPrepare() {
                }
                @Override
                public void onStart(String fileName, String realUrl, int fileLength) {

                }
                @Override
                public void onProgress(int progress) {

                }
                @Override
                public void onStop(int progress) {
                    // A stopped download frees its key, so a later setGiftLoader call can request
                    // the file again, and posts the failure toast.
                    loadingEnd(file_name_svga);
                    handler.sendEmptyMessage(FAILED_TO_DOWNLOAD);
                }
                @Override
                public void onFinish(File file) {
                    // With isSave set, the finished path is written into every child in giflist
                    // whose id matches, and for gtd into each liansonglist entry with the same
                    // liansong_id. The list is then saved under the version App already holds.
                    if(isSave) {
                        //更新已下载动画的本地路径
                        for (GiftGroupData gro : giflist) {
                            for (GiftChildData giftChild1 : gro.childlist) {
                                if (giftChild1.id == giftChild.id) {
                                   if(gtd==null ){
                                       if (screenFlag == 1)
                                           giftChild1.animate_file_h_path = file.getAbsolutePath();
                                       else giftChild1.animate_file_path = file.getAbsolutePath();
                                   }else{
                                       for(GiftThirdData gtd1: giftChild1.liansonglist){
                                           if(gtd1.liansong_id==gtd.liansong_id){
                                               if (screenFlag == 1)
                                                   gtd1.animate_file_h_path = file.getAbsolutePath();
                                               else gtd1.animate_file_path = file.getAbsolutePath();
                                           }
                                       }
                                   }
                                }
                            }
                        }
                        ap.saveGiftListData(ap.getGiftVersionData(), giflist);
                    }
                    // The key is freed only after the list has been saved, so a repeat request
                    // made during the save is still skipped.
                    loadingEnd(file_name_svga);
                }

                @Override
                public void onError(int errorCode, String localizedMessage) {
                    loadingEnd(file_name_svga);

                    // Error code 101 posts ERROR_REPEAT_URL, codes 0 and 138 post NETWORK_ERROR,
                    // and any other code posts FAILED_TO_DOWNLOAD; each code gives a different
                    // toast.
                    if(errorCode==101){
                        handler.sendEmptyMessage(ERROR_REPEAT_URL);
                    }else if(errorCode==0 ||errorCode==138 ){
                        handler.sendEmptyMessage(NETWORK_ERROR);
                    }else{
                        handler.sendEmptyMessage(FAILED_TO_DOWNLOAD);
                    }
                }
            });
        }
    }

    /**
     * Turns the download message codes into toasts; any other message code is ignored.
     */
    private class UIHandler extends Handler {
        public void handleMessage(Message aMsg) {
            super.handleMessage(aMsg);
            int flag=aMsg.what;

            if(aMsg.what==MainActivity.FAILED_TO_DOWNLOAD){
                doToast("failed to download sticker");
            }
            if(aMsg.what==MainActivity.NETWORK_ERROR){
                doToast("Network error");
            }
            if(aMsg.what==MainActivity.ERROR_REPEAT_URL){
                doToast("重复的下载地址");
            }
        }
    }

    /**
     * updateAppVersion ***********************************************************************
     */
    private void updateAppVersion() {
        // Sends userid (empty when signed out), phonetype 2 and the current version name. The
        // returned Disposable is kept so onDestroy can cancel the request.
        App appDefault=(App) getApplication();
        UserData userData=appDefault.getUserData();
        JSONObject params = new JSONObject();
        try{
            params.put("userid", userData==null?"":userData.getUserid());
            params.put("phonetype", 2);
            params.put("version", App.getVersionName());
        } catch (Exception e) {
           e.printStackTrace();
        }
        mDisposable= HttpRequest.getInstance().executePost(false,
                "/api.php?c=Appset&a=versionUpdate", params, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String msg,String body) {
                String version_text="";
                String content="";
                String downloadaddress="";
                int type=0;
                int isupdate=-1;
                int hidde_dt=0;
                // Parsing runs only for code 0 with a non-empty body. A parse failure sets code to
                // -1, so no dialog appears, and sets hidde_dt to 0, so the fourth menu stays
                // visible.
                if (code == 0 && !TextUtils.isEmpty(body)) {
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        type=RegHelper.getJSONInt(jsonObject,"type");
                        version_text=RegHelper.getJSONString(jsonObject,"version");
                        downloadaddress=RegHelper.getJSONString(jsonObject,"downloadaddress");
                        isupdate=RegHelper.getJSONInt(jsonObject,"isupdate");
                        content=RegHelper.getJSONString(jsonObject,"content");
                        hidde_dt=RegHelper.getJSONInt(jsonObject,"hidde_dt",0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        code=-1;
                        hidde_dt=0;
                    }
                }
                // The menu visibility is applied before the result is checked, so it is set even
                // when code is not 0 or the body is empty.
                setHomeMenu(hidde_dt);

                if (code == 0) {
                    if(type==0){
                        // Versions are compared as integers after removing the dots. For example,
                        // server "2.1.0" becomes 210 and current "2.0.5" becomes 205; 210 > 205,
                        // so the dialog is offered. A string that does not parse counts as 0.
                        String _version_text = TextUtils.isEmpty(version_text)?"":version_text.replace(".", "");
                        String _currentVersion = App.getVersionName();
                        _currentVersion = TextUtils.isEmpty(_currentVersion)?"":_currentVersion.replace(".", "");
                        boolean isNeedUpDate=StringUtils.str2Int(_version_text, 0)
                                >StringUtils.str2Int(_currentVersion, 0);

                        // The update dialog needs both a download address and a newer version.
                        // isupdate 1 is passed to setUpdate; the dialog's behaviour for that flag
                        // is defined in AppUpdateDialog.
                        if(!TextUtils.isEmpty(downloadaddress)&& isNeedUpDate){
                            final AppUpdateDialog mAppDialog=new AppUpdateDialog(MainActivity.this);
                            mAppDialog.setMessage(content);
                            mAppDialog.setUpdate(isupdate==1);
                            final String url=downloadaddress;
                            mAppDialog.setUpdateNow(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    arg0.dismiss();

                                    // The download starts only after the dialog is dismissed.
                                    // Progress, interruption and completion come back through the
                                    // AppLoader.OnLoaderListener methods below.
                                    apploader=new AppLoader(MainActivity.this,url,MainActivity.this);
                                    apploader.start();
                                    uiProgress.show();
                                }
                            });

                            mAppDialog.show();
                        }
                    }else if(type==1){
                        if(!TextUtils.isEmpty(content)){
                            final AppUpdateDialog mAppDialog=new AppUpdateDialog(MainActivity.this);
                            mAppDialog.setMessage(content);
                            mAppDialog.show();
                        }
                    }
                }
            }

            @Override
            public void onHttpFail(int errcode, String errmsg) {
                // A failed request leaves the fourth menu layout visible.
                setHomeMenu(0);
            }
        });


    }

    @Override
    public void onProgress(float f) {
        // Progress comes from apploader as a float and is passed straight to the progress dialog.
        uiProgress.setProgress(f);
    }

    @Override
    public void onBreakDown() {
        doToast("下载出错，重新开始下载");
    }

    @Override
    public void onComplete(String object) {
        uiProgress.dismiss();

        // InstallUtils receives the path string that the loader reports. onActivityResult calls
        // install again when the UNKNOWN_CODE request returns.
        mInstallUtil = new InstallUtils(this, object);
        mInstallUtil.install();
    }

    /**
     * hidde_dt 0 shows the fourth menu layout and any other value hides it; nothing happens before
     * the layout has been looked up.
     */
    private void setHomeMenu(int hidde_dt){
         if(menuFourthLayout!=null){
           menuFourthLayout.setVisibility(hidde_dt==0?View.VISIBLE:View.GONE);
        }
    }

    /**
     * setChildren *********************************************************************************
     */
    public void setChildren() {
        // The map is keyed by menu view identity, so lookups elsewhere depend on findViewById
        // returning the same instances.
        children = new HashMap<View, BaseFragment>();
        children.put(this.findViewById(R.id.menu_first), new FragmentFirstView());
        children.put(this.findViewById(R.id.menu_second), new FragmentYouZanShopView());
        children.put(this.findViewById(R.id.menu_third), null);
        children.put(this.findViewById(R.id.menu_fourth), new FragmentFourthView1());
        children.put(this.findViewById(R.id.menu_more), new FragmentMoreView());
        children.put(this.findViewById(R.id.menu_fifth), new FragmentFifthView());

        // Every menu view, including the one without a fragment, sends its clicks to setSelected.
        for (View v : children.keySet())
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    setSelected(arg0);
                }
            });
        // Selecting the first tab here adds and shows its fragment and sets CurrentView. Census
        // timing is not reset, because all three start times are still zero.
        setSelected(this.findViewById(R.id.menu_first));
    }

    /**
     * setSelected ********************************************************************************
     * @param v
     */
    public void setSelected(View v) {
        // The pushImage visibility is updated before the early return below, so it also changes
        // for taps on the current tab or on the view without a fragment.
        App appDefault=(App) getApplication();
        UserData mUserData=appDefault.getUserData();
        int visible=(v ==this.findViewById(R.id.menu_first) && mUserData!= null
                && (mUserData.getUsertype() == 10 || mUserData.getUsertype() == 11))
                ?View.VISIBLE:View.GONE;
        pushImage.setVisibility(visible);

        // A repeat tap on the shown tab or a tap on the view without a fragment does nothing more:
        // no transaction, no selection state and no census data.
        if (v == CurrentView || children.get(v) == null)
            return;
        FragmentTransaction trans;
        BaseFragment fragment = children.get(v);
        trans = getSupportFragmentManager().beginTransaction();
        // A fragment is added on its first selection and afterwards only shown and hidden, so its
        // state stays in place between tab switches.
        if (!fragment.isAdded())
        {
            trans.add(R.id.mainContentPager, fragment);
        }
        // The previous fragment is hidden only when it has been added, so the hide never targets a
        // fragment the manager doesn't hold.
        if (CurrentView != null && v != CurrentView && children.get(CurrentView).isAdded())
        {

            trans.hide(children.get(CurrentView));
        }
        trans.show(fragment);
        // commitAllowingStateLoss allows a switch even after the activity state has been saved,
        // for example when a broadcast or a push selects a tab while the activity is in the
        // background.
        trans.commitAllowingStateLoss();
        // The new fragment refreshes only on a real switch from another tab; the first selection
        // in setChildren doesn't refresh.
        if (CurrentView != null && v != CurrentView) {
            fragment.refreshVisibleFragment();
        }
        CurrentView = v;
        for (View vv : children.keySet()) {
            vv.setSelected(vv == v);
        }

        // Census timing runs only after a tab switch has actually happened.
        setMenuCensusData(v);
    }

    /**
     * setMenuCensusData ***********************************************************************
     * @param v
     */
    private void setMenuCensusData(View v){
        // Leaving for the first tab reports the elapsed time of whichever timed tab was running,
        // under ids 10, 12 or 8, then clears all three start times. For example, with templeTimes
        // at 1000 and the current time at 61000, id 10 gets the formatted 60000 ms interval.
        if(v ==this.findViewById(R.id.menu_first)){
            if(templeTimes>0){
                CensusLoader.getInstance().setAppCensusData(10, TimeHelper.formatIntervalDuration
                        (System.currentTimeMillis(),templeTimes));
            }
            if(faxianTimes>0){
                CensusLoader.getInstance().setAppCensusData(12,TimeHelper.formatIntervalDuration
                        (System.currentTimeMillis(),faxianTimes));
            }
            if(xiuxingTimes>0){
                CensusLoader.getInstance().setAppCensusData(8, TimeHelper.formatIntervalDuration
                        (System.currentTimeMillis(),xiuxingTimes));
            }
            templeTimes=0;
            faxianTimes=0;
            xiuxingTimes=0;
        }else  if(v ==this.findViewById(R.id.menu_second)){
            if(faxianTimes>0){
                CensusLoader.getInstance().setAppCensusData(12,TimeHelper.formatIntervalDuration
                        (System.currentTimeMillis(),faxianTimes));
            }
            if(xiuxingTimes>0){
                CensusLoader.getInstance().setAppCensusData(8, TimeHelper.formatIntervalDuration
                        (System.currentTimeMillis(),xiuxingTimes));
            }
            templeTimes=System.currentTimeMillis();
            faxianTimes=0;
            xiuxingTimes=0;
            CensusLoader.getInstance().setAppCensusData(9);
        }else  if(v ==this.findViewById(R.id.menu_third)){
            if(templeTimes>0){
                CensusLoader.getInstance().setAppCensusData(10, TimeHelper.formatIntervalDuration
                        (System.currentTimeMillis(),templeTimes));
            }
            if(xiuxingTimes>0){
                CensusLoader.getInstance().setAppCensusData(8, TimeHelper.formatIntervalDuration
                        (System.currentTimeMillis(),xiuxingTimes));
            }
            templeTimes=0;
            faxianTimes=System.currentTimeMillis();
            xiuxingTimes=0;
            CensusLoader.getInstance().setAppCensusData(11);
        }else  if(v ==this.findViewById(R.id.menu_fourth)){
            if(templeTimes>0){
                CensusLoader.getInstance().setAppCensusData(10,TimeHelper.formatIntervalDuration
                        (System.currentTimeMillis(),templeTimes));
            }
            if(faxianTimes>0){
                CensusLoader.getInstance().setAppCensusData(12,TimeHelper.formatIntervalDuration
                        (System.currentTimeMillis(),faxianTimes));
            }
            templeTimes=0;
            faxianTimes=0;
            xiuxingTimes=System.currentTimeMillis();
            CensusLoader.getInstance().setAppCensusData(7);
        }else  if(v ==this.findViewById(R.id.menu_more)){
            if(templeTimes>0){
                CensusLoader.getInstance().setAppCensusData(10,TimeHelper.formatIntervalDuration
                        (System.currentTimeMillis(),templeTimes));
            }
            if(faxianTimes>0){
                CensusLoader.getInstance().setAppCensusData(12,TimeHelper.formatIntervalDuration
                        (System.currentTimeMillis(),faxianTimes));
            }
            if(xiuxingTimes>0){
                CensusLoader.getInstance().setAppCensusData(8,TimeHelper.formatIntervalDuration
                        (System.currentTimeMillis(),xiuxingTimes));
            }
            templeTimes=0;
            faxianTimes=0;
            xiuxingTimes=0;
        }
    }

    /**
     * Values from the last push payload, stored in fields so onActivityResult can resume the
     * target after a login. screen_mode is stored only in the topage 11 branch that needs a login.
     */
    int id = -1;
    int screen_mode = -1;
    int secondid = -1;
    int isneedlogin = -1;
    int topage = -1;
    String pageurl = null;

    /**
     * showImDialog ****************************************************************************
     * @param bundle
     */
    public void showImDialog(Bundle bundle ) {

        // Only a bundle with JPushInterface.EXTRA_EXTRA whose value is not "{}" is parsed. Any
        // exception while parsing or routing is printed and the payload is dropped.
        if (bundle!=null&&bundle.containsKey(JPushInterface.EXTRA_EXTRA)) {
            String extras=bundle.getString(JPushInterface.EXTRA_EXTRA);
            // topage chooses the target: -10 a banner web page, 1 a web page, 2
            // VenerateBuddhasPage, 3 WithRecordPage, 4 the menu_more tab, 10 the live publish
            // screen, 11 the live player. Any other value does nothing.
            if(extras!=null&&!extras.equals("{}")) {
                try {
                    JSONObject jsonObject = new JSONObject(extras);
                    id=RegHelper.getJSONInt(jsonObject,"id");
                    secondid=RegHelper.getJSONInt(jsonObject,"secondid");
                    pageurl=RegHelper.getJSONString(jsonObject,"pageurl");
                    isneedlogin=RegHelper.getJSONInt(jsonObject,"isneedlogin");
                    topage=RegHelper.getJSONInt(jsonObject,"topage");
                    String title=RegHelper.getJSONString(jsonObject,"title");
                    int bannerid=RegHelper.getJSONInt(jsonObject,"bannerid");
                    int isshare=RegHelper.getJSONInt(jsonObject,"isshare");
                    int banner_closed=RegHelper.getJSONInt(jsonObject,"banner_closed");

                    App appDefault=(App) getApplication();
                    // The banner case passes bannerid, isshare and banner_closed, which the topage
                    // 1 case does not.
                    if(topage==-10){
                        Intent intent=new Intent(this,WebViewPage.class);
                        intent.putExtra("id", bannerid);
                        intent.putExtra("title",title);
                        intent.putExtra("url",pageurl);
                        intent.putExtra("isshare",isshare);
                        intent.putExtra("banner_closed",banner_closed);
                        this.startActivity(intent);
                    } else if(topage==1){//跳转到网页
                        Intent intent=new Intent(this,WebViewPage.class);
                        intent.putExtra("id", id);
                        intent.putExtra("title","观禅");
                        intent.putExtra("url",pageurl);
                        intent.putExtra("isneedlogin",isneedlogin);
                        this.startActivity(intent);
                    }else if(topage==2){//跳转到供奉
                        if(isneedlogin==1){
                            if(appDefault.getUserData()==null) {//判断是否登陆
                                Intent intent = new Intent(this,  LoginPage.class);
                                startActivityForResult(intent, REQUEST_LOGIN);
                            }else{
                                Intent intent = new Intent(this,VenerateBuddhasPage.class);
                                intent.putExtra("type",3);
                                this.startActivity(intent);
                            }
                        }else{
                            Intent intent = new Intent(this,VenerateBuddhasPage.class);
                            intent.putExtra("type",3);
                            this.startActivity(intent);
                        }
                    }else if(topage==3){
                        if(isneedlogin==1) {
                            if (appDefault.getUserData() == null) {//判断是否登陆
                                Intent intent = new Intent(this,  LoginPage.class);
                                startActivityForResult(intent, REQUEST_LOGIN);
                            } else {
                                Intent intent = new Intent(this,  WithRecordPage.class);
                                intent.putExtra("venerate",3);
                                this.startActivity(intent);
                            }
                        }else{
                            Intent intent = new Intent(this,WithRecordPage.class);
                            intent.putExtra("venerate",3);
                            this.startActivity(intent);
                        }
                    }else if(topage==4){//跳转到我的
                        // Switches tabs in place without launching an activity.
                        setSelected(this.findViewById(R.id.menu_more));
                    } else if(topage==10){
                        if(isneedlogin==1) {
                            if (appDefault.getUserData() == null) {//判断是否登陆
                                Intent intent = new Intent(this, LoginPage.class);
                                startActivityForResult(intent, REQUEST_LOGIN);
                            } else {
                                setPushComePage(appDefault.getUserData());
                            }
                        }else{
                            setPushComePage(appDefault.getUserData());
                        }
                    }else if(topage==11){
                        if(isneedlogin==1) {
                            if (appDefault.getUserData() == null) {//判断是否登陆
                                Intent intent = new Intent(this, LoginPage.class);
                                // The screen mode is read from the "pageurl" key and stored in the
                                // field so the player can open with it after login.
                                screen_mode=RegHelper.getJSONInt(jsonObject,"pageurl");
                                startActivityForResult(intent, REQUEST_LOGIN);
                            } else {
                                int screen_mode=RegHelper.getJSONInt(jsonObject,"pageurl");
                                comeInLivePlayer(id,screen_mode);
                            }
                        }else{
                            int screen_mode=RegHelper.getJSONInt(jsonObject,"pageurl");
                            comeInLivePlayer(id,screen_mode);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens the live publishing screen only for a signed-in user with usertype 10 or 11; anyone
     * else gets no response.
     */
    private void setPushComePage(UserData mUserData) {
        if(mUserData==null )return ;//判断是否登陆
        if(mUserData.getUsertype()==10 || mUserData.getUsertype()==11){
            Intent intent=new Intent(MainActivity.this,LivePublishActivity.class);
            startActivity(intent);
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The install is retried when the UNKNOWN_CODE request returns. mInstallUtil is assigned
        // in onComplete.
        if (requestCode == InstallUtils.UNKNOWN_CODE) {
            mInstallUtil.install();
        }

        // Only results whose resultCode is 10001 go to the push plugin, and every result goes to
        // UMShareAPI.
        if (resultCode == 10001) {
            pHuaweiPushInterface.onActivityResult(this,requestCode, resultCode, data);
        }
        UMShareAPI.get(this).onActivityResult( requestCode, resultCode, data); 

        // A login counts only with RESULT_OK, data present and the "login" extra true. The stored
        // topage then decides the target; topage values -10, 1 and 4 don't reach a login, so they
        // aren't handled here.
        if(requestCode==REQUEST_LOGIN && resultCode==RESULT_OK && data!=null){
            boolean isLogin=data.getBooleanExtra("login",false);
            if(isLogin){
                if(topage==2){
                    Intent intent = new Intent(this,VenerateBuddhasPage.class);
                    intent.putExtra("type",3);
                    this.startActivity(intent);
                }else if(topage==3){
                    Intent intent = new Intent(this,WithRecordPage.class);
                    intent.putExtra("venerate",3);
                    this.startActivity(intent);
                }else if(topage==10){

                    setPushComePage(((App) getApplication()).getUserData());
                }else if(topage==11){
                    comeInLivePlayer(id,screen_mode);
                }
            }
        }
    }

    /**
     * comeInLivePlayer ****************************************************************************
     * @param PUSHER_ID
     */
    public void comeInLivePlayer(final int PUSHER_ID,int screen_mode) {
        // Watching is refused while App says this user is live, and then when App.isAppLogin is
        // false; each case shows its own toast.
        boolean isDriectPlay=((App) getApplication()).getUserLive();
        if(isDriectPlay){
            doToast("直播中,不能观看直播");
            return;
        }
        if(!App.isAppLogin()){
            ToastUtils.showShort(R.string.app_login_account);
            return ;
        }
        // The player opens only after the live permissions are granted, and the callback keeps the
        // pusher id and screen mode it was given.
        checkLivePermissions(new OnLivePermissionsResult() {
            @Override
            public void onPermissionsGranted() {
                jumpToLivePlayer(PUSHER_ID, screen_mode);
            }
        });
    }

    /**
     * jumpToLivePlayer ****************************************************************************
     * @param PUSHER_ID
     * @param screen_mode
     */
    private void jumpToLivePlayer(int PUSHER_ID,int screen_mode) {
        // Both close ids 1 and 2 are passed to App before the player starts. The cover, group and
        // play URL extras are empty strings, so LivePlayerActivity gets only the pusher id and
        // screen mode.
        App appDefault = (App) getApplication();
        appDefault.setLiveVideoClose(1);
        appDefault.setLiveVideoClose(2);
        Intent intent = new Intent(this, LivePlayerActivity.class);
        intent.putExtra("pusher_id", PUSHER_ID);
        intent.putExtra("cover_pic", "");
        intent.putExtra("group_id", "");
        intent.putExtra("play_url", "");
        intent.putExtra("screen_mode", screen_mode);
        startActivity(intent);
    }


    /**
     * Time of the last back press that did not exit; it starts at zero, so the first press only
     * shows the toast.
     */
    private long lastPressBackKeyTime;

    /**
     *    onKeyDown    双击退出程序**********************************************************************
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if ((keyCode == KeyEvent.KEYCODE_BACK)) {

            long curTime = System.currentTimeMillis();
            long spentTime = curTime - lastPressBackKeyTime;
            // Two presses less than 2000 ms apart exit. For example, a press at 10000 ms stores
            // that time, and a press at 11500 ms gives 1500, which is below 2000, so the app shuts
            // down.
            if (spentTime < 2000) {

                App appDefault=(App) getApplication();
                appDefault.setAppRuningView(false);
                mBroadcastHelper.stopTimer();
                // On exit the accumulated tick count is reported and reset to 0 before saving, so
                // the next start doesn't report it again. Then any running tab timings are
                // reported.
                CensusLoader.getInstance().setAppStartCensusData(2,appDefault.getCensusData(2));
                appDefault.saveCensusData(2,0);

                if(templeTimes>0){
                    CensusLoader.getInstance().setAppCensusData(10,
                            TimeHelper.formatIntervalDuration(System.currentTimeMillis(), templeTimes));
                }
                if(faxianTimes>0){
                    CensusLoader.getInstance().setAppCensusData(12,
                            TimeHelper.formatIntervalDuration(System.currentTimeMillis(), faxianTimes));
                }
                if(xiuxingTimes>0){
                    CensusLoader.getInstance().setAppCensusData(8,
                            TimeHelper.formatIntervalDuration(System.currentTimeMillis(), xiuxingTimes));
                }

                // After finish the process is killed at once, so onDestroy cleanup may not run;
                // the timer is stopped above for that reason.
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());

            } else {

                doToast( "再按一次退出程序");
                lastPressBackKeyTime = curTime;

            }
            // Back presses are always consumed here; only other keys reach the default handling.
            return true;

        }else{
            return super.onKeyDown(keyCode,event);
        }

    }

    /*
      检测摄像头与录音权限后查询上次直播状态
     *
     * */
    private void checkLastLiveStatu() {
        // The camera must be usable and getRecordState must return 1; otherwise a toast is shown
        // and no request is made.
        if (!CheckPermission.isCameraUseable()) {
            doToast("打开摄像头失败...");
            return;
        }
        if (CheckPermission.getRecordState() != 1) {
            doToast("打开录音权限失败...");
            return;
        }
        loadDialog.setLoadingMsg("加载中,请稍等...");
        loadDialog.show();

        JSONObject params=new JSONObject();
        UserData userData = ((App) getApplication()).getUserData();
        try{
            params.put("userid", userData==null?"":userData.getUserid());
            params.put("token", userData==null?"":userData.getToken());
        }catch (Exception e){
            e.printStackTrace();
        }

        // The loading dialog stays up until getLastLiveStatuResult dismisses it; success and
        // failure both go through that method. The user object is captured now and used later to
        // check the role.
        HttpRequest.getInstance().executePost(true, "/api.php?c=LiveTwo&a=oldLive", params, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int arg0, String arg1, String body) {
                getLastLiveStatuResult(arg0,arg1,body,userData);
            }

            @Override
            public void onHttpFail(int arg0, String arg1) {
                getLastLiveStatuResult(arg0,arg1,null,userData);
            }
        });
    }

    /**
     * Handles the result of the last live status query *
     * @param data
     */
    public void getLastLiveStatuResult(int code, String message,String body,UserData data){
        // Each result, including a failure, starts by dismissing the loading dialog.
        if(loadDialog!=null){
            loadDialog.dismiss();
        }

        String room_title="";
        String phone="";
        String weixin="";
        int user_id=0;
        int user_uid=0;
        int oldlive=-1;
        int status=-1;
        int other_device=-1;
        // Code 0 reads the live session fields, with the "newlive" key going into oldlive; code 10
        // reads the contact notice fields. Other codes skip parsing and use the server message.
        try{
            if (code == 0) {
                JSONObject jsonObject=new JSONObject(body);
                room_title=RegHelper.getJSONString(jsonObject,"name");
                user_id=RegHelper.getJSONInt(jsonObject,"liveid");
                user_uid=RegHelper.getJSONInt(jsonObject,"uid");
                oldlive=RegHelper.getJSONInt(jsonObject,"newlive");
                status=RegHelper.getJSONInt(jsonObject,"status");
                other_device=RegHelper.getJSONInt(jsonObject,"other_device");
            } else if(code == 10){
                JSONObject jsonObject=new JSONObject(body);
                room_title=RegHelper.getJSONString(jsonObject,"title");
                phone=RegHelper.getJSONString(jsonObject,"phone");
                weixin=RegHelper.getJSONString(jsonObject,"weixin");
            }
        }catch (Exception e){
            e.printStackTrace();
            // A parse error becomes code -1 with a local message: network_exception when the body
            // is null, otherwise json_exception. The message is then shown as a toast.
            message=getResources().getString(body==null? R.string.network_exception: R.string.json_exception);
            code=-1;
        }

        if(code==0){//正在直播
            // Status 1 together with other_device 1 opens LivesEquipmentActivity with the session
            // details. Any other code 0 result goes to the publish screen, subject to the role
            // check.
            if(status==1 && other_device==1){
                Intent intent=new Intent(this, LivesEquipmentActivity.class);
                intent.putExtra("room_title",room_title);
                intent.putExtra("user_id",user_id);
                intent.putExtra("user_uid",user_uid);
                intent.putExtra("user_location","");
                intent.putExtra("newlive",oldlive);
                this.startActivity(intent);
            }else{
                setPushComePage(data);
            }
        }else if(code==10){
            // The notice dialog is created once and reused. Its content, phone and wechat fields
            // are set again for each result, and a tap on the phone calls that number.
            if(standardNoticeDialog==null) {
                standardNoticeDialog = new StandardNoticeDialog(this);
            }
            standardNoticeDialog.setMessageContent(room_title);
            standardNoticeDialog.setNoticePhone(phone, new StandardNoticeDialog.OnPhoneCallListener() {
                @Override
                public void onCall(String phone) {
                    AppUtils.callPhone(MainActivity.this,phone);
                }
            });
            standardNoticeDialog.setNoticeWechat(weixin);
            standardNoticeDialog.show();
        }    else if(code==11){
            if(currencyDialog==null){
                currencyDialog=new CurrencyDialog(this);
            }
            currencyDialog.setSingleButton(false);
            currencyDialog.setMessage(message);
            currencyDialog.setNegativeClick("取消",null);
            currencyDialog.setPositiveClick("去充值", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(MainActivity.this, VoucherCenterPage.class);
                    intent.putExtra("fromtype",10);
                    MainActivity.this.startActivity(intent);
                }
            });
            currencyDialog.show();
        }else if(code==2){//需要重新登陆
            ((App) getApplication()).setUserData(null);
        }else{
            // Any other code, including -1 from a parse error, shows the message as a toast.
            Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
        }
    }


    //注册广播监听
    class BaseBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            App appDefault=(App) getApplication();
            // pageId 1 to 6 selects the matching menu view through setSelected, so a broadcast
            // switches tabs just as a tap does; other ids are ignored.
            if (intent.getAction().equals(App.MESSAGE_PAGESDATA_CHANGED)) {
                int pageId = intent.getExtras().getInt("pageId");
                if (pageId == 1) {
                    setSelected(findViewById(R.id.menu_first));
                } else if (pageId == 2) {
                    setSelected(findViewById(R.id.menu_second));

                } else if (pageId == 3) {
                    setSelected(findViewById(R.id.menu_third));
                } else if (pageId == 4) {
                    setSelected(findViewById(R.id.menu_fourth));
                } else if (pageId == 5) {
                    setSelected(findViewById(R.id.menu_more));
                }else if (pageId == 6) {
                    setSelected(findViewById(R.id.menu_fifth));
                }
            }

            if (intent.getAction().equals(App.MESSAGE_JPUSH_RECEIVE))
            {
                // Push messages are ignored while signed out. Otherwise the message, pusher id and
                // screen mode go to AlertDialogPage instead of opening the player directly.
                if(appDefault.getUserData()==null)
                    return ;
                String message=intent.getStringExtra("message");
                int PUSHER_ID=intent.getIntExtra("PUSHER_ID",0);
                int screen_mode=intent.getIntExtra("screen_mode",0);
                //显示对话框
                Intent intent2 = new Intent(MainActivity.this, AlertDialogPage.class);
                intent2.putExtra("message",message);
                intent2.putExtra("PUSHER_ID",PUSHER_ID);
                intent2.putExtra("screen_mode",screen_mode);
                MainActivity.this.startActivity(intent2);
            }

			// This action goes straight to comeInLivePlayer, which still checks the live state,
			// login and permissions.
			if (intent.getAction().equals(App.MESSAGE_JPUSH_DIALOG))
            {
                int PUSHER_ID=intent.getIntExtra("PUSHER_ID",0);
                int screen_mode=intent.getIntExtra("screen_mode",0);
                comeInLivePlayer(PUSHER_ID,screen_mode);
            }

            // The notification's extras come in the "bundle" extra and are routed by showImDialog,
            // as at launch.
            if (intent.getAction().equals(App.MESSAGE_JPUSH_NOTIFICATION))
            {
                Bundle bundle = intent.getBundleExtra("bundle");
                showImDialog(bundle);
            }

            //注册广播接收    判断登录清空状态
            if((intent.getAction().equals(App.MESSAGE_TOKEN_CHANGED) || intent.getAction().equals(App.MESSAGE_UDERDATA_CHANGED))
                    && CurrentView!=null && findViewById(R.id.menu_first) == CurrentView){
                // After a token or user change, pushImage is shown again only when the first tab
                // is showing, using the same usertype 10 or 11 rule as setSelected.
                UserData mUserData=appDefault.getUserData();
                pushImage.setVisibility(mUserData != null && (mUserData.getUsertype() == 10
                        || mUserData.getUsertype() == 11)
                        ?View.VISIBLE:View.GONE);
            }

            // SCREEN_ON sets the App screen flag to true, while SCREEN_OFF and USER_PRESENT both
            // set it to false.
            if(Intent.ACTION_SCREEN_ON.equals(intent.getAction())){
                appDefault.setScreenStatu(true);
            }else if(Intent.ACTION_SCREEN_OFF.equals(intent.getAction())){
                appDefault.setScreenStatu(false);
            }else if(Intent.ACTION_USER_PRESENT.equals(intent.getAction())){
                appDefault.setScreenStatu(false);
            }

            //礼物数据更新后下载礼物动画
            if(intent.getAction().equals(App.MESSAGE_UPDATE_LIVE_DATA)
            ){
                // The saved gift list is checked again with isSave true, so missing animations are
                // downloaded and their paths stored.
                setGiftLoader(true,appDefault,appDefault.getGiftListData());
            }
        }
    }

}
