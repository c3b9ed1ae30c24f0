/*
 * An activity that shows one recommended video card above a row of tabs, where each tab is a
 * scrollable video-list fragment in a ViewPager. onCreate reads "title" and "cateid" from the
 * intent, sizes the card from the screen width and wires the listeners, then getMenuData posts
 * cateid and routes both callbacks into onMenuResult. That method reads an optional "big_banner"
 * object for the card. It turns "order" into sort options shared by every tab, "list" into the
 * first tab's videos and "tags" into the tabs. Tapping the card reports the banner's bid and opens
 * the video detail page. Each tab change records an analytics event and repoints the
 * ScrollableLayout at the shown tab's list.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.ScrollAbleFragment;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tools.PracticeVideo;
import com.tellaro.buddhas.tools.StatuMenu;
import com.tellaro.buddhas.tools.TabMenu;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.PagerTabStrip;
import com.tellaro.buddhas.widget.ScrollableLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 视频列表视图
 */
public class ListVideoPage extends BaseActivity {

    //控件
    ImageView searchImage=null;

    /**
     * The header scrolls against whichever fragment was last set as its current scrollable
     * container.
     */
    ScrollableLayout scrollableLayout=null;

    /**
     * Wraps the recommended-video card; it is hidden when the response has no "big_banner".
     */
    LinearLayout videoLayout=null;
    FrameLayout videoFrame=null;
    ImageView videoImage=null;//视频封面
    TextView titleText=null;//标题
    TextView numberText=null;//观看人数

    ImageView tabLeft=null;
    PagerTabStrip pagerTabstrip=null;
    ImageView tabRight=null;
    ViewPager videoPagerview=null;

    //数据
    List<TabMenu>menulist=null;
    /**
     * Sort options parsed from "order"; the same list instance is handed to every tab fragment.
     */
    ArrayList<StatuMenu>statulist=null;
    ArrayList<PracticeVideo>datalist=null;
    /**
     * Null until the first successful result; once set, later results no longer rebuild the tabs.
     */
    PagerAdapter audioAdapter=null;
    /**
     * Replaced in onCreate by the real screen width; the card height is scaled from a 750-wide
     * design.
     */
    int widthPixels=1080;//屏幕宽度

    String title="";//获取到的顶部标题
    int cateid=0;
    /**
     * Set from the banner and reported as viewed when the card is tapped.
     */
    int bid=0;
    /**
     * Stays 0 until a banner is parsed. Neither bid nor fileid is reset in onMenuResult, so they
     * keep the last banner's values.
     */
    int fileid=0;

    /**
     * 初始化
     * @param savedInstanceState 保持状态
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_video_page);
        RegHelper.setStatuBarPage(this,findViewById(R.id.statusBarView));
        widthPixels=getResources().getDisplayMetrics().widthPixels;

        //----控制逻辑----
        title=getIntent().getExtras().getString("title");
        cateid=getIntent().getExtras().getInt("cateid");

        //顶部标题
        findViewById(R.id.appBack).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                ListVideoPage.this.finish();
            }
        });
        ((TextView)findViewById(R.id.appTitle)).setText(title);

        //右侧搜索
        searchImage=(ImageView)findViewById(R.id.shareImage);
        searchImage.setImageResource(R.drawable.ic_first_search);
        searchImage.setVisibility(View.VISIBLE);

        scrollableLayout=(ScrollableLayout)findViewById(R.id.scrollableLayout);

        videoLayout=(LinearLayout)findViewById(R.id.videoLayout);
        videoFrame=(FrameLayout)findViewById(R.id.videoFrame);
        videoImage=(ImageView)findViewById(R.id.videoImage);
        titleText=(TextView)findViewById(R.id.titleText);
        numberText=(TextView)findViewById(R.id.numberText);

        tabLeft=(ImageView)findViewById(R.id.tabLeft);
        pagerTabstrip=(PagerTabStrip)findViewById(R.id.pagerTabstrip);
        tabRight=(ImageView)findViewById(R.id.tabRight);
        videoPagerview=(ViewPager)findViewById(R.id.videoPagerview);

        //右侧搜索
        searchImage.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                Intent intent=new Intent(ListVideoPage.this,SearchResourcesPage.class);
                startActivity(intent);
            }
        });

        //视频图片大小
        LinearLayout.LayoutParams vlp=new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,widthPixels*420/750);
        videoFrame.setLayoutParams(vlp);

        //视频点击
        videoFrame.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Taps do nothing until a banner with a positive fileid has been parsed; the
                // detail page receives fileid under the "vid" extra.
                if(fileid>0){
                    setBrowseItemData(bid);
                    Intent intent=new Intent(ListVideoPage.this,DetailsVideoPage.class);
                    intent.putExtra("vid",fileid);
                    startActivity(intent);
                }
            }
        });

        //标签页切换监听
        pagerTabstrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageSelected(int position) {
                AppUtils.onUmengEvent(ListVideoPage.this,"video_dharma","title",menulist.get(position).menuTitle);
                scrollableLayout.getHelper().setCurrentScrollableContainer(menulist.get(position).scrollFragment);
            }
            @Override public void onPageScrolled(int i, float v, int i1) {}
            @Override public void onPageScrollStateChanged(int i) {}
        });

        //获取频道列表数据
        getMenuData();

    }

    /**
     * 获取菜单数据
     */
    public void getMenuData(){
        // Offline, no request is made and onMenuResult never runs, so the lists stay null and no
        // adapter is set.
        if(!RegHelper.isNetwork(this)){
            Toast.makeText(this,R.string.no_network,Toast.LENGTH_SHORT).show();
            return;
        }
        //设置参数
        JSONObject param=new JSONObject();
        // A failure here is only logged, and the request is still sent.
        try {
            param.put("cateid",cateid);
        }catch (Exception err){
            err.printStackTrace();
        }
        // A failure reaches onMenuResult with a null json, which the parse step below skips.
        HttpRequest.getInstance().executePost(true,"/api.php?c=Xiuxing&a=videoList",
                param, new OnHttpResultListener() {
            @Override public void onHttpSuccess(int code, String msg, String json) {
                onMenuResult(code,msg,json);
            }
            @Override public void onHttpFail(int code, String message) {
                onMenuResult(code,message,null);
            }
        });
    }

    /**
     * 视图数据请求结果
     * @param code 错误代码
     * @param message 错误内容
     * @param json 显示内容
     */
    public void onMenuResult(int code,String message,String json){

        // The lists are recreated on every result, including failures, so earlier data is dropped
        // from these fields.
        statulist=new ArrayList<>();
        menulist=new ArrayList<>();
        datalist=new ArrayList<>();

        // The card fields default to empty strings, so a response without a banner leaves them
        // blank.
        String vtitle="";
        String vimage="";
        String views="";
        boolean hasBanner=false;
        //json解析
        if(code==0 && !TextUtils.isEmpty(json)){
            try{
                //根节点
                JSONObject object=new JSONObject(json);

                //获取各列表数据
                String tagText=RegHelper.getJSONArrayText(object,"tags");
                String orderText=RegHelper.getJSONArrayText(object,"order");
                String listText=RegHelper.getJSONArrayText(object,"list");
                // The boolean result decides whether the "big_banner" object is read at all.
                hasBanner=RegHelper.getJSONObjectText(object,"big_banner");

                //获取推荐视频数据
                if(hasBanner){
                    // Only bid, fileid, picurl, title and views are kept from the banner.
                    JSONObject banObj=object.getJSONObject("big_banner");
                    bid=RegHelper.getJSONInt(banObj,"bid");
                    fileid=RegHelper.getJSONInt(banObj,"fileid");
                    vimage=RegHelper.getJSONString(banObj,"picurl");
                    vtitle=RegHelper.getJSONString(banObj,"title");
                    RegHelper.getJSONString(banObj,"video_url");
                    views=RegHelper.getJSONString(banObj,"views");
                }

                //获取排序菜单
                JSONArray oarry=new JSONArray(orderText);
                for(int i=0;i<oarry.length();i++){
                    JSONObject atobj=oarry.getJSONObject(i);
                    int oid=RegHelper.getJSONInt(atobj,"oid");
                    String title=RegHelper.getJSONString(atobj,"title");
                    statulist.add(new StatuMenu(oid,title));
                }

                //获取视图
                JSONArray larry=new JSONArray(listText);
                for(int i=0;i<larry.length();i++){
                    JSONObject atobj=larry.getJSONObject(i);
                    // Each list entry becomes PracticeVideo(vid, title, cover_url, views).
                    int vid=RegHelper.getJSONInt(atobj,"vid");
                    String title=RegHelper.getJSONString(atobj,"title");
                    String image=RegHelper.getJSONString(atobj,"cover_url");
                    String vviews=RegHelper.getJSONString(atobj,"views");
                    datalist.add(new PracticeVideo(vid,title,image,vviews));
                }

                //获取标签列表
                JSONArray array=new JSONArray(tagText);
                for(int i=0;i<array.length();i++){
                    JSONObject atobj=array.getJSONObject(i);
                    int menuId=RegHelper.getJSONInt(atobj,"cateid");
                    String title=RegHelper.getJSONString(atobj,"title");
                    // The default flag is derived from position: the first tag is always marked
                    // default, and the server sends none here.
                    int isdefault=i==0?1:0;
                    FragmentVideoView gView=new FragmentVideoView();
                    // Every tab shares the same statulist, but only tab 0 receives the parsed
                    // videos; the others get their own empty lists.
                    gView=FragmentVideoView.newInstance(cateid,menuId,statulist,i==0?datalist:new ArrayList<PracticeVideo>());
                    TabMenu gTabMenu=new TabMenu(menuId,title,isdefault,gView);
                    menulist.add(gTabMenu);
                }

            }catch (Exception e){
                // Any parse error turns the result into a failure. Because json is non-empty on
                // this path, the JSON-error text is the one chosen.
                e.printStackTrace();
                code=-1;
                message=getResources().getString(json==null?R.string.network_exception:R.string.json_exception);
            }
        }

        //行为处理
        if(code==0){
            // The card is shown only when the response carried a banner object.
            videoLayout.setVisibility(hasBanner?View.VISIBLE:View.GONE);

            // Loads the cover from vimage and passes image_default_video_recommend as the default
            // image.
            TCUtils.showSquarepicWithUrl(this,videoImage,vimage,R.drawable.image_default_video_recommend);
            titleText.setText(vtitle);
            // The view count is shown with a watcher-count suffix; with no banner it is just the
            // suffix, but the card is hidden then.
            numberText.setText(views+"人观看");

            //设置适配器
            if(audioAdapter==null){
                // The limit equals the tab count so every tab's fragment stays alive; 6 tabs give
                // a limit of 6.
                videoPagerview.setOffscreenPageLimit(menulist.size());
                audioAdapter=new PagerAdapter(getSupportFragmentManager(),menulist);
                videoPagerview.setAdapter(audioAdapter);
                if(menulist.size()>0){
                    // The first tab's event is logged here, so the initial tab is recorded just as
                    // a selected tab is.
                    AppUtils.onUmengEvent(this,"video_dharma","title",menulist.get(0).menuTitle);
                    scrollableLayout.getHelper().setCurrentScrollableContainer(menulist.get(0).scrollFragment);
                }
                // The arrow images show only when there are more than 4 tabs: 5 tabs show them, 4
                // hide them.
                tabLeft.setVisibility(menulist.size()>4?View.VISIBLE:View.GONE);
                tabRight.setVisibility(menulist.size()>4?View.VISIBLE:View.GONE);
                // The tab strip is attached after the adapter so it can read the titles and icons.
                pagerTabstrip.setViewPager(videoPagerview);
                videoPagerview.setCurrentItem(0);
            }
        }else{
            // Code 2 clears the stored user data before the message is shown; every non-zero code
            // ends in a toast.
            if(code==2){
                ((App)getApplication()).setUserData(null);
            }
            Toast.makeText(this,message,Toast.LENGTH_SHORT).show();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 标签页适配器
     */
    class PagerAdapter extends FragmentPagerAdapter implements PagerTabStrip.IconTabProvider {

        /**
         * Holds the list passed at construction, not the activity's field, which later results
         * replace.
         */
        private List<TabMenu> menulist;

        public PagerAdapter(FragmentManager fm, List<TabMenu> list) {
            super(fm);
            this.menulist = list;
        }

        @Override public CharSequence getPageTitle(int position) {
            return menulist.get(position).menuTitle;
        }

        /**
         * Gives the tab strip the whole TabMenu to draw each tab.
         */
        @Override public TabMenu getIconTab(int position){
            return menulist.get(position);
        }

        /**
         * Returns the fragment built in onMenuResult instead of creating one.
         */
        @Override public Fragment getItem(int position) {
            return menulist.get(position).scrollFragment;
        }

        @Override public Object instantiateItem(ViewGroup container, int position) {
            // After the activity is recreated the pager re-attaches the fragment it restored and
            // does not call getItem; the tab then holds that one, and the shown tab's list is the
            // one the header scrolls against.
            menulist.get(position).scrollFragment = (ScrollAbleFragment) super.instantiateItem(container, position);
            if (position == videoPagerview.getCurrentItem()) {
                scrollableLayout.getHelper().setCurrentScrollableContainer(menulist.get(position).scrollFragment);
            }
            return menulist.get(position).scrollFragment;
        }

        @Override public int getCount() {
            return menulist.size();
        }

        @Override public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed when the data set changes,
            // so it recreates them.
            return POSITION_NONE;
        }

    }

    ////////////////////////////////////////////服务器数据交互/////////////////////////////////////////

    /**
     * 上传浏览项
     */
    public void setBrowseItemData(int id){
        // Offline, the view report is silently dropped.
        if(!RegHelper.isNetwork(this)){
            return;
        }
        //设置参数
        JSONObject param=new JSONObject();
        try {
            param.put("id",id);
        }catch (Exception err){
            err.printStackTrace();
        }
        // The result is ignored; both callbacks are empty, so a failed report does not block
        // opening the detail page.
        HttpRequest.getInstance().executePost(true,"/api.php?c=Xiuxing&a=positionView",
                param, new OnHttpResultListener() {
                    @Override public void onHttpSuccess(int code, String msg, String json) {}
                    @Override public void onHttpFail(int code, String message) {}
                });
    }
}
