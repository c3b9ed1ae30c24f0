/*
 * An activity that shows a banner carousel above a row of tabs, where each tab is a scrollable
 * fragment in a ViewPager. onCreate reads "title" and "cateid" from the launching intent, sizes
 * the header from the screen width and wires the listeners. It then calls getMenuData, which posts
 * cateid to the server, and both the success and failure callbacks end in onMenuResult. That
 * method rebuilds the banner, item and tab lists from the JSON and builds the adapter once. The
 * adapter and the page listener keep the ScrollableLayout pointed at the fragment of the visible
 * tab, so the header collapses against that list.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.os.Bundle;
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
import com.tellaro.buddhas.tools.BannerData;
import com.tellaro.buddhas.tools.PracticeFigure;
import com.tellaro.buddhas.tools.TabMenu;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.PagerTabStrip;
import com.tellaro.buddhas.widget.ScrollableLayout;
import com.tellaro.buddhas.widget.ViewBannerPager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 图说佛陀视图
 */
public class ListFigurePage extends BaseActivity{

    //控件
    ImageView searchImage=null;

    /**
     * The header scrolls against whichever fragment was last set as its current scrollable
     * container.
     */
    ScrollableLayout scrollableLayout=null;

    FrameLayout bannerFrame=null;
    ViewBannerPager bannerPager=null;
    LinearLayout indicatorLayout=null;
    ImageView tabLeft=null;
    PagerTabStrip pagerTabstrip=null;
    ImageView tabRight=null;
    ViewPager figureViewpager=null;

    //数据
    List<TabMenu>menulist=null;
    /**
     * Null until the first successful result; once set, later results no longer rebuild the tabs.
     */
    PagerAdapter audioAdapter=null;
    /**
     * Replaced on every onMenuResult; the banner click indexes into it, so it must match the
     * images passed to the carousel.
     */
    List<BannerData>bannerlist=null;
    ArrayList<PracticeFigure>datalist=null;

    /**
     * Replaced in onCreate by the real screen width; heights below are scaled from a 750-wide
     * design.
     */
    int widthPixels=1080;//屏幕宽度
    /**
     * Sent as the request parameter and handed to every tab fragment.
     */
    int cateid=0;

    /**
     * 初始化
     * @param savedInstanceState 保持状态
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_figure_page);
        RegHelper.setStatuBarPage(this,findViewById(R.id.statusBarView));
        widthPixels=getResources().getDisplayMetrics().widthPixels;

        //----控制逻辑----
        String title=getIntent().getExtras().getString("title");
        cateid=getIntent().getExtras().getInt("cateid");

        //顶部标题
        findViewById(R.id.appBack).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                ListFigurePage.this.finish();
            }
        });
        ((TextView)findViewById(R.id.appTitle)).setText(title);

        //右侧搜索
        searchImage=(ImageView)findViewById(R.id.shareImage);
        searchImage.setImageResource(R.drawable.ic_first_search);
        searchImage.setVisibility(View.VISIBLE);

        // Integer math multiplies before dividing, so a 1080-pixel width gives 1080*120/750 =
        // 129600/750 = 172 pixels after truncation.
        findViewById(R.id.statusBg).setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,widthPixels*120/750));
        scrollableLayout=(ScrollableLayout)findViewById(R.id.scrollableLayout);
        bannerFrame=(FrameLayout) findViewById(R.id.bannerFrame);
        bannerPager=(ViewBannerPager) findViewById(R.id.bannerPager);
        indicatorLayout=(LinearLayout)findViewById(R.id.indicatorLayout);
        tabLeft=(ImageView)findViewById(R.id.tabLeft);
        pagerTabstrip=(PagerTabStrip)findViewById(R.id.pagerTabstrip);
        tabRight=(ImageView)findViewById(R.id.tabRight);
        figureViewpager=(ViewPager)findViewById(R.id.figureViewpager);

        //右侧搜索
        searchImage.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                Intent intent=new Intent(ListFigurePage.this,SearchResourcesPage.class);
                startActivity(intent);
            }
        });

        //轮播图宽高
        LinearLayout.LayoutParams banlp=new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,widthPixels*300/750);
        bannerFrame.setLayoutParams(banlp);

        //轮播图点击
        bannerPager.setOnItemClickListener(new ViewBannerPager.OnItemClickListener() {
            @Override public void onItemListener(int index) {
                // Reports the banner's id as viewed, then opens the detail page with its fileid,
                // not its id.
                BannerData data=bannerlist.get(index);
                setBrowseItemData(data.id);
                Intent intent=new Intent(ListFigurePage.this,DetailsFigurePage.class);
                intent.putExtra("id",data.fileid);
                startActivity(intent);
            }
        });

        //ViewPage切换监听
        figureViewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int i, float v, int i1) {}
            @Override public void onPageScrollStateChanged(int i) {}
            // Repoints the header's scroll target to the newly selected tab's fragment so
            // collapsing follows the visible list.
            @Override public void onPageSelected(int i) {
                scrollableLayout.getHelper().setCurrentScrollableContainer(menulist.get(i).scrollFragment);
            }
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
        // A failure reaches onMenuResult with a null json, which the parse branch treats as a
        // network error.
        HttpRequest.getInstance().executePost(true,"/api.php?c=Xiuxing&a=peopleList",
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
        bannerlist=new ArrayList<>();
        menulist=new ArrayList<>();
        datalist=new ArrayList<>();

        //json解析
        if(code==0){
            try{
                //根节点
                JSONObject object=new JSONObject(json);


                //获取轮播图
                String bannersText=RegHelper.getJSONArrayText(object,"big_banner");
                JSONArray barry=new JSONArray(bannersText);
                for(int i=0;i<barry.length();i++){
                    JSONObject atobj=barry.getJSONObject(i);
                    // Each banner entry becomes BannerData(id, fileid, picurl).
                    bannerlist.add(new BannerData(RegHelper.getJSONInt(atobj,"id"),RegHelper.getJSONInt(atobj,"fileid"),RegHelper.getJSONString(atobj,"picurl")));
                }

                //获取视图
                String viewText=RegHelper.getJSONArrayText(object,"list");
                JSONArray varry=new JSONArray(viewText);
                for(int i=0;i<varry.length();i++){
                    JSONObject atobj=varry.getJSONObject(i);
                    // Each list entry becomes PracticeFigure(id, name, picurl, content).
                    datalist.add(new PracticeFigure(RegHelper.getJSONInt(atobj,"id"),
                            RegHelper.getJSONString(atobj,"name"),RegHelper.getJSONString(atobj,"picurl"),
                            RegHelper.getJSONString(atobj,"content")));
                }

                //获取标签列表
                String tagText=RegHelper.getJSONArrayText(object,"tags");
                JSONArray array=new JSONArray(tagText);
                for(int i=0;i<array.length();i++){
                    JSONObject atobj=array.getJSONObject(i);
                    int menuId=RegHelper.getJSONInt(atobj,"cateid");
                    String title=RegHelper.getJSONString(atobj,"title");
                    // The default flag comes from the server here.
                    int isdefault=RegHelper.getJSONInt(atobj,"isdefault");
                    FragmentFigureView gView=new FragmentFigureView();
                    // Only the tab at index 0 receives the parsed items; every other tab gets its
                    // own empty list. Each fragment gets both the page's cateid and its tag's
                    // cateid.
                    gView=FragmentFigureView.newInstance(cateid,menuId, i==0?datalist:new ArrayList<PracticeFigure>());
                    TabMenu gTabMenu=new TabMenu(menuId,title,isdefault,gView);
                    menulist.add(gTabMenu);
                }

            }catch (Exception e){
                // Any parse error turns the result into a failure. A null json (for example, code
                // 0 from the fail path) gives the network-error text; otherwise the JSON-error
                // text is used.
                e.printStackTrace();
                code=-1;
                message=getResources().getString(json==null?R.string.network_exception:R.string.json_exception);
            }
        }

        //行为处理
        if(code==0){
            // With zero banners the whole carousel frame is hidden.
            bannerFrame.setVisibility(bannerlist.size()>0?View.VISIBLE:View.GONE);
            bannerPager.setImagesByUrls(bannerlist,indicatorLayout);

            //设置适配器
            if(audioAdapter==null){
                // The limit equals the tab count so every tab's fragment stays alive; 6 tabs give
                // a limit of 6.
                figureViewpager.setOffscreenPageLimit(menulist.size());
                audioAdapter=new PagerAdapter(getSupportFragmentManager(),menulist);
                figureViewpager.setAdapter(audioAdapter);
                // With an empty tag list there is no fragment to scroll against, so this step is
                // skipped.
                if(menulist.size()>0){
                    scrollableLayout.getHelper().setCurrentScrollableContainer(menulist.get(0).scrollFragment);
                }
                // The arrow images show only when there are more than 4 tabs: 5 tabs show them, 4
                // hide them.
                tabLeft.setVisibility(menulist.size()>4?View.VISIBLE:View.GONE);
                tabRight.setVisibility(menulist.size()>4?View.VISIBLE:View.GONE);
                // The tab strip is attached after the adapter so it can read the titles and icons.
                pagerTabstrip.setViewPager(figureViewpager);
                figureViewpager.setCurrentItem(0);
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

    /**
     * Activity消失时调用
     */
    @Override public void onPause(){
        super.onPause();
        // Stops the banner rotation whenever the activity leaves the foreground.
        bannerPager.stopCarousel();
    }

    //==================================================================

    /**
     * 图说佛陀适配器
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
            if (position == figureViewpager.getCurrentItem()) {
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
    };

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
        // The result is ignored; both callbacks are empty, so a failed report has no effect on the
        // page.
        HttpRequest.getInstance().executePost(true,"/api.php?c=Xiuxing&a=positionView",
                param, new OnHttpResultListener() {
                    @Override public void onHttpSuccess(int code, String msg, String json) {}
                    @Override public void onHttpFail(int code, String message) {}
                });
    }

}
