/*
 * Shows the detail page of one person, picked by the "id" extra, and lets the user browse that
 * person's content. onCreate binds the views and calls getMenuData, and onMenuResult parses the
 * reply into CateObject/TagMenu trees. The first three categories that have tags fill three
 * groups; each group has a tab strip and a grid for video (attribute 2) or a list for audio (3) or
 * scripture (4). Tab changes and the batch button go through getCateItemData and onCateResult,
 * which page results into three item lists shared by all groups. Tapping a scripture book runs a
 * permission check, a request, a local download lookup and then either the reader or a download;
 * the broadcast receiver opens the reader when that download finishes.
 */
package com.tellaro.buddhas.pages;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.PermissionListener;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tools.ASBookHelper;
import com.tellaro.buddhas.tools.ASDBHelper;
import com.tellaro.buddhas.tools.ASDownBean;
import com.tellaro.buddhas.tools.ASDownState;
import com.tellaro.buddhas.tools.ASDownManager;
import com.tellaro.buddhas.tools.GlideRoundTransformation;
import com.tellaro.buddhas.tools.TabPagesMenu;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.PagesTabStrip;
import com.tellaro.buddhas.widget.StickScrollView;
import com.tellaro.buddhas.widget.WrapGridView;
import com.tellaro.buddhas.widget.WrapListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailsFigurePage extends BaseActivity {
    /**
     * Request code for the login screen. onActivityResult reloads the page only when this code
     * comes back with RESULT_OK and a non-null intent. The permission request also uses 1, but its
     * result arrives through onRequestPermissionsResult instead.
     */
    private static final int REQUEST_LOGIN  = 1;
    /**
     * Listener from the latest requestRuntimePermission call. onRequestPermissionsResult reports
     * to whichever listener is stored here, so a second request made before the first result
     * arrives replaces the first listener.
     */
    private PermissionListener mListener;

    //导航栏
    TextView appTitle = null;
    /**
     * Starts at 1080 and is replaced by the real screen width in onCreate. VideoAdapter derives
     * each cover height from it.
     */
    int widthPixels = 1080;

    //顶部节点
    StickScrollView stickScrollview = null;

    /**
     * Header views for the person. The portrait, name and introduction are filled only on a
     * successful onMenuResult, and moreText opens the full introduction page.
     */
    ImageView   userImage = null;
    TextView    nameText = null;
    TextView    contentText = null;
    TextView    moreText = null;
    /**
     * The selected state of enshrineLayout is the local favourite flag. A click asks the server
     * for the opposite state, and onEnshrineResult flips the flag only when the server reports
     * success.
     */
    LinearLayout    enshrineLayout = null;
    TextView        enshrineText = null;

    //组1
    LinearLayout    group1Sticky = null;
    /**
     * Views for group 1. The title shows the category name, and the arrows appear only with four
     * or more tags. The grid is used for video and the list for audio or scripture, and the batch
     * view loads the next page of the selected tab. Groups 2 and 3 repeat this layout for the
     * second and third category.
     */
    TextView        group1Text = null;
    PagesTabStrip   group1Tabstrip = null;
    ImageView       group1Left = null;
    ImageView       group1Right = null;
    LinearLayout    group1Layout = null;
    WrapGridView    group1Gridview = null;
    WrapListView    group1Listview = null;
    LinearLayout    group1batch = null;

    //组2
    LinearLayout    group2Sticky = null;
    /**
     * Group 2 views, filled from the second parsed category and targeted by groupType 1 in
     * getCateItemData.
     */
    TextView        group2Text = null;
    PagesTabStrip   group2Tabstrip = null;
    ImageView       group2Left = null;
    ImageView       group2Right = null;
    LinearLayout    group2Layout = null;
    WrapGridView    group2Gridview = null;
    WrapListView    group2Listview = null;
    LinearLayout    group2batch = null;

    //组3
    LinearLayout    group3Sticky = null;
    /**
     * Group 3 views, filled from the third parsed category and targeted by groupType 2 in
     * getCateItemData.
     */
    TextView        group3Text = null;
    PagesTabStrip   group3Tabstrip = null;
    ImageView       group3Left = null;
    ImageView       group3Right = null;
    LinearLayout    group3Layout = null;
    WrapGridView    group3Gridview = null;
    WrapListView    group3Listview = null;
    LinearLayout    group3batch = null;

    //数据节点
    ImageView   loadImage = null;
    LinearLayout    dataLayout = null;
    TextView        dataText = null;

    //无网络节点
    LinearLayout    networkLayout = null;
    /**
     * Retry button on the offline overlay. Pressing it calls getMenuData again, which re-checks
     * the network.
     */
    TextView        networkBttn = null;

    //等待对话框
    LoadingDialog loadDialog = null;

    //全局数据
    List<VideoObject>       videolist = null;
    /**
     * The video, audio and scripture lists are shared by all three groups for paged loads in
     * onCateResult. A page-1 load clears the list of that attribute, and later pages append to it.
     * onCreate creates them empty because onCateResult uses them without null checks.
     */
    List<AudioObject>       audiolist = null;
    List<ScriptureObject>   scripturelist = null;
    /**
     * Categories parsed by the latest onMenuResult. They are rebuilt on every call, so reloading
     * after login does not duplicate them.
     */
    List<CateObject>        datalist = null;

    /**
     * Tab menus of each group, in the same order as the tab positions, so onPageTabChanged can
     * index them directly. Each stays null until its group is filled.
     */
    List<TabPagesMenu>  menu1list = null;
    List<TabPagesMenu>  menu2list = null;
    List<TabPagesMenu>  menu3list = null;

    //全局参数
    TabPagesMenu    tab1Menu = null;
    /**
     * The tab currently selected in each group. Its cateid is what the batch button pages through,
     * and onMenuResult sets it to the first tab.
     */
    TabPagesMenu    tab2Menu = null;
    TabPagesMenu    tab3Menu = null;

    /**
     * Attribute of the category shown in each group: 2 is video, 3 is audio and 4 is scripture. It
     * is copied from CateObject and sent with every paged request for that group.
     */
    int tab1Attribute = 0;
    int tab2Attribute = 0;
    int tab3Attribute = 0;

    /**
     * Page counter of each group, starting at 1. A tab change resets it to 1 and each batch click
     * increases it by one before the request is made.
     */
    int tab1PageNum = 1;
    int tab2PageNum = 1;
    int tab3PageNum = 1;

    //下载
    ASDownManager asdownManager = null;
    /**
     * Listens for download updates. It is registered in onCreate and unregistered in onDestroy.
     */
    BaseBroadcastReceiver mReceiver = null;

    //人物数据
    int id = 0;
    /**
     * Person fields. id comes first from the intent and is then replaced by the id in the server's
     * "info" object; share, favourite and paged requests all read this field.
     */
    String name = "";
    String picurl = "";
    String content = "";

    //是否首次加载
    boolean isFirst = true;

    /**
     * Timestamp of the last click, shared by video play and scripture open as a one-second
     * debounce. It is updated on every click, including ignored ones.
     */
    private long mLastClickTime = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.details_figure_page);

        // Sets up the status bar view of this layout through the app helper.
        RegHelper.setStatuBarPage(getApplication(), findViewById(R.id.statusBarView));

        //基础参数
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        widthPixels = dm.widthPixels;

        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry extras; a Bundle returns 0 from getInt when the "id" key
        // is absent.
        id = bundle.getInt("id");

        //实例化数据对象
        videolist = new ArrayList<VideoObject>();
        audiolist = new ArrayList<AudioObject>();
        // These lists must exist before any tab or batch request, because onCateResult clears and
        // appends to them without null checks.
        scripturelist = new ArrayList<ScriptureObject>();

        //创建等待框
        loadDialog = new LoadingDialog(DetailsFigurePage.this);

        // The download manager is obtained for "books". Registering the receiver as not exported
        // keeps broadcasts from other apps out, so only in-app "ASDOWN_ITEM_UPDATE" intents reach
        // it.
        asdownManager = ASDownManager.getInstance(DetailsFigurePage.this, "books");
        mReceiver = new BaseBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ASDOWN_ITEM_UPDATE");
        ContextCompat.registerReceiver(this, mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        //添加监听
        ImageView appBack = findViewById(R.id.appBack);
        appBack.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        // This local variable shadows the appTitle field. The field is bound to the same view just
        // below, and onMenuResult later replaces this fixed title with the person's name.
        TextView appTitle = findViewById(R.id.appTitle);
        appTitle.setText("人物详情");

        TextView appRightText = findViewById(R.id.appRightText);
        appRightText.setText("分享");
        appRightText.setVisibility(View.VISIBLE);
        appRightText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                App app = (App)getApplication();
                UserData userData = app.getUserData();
                // Share uses the current user, which is null when logged out, and this person's
                // id; the remaining arguments are fixed values.
                setShareViewShow(userData, 0, 10, id, "", 0);
            }
        });

        //实例化节点
        this.appTitle = findViewById(R.id.appTitle);
        stickScrollview = findViewById(R.id.stickScrollview);

        userImage = findViewById(R.id.userImage);
        nameText = findViewById(R.id.nameText);
        contentText = findViewById(R.id.contentText);
        moreText = findViewById(R.id.moreText);
        enshrineLayout = findViewById(R.id.enshrineLayout);
        enshrineText = findViewById(R.id.enshrineText);

        group1Sticky = findViewById(R.id.group1Sticky);
        group1Text = findViewById(R.id.group1Text);
        group1Tabstrip = findViewById(R.id.group1Tabstrip);
        group1Left = findViewById(R.id.group1Left);
        group1Right = findViewById(R.id.group1Right);
        group1Layout = findViewById(R.id.group1Layout);
        group1Gridview = findViewById(R.id.group1Gridview);
        group1Listview = findViewById(R.id.group1Listview);
        group1batch = findViewById(R.id.group1batch);

        group2Sticky = findViewById(R.id.group2Sticky);
        group2Text = findViewById(R.id.group2Text);
        group2Tabstrip = findViewById(R.id.group2Tabstrip);
        group2Left = findViewById(R.id.group2Left);
        group2Right = findViewById(R.id.group2Right);
        group2Layout = findViewById(R.id.group2Layout);
        group2Gridview = findViewById(R.id.group2Gridview);
        group2Listview = findViewById(R.id.group2Listview);
        group2batch = findViewById(R.id.group2batch);

        group3Sticky = findViewById(R.id.group3Sticky);
        group3Text = findViewById(R.id.group3Text);
        group3Tabstrip = findViewById(R.id.group3Tabstrip);
        group3Left = findViewById(R.id.group3Left);
        group3Right = findViewById(R.id.group3Right);
        group3Layout = findViewById(R.id.group3Layout);
        group3Gridview = findViewById(R.id.group3Gridview);
        group3Listview = findViewById(R.id.group3Listview);
        group3batch = findViewById(R.id.group3batch);

        loadImage = findViewById(R.id.loadImage);
        dataLayout = findViewById(R.id.dataLayout);
        dataText = findViewById(R.id.dataText);

        networkLayout = findViewById(R.id.networkLayout);
        networkBttn = findViewById(R.id.networkBttn);

        //执行初始化
        stickScrollview.smoothScrollTo(0, 0);

        //添加监听
        moreText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full introduction screen, passing the person id currently held in the
                // field.
                Intent intent = new Intent(DetailsFigurePage.this, FigureIntroducePage.class);
                intent.putExtra("id", id);
                startActivity(intent);
            }
        });

        enshrineLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the opposite of the current selected state with type 1: a selected
                // (favourited) layout asks for removal, and an unselected one asks to add.
                setEnshrineData(id, 1, enshrineLayout.isSelected() ? false : true);
            }
        });

        group1Tabstrip.setOnPagesTabChangedListener(new PagesTabStrip.OnPagesTabChangedListener() {
            @Override
            public void onPageTabChanged(int position) {
                // Makes no request until the first page load has built menu1list and cleared
                // isFirst. Tab changes raised while onMenuResult fills the strip for the first
                // time are therefore ignored.
                if(menu1list != null && !isFirst) {
                    tab1PageNum = 1;
                    tab1Menu = menu1list.get(position);
                    // A new tab always starts again at page 1. groupType 0 sends the reply to
                    // group 1's views.
                    getCateItemData(tab1Menu.cateid, tab1PageNum, tab1Attribute, 0);
                }
            }
        });

        group1batch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Depends on tab1Menu, which onMenuResult sets only when group 1 was filled. For
                // example, the first click requests page 2, and its items are appended after the
                // page-1 items.
                tab1PageNum++;
                getCateItemData(tab1Menu.cateid, tab1PageNum, tab1Attribute, 0);
            }
        });

        group2Tabstrip.setOnPagesTabChangedListener(new PagesTabStrip.OnPagesTabChangedListener() {
            @Override
            public void onPageTabChanged(int position) {
                if(menu2list != null && !isFirst) {
                    tab2PageNum = 1;
                    tab2Menu = menu2list.get(position);
                    // Same flow as group 1, with groupType 1 so the result goes to group 2's grid
                    // or list.
                    getCateItemData(tab2Menu.cateid, tab2PageNum, tab2Attribute, 1);
                }
            }
        });

        group2batch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tab2PageNum++;
                // Next page for group 2's selected tab, using tab2Menu set by onMenuResult.
                getCateItemData(tab2Menu.cateid, tab2PageNum, tab2Attribute, 1);
            }
        });

        group3Tabstrip.setOnPagesTabChangedListener(new PagesTabStrip.OnPagesTabChangedListener() {
            @Override
            public void onPageTabChanged(int position) {
                if(menu3list != null && !isFirst) {
                    tab3PageNum = 1;
                    tab3Menu = menu3list.get(position);
                    // Same flow as group 1, with groupType 2 so the result goes to group 3's grid
                    // or list.
                    getCateItemData(tab3Menu.cateid, tab3PageNum, tab3Attribute, 2);
                }
            }
        });

        group3batch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tab3PageNum++;
                // Next page for group 3's selected tab, using tab3Menu set by onMenuResult.
                getCateItemData(tab3Menu.cateid, tab3PageNum, tab3Attribute, 2);
            }
        });

        //无网络点击
        networkBttn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries the whole page load; no group state is reset first.
                getMenuData();
            }
        });

        //加载数据
        getMenuData();
    }


    //获取页面数据
    public void getMenuData() {
        // The overlay is shown while offline and hidden otherwise. When offline the method returns
        // right away, so nothing loads until the retry button is pressed.
        networkLayout.setVisibility(RegHelper.isNetwork(DetailsFigurePage.this) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if(!RegHelper.isNetwork(DetailsFigurePage.this)) return;

        //准备加载
        AnimationDrawable animDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(animDrawable);
        loadImage.setVisibility(View.VISIBLE);
        animDrawable.start();

        //请求网络
        App app = (App)getApplication();
        UserData userData = app.getUserData();
        JSONObject jsonObject = new JSONObject();
        try {
            // A logged-out user sends empty strings for userid and token, so the page also loads
            // without login.
            jsonObject.put("userid", userData == null ? "" : userData.getUserid());
            jsonObject.put("token", userData == null ? "" : userData.getToken());
            jsonObject.put("id", id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest httpRequest = HttpRequest.getInstance();
        // Success and failure both go to onMenuResult. Failure passes null data, so parsing is
        // skipped and the failure code and text are shown.
        httpRequest.executePost(true, "/api.php?c=Xiuxing&a=peopleDetail", jsonObject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String info, String data) {
                onMenuResult(code, info, data);
            }

            @Override
            public void onHttpFail(int code, String info) {
                onMenuResult(code, info, null);
            }
        });
    }


    //请求页面回调
    public void onMenuResult(int httpCode, String httpInfo, String httpData) {
        // showText starts as the server text and is replaced only when parsing throws.
        String showText = httpInfo;
        int code = httpCode;
        int is_collect = 0;
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);
        // A fresh list is made on every result so a reload after login starts from no categories.
        datalist = new ArrayList<>();

        try {
            //请求成功
            if(code == 0) {
                // A code of 0 with an empty body parses nothing. The success branch then still
                // runs with no categories and the person fields from any earlier load.
                if(!TextUtils.isEmpty(httpData)) {
                    JSONObject jsonObject = new JSONObject(httpData);

                    //解析专辑分类
                    String category = RegHelper.getJSONArrayText(jsonObject, "category");
                    JSONObject info = jsonObject.getJSONObject("info");
                    // Replaces the id taken from the intent with the server's value. Favourite,
                    // share and paged requests all read this field afterwards.
                    id = RegHelper.getJSONInt(info, "id");
                    name = RegHelper.getJSONString(info, "name");
                    picurl = RegHelper.getJSONString(info, "picurl");
                    content = RegHelper.getJSONString(info, "content");
                    is_collect = RegHelper.getJSONInt(info, "is_collect");
                    JSONArray categoryArray = new JSONArray(category);
                    // These locals shadow the shared fields. They hold the preloaded items of each
                    // tag and end up inside TagMenu, separate from the lists that paged loads
                    // fill.
                    List<VideoObject> videolist = null;
                    List<AudioObject> audiolist = null;
                    List<ScriptureObject> scripturelist = null;
                    for(int i = 0; i < categoryArray.length(); i++) {
                        JSONObject categoryObject = categoryArray.getJSONObject(i);
                        int cateid = RegHelper.getJSONInt(categoryObject, "cateid");
                        String title = RegHelper.getJSONString(categoryObject, "title");
                        int attribute = RegHelper.getJSONInt(categoryObject, "attribute");
                        List<TagMenu> taglist = new ArrayList<>();

                        //设置分类集合
                        String tags = RegHelper.getJSONArrayText(categoryObject, "tags");
                        JSONArray tagsArray = new JSONArray(tags);
                        for(int j = 0; j < tagsArray.length(); j++) {
                            JSONObject tagsObject = tagsArray.getJSONObject(j);
                            int tagCateid = RegHelper.getJSONInt(tagsObject, "cateid");
                            String tagTitle = RegHelper.getJSONString(tagsObject, "title");
                            String list = RegHelper.getJSONArrayText(tagsObject, "list");
                            JSONArray jobArray = new JSONArray(list);

                            // Only the list that matches the category's attribute is recreated for
                            // each tag. The other two are passed to TagMenu as they stand, null
                            // until a tag of that attribute has been parsed, and the adapters
                            // below read only the matching one.
                            if(attribute == 2) {
                                videolist = new ArrayList<>();
                                for(int n = 0; n < jobArray.length(); n++) {
                                    JSONObject listObject = jobArray.getJSONObject(n);
                                    // This local id shadows the person id field; it is the item's
                                    // own id.
                                    int id = RegHelper.getJSONInt(listObject, "id");
                                    String vtitle = RegHelper.getJSONString(listObject, "title");
                                    String picurl = RegHelper.getJSONString(listObject, "picurl");
                                    String views = RegHelper.getJSONString(listObject, "views");
                                    String views_txt = RegHelper.getJSONString(listObject, "views_txt");
                                    videolist.add(new VideoObject(id, vtitle, picurl, views, views_txt));
                                }
                            }

                            if(attribute == 3) {
                                audiolist = new ArrayList<>();
                                for(int m = 0; m < jobArray.length(); m++) {
                                    JSONObject listObject = jobArray.getJSONObject(m);
                                    int id = RegHelper.getJSONInt(listObject, "id");
                                    String atitle = RegHelper.getJSONString(listObject, "title");
                                    String picurl = RegHelper.getJSONString(listObject, "picurl");
                                    String audio_time = RegHelper.getJSONString(listObject, "audio_time");
                                    String views = RegHelper.getJSONString(listObject, "views");
                                    String views_txt = RegHelper.getJSONString(listObject, "views_txt");
                                    String audio_time_txt = RegHelper.getJSONString(listObject, "audio_time_txt");
                                    audiolist.add(new AudioObject(id, atitle, picurl, audio_time, views, views_txt, audio_time_txt));
                                }
                            }

                            if(attribute == 4) {
                                scripturelist = new ArrayList<>();
                                for(int l = 0; l < jobArray.length(); l++) {
                                    JSONObject listObject = jobArray.getJSONObject(l);
                                    int id = RegHelper.getJSONInt(listObject, "id");
                                    String stitle = RegHelper.getJSONString(listObject, "title");
                                    String picurl = RegHelper.getJSONString(listObject, "picurl");
                                    int jingwen_tag = RegHelper.getJSONInt(listObject, "jingwen_tag");
                                    String introduction = RegHelper.getJSONString(listObject, "introduction");
                                    String author = RegHelper.getJSONString(listObject, "author");
                                    scripturelist.add(new ScriptureObject(id, stitle, picurl, jingwen_tag, introduction, author));
                                }
                            }

                            // Each tag keeps its own item list, so switching between tags that
                            // were already parsed needs no data from other tags.
                            taglist.add(new TagMenu(tagCateid, tagTitle, videolist, audiolist, scripturelist));
                        }

                        // Categories keep server order. That order decides which group shows each
                        // category.
                        datalist.add(new CateObject(cateid, title, attribute, taglist));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Forcing -1 routes to the error branch. A null body means the call failed, so the
            // network message is shown; a body that is present but malformed gives the JSON
            // message.
            code = -1;
            showText = getResources().getString(httpData == null ? R.string.network_exception : R.string.json_exception);
        }

        //处理数据成功
        if(code == 0) {
            // Loads the portrait from picurl, with a default audio image as the placeholder.
            TCUtils.showTopCirclepicWithUrl(DetailsFigurePage.this, userImage, picurl, R.drawable.image_default_audio, 10, GlideRoundTransformation.CornerType.ALL);
            appTitle.setText(name);
            nameText.setText(name);
            contentText.setText(content);
            // is_collect 1 marks the page as favourited; any other value leaves it unmarked.
            enshrineLayout.setSelected(is_collect == 1 ? true : false);
            enshrineText.setText(enshrineText.isSelected() ? "已收藏" : "加入收藏");

            //初始化分类
            for(int i = 0; i < datalist.size(); i++) {
                CateObject cateObject = datalist.get(i);
                if(i == 0 && cateObject.taglist.size() > 0) {
                    tab1Attribute = cateObject.attribute;
                    group1Sticky.setVisibility(View.VISIBLE);
                    group1Layout.setVisibility(View.VISIBLE);
                    group1Text.setText(cateObject.title);
                    // The scroll arrows show from four tags up; with three tags both stay hidden.
                    group1Left.setVisibility(cateObject.taglist.size() >= 4 ? View.VISIBLE : View.GONE);
                    group1Right.setVisibility(cateObject.taglist.size() >= 4 ? View.VISIBLE : View.GONE);

                    menu1list = new ArrayList<>();
                    for(int j = 0; j < cateObject.taglist.size(); j++) {
                        TagMenu tagMenu = cateObject.taglist.get(j);
                        // The third argument is 1 only for the first tag and 0 for every other
                        // tag.
                        menu1list.add(new TabPagesMenu(tagMenu.cateid, tagMenu.title, j == 0 ? 1 : 0));
                    }

                    group1Tabstrip.setTabMenuData(menu1list);
                    // Video uses the grid and any other attribute uses the list. An attribute
                    // outside 2–4 shows an empty list, because no adapter is set below.
                    group1Gridview.setVisibility(cateObject.attribute == 2 ? View.VISIBLE : View.GONE);
                    group1Listview.setVisibility(cateObject.attribute == 2 ? View.GONE : View.VISIBLE);

                    if(cateObject.taglist.size() > 0) {
                        TagMenu tagMenu = cateObject.taglist.get(0);
                        // Selecting the first menu lets the batch button work before any tab
                        // change. The adapter shows that tag's preloaded items without a further
                        // request.
                        tab1Menu = menu1list.get(0);
                        if(cateObject.attribute == 2) {
                            LayoutInflater inflater = LayoutInflater.from(DetailsFigurePage.this);
                            VideoAdapter adapter = new VideoAdapter(inflater, tagMenu.videolist);
                            group1Gridview.setAdapter(adapter);
                        } else if(cateObject.attribute == 3) {
                            LayoutInflater inflater = LayoutInflater.from(DetailsFigurePage.this);
                            AudioAdapter adapter = new AudioAdapter(inflater, tagMenu.audiolist);
                            group1Listview.setAdapter(adapter);
                        } else if(cateObject.attribute == 4) {
                            LayoutInflater inflater = LayoutInflater.from(DetailsFigurePage.this);
                            ScriptureAdapter adapter = new ScriptureAdapter(inflater, tagMenu.scripturelist);
                            group1Listview.setAdapter(adapter);
                        }
                    }
                } else if(i == 1 && cateObject.taglist.size() > 0) {
                    // Same setup as group 1 for the second category, stored in tab2Attribute,
                    // menu2list and tab2Menu.
                    tab2Attribute = cateObject.attribute;
                    group2Sticky.setVisibility(View.VISIBLE);
                    group2Layout.setVisibility(View.VISIBLE);
                    group2Text.setText(cateObject.title);
                    group2Left.setVisibility(cateObject.taglist.size() >= 4 ? View.VISIBLE : View.GONE);
                    group2Right.setVisibility(cateObject.taglist.size() >= 4 ? View.VISIBLE : View.GONE);

                    menu2list = new ArrayList<>();
                    for(int j = 0; j < cateObject.taglist.size(); j++) {
                        TagMenu tagMenu = cateObject.taglist.get(j);
                        menu2list.add(new TabPagesMenu(tagMenu.cateid, tagMenu.title, j == 0 ? 1 : 0));
                    }

                    group2Tabstrip.setTabMenuData(menu2list);
                    group2Gridview.setVisibility(cateObject.attribute == 2 ? View.VISIBLE : View.GONE);
                    group2Listview.setVisibility(cateObject.attribute == 2 ? View.GONE : View.VISIBLE);

                    if(cateObject.taglist.size() > 0) {
                        TagMenu tagMenu = cateObject.taglist.get(0);
                        tab2Menu = menu2list.get(0);
                        if(cateObject.attribute == 2) {
                            LayoutInflater inflater = LayoutInflater.from(DetailsFigurePage.this);
                            VideoAdapter adapter = new VideoAdapter(inflater, tagMenu.videolist);
                            group2Gridview.setAdapter(adapter);
                        } else if(cateObject.attribute == 3) {
                            LayoutInflater inflater = LayoutInflater.from(DetailsFigurePage.this);
                            AudioAdapter adapter = new AudioAdapter(inflater, tagMenu.audiolist);
                            group2Listview.setAdapter(adapter);
                        } else if(cateObject.attribute == 4) {
                            LayoutInflater inflater = LayoutInflater.from(DetailsFigurePage.this);
                            ScriptureAdapter adapter = new ScriptureAdapter(inflater, tagMenu.scripturelist);
                            group2Listview.setAdapter(adapter);
                        }
                    }
                } else if(i == 2 && cateObject.taglist.size() > 0) {
                    // Same setup as group 1 for the third category, stored in tab3Attribute,
                    // menu3list and tab3Menu.
                    tab3Attribute = cateObject.attribute;
                    group3Sticky.setVisibility(View.VISIBLE);
                    group3Layout.setVisibility(View.VISIBLE);
                    group3Text.setText(cateObject.title);
                    group3Left.setVisibility(cateObject.taglist.size() >= 4 ? View.VISIBLE : View.GONE);
                    group3Right.setVisibility(cateObject.taglist.size() >= 4 ? View.VISIBLE : View.GONE);

                    menu3list = new ArrayList<>();
                    for(int j = 0; j < cateObject.taglist.size(); j++) {
                        TagMenu tagMenu = cateObject.taglist.get(j);
                        menu3list.add(new TabPagesMenu(tagMenu.cateid, tagMenu.title, j == 0 ? 1 : 0));
                    }

                    group3Tabstrip.setTabMenuData(menu3list);
                    group3Gridview.setVisibility(cateObject.attribute == 2 ? View.VISIBLE : View.GONE);
                    group3Listview.setVisibility(cateObject.attribute == 2 ? View.GONE : View.VISIBLE);

                    if(cateObject.taglist.size() > 0) {
                        TagMenu tagMenu = cateObject.taglist.get(0);
                        tab3Menu = menu3list.get(0);
                        if(cateObject.attribute == 2) {
                            LayoutInflater inflater = LayoutInflater.from(DetailsFigurePage.this);
                            VideoAdapter adapter = new VideoAdapter(inflater, tagMenu.videolist);
                            group3Gridview.setAdapter(adapter);
                        } else if(cateObject.attribute == 3) {
                            LayoutInflater inflater = LayoutInflater.from(DetailsFigurePage.this);
                            AudioAdapter adapter = new AudioAdapter(inflater, tagMenu.audiolist);
                            group3Listview.setAdapter(adapter);
                        } else if(cateObject.attribute == 4) {
                            LayoutInflater inflater = LayoutInflater.from(DetailsFigurePage.this);
                            ScriptureAdapter adapter = new ScriptureAdapter(inflater, tagMenu.scripturelist);
                            group3Listview.setAdapter(adapter);
                        }
                    }
                }
            }

            // From here on, tab changes in any group trigger paged requests.
            isFirst = false;
        } else {
            // Code 2 clears the stored user and opens login for a result. A successful return goes
            // through onActivityResult to getMenuData, which reloads the page.
            if(code == 2) {
                App app = (App)getApplication();
                app.setUserData(null);
                startActivityForResult(new Intent(DetailsFigurePage.this, LoginPage.class), REQUEST_LOGIN);
            }
            doToast(showText);
        }
    }


    //设置收藏数据
    public void setEnshrineData(int type_id, int type, boolean status) {
        // Offline: shows a toast and sends nothing, so the selected state stays as it is.
        if(!RegHelper.isNetwork(DetailsFigurePage.this)) {
            doToast(R.string.no_network);
            return;
        }

        App app = (App)getApplication();
        UserData userData = app.getUserData();
        // When logged out, the user is sent to login instead. After a successful login the page
        // reloads, but the favourite is not retried automatically.
        if(userData == null) {
            startActivityForResult(new Intent(DetailsFigurePage.this, LoginPage.class), REQUEST_LOGIN);
            return;
        }

        // The dialog blocks further taps until onEnshrineResult dismisses it.
        loadDialog.show();

        //请求网络
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userid", userData == null ? "" : userData.getUserid());
            jsonObject.put("type_id", type_id);
            jsonObject.put("type", type);
            // status is 1 to add a favourite and 0 to remove it, matching the value computed by
            // the click handler.
            jsonObject.put("status", status ? 1 : 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest httpRequest = HttpRequest.getInstance();
        httpRequest.executePost(true, "/api.php?c=XiuxingAJ&a=collect", jsonObject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String info, String data) {
                onEnshrineResult(code, info, data);
            }

            @Override
            public void onHttpFail(int code, String info) {
                onEnshrineResult(code, info, null);
            }
        });
    }


    //收藏回调
    public void onEnshrineResult(int httpCode, String httpInfo, String httpData) {
        loadDialog.dismiss();

        //请求成功
        if(httpCode == 0) {
            doToast(httpInfo);
            // Flips the local state instead of reading it back from the server. This relies on the
            // request having asked for the opposite of the state at click time.
            enshrineLayout.setSelected(enshrineLayout.isSelected() ? false : true);
            enshrineText.setText(enshrineText.isSelected() ? "已收藏" : "加入收藏");
        } else {
            if(httpCode == 2) {
                App app = (App)getApplication();
                app.setUserData(null);
                // Unlike onMenuResult, login is started without asking for a result, so the page
                // does not reload afterwards.
                startActivity(new Intent(DetailsFigurePage.this, LoginPage.class));
            }
            doToast(httpInfo);
        }
    }


    //获取系列列表
    public void getCateItemData(int cateid, int page, int attribute, int groupType) {
        // Offline: shows a toast and returns. Any page counter the caller has already advanced
        // stays advanced.
        if(!RegHelper.isNetwork(DetailsFigurePage.this)) {
            doToast(R.string.no_network);
            return;
        }

        //准备加载
        AnimationDrawable animDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(animDrawable);
        loadImage.setVisibility(View.VISIBLE);
        animDrawable.start();

        JSONObject jsonObject = new JSONObject();
        try {
            // The person id is sent as peopleid, together with the tab's cateid, the group's
            // attribute and the page number.
            jsonObject.put("peopleid", id);
            jsonObject.put("cateid", cateid);
            jsonObject.put("attribute", attribute);
            jsonObject.put("page", page);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest httpRequest = HttpRequest.getInstance();
        httpRequest.executePost(true, "/api.php?c=Xiuxing&a=peopleDetailList", jsonObject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String info, String data) {
                // attribute, groupType and page are captured here so the result knows which list
                // to fill and which group's views to rebuild.
                onCateResult(code, info, data, attribute, groupType, page);
            }

            @Override
            public void onHttpFail(int code, String info) {
                onCateResult(code, info, null, attribute, groupType, page);
            }
        });
    }


    //请求目录回调
    public void onCateResult(int httpCode, String httpInfo, String httpData, int attribute, int groupType, int page) {
        String showText = httpInfo;
        int code = httpCode;
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);

        // Page 1 empties the shared list for that attribute before appending, and later pages
        // append. For example, page 1 returning 10 items gives 10, and page 2 returning 10 more
        // gives 20, all shown by a new adapter.
        if(attribute == 2 && page == 1) videolist.clear();
        else if(attribute == 3 && page == 1) audiolist.clear();
        else if(attribute == 4 && page == 1) scripturelist.clear();

        try {
            //请求成功
            if(code == 0) {
                if(!TextUtils.isEmpty(httpData)) {
                    // The body must be a JSON array of items; anything else throws and takes the
                    // JSON error path.
                    JSONArray array = new JSONArray(httpData);
                    for(int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        if(attribute == 2) {
                            videolist.add(new VideoObject(RegHelper.getJSONInt(jsonObject, "id"),
                                    RegHelper.getJSONString(jsonObject, "title"),
                                    RegHelper.getJSONString(jsonObject, "picurl"),
                                    RegHelper.getJSONString(jsonObject, "views"),
                                    RegHelper.getJSONString(jsonObject, "views_txt")));
                        }

                        if(attribute == 3) {
                            audiolist.add(new AudioObject(RegHelper.getJSONInt(jsonObject, "id"),
                                    RegHelper.getJSONString(jsonObject, "title"),
                                    RegHelper.getJSONString(jsonObject, "picurl"),
                                    RegHelper.getJSONString(jsonObject, "audio_time"),
                                    RegHelper.getJSONString(jsonObject, "views"),
                                    RegHelper.getJSONString(jsonObject, "views_txt"),
                                    RegHelper.getJSONString(jsonObject, "audio_time_txt")));
                        }

                        if(attribute == 4) {
                            scripturelist.add(new ScriptureObject(RegHelper.getJSONInt(jsonObject, "id"),
                                    RegHelper.getJSONString(jsonObject, "title"),
                                    RegHelper.getJSONString(jsonObject, "picurl"),
                                    RegHelper.getJSONInt(jsonObject, "jingwen_tag"),
                                    RegHelper.getJSONString(jsonObject, "introduction"),
                                    RegHelper.getJSONString(jsonObject, "author")));
                        }
                    }

                    // An empty page after the first only shows a toast and returns, so the current
                    // adapter stays. An empty page 1 goes on and shows an empty grid or list.
                    if(page > 1 && array.length() <= 0) {
                        doToast("暂无更多数据");
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = -1;
            showText = getResources().getString(httpData == null ? R.string.network_exception : R.string.json_exception);
        }

        //处理数据成功
        if(code == 0) {
            // Rebuilds the adapter of the target group over the whole shared list, switching
            // between grid and list in case the attribute differs.
            if(groupType == 0) {
                group1Gridview.setVisibility(attribute == 2 ? View.VISIBLE : View.GONE);
                group1Listview.setVisibility(attribute == 2 ? View.GONE : View.VISIBLE);

                if(attribute == 2) {
                    LayoutInflater inflater = LayoutInflater.from(DetailsFigurePage.this);
                    VideoAdapter adapter = new VideoAdapter(inflater, videolist);
                    group1Gridview.setAdapter(adapter);
                } else if(attribute == 3) {
                    LayoutInflater inflater = LayoutInflater.from(DetailsFigurePage.this);
                    AudioAdapter adapter = new AudioAdapter(inflater, audiolist);
                    group1Listview.setAdapter(adapter);
                } else if(attribute == 4) {
                    LayoutInflater inflater = LayoutInflater.from(DetailsFigurePage.this);
                    ScriptureAdapter adapter = new ScriptureAdapter(inflater, scripturelist);
                    group1Listview.setAdapter(adapter);
                }
            }

            if(groupType == 1) {
                group2Gridview.setVisibility(attribute == 2 ? View.VISIBLE : View.GONE);
                group2Listview.setVisibility(attribute == 2 ? View.GONE : View.VISIBLE);

                if(attribute == 2) {
                    LayoutInflater inflater = LayoutInflater.from(DetailsFigurePage.this);
                    VideoAdapter adapter = new VideoAdapter(inflater, videolist);
                    group2Gridview.setAdapter(adapter);
                } else if(attribute == 3) {
                    LayoutInflater inflater = LayoutInflater.from(DetailsFigurePage.this);
                    AudioAdapter adapter = new AudioAdapter(inflater, audiolist);
                    group2Listview.setAdapter(adapter);
                } else if(attribute == 4) {
                    LayoutInflater inflater = LayoutInflater.from(DetailsFigurePage.this);
                    ScriptureAdapter adapter = new ScriptureAdapter(inflater, scripturelist);
                    group2Listview.setAdapter(adapter);
                }
            }

            if(groupType == 2) {
                group3Gridview.setVisibility(attribute == 2 ? View.VISIBLE : View.GONE);
                group3Listview.setVisibility(attribute == 2 ? View.GONE : View.VISIBLE);

                if(attribute == 2) {
                    LayoutInflater inflater = LayoutInflater.from(DetailsFigurePage.this);
                    VideoAdapter adapter = new VideoAdapter(inflater, videolist);
                    group3Gridview.setAdapter(adapter);
                } else if(attribute == 3) {
                    LayoutInflater inflater = LayoutInflater.from(DetailsFigurePage.this);
                    AudioAdapter adapter = new AudioAdapter(inflater, audiolist);
                    group3Listview.setAdapter(adapter);
                } else if(attribute == 4) {
                    LayoutInflater inflater = LayoutInflater.from(DetailsFigurePage.this);
                    ScriptureAdapter adapter = new ScriptureAdapter(inflater, scripturelist);
                    group3Listview.setAdapter(adapter);
                }
            }
        } else {
            // Code 2 clears the stored user but opens no login screen here.
            if(code == 2) {
                App app = (App)getApplication();
                app.setUserData(null);
            }
            doToast(showText);
        }
    }


    //视屏播放
    private void setVideoPlay(VideoObject videoObject) {
        if(videoObject == null) return;
        // Debounce: a click counts only if more than 1000 ms have passed since the previous click.
        // Clicks at 5000, 5600 and 6300 ms open only once, because each ignored click still moves
        // the timestamp forward.
        if (0 == mLastClickTime || System.currentTimeMillis() - mLastClickTime > 1000) {
            Intent intent = new Intent(DetailsFigurePage.this, DetailsVideoPage.class);
            intent.putExtra("vid", videoObject.id);
            startActivity(intent);
        }
        mLastClickTime = System.currentTimeMillis();
    }


    //判断文件后缀
    public boolean checkFileType(String fileName, String[] extendsArray){
        // Case-sensitive suffix match: ".txt" does not match "A.TXT". An empty array always
        // returns false.
        for(String type : extendsArray){
            if(fileName.endsWith(type)){
                return true;
            }
        }
        return  false;
    }


    //获取经文信息
    public void getScripReadData(ScriptureObject object) {
        // Checks the network before asking for permissions, so an offline tap makes no permission
        // prompt.
        if(!RegHelper.isNetwork(DetailsFigurePage.this)) {
            Toast.makeText(DetailsFigurePage.this, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        //权限申请
        if (0 == mLastClickTime || System.currentTimeMillis() - mLastClickTime > 1000) {
            String[] permissions = {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            // onGranted runs at once when both permissions are already held. Otherwise it runs
            // later from onRequestPermissionsResult, after the system dialog.
            requestRuntimePermission(permissions, new PermissionListener() {
                @Override
                public void onGranted() {
                    loadDialog.show();

                    App app = (App)getApplication();
                    UserData userData = app.getUserData();
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("userid", userData == null ? "" : userData.getUserid());
                        // The book's server id is sent as jingwen_id; the reply and the local
                        // download record are matched by this value.
                        jsonObject.put("jingwen_id", object.id);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    HttpRequest httpRequest = HttpRequest.getInstance();
                    httpRequest.executePost(true, "/api.php?c=XiuxingAJ&a=getJingwen", jsonObject, new OnHttpResultListener() {
                        @Override
                        public void onHttpSuccess(int code, String info, String data) {
                            onScripReadResult(code, info, data);
                        }

                        @Override
                        public void onHttpFail(int code, String info) {
                            onScripReadResult(code, info, null);
                        }
                    });
                }

                @Override
                public void onDenied(List<String> deniedPermission) {
                    Toast.makeText(DetailsFigurePage.this, "请打开读写权限", Toast.LENGTH_SHORT).show();
                }
            });
        }
        mLastClickTime = System.currentTimeMillis();
    }


    //经文返回数据
    public void onScripReadResult(int httpCode, String httpInfo, String httpData) {
        // The dialog is closed first, so it also closes on failure and on parse errors.
        loadDialog.dismiss();
        String showText = httpInfo;
        int code = httpCode;
        String jingwen_id = "";
        String jingwen_name = "";
        String jingwen_url = "";
        String create_time = "";
        int is_collect = 0;
        String author = "";
        String introduction = "";
        String picurl = "";

        try {
            //请求成功
            if(code == 0) {
                if(!TextUtils.isEmpty(httpData)) {
                    JSONObject jsonObject = new JSONObject(httpData);
                    jingwen_id = RegHelper.getJSONString(jsonObject, "jingwen_id");
                    RegHelper.getJSONString(jsonObject, "people_name");
                    RegHelper.getJSONString(jsonObject, "people_picurl");
                    jingwen_name = RegHelper.getJSONString(jsonObject, "jingwen_name");
                    jingwen_url = RegHelper.getJSONString(jsonObject, "jingwen_url");
                    create_time = RegHelper.getJSONString(jsonObject, "create_time");
                    is_collect = RegHelper.getJSONInt(jsonObject, "is_collect");
                    author = RegHelper.getJSONString(jsonObject, "author");
                    introduction = RegHelper.getJSONString(jsonObject, "introduction");
                    picurl = RegHelper.getJSONString(jsonObject, "picurl");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = -1;
            showText = getResources().getString(httpData == null ? R.string.network_exception : R.string.json_exception);
        }


        //请求成功
        if(code == 0) {
            //只支持txt经文
            String extname = jingwen_url.length() >= 4 ? jingwen_url.substring(jingwen_url.length() - 4) : "";
            if(!extname.equals(".txt") && !extname.equals(".TXT")) {
                doToast("文件格式解析错误");
            } else {
                //判断是否已下载
                ASDownBean bankDown = null;
                ASDBHelper dbHelper = ASDBHelper.getInstance();
                // Scans every locally stored book; if several records share the id, the last one
                // found is used.
                List<ASDownBean> downlist = dbHelper.getAllBookLocal();
                for(int i = 0; i < downlist.size(); i++) {
                    ASDownBean item = downlist.get(i);
                    if(item.file_id.equals(jingwen_id)) bankDown = item;
                }

                // Not downloaded yet: builds a record with file_type 2 and state -1 and hands it
                // to the download manager. The reader opens later, when the receiver sees this
                // item reach the downloaded state.
                if(bankDown == null) {
                    ASDownBean downBean = new ASDownBean();
                    downBean.file_id = jingwen_id;
                    downBean.file_type = 2;
                    downBean.file_name = jingwen_name;
                    downBean.extname = "txt";
                    downBean.file_size = 0;
                    downBean.file_format_size = "";
                    downBean.file_cover = picurl;
                    downBean.file_url = jingwen_url;
                    downBean.file_anchor = author;
                    downBean.file_introduction = introduction;
                    downBean.file_date = create_time;
                    downBean.downloadState = -1;
                    downBean.is_collect = is_collect;
                    asdownManager.down(downBean);
                } else {
                    // Already stored: only the favourite flag is refreshed before the reader
                    // opens, with no new download.
                    bankDown.is_collect = is_collect;
                    setScriptureRead(bankDown);
                }
            }
        } else {
            if(code == 2) {
                App app = (App)getApplication();
                app.setUserData(null);
                // Code 2 clears the stored user and opens login without asking for a result.
                startActivity(new Intent(DetailsFigurePage.this, LoginPage.class));
            }
            Toast.makeText(DetailsFigurePage.this, showText, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate so it gets no broadcasts after the
        // activity is gone.
        if(mReceiver != null) unregisterReceiver(mReceiver);
    }


    //设置经卷阅读
    private void setScriptureRead(ASDownBean book) {
        // Detects the text encoding only when the record has none and stores it on the same bean,
        // which then goes to the reader as a serializable extra.
        if (book.book_encoding == null
                || TextUtils.isEmpty(book.book_encoding))
            book.book_encoding = ASBookHelper.getEncoding(book);
        Intent intent = new Intent(DetailsFigurePage.this, DetailsScriptureReadPage.class);
        intent.putExtra("book", book);
        startActivity(intent);
    }


    //请求运行时权限
    public void requestRuntimePermission(String[] permissions, PermissionListener listener) {
        // Stores the listener before any request, because the system reports the result later
        // through onRequestPermissionsResult.
        mListener = listener;

        List<String> permissionList = new ArrayList<>();
        for (String permission : permissions) {
            // Only permissions that are not yet granted are requested. For example, with read
            // already granted, just write is requested.
            if (ContextCompat.checkSelfPermission(DetailsFigurePage.this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }

        // Uses request code 1, which onRequestPermissionsResult checks. If nothing is missing, the
        // listener is called synchronously.
        if (!permissionList.isEmpty()) {
            ActivityCompat.requestPermissions(DetailsFigurePage.this,
                    permissionList.toArray(new String[permissionList.size()]), 1);
        } else {
            mListener.onGranted();
        }
    }


    //请求权限回调
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as when the dialog is dismissed, calls neither onGranted nor
        // onDenied.
        if (requestCode == 1) {
            if (grantResults.length > 0) {
                List<String> deniedPermissions = new ArrayList<>();
                for (int i = 0; i < grantResults.length; i++) {
                    int grantResult = grantResults[i];
                    String permission = permissions[i];
                    // One denied permission is enough to report denial; onDenied receives only the
                    // denied names.
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        deniedPermissions.add(permission);
                    }
                }
                if (deniedPermissions.isEmpty()) {
                    if (mListener != null) {
                        mListener.onGranted();
                    }
                } else {
                    if (mListener != null) {
                        mListener.onDenied(deniedPermissions);
                    }
                }
            }
        }
    }

    //Activity返回
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only on a successful login that returned data. Logins started with plain
        // startActivity never come back here.
        if(requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
            if(data != null) {
                getMenuData();
            }
        }
    }

    //下载广播监听器
    class BaseBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles updates for any item the download manager reports, not only items started
            // from this page.
            if(intent.getAction().equals("ASDOWN_ITEM_UPDATE")) {
                ASDownBean downBean = (ASDownBean) intent.getSerializableExtra("ITEM_BEAN");
                // On error only a toast is shown. A finished download of file_type 2, which is how
                // scripture records are created here, opens the reader; every other state is
                // ignored.
                if(downBean.downloadState == ASDownState.STATE_ERROR) {
                    //下载错误
                    Toast.makeText(DetailsFigurePage.this, "下载错误", Toast.LENGTH_SHORT).show();
                } else if(downBean.downloadState == ASDownState.STATE_DOWNLOADED) {
                    //下载完成
                    if(downBean.file_type == 2) {
                        setScriptureRead(downBean);
                    }
                }
            }
        }
    }


    //经文Adapter
    class ScriptureAdapter extends BaseAdapter {
        /**
         * Holds the list it was given, not a copy, so appending to that list and notifying the
         * adapter would show new rows.
         */
        LayoutInflater inflater = null;
        List<ScriptureObject> datalist = null;

        public ScriptureAdapter(LayoutInflater inflater, List<ScriptureObject> datalist) {
            this.inflater = inflater;
            this.datalist = datalist;
        }
        /**
         * Swaps in a new list and redraws; the callers in this file build new adapters instead.
         */
        public void updateAdapterData(List<ScriptureObject> datalist) {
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
            // Row ids are just positions, so they are not stable across data changes.
            return i;
        }
        @Override
        public View getView(int i, View view, ViewGroup parent) {
            // Reuses the recycled row when one is given and inflates a new one only otherwise. The
            // child views are looked up again on every call.
            if(view == null) {
                view = inflater.inflate(R.layout.item_details_figure_scripture, null);
            }

            ImageView coverImage = view.findViewById(R.id.coverImage);
            TextView nameText = view.findViewById(R.id.nameText);
            TextView contentText = view.findViewById(R.id.contentText);
            TextView anchorText = view.findViewById(R.id.anchorText);

            ScriptureObject data = datalist.get(i);
            // Loads the cover with the scripture placeholder through the base context.
            TCUtils.showSquarepicWithUrl(DetailsFigurePage.this.getBaseContext(), coverImage, data.picurl, R.drawable.image_default_scripture_loader);
            nameText.setText(data.title);
            contentText.setText(data.introduction);
            anchorText.setText(data.author);

            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    //经文类型 1 是电子书  2是网页
                    if(data.jingwen_tag == 2) {
                        Intent intent = new Intent(DetailsFigurePage.this, ScriptureArticlePage.class);
                        intent.putExtra("jingwen_id", data.id);
                        startActivity(intent);
                    } else if(data.jingwen_tag == 1) {
                        getScripReadData(data);
                    }
                }
            });

            return view;
        }
    }


    //经文实体
    class ScriptureObject {
        /**
         * One scripture item; jingwen_tag decides how a tap on it opens.
         */
        int     id;
        String  title;
        String  picurl;
        int     jingwen_tag;
        String  introduction;
        String  author;

        public ScriptureObject(int id, String title, String picurl, int jingwen_tag, String introduction, String author) {
            this.id = id;
            this.title = title;
            this.picurl = picurl;
            this.jingwen_tag = jingwen_tag;
            this.introduction = introduction;
            this.author = author;
        }
    }


    //音频Adapter
    class AudioAdapter extends BaseAdapter {
        /**
         * Same row recycling as ScriptureAdapter. getItem returns AudioObject directly so the
         * click handler can read its id.
         */
        LayoutInflater inflater = null;
        List<AudioObject> datalist = null;

        public AudioAdapter(LayoutInflater inflater, List<AudioObject> datalist) {
            this.inflater = inflater;
            this.datalist = datalist;
        }
        public void updateAdapterData(List<AudioObject> datalist) {
            this.datalist = datalist;
            notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            return datalist.size();
        }
        @Override
        public AudioObject getItem(int i) {
            return datalist.get(i);
        }
        @Override
        public long getItemId(int i) {
            return i;
        }
        @Override
        public View getView(int i, View view, ViewGroup parent) {
            if(view == null) {
                view = inflater.inflate(R.layout.item_details_figure_audio, null);
            }

            TextView nameText = view.findViewById(R.id.nameText);
            TextView numText = view.findViewById(R.id.numText);
            TextView timesText = view.findViewById(R.id.timesText);

            AudioObject data = datalist.get(i);
            nameText.setText(data.title);
            numText.setText(data.views_txt);
            // Shows the text forms of play count and duration; the raw audio_time goes into the
            // play queue instead.
            timesText.setText(data.audio_time_txt);

            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds a play queue from every row of this adapter, each carrying id, title,
                    // play count and both duration forms. After the loop, i again means the tapped
                    // position captured from getView, so tapping row 3 of 5 passes a 5-entry queue
                    // with index 3 and that row's id.
                    List<ASDownBean> l = new ArrayList<>();
                    for (int i = 0; i < datalist.size(); i++) {
                        AudioObject item = datalist.get(i);
                        ASDownBean scheduleItem = new ASDownBean();
                        scheduleItem.file_id = item.id + "";
                        scheduleItem.file_name = item.title;
                        scheduleItem.play_num = item.views_txt;
                        scheduleItem.time_str = item.audio_time_txt;
                        scheduleItem.time_int = item.audio_time;
                        l.add(scheduleItem);
                    }

                    AppUtils.MusicPlayTo(DetailsFigurePage.this, l, getItem(i).id + "", i, 2);
                }
            });

            return view;
        }
    }


    //音频实体
    class AudioObject {
        /**
         * One audio item. audio_time is kept both raw and as display text, and both are copied
         * into the play queue.
         */
        int     id;
        String  title;
        String  picurl;
        String  audio_time;
        String  views;
        String  views_txt;
        String  audio_time_txt;

        public AudioObject(int id, String title, String picurl, String audio_time, String views, String views_txt, String audio_time_txt) {
            this.id = id;
            this.title = title;
            this.picurl = picurl;
            this.audio_time = audio_time;
            this.views = views;
            this.views_txt = views_txt;
            this.audio_time_txt = audio_time_txt;
        }
    }


    //视屏Adapter
    class VideoAdapter extends BaseAdapter {
        LayoutInflater  inflater = null;
        List<VideoObject> datalist = null;

        public VideoAdapter(LayoutInflater inflater, List<VideoObject> datalist) {
            this.inflater = inflater;
            this.datalist = datalist;
        }
        public void updateAdapterData(List<VideoObject> datalist) {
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
            return i;
        }
        @Override
        public View getView(int i, View view, ViewGroup parent) {
            if(view == null) {
                view = inflater.inflate(R.layout.item_details_figure_video, null);
            }

            FrameLayout coverFrame = view.findViewById(R.id.coverFrame);
            ImageView coverImage = view.findViewById(R.id.coverImage);
            TextView titleText = view.findViewById(R.id.titleText);
            TextView nameText = view.findViewById(R.id.nameText);

            // Each cover is full width and 200/750 of the screen width tall. A 1080-pixel screen
            // gives 1080 × 200 / 750 = 288 pixels, in integer division.
            coverFrame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, widthPixels* 200 / 750));

            VideoObject data = datalist.get(i);
            // Loads the cover with the video placeholder; titleText shows the view-count text and
            // nameText the title.
            TCUtils.showSquarepicWithUrl(DetailsFigurePage.this, coverImage, data.picurl, R.drawable.image_default_video);
            nameText.setText(data.title);
            titleText.setText(data.views_txt);

            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes through the one-second debounce before opening the video page.
                    setVideoPlay(data);
                }
            });

            return view;
        }
    }


    //视屏实体
    class VideoObject {
        /**
         * One video item; only id is passed on when playing.
         */
        int     id;
        String  title;
        String  picurl;
        String  views;
        String  views_txt;

        public VideoObject(int id, String title, String picurl, String views, String views_txt) {
            this.id = id;
            this.title = title;
            this.picurl = picurl;
            this.views = views;
            this.views_txt = views_txt;
        }
    }


    //目录分类
    class CateObject {
        /**
         * One server category. attribute decides both the item type parsed for its tags and
         * whether the group uses the grid or the list.
         */
        int        cateid;
        String     title;
        int        attribute;
        List<TagMenu> taglist;

        public CateObject(int cateid, String title, int attribute, List<TagMenu> taglist) {
            this.cateid = cateid;
            this.title = title;
            this.attribute = attribute;
            this.taglist = taglist;
        }
    }


    //目录子集
    class TagMenu {
        /**
         * One tab within a category. Only the list matching the category's attribute is read; the
         * other two may be null or belong to an earlier tag.
         */
        int     cateid;
        String  title;
        List<VideoObject>       videolist;
        List<AudioObject>       audiolist;
        List<ScriptureObject>   scripturelist;

        public TagMenu(int cateid, String title,
                       List<VideoObject>     videolist,
                       List<AudioObject>     audiolist,
                       List<ScriptureObject>     scripturelist) {

            this.cateid = cateid;
            this.title = title;
            this.videolist = videolist;
            this.audiolist = audiolist;
            this.scripturelist = scripturelist;
        }
    }
}
