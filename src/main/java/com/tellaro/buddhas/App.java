/*
 * Application subclass that starts the app and acts as a hub for the whole process. onCreate reads
 * the package version and sets up language, the SDKs, the file downloader and a chained crash
 * handler. It then rebuilds the logged-in user from a JSON string kept in one private
 * SharedPreferences file. Most other methods read or write one key in that same file, committing
 * synchronously, or send a broadcast whose action is one of the MESSAGE_ constants so screens can
 * refresh. Login state lives in the userData field, and saveToken copies it to storage and
 * announces the change.
 */
package com.tellaro.buddhas;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.Toast;

import androidx.multidex.MultiDex;

import com.tellaro.api.model.ApiResult;
import com.tellaro.buddhas.common.AppConstants;
import com.tellaro.buddhas.language.LanguageMultiUtil;
import com.tellaro.buddhas.object.Constants;
import com.tellaro.buddhas.object.Encryptor;
import com.tellaro.buddhas.tencent.logic.TCLoginMgr;
import com.tellaro.buddhas.tools.ASDownConfig;
import com.tellaro.buddhas.tools.CityObject;
import com.tellaro.buddhas.tools.CrashReporter;
import com.tellaro.buddhas.tools.GiftGroupData;
import com.tellaro.buddhas.utils.ForegroundCallbacks;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection;
import com.youzan.androidsdk.YouzanSDK;
import com.youzan.androidsdkx5.YouZanSDKX5Adapter;
import com.youzan.androidsdkx5.YouzanPreloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * There is one instance per process. onCreate stores it in instance so static helpers such as
 * isAppLogin can reach the login state without being handed a Context.
 */
public class App extends Application {
    /**
     * Stays null until onCreate runs, so getApplication and isAppLogin must be ready for null when
     * called that early.
     */
    private static App instance = null;
    /**
     * Holds the application context rather than an Activity, so keeping it in a static field does
     * not pin any one screen in memory.
     */
    private static Context mContext;
    /**
     * Broadcast action names are the fully qualified class name plus a suffix, for example
     * com.tellaro.buddhas.App.MESSAGE_TOKEN_CHANGED. This keeps them apart from system actions,
     * and the sender methods below build Intents directly from them.
     */
    public static final String MESSAGE_PAGESDATA_CHANGED = App.class.getName() + ".MESSAGE_PAGESDATA_CHANGED";
    public static final String MESSAGE_TOKEN_CHANGED = App.class.getName() + ".MESSAGE_TOKEN_CHANGED";
    public static final String MESSAGE_UDERDATA_CHANGED = App.class.getName() + ".MESSAGE_UDERDATA_CHANGED";
    public static final String MESSAGE_UDERDATA_FRAGMENT_DATA = App.class.getName() + ".MESSAGE_UDERDATA_FRAGMENT_DATA";
    public static final String MESSAGE_STRIP_TAB_CHANGED = App.class.getName() + ".MESSAGE_STRIP_TAB_CHANGED";
    public static final String MESSAGE_UDERDATA_VIDEO_CLOSE = App.class.getName() + ".MESSAGE_UDERDATA_VIDEO_CLOSE";
    public static final String MESSAGE_UPDATE_LIVE_DATA = App.class.getName() + ".MESSAGE_UPDATE_LIVE_DATA";
    public static final String MESSAGE_UDERDATA_DYNAMIC_DATA = App.class.getName() + ".MESSAGE_UDERDATA_DYNAMIC_DATA";
    public static final String MESSAGE_NEW_DYNAMIC_DATA = App.class.getName() + ".MESSAGE_NEW_DYNAMIC_DATA";
    public static final String MESSAGE_NEW_DYNAMIC_COMMENT_DATA = App.class.getName() + ".MESSAGE_NEW_DYNAMIC_COMMENT_DATA";
    public static final String MESSAGE_SPECIAL_NEWS_DATA = App.class.getName() + ".MESSAGE_SPECIAL_NEWS_DATA";
    public static final String MESSAGE_SPECIAL_DATA = App.class.getName() + ".MESSAGE_SPECIAL_DATA";
    public static final String MESSAGE_UPDATE_BESPEAK_DATA = App.class.getName() + ".MESSAGE_UPDATE_BESPEAK_DATA";
    public static final String MESSAGE_UPDATE_REPAIR_DATA = App.class.getName() + ".MESSAGE_UPDATE_REPAIR_DATA";
    public static final String MESSAGE_JPUSH_RECEIVE = App.class.getName() + ".MESSAGE_JPUSH_RECEIVE";
    public static final String MESSAGE_JPUSH_NOTIFICATION = App.class.getName() + ".MESSAGE_JPUSH_NOTIFICATION";
    public static final String MESSAGE_JPUSH_DIALOG = App.class.getName() + ".MESSAGE_JPUSH_DIALOG";
    /**
     * Despite sitting among the broadcast actions, these three are used below as SharedPreferences
     * keys, not as Intent actions.
     */
    public static final String IS_APP_RUN = App.class.getName() + ".IS_APP_RUN";
    public static final String IS_SCREEN_STATU = App.class.getName() + ".IS_SCREEN_STATU";
    public static final String SAVE_APP_VERSIONNAME = App.class.getName() + ".SAVE_APP_VERSIONNAME";

    public static final String MESSAGE_NET_BROADCAST = App.class.getName() + ".MESSAGE_NET_BROADCAST";
    public static final String MESSAGE_UPDATE_FOLLOW_DATA = App.class.getName() + ".MESSAGE_UPDATE_FOLLOW_DATA";
    public static final String MESSAGE_PAGE_BACKGROUND = App.class.getName() + ".MESSAGE_PAGE_BACKGROUND";

    public static final String INDEX_WEIXIN_PAY = App.class.getName() + ".INDEX_WEIXIN_PAY";
    public static final String INDEX_PAY_BACK = App.class.getName() + ".INDEX_PAY_BACK";



    /**
     * Name of the single preferences file used throughout. The prefixed keys below share it with
     * literal keys such as "giftlist" and with keys built by callers, so all of them live in one
     * namespace.
     */
    static final String APP_SHARENAME = App.class.getName()+".APP_SHARENAME";
    static final String KEY_USER_TOKEN = App.class.getName()+".KEY_USER_TOKEN";
    static final String IS_FIRSTSTART = App.class.getName()+".IS_FIRSTSTART";
    static final String IS_NET_FIRST_DIALOG = App.class.getName()+".IS_NET_FIRST_DIALOG";
    static final String IS_POPUP_BANNER = App.class.getName()+".IS_POPUP_BANNER";
    static final String IS_FINDSTART = App.class.getName()+".IS_FINDSTART";
    static final String IS_USER_LIVE = App.class.getName()+".IS_USER_LIVE";
    static final String KEY_JPUSH_TOKENID = App.class.getName()+".KEY_JPUSH_TOKENID";
    static final String KEY_LOGIN_ID = App.class.getName()+".KEY_LOGIN_ID";
    static final String KEY_LOGIN_PASSWORD = App.class.getName()+".KEY_LOGIN_PASSWORD";
    static final String KEY_LOGIN_PRESERVATION = App.class.getName()+".KEY_LOGIN_PRESERVATION";
    static final String KEY_PUBLISHER_ROOMID = App.class.getName()+".KEY_PUBLISHER_ROOMID";
    static final String KEY_PUBLISHER_ROOMTITLE = App.class.getName()+".KEY_PUBLISHER_ROOMTITLE";
    static final String KEY_PUBLISHER_ROOMTYPE = App.class.getName()+".KEY_PUBLISHER_ROOMTYPE";
    static final String KEY_PUBLISHER_ROOMTYPEID = App.class.getName()+".KEY_PUBLISHER_ROOMTYPEID";
    static final String KEY_PUBLISHER_TIMES = App.class.getName()+".KEY_PUBLISHER_TIMES";
    public static final String KEY_PUBLISHER_BEAUTY = App.class.getName()+".KEY_PUBLISHER_BEAUTY";

    /**
     * Changed only through setCurrentActivity. Nothing in this class clears it when an Activity is
     * destroyed.
     */
    private Activity mCurrentActivity;
    /**
     * Empty until onCreate fills it from PackageInfo, so getVersionName returns the empty default
     * if called before then.
     */
    static String versionName = "";
    int versionCode;
    public static boolean isFormal = true; //正式/测试站点
    public static boolean isSign = true; //签名控制
    private Toast mToast;

    /**
     * A null value means logged out. isAppLogin checks exactly this, and saveToken mirrors it into
     * storage.
     */
    UserData userData;

    /**
     * The order in onCreate matters. The instance and context come first, then version info, then
     * the SDKs and the crash handling. The stored user is restored last, so anything reading it
     * during the earlier steps still sees it as logged out.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any SDK setup, so code started from the init calls below can already reach
        // the app through getApplication.
        instance = this;
        mContext = getApplicationContext();
        
        //初始化的时候加载版本信息。
        try{
            // Flags of 0 ask only for the basic PackageInfo. The app's own package is always
            // installed, and the catch rethrows so any failure here crashes startup instead of
            // leaving the version fields empty.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(),0);
            App.versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
        }catch(PackageManager.NameNotFoundException e){
            throw new RuntimeException(e);
        }

        // 初始化语言多国
        LanguageMultiUtil.init(this);
        // The stored flag defaults to true. On a first start the SDK configuration and the
        // CrashReporter are therefore skipped, until setFirstStart(false) has been saved and the
        // app starts again.
        if (!getFirstStart()) {
            // 初始化各个SDK的信息数据
            SDKInitConfig.getInstance().initSDKConfig();
            // 出现异常错误时保存到本地记录文件
            new CrashReporter(Constants.CRASH_DIR, App.versionName).start();
        }
        initYouZanSDK();
        ASDownConfig.getConfig().setMax_download_tasks(2);
        // setupOnApplicationOnCreate belongs in Application.onCreate. Each download connection
        // gets a 15000 ms connect timeout and a 15000 ms read timeout.
        FileDownloader.setupOnApplicationOnCreate(this).connectionCreator(
                new FileDownloadUrlConnection.Creator(new FileDownloadUrlConnection.Configuration()
                        .connectTimeout(15_000) // set connection timeout.
                        .readTimeout(15_000) // set read timeout.
                )).commit();
        // Whatever handler is the default at this moment gets wrapped. If an earlier step
        // installed one, it still runs after ErrorHandler has written its file.
        Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler(); //获取原有的未捕获异常处理类
        Thread.setDefaultUncaughtExceptionHandler(new ErrorHandler(oldHandler));  //设置 未被捕获的异常  处理类


        //先检查本地是否存有用户信息
        SharedPreferences share = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        // Written by saveToken. After a logout saveToken puts null, which removes the key, so this
        // read returns null and the app starts logged out.
        String saveData = share.getString(KEY_USER_TOKEN, null);
        if (saveData != null) {
            // Every field is required: getInt and getString throw JSONException when a key is
            // missing or has the wrong type. In that case the catch leaves userData null, but the
            // stored string stays as it was.
            try {
                JSONObject token_json = new JSONObject(saveData);
                int userid = token_json.getInt("userid");
                String username = token_json.getString("username");
                String token = token_json.getString("token");
                int usertype = token_json.getInt("usertype");
                int accounttype = token_json.getInt("accounttype");
                int userlevel = token_json.getInt("userlevel");
                int grade = token_json.getInt("grade");
                int gradeicon = token_json.getInt("gradeicon");
                int templetype = token_json.getInt("templetype");
                int authtype = token_json.getInt("authtype");
                String userphoto = token_json.getString("userphoto");
                String nickname = token_json.getString("nickname");
                String anchorname = token_json.getString("anchorname");
                String anchorcover = token_json.getString("anchorcover");
                String useridiograph = token_json.getString("useridiograph");
                String brief = token_json.getString("brief");
                String userphone = token_json.getString("userphone");
                String guanNumber = token_json.getString("guanNumber");

                userData = new UserData(userid, username, token,usertype, accounttype, userlevel, grade, gradeicon,templetype, authtype,userphoto, nickname, anchorname, anchorcover,useridiograph,brief,userphone,guanNumber);

            }catch (Exception e){
                e.printStackTrace();
            }
        }
        ForegroundCallbacks.get(this);

    }

    /**
     * Initialises the SDK with an X5 web adapter first, then preloads the page whose URL comes
     * from AppConstants. The preload depends on the init call that runs before it.
     */
    private void initYouZanSDK() {
        YouzanSDK.init(this, "YOUR_YOUZAN_CLIENT_ID", "", new YouZanSDKX5Adapter());
        YouzanPreloader.preloadHtml(this, AppConstants.getHttpYouzanUrl());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate. Installing MultiDex here makes classes from
        // secondary dex files loadable before any of them are touched during startup.
        MultiDex.install(this);
    }
    /**
     * Inner, non-static class, so it keeps a reference to App. It writes the stack trace to a
     * file, removes duplicates, and then always hands the crash on to the previous handler.
     */
    class ErrorHandler implements Thread.UncaughtExceptionHandler {
        Thread.UncaughtExceptionHandler oldHandler;

        public ErrorHandler(Thread.UncaughtExceptionHandler old) {
            oldHandler = old;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            try {
                // Fixed path under the external storage root. If the folder is missing or cannot
                // be written, FileOutputStream throws, the catch logs it, and finally still calls
                // the old handler.
                String filename = Environment.getExternalStorageDirectory()+ "/guanchan/crash.txt";  //获取sd卡 存储路径
                FileOutputStream os = new FileOutputStream(filename);
                PrintStream ps = new PrintStream(os);   //核心内容输出
                ex.printStackTrace(ps);
                os.close();

                // The name comes from the MD5 of the trace text, so an identical stack trace
                // always maps to the same pair of file names in CRASH_DIR.
                String md5 = Encryptor.md5(StringUtils.stringFromFile(filename));
                String check1 = Constants.CRASH_DIR + md5 + "upload.txt";
                String check2 = Constants.CRASH_DIR + md5 + ".txt";

                // A file under either name means this trace was already recorded. Only a new trace
                // is moved to the ".txt" name; a repeat is deleted.
                if (!new File(check1).exists() && !new File(check2).exists())
                    new File(filename).renameTo(new File(check2));
                else
                    new File(filename).delete();

            } catch (Exception e) {
                e.printStackTrace();
            }

            finally {// 最后交给原有的处理类处理
                // Runs whether or not the file steps failed, so the earlier handler always
                // receives the crash as well.
                oldHandler.uncaughtException(thread, ex);
            }

        }

    }
    /**
     * Returns null before onCreate has run.
     */
    public static App getApplication(){
        return instance;
    }

    public static Context getGlobalContext(){
        return mContext;
    }

    public static String getVersionName() {
        return versionName;
    }
    
    public int getVersionCode(){
       return versionCode;
    }

    public static String getApp_name(){
        return "观禅";
    }

    /**
     * Always returns the same constant, "user".
     */
    static public String getChannel() {
        String channnel = "user";
        return channnel;
    }

    //设备类型
    static public int getPhoneType() {
        return 2; // 2代表Android
    }

    /**
     * Saves userData.toString(), or null to remove the key, and commits synchronously so the value
     * is stored before the broadcast goes out. A true argument sends MESSAGE_TOKEN_CHANGED (login
     * or logout); false sends MESSAGE_UDERDATA_CHANGED (profile edit).
     */
    void saveToken(boolean changetoken) {

        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);

        // onCreate parses this string back as a JSON object with the fields listed there. If the
        // text does not parse that way, the next start ends up logged out.
        String token_str = userData == null ? null : userData.toString();
        SharedPreferences.Editor editor = shared.edit();
        editor.putString(KEY_USER_TOKEN, token_str);
        editor.commit();

        if (changetoken) {
            Intent intent = new Intent(MESSAGE_TOKEN_CHANGED);
            sendBroadcast(intent);
        } else {
            Intent intent = new Intent(MESSAGE_UDERDATA_CHANGED);
            sendBroadcast(intent);
        }

    }

    /**
     * Profile refresh for the current session. A null argument is ignored, so this method can
     * never log the user out. A non-null one is saved and broadcast as a user-data change.
     */
    public void updateUserData(UserData userdata) {
        if (userdata == null) {
            return;
        }

        this.userData = userdata;

        saveToken(false);
    }

    /**
     * Login and logout entry point. Passing null always calls the IM logout, even when nobody is
     * logged in. If userData is already null too, it returns without touching storage or
     * broadcasting; otherwise it saves and sends MESSAGE_TOKEN_CHANGED.
     */
    public void setUserData(UserData userdata) {
        if(userdata == null){
            TCLoginMgr.getInstance().imLogout();//腾讯云登出
        }
        if (userdata == null && this.userData == null) {
            return; // 登录前退出登录,直接返回
        }

        this.userData = userdata;

        saveToken(true);
    }

    public UserData getUserData() {
        return this.userData;
    }

    /**
     * False both before the Application exists and when no user is loaded, so it is safe to call
     * from static contexts.
     */
    public static boolean isAppLogin() {
        App app = App.getApplication();

        if (app == null) {
            return false;
        }
        UserData userData = app.getUserData();
        if(userData==null){
            return false;
        }else{
            return true;
        }
    }

    /**
     * Puts "pageId" as an int. changedFragemtData puts a String under the same extra name on a
     * different action, so each receiver must use the getter that matches its action.
     */
    public void setPageChanged(int type) {

        Intent intent = new Intent(MESSAGE_PAGESDATA_CHANGED);
        intent.putExtra("pageId", type);
        sendBroadcast(intent);
    }

    public void setStripTabChanged(int resId, int bannerId) {

        // resId travels as "menuId" and bannerId as "msgNum". Receivers read those names, not the
        // parameter names.
        Intent intent = new Intent(MESSAGE_STRIP_TAB_CHANGED);
        intent.putExtra("menuId", resId);
        intent.putExtra("msgNum", bannerId);
        sendBroadcast(intent);
    }

    public void changedFragemtData(String fragmentId, String tabTag) {

        // tabTag is sent under "pageId" as a String.
        Intent intent = new Intent(MESSAGE_UDERDATA_FRAGMENT_DATA);
        intent.putExtra("fragmentId", fragmentId);
        intent.putExtra("pageId", tabTag);
        sendBroadcast(intent);
    }

    //动态点赞信息刷新
    public void updateDynamicData(int faxian_dynamic_id, int updateType, String dynamicJson) {

        // The action tells receivers which dynamic item changed. updateType and the JSON payload
        // are passed through unchanged for them to interpret.
        Intent intent = new Intent(MESSAGE_UDERDATA_DYNAMIC_DATA);
        intent.putExtra("faxian_dynamic_id", faxian_dynamic_id);
        intent.putExtra("updateType", updateType);
        intent.putExtra("dynamicJson", dynamicJson);
        sendBroadcast(intent);
    }

    //新动态刷新标记
    public void setNewDynamicData() {

        Intent intent = new Intent(MESSAGE_NEW_DYNAMIC_DATA);
        sendBroadcast(intent);
    }

    //新动态评论刷新标记
    public void setMessageNewDynamicCommentData() {

        Intent intent = new Intent(MESSAGE_NEW_DYNAMIC_COMMENT_DATA);
        sendBroadcast(intent);
    }

    //更新课堂预约状态
    public void updateBespeakData(int liveid, int booking, int booking_nums) {

        // Passes the booking flag and the current booking count for one live id, so a list can
        // update a single row without reloading.
        Intent intent = new Intent(MESSAGE_UPDATE_BESPEAK_DATA);
        intent.putExtra("liveid", liveid);
        intent.putExtra("booking", booking);
        intent.putExtra("booking_nums", booking_nums);
        sendBroadcast(intent);
    }

    //更新资讯点赞阅读量信息
    public void updateNewsData(int type_id, int detail_id, int commentNum, String view_nums) {

        // The extra names differ from the parameter names: type_id becomes "zhuanti_id", detail_id
        // becomes "id", and view_nums becomes "views", sent as a String.
        Intent intent = new Intent(MESSAGE_SPECIAL_NEWS_DATA);
        intent.putExtra("zhuanti_id", type_id);
        intent.putExtra("id", detail_id);
        intent.putExtra("commentNum", commentNum);
        intent.putExtra("views", view_nums);
        sendBroadcast(intent);
    }

    //专题数据刷新
    public void updateSpecialData() {

        Intent intent = new Intent(MESSAGE_SPECIAL_DATA);
        sendBroadcast(intent);
    }

    //发送app 信息
    public void sendAppBroadcast(String msg, int actionType) {

        // Generic sender: the caller chooses the action, for example MESSAGE_NET_BROADCAST, and
        // only an int "actionType" extra is attached.
        Intent intent = new Intent(msg);
        intent.putExtra("actionType", actionType);
        sendBroadcast(intent);
    }

    //更新关注状态
    public void updateFollowData(int serverUserId, int isAttention) {

        // Receivers match on "serverUserId" to find the user whose follow state changed to the
        // value in "isAttention".
        Intent intent = new Intent(MESSAGE_UPDATE_FOLLOW_DATA);
        intent.putExtra("serverUserId", serverUserId);
        intent.putExtra("isAttention", isAttention);
        sendBroadcast(intent);
    }
    //更新修证状态
    public void updateRepairData() {

        Intent intent = new Intent(MESSAGE_UPDATE_REPAIR_DATA);
        sendBroadcast(intent);
    }

    //关闭当前直播，观看状态
    public void setLiveVideoClose(int type) {
        // Only "liveType" is sent; receivers decide from it which player to close.
        Intent intent = new Intent(MESSAGE_UDERDATA_VIDEO_CLOSE);
        intent.putExtra("liveType", type);
        sendBroadcast(intent);
    }

    //更新直播状态
    public void updateLiveData(int liveId, int viewerCount, int liveType) {
        // Extras use snake_case names ("viewer_count", "live_type") except "liveid".
        Intent intent = new Intent(MESSAGE_UPDATE_LIVE_DATA);
        intent.putExtra("liveid", liveId);
        intent.putExtra("viewer_count", viewerCount);
        intent.putExtra("live_type", liveType);
        sendBroadcast(intent);
    }

    //APP是否第一次启动
    public boolean getFirstStart() {
        // Defaults to true when nothing is stored, so a fresh install counts as a first start
        // until setFirstStart(false) is called.
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        return shared.getBoolean(IS_FIRSTSTART, true);
    }
    public void setFirstStart(boolean isOrNo) {
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putBoolean(IS_FIRSTSTART, isOrNo);
        editor.commit();
    }

    //获取网络状态值
    public String getFirstNetDialog() {
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        return shared.getString(IS_NET_FIRST_DIALOG, "");
    }
    public void setFirstNetDialog(String isOrNo) {
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString(IS_NET_FIRST_DIALOG, isOrNo);
        editor.commit();
    }



    //记录广告信息，防止每次弹出广告
    public String getFirstBannerPopup() {
        // When no banner has been recorded, this returns a fixed placeholder text. Callers compare
        // the result with a banner id to avoid showing the same popup again.
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        return shared.getString(IS_POPUP_BANNER, "无效Id");
    }
    public void setFirstBannerPopup(String isOrNo) {
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString(IS_POPUP_BANNER, isOrNo);
        editor.commit();
    }

    //获取每天的第一次状态值
    public boolean getFirstDayLive() {
        // Returns true only if the stored date string equals today's date formatted as yyyy.MM.dd
        // in the device's default time zone. After setFirstDayLive it is true for the rest of that
        // day and false from the next day until set again.
        Date date = new Date();
        SimpleDateFormat time=new SimpleDateFormat("yyyy.MM.dd");
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        String day = shared.getString("first_day_live", "");
        if(day.equals(time.format(date))){
            return true;
        }
        return false;
    }
    public void setFirstDayLive() {
        Date date = new Date();
        SimpleDateFormat time=new SimpleDateFormat("yyyy.MM.dd");
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("first_day_live", time.format(date));
        editor.commit();
    }

    //判断直播间是否是第一次加入
    public boolean getFirstJoinLive() {
        // Defaults to true, so the first join is reported until setFirstJoinLive(false) is saved.
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        return shared.getBoolean("ISFRISTJOINLIVE", true);
    }
    public void setFirstJoinLive(boolean isOrNo) {
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putBoolean("ISFRISTJOINLIVE", isOrNo);
        editor.commit();
    }


    //获取保存热度标签index
    public int getHotLiveTag() {
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        // -1 means no tag index has been saved yet.
        return shared.getInt("HOT_LIVE_TAG", -1);

    }
    public void setHotLiveTag(int Tag) {
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putInt("HOT_LIVE_TAG", Tag);
        editor.commit();
    }


    //获取发现tab状态值
    public boolean getFirstFindStart() {
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        // Defaults to true until a caller stores false.
        return shared.getBoolean(IS_FINDSTART, true);

    }
    public void setFirstFindStart(boolean isOrNo) {
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putBoolean(IS_FINDSTART, isOrNo);
        editor.commit();
    }

    //判断是否开直播
    public boolean getUserLive() {
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        // Defaults to false when nothing has been saved.
        return shared.getBoolean(IS_USER_LIVE, false);
    }
    public void setUserLive(boolean isOrNo) {
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putBoolean(IS_USER_LIVE, isOrNo);
        editor.commit();
    }

    //判断app是否处于前台
    // The saved setting outlives the process: it counts only once this process has set it.
    private boolean appRunSet;
    public boolean getAppRuningView() {
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        // Example: if the process is killed while true is stored, the new process reports false
        // until its first call to setAppRuningView.
        return appRunSet && shared.getBoolean(IS_APP_RUN, false);
    }
    public void setAppRuningView(boolean isOrNo) {
        // Set before the write, so getAppRuningView trusts the stored value from this call onward
        // in the current process.
        appRunSet = true;
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putBoolean(IS_APP_RUN, isOrNo);
        editor.commit();
    }

    //判断屏幕状态
    public boolean getScreenStatu() {
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        // Defaults to false when nothing has been saved.
        return shared.getBoolean(IS_SCREEN_STATU, false);
    }

    public void setScreenStatu(boolean isOrNo) {
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putBoolean(IS_SCREEN_STATU, isOrNo);
        editor.commit();
    }

    //获取极光TOKEN ID
    public String getJPushToken() {
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        // Returns null when nothing has been stored under the key.
        return shared.getString(KEY_JPUSH_TOKENID, null);
    }

    //更新口令机器人计数
    public void updateRobotNumber(String url,String content,int number) {
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        // The key is url and content joined with no separator. For example, url "u" and content
        // "hi" give key "uhi". getRobotNumber must get the same pair and returns 0 if it was never
        // set.
        editor.putInt(url+content, number);
        editor.commit();
    }
    //读取口令机器人计数
    public int getRobotNumber(String url,String content) {
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        return shared.getInt(url+content, 0);
    }

    //保存登录账号密码
    public void saveLoginId(String id, String password) {
        // Account id and password are put in one editor and committed together, so they are always
        // stored as a pair.
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString(KEY_LOGIN_ID, id);
        editor.putString(KEY_LOGIN_PASSWORD, password);
        editor.commit();
    }

    public String getLoginId() {
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        return shared.getString(KEY_LOGIN_ID, "");
    }

    public String getLoginPassword() {
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        return shared.getString(KEY_LOGIN_PASSWORD, "");
    }
    //是否保存登录密码
    public boolean getWhetherKeep() {
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        // Defaults to true, so credentials count as kept until the user turns this off.
        return shared.getBoolean(KEY_LOGIN_PRESERVATION, true);
    }
    public void setWhetherKeep(boolean isOrNo) {
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putBoolean(KEY_LOGIN_PRESERVATION, isOrNo);
        editor.commit();
    }

    //推流数据内存记录
    public void savePublisherData(String roomId,String title,String roomType,int roomTypeId,long times) {
        // The full overload writes all five publisher fields in one commit.
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString(KEY_PUBLISHER_ROOMID, roomId);
        editor.putString(KEY_PUBLISHER_ROOMTITLE, title);
        editor.putString(KEY_PUBLISHER_ROOMTYPE, roomType);
        editor.putInt(KEY_PUBLISHER_ROOMTYPEID, roomTypeId);
        editor.putLong(KEY_PUBLISHER_TIMES, times);
        editor.commit();
    }
    /**
     * The short overload updates only the room id and time. Title, type and type id keep whatever
     * the last full call stored.
     */
    public void savePublisherData(String roomId,long times) {
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString(KEY_PUBLISHER_ROOMID, roomId);
        editor.putLong(KEY_PUBLISHER_TIMES, times);
        editor.commit();
    }

    public String getPublisherRoomId() {
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        return shared.getString(KEY_PUBLISHER_ROOMID, "");
    }
    public String getPublisherTitle() {
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        return shared.getString(KEY_PUBLISHER_ROOMTITLE, "");
    }
    public String getPublisherType() {
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        return shared.getString(KEY_PUBLISHER_ROOMTYPE, "");
    }
    public int getPublisherTypeId() {
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        // -1 when no room type id has been saved.
        return shared.getInt(KEY_PUBLISHER_ROOMTYPEID, -1);
    }
    public long getPublisherTimes() {
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        // 0 when no time has been saved.
        return shared.getLong(KEY_PUBLISHER_TIMES, 0);
    }

    //保存推流配置信息标记
    public boolean geAppConfig() {
        // Defaults to false until setAppConfig(true) has been stored.
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        return shared.getBoolean("APP_CONFIG", false);
    }
    public void setAppConfig(boolean isOrNo) {
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putBoolean("APP_CONFIG", isOrNo);
        editor.commit();
    }



    /**
     * The version is always written, but the list only when it is non-empty. A null or empty list
     * therefore updates the version while keeping the previously saved list.
     */
    public  void saveGiftListData(String version,List<GiftGroupData> giftDataList){
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("giftVersion",version);
        if (giftDataList != null && giftDataList.size() > 0) {
            editor.putString("giftlist", new Gson().toJson(giftDataList));
        }
        editor.commit();
    }
    public String getGiftVersionData(){
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        return shared.getString("giftVersion", "0");
    }
    public List<GiftGroupData> getGiftListData() {
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        List<GiftGroupData> tempBeameItemArr = new ArrayList<>();
        // If nothing has been saved, a new empty list is returned. Otherwise Gson rebuilds the
        // generic List<GiftGroupData> through the TypeToken, since a plain class literal cannot
        // carry the element type.
        String beameList = shared.getString("giftlist", null);
        if (beameList == null) {
            return tempBeameItemArr;
        }
        Gson gson = new Gson();
        return gson.fromJson(beameList, new TypeToken<List<GiftGroupData>>() {
        }.getType());
    }

    //背包
    public  void savePackageListData(List<GiftGroupData> giftDataList){
        // Same rule as the gift list, but with no version: a null or empty list leaves the stored
        // list unchanged.
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        if (giftDataList != null && giftDataList.size() > 0) {
            editor.putString("packagelist", new Gson().toJson(giftDataList));
        }
        editor.commit();
    }
    public List<GiftGroupData> getPackageListData() {
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        List<GiftGroupData> tempBeameItemArr = new ArrayList<GiftGroupData>();
        String beameList = shared.getString("packagelist", null);
        if (beameList == null) {
            return tempBeameItemArr;
        }
        Gson gson = new Gson();
        return gson.fromJson(beameList, new TypeToken<List<GiftGroupData>>() {
        }.getType());
    }



    //保存快手省市区
    void saveCityListData(String version,List<CityObject> cityList,List<CityObject> hotCityList){
        // The version is written every time. Each list is replaced only when non-empty, so one
        // list can be refreshed while the other keeps its earlier content.
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        Gson gson = new Gson();
        editor.putString("keyVersion",version);
        if (cityList != null && cityList.size() > 0) {
            editor.putString("citylist", gson.toJson(cityList));
        }
        if (hotCityList != null && hotCityList.size() > 0) {
            editor.putString("hotclist", gson.toJson(hotCityList));
        }
        editor.commit();
    }
    //保存 生活 省市区域
    public void saveProvinceData(String province,String areav){
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        // The area version is saved next to the province data, so getProvinceVersion tells which
        // data set is cached.
        editor.putString("provinces",province);
        editor.putString("areav",areav);
        editor.commit();
    }    //取 生活 省市区域
    public String getProvinceData(){
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        return shared.getString("provinces", "");
    }    //取 生活 省市区域版本
    public String getProvinceVersion(){
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        return shared.getString("areav", "");
    }

    //取快手省市版本
    public String getCityListVersion(){
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        // "0" when no city list has been saved, so any real version compares as different.
        return shared.getString("keyVersion", "0");
    }

    //获取直播口令
    public List<String> getLiveMessageList(){
        List<String> messageList = new ArrayList<>();
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        // The default is an empty string, which makes the JSONArray constructor throw. The catch
        // then returns an empty list. A stored array yields one entry per element, read from its
        // "content" field.
        String config = shared.getString("LIVE_MESSAGE_LIST","");
        try {
            JSONArray messageArray = new JSONArray(config);
            for (int i = 0; i <messageArray.length() ; i++) {
                String parameter = RegHelper.getJSONString(messageArray.optJSONObject(i),"content");
                messageList.add(parameter);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return messageList;
    }
    //获取直播口令版本号
    public String getLiveMessageListVersion(){
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        return shared.getString("LIVE_MESSAGE_VERSION", "0");
    }
    //保存直播口令
    public void setLiveMessageList(String config,String version){
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        // The raw config string is stored as-is and parsed again on every getLiveMessageList call.
        editor.putString("LIVE_MESSAGE_LIST",config);
        editor.putString("LIVE_MESSAGE_VERSION",version);
        editor.commit();
    }


    //取快手省市区域
    public List<CityObject> getCityListData() {
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        List<CityObject> tempBeameItemArr = new ArrayList<>();
        // Returns an empty list if nothing is cached; otherwise Gson rebuilds the typed list.
        String beameList = shared.getString("citylist", null);
        if (beameList == null) {
            return tempBeameItemArr;
        }
        Gson gson = new Gson();
        return gson.fromJson(beameList, new TypeToken<List<CityObject>>() {
        }.getType());
    }

    //取快手历史归属区域
    public List<CityObject> getCityHotListData() {
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        List<CityObject> tempBeameItemArr = new ArrayList<>();
        // Returns an empty list until a non-empty hot list has been saved.
        String beameList = shared.getString("hotclist", null);
        if (beameList == null) {
            return tempBeameItemArr;
        }
        Gson gson = new Gson();
        return gson.fromJson(beameList, new TypeToken<List<CityObject>>() {
        }.getType());
    }


    //保存直播历史搜索列表
    public void saveSearchHistiryListData(List<String> hotCityList){
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        Gson gson = new Gson();
        // Only null is skipped. An empty list is written as "[]", which clears the history, unlike
        // the gift and city savers that ignore empty lists.
        if (hotCityList != null) {
            editor.putString("historylist", gson.toJson(hotCityList));
        }
        editor.commit();
    }

    public List<String> getSearchHistiryListData() {
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        List<String> tempBeameItemArr = new ArrayList<>();
        String beameList = shared.getString("historylist", null);
        if (beameList == null) {
            return tempBeameItemArr;
        }
        Gson gson = new Gson();
        return gson.fromJson(beameList, new TypeToken<List<String>>() {
        }.getType());
    }

    //保存经纬度
    public void setLocationData(double latitude,double longitude) {
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        // Kept as strings because SharedPreferences has no double type. String.valueOf keeps full
        // precision, for example 31.2304 is stored as "31.2304".
        editor.putString("longitude", String.valueOf(longitude));
        editor.putString("latitude", String.valueOf(latitude));
        editor.commit();
    }
    //取经度
    public double getLongitudeData(){
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        String beamejs = shared.getString("longitude", "0");
        // The default "0" parses to 0.0 when no location has been saved. Double.valueOf throws
        // NumberFormatException if the stored text is not a number.
        return Double.valueOf(beamejs);
    }

    //取纬度
    public double getLatitudeData(){
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        String beamejs = shared.getString("latitude", "0");
        // Same rule as the longitude: 0.0 when unset, parsed from the stored text.
        return Double.valueOf(beamejs);
    }

    //保存选择地区
    public void setSelectCityData(int selCid,String title) {
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putInt("city_cid", selCid);
        editor.putString("city_name", title);
        editor.commit();
    }
    //获取地区id
    public int getSelectCityCidData(){
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        // 0 when no city has been selected.
        return shared.getInt("city_cid", 0);
    }
    //获取地区Name
    public String getSelectCityNameData(){
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        return shared.getString("city_name", "");
    }


    //取冥想timing功能
    public  String getMeditationTiming(){
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        // Returns a fixed placeholder text until a timing has been chosen.
        return shared.getString("meditation_timing", "请选择");
    }

    //设计冥想timing功能
    public  void setMeditationTiming(String meditationTiming){
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("meditation_timing", meditationTiming);
        editor.commit();
    }

    //冥想 海螺音乐列表的播放音乐
    public  String getMeditationBackMusic(){
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        // Same placeholder default as the timing when no music has been chosen.
        return shared.getString("meditation_backmusic", "请选择");
    }

    //设计 冥想海螺音乐列表 播放音乐
    public  void setMeditationBackMusic(String meditationBackMusic){
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("meditation_backmusic", meditationBackMusic);
        editor.commit();
    }


    //冥想 海螺音乐列表的播放音乐 Id
    public  int getMeditationBackMusicId(){
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        // -1 means no background music id has been saved.
        return shared.getInt("meditation_backmusic_id", -1);

    }

    //设计 冥想海螺音乐列表 播放音乐 Id
    public  void setMeditationBackMusicId(int id){
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putInt("meditation_backmusic_id", id);
        editor.commit();
    }


    /**
     * Toast 方法进行了封装，避免系统不断因为 toast 的显示，而不能停止。
     * @param text 要显示的内容。
     */
    public void showToastMsg(CharSequence text) {
        // Cancelling the previous toast first means fast repeated calls replace the message at
        // once instead of queuing toasts that keep showing one after another.
        if(mToast != null){
            mToast.cancel();
        }
        mToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        mToast.show();
    }

    /**
     * Same replace-not-queue behaviour, with the text taken from a string resource id.
     */
    public void showToastMsg(int resolverid) {
        if(mToast != null){
            mToast.cancel();
        }
        mToast = Toast.makeText(this, resolverid, Toast.LENGTH_SHORT);
        mToast.show();
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    /**
     * The reference is held until replaced, so callers must reset it when the Activity goes away.
     */
    public void setCurrentActivity(Activity activity) {
        this.mCurrentActivity = activity;
    }

    public void saveHttpSubtaskData(String subtaskUrl,JSONObject param,long httpTimes,ApiResult<String> apiResult){
        // Gson turns the whole ApiResult into JSON, and the string overload stores it, so both
        // overloads share one storage format.
        String response = new Gson().toJson(apiResult);
        saveHttpSubtaskData(subtaskUrl,param,httpTimes,response);
    }

    public void saveHttpSubtaskData(String subtaskUrl,JSONObject param,long httpTimes,String response) {
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        // Three entries are keyed from url plus param.toString(): the combined key as a marker,
        // then the same key with "response" and with "httpTimes" appended. For example, "/list"
        // with {"p":1} gives "/list{"p":1}response". A null param adds "null" to the key.
        editor.putString(subtaskUrl+param, subtaskUrl+param);
        editor.putString(subtaskUrl+param+"response", response);
        editor.putLong(subtaskUrl+param+"httpTimes", httpTimes);
        editor.commit();
    }

    public String getHttpSubtaskUrl(String subtaskUrl,JSONObject param) {
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        return shared.getString(subtaskUrl+param, "");
    }

    public ApiResult<String> getHttpSubtaskApiResult(String subtaskUrl, JSONObject param) {
        String response = getHttpSubtaskResponse(subtaskUrl,param);
        // Gson parses into the raw ApiResult class, so the String type parameter is not checked.
        // If nothing is cached, the response is empty and Gson returns null.
        return new Gson().fromJson(response,ApiResult.class);
    }

    public String getHttpSubtaskResponse(String subtaskUrl, JSONObject param) {
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        return shared.getString(subtaskUrl+param+"response", "");
    }

    public long getHttpSubtaskTimes(String subtaskUrl, JSONObject param) {
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        // 0 when this url and param pair has never been cached.
        return shared.getLong(subtaskUrl+param+"httpTimes", 0);
    }

    /**
     * @param CensusType 1.新闻详情页面(修行资讯)，2.APP使用时长(手机端)，3.主播信息页停留时长，4.直播页停留时长，5.法海页面停留时长，6.录播时长，7.观禅号个人信息页停留时长，8.个人修证页面停留时长，9.个人账户页面 停留时长，10.寺院页面停留时长，11.修证定制预约信息页停留时长，12.法海专题详情页停留时长
     * 使用 getCensusData() 取值
     */
    //使用时长 或者刷新页面 置0
    public void saveCensusData(int CensusType,int state) {
        // The int is stored under the key from getCensusKey, so only the types that function maps
        // get a key of their own.
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putInt(getCensusKey(CensusType), state);
        editor.commit();
    }
    public int getCensusData(int CensusType) {
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        return shared.getInt(getCensusKey(CensusType), 0);
    }

    /**
     * Only the even types 2, 4, 6, 8, 10 and 12 get a distinct key. Every other type returns the
     * initial key value, so all of them read and write one shared entry.
     */
    private String getCensusKey(int type){
        String key = "";
        if (type == 2) {//APP使用时长
            key = "KEEP_DURATION_APP";
        } else if (type == 4) {//直播时长
            key = "KEEP_DURATION_LIVE_PLAYER";
        } else if (type == 6) {//回播时长
            key = "KEEP_DURATION_LIVE_BACK";
        } else if (type == 8) {//修行时长
            key = "KEEP_DURATION_XIUXING";
        } else if (type == 10) {//寺院时长
            key = "KEEP_DURATION_TEMPLE";
        } else if (type == 12) {//法海时长
            key = "KEEP_DURATION_FAXIAN";
        }
        return key;
    }

    //保存回播时长
    public void saveReplayProgress(String key, int value){
        // The caller supplies the key, and it sits in the same file as every other key here. A
        // clash overwrites that entry, and a later getString on a key now holding an int throws
        // ClassCastException.
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    //读取回播时长
    public int getReplayProgress(String key){
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        // 0 when no progress has been saved under that key.
        return shared.getInt(key, 0);
    }


    //读取app versionname
    public String getAppVersionName(){
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        // This is the persisted copy. The static versionName field, by contrast, is read again
        // from PackageInfo on every start.
        return shared.getString(SAVE_APP_VERSIONNAME, "");
    }

    //保存app versionname
    public void saveAppVersionName(String versionName){
        SharedPreferences shared = getSharedPreferences(APP_SHARENAME, Activity.MODE_PRIVATE);
        // Committed synchronously, so the saved name can be read back right after this call
        // returns.
        SharedPreferences.Editor editor = shared.edit();
        editor.putString(SAVE_APP_VERSIONNAME, versionName);
        editor.commit();
    }
}
