/*
 * Shows a swipeable set of discussion-category tabs loaded from the server, along with a release
 * button and a link for identity verification. onCreate finds the views, attaches the listeners,
 * registers a receiver for tab badge broadcasts, and finally calls getMenuData. Its response goes
 * to onMenuResult, which builds one TabMenu with its fragment for each category and attaches
 * PagerAdapter once. For users without a temple type, the release button opens a floating
 * TempleReleaseView whose items are loaded by getTempleReleaseList and onTempleResult on the first
 * open. The flag templeReleaseView.isShowing and the button's drawable are kept in step to track
 * whether that menu is open.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.AuthenticationDialog;
import com.tellaro.buddhas.dialog.CurrencyDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tools.TabMenu;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.PagerTabStrip;
import com.tellaro.buddhas.widget.TempleReleaseView;
import com.tellaro.common.LogUtils;
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuddhistExchangesPage extends BaseActivity {
    PagerTabStrip menuTab = null;
    TextView authenticationText=null;
    ViewPager menuPager = null;
    PagerAdapter menuAdapter = null;
    List<TabMenu> datalist = null;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    BaseBroadcastReceiver mReceiver = null;
    AuthenticationDialog authenticationDialog=null;
    CurrencyDialog currencyDialog=null;
    App appDefault = null;
    TempleReleaseView templeReleaseView=null;
    ImageView release_img = null;
    /**
     * Replaced by a new list on every onTempleResult call, whether or not the request succeeded.
     */
    List<TempleReleaseView.ItemObject> itemlist=null;
    /**
     * The 1080 default is overwritten in onCreate by the real screen width; ItemAdapter gives each
     * item a quarter of it, e.g. 1080 / 4 = 270 px.
     */
    int widthPixels = 1080;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.buddhist_exchanges_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        widthPixels = this.getResources().getDisplayMetrics().widthPixels;
        appDefault = (App) getApplication();
        mReceiver = new BaseBroadcastReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(App.MESSAGE_STRIP_TAB_CHANGED);
        // The receiver's onReceive reads menuTab, which is assigned further down; broadcasts for a
        // dynamically registered receiver are delivered on the main thread, so none can arrive
        // before onCreate returns.
        registerReceiver(mReceiver, mFilter);
        authenticationDialog = new AuthenticationDialog(this);
        currencyDialog = new CurrencyDialog(this);

        ImageView appBack = (ImageView) this.findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        TextView appTitle = (TextView) this.findViewById(R.id.appTitle);
        appTitle.setText("");
        menuTab = (PagerTabStrip) findViewById(R.id.menuTab);
        authenticationText = (TextView) this.findViewById(R.id.appRightText);
        authenticationText.setText("我要认证");
        menuPager = (ViewPager) findViewById(R.id.menuPager);
        templeReleaseView = (TempleReleaseView) this.findViewById(R.id.release_view);
        release_img = (ImageView) this.findViewById(R.id.release_img);
        // Throughout this class release_btn_selected marks the closed-menu state and
        // release_btn_default the open one.
        release_img.setBackgroundResource(R.drawable.release_btn_selected);
        release_img.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UserData user = appDefault.getUserData();
                if (user == null) {
                    release_img.setBackgroundResource(R.drawable.release_btn_selected);
                    Intent intent0 = new Intent(BuddhistExchangesPage.this, LoginPage.class);
                    startActivity(intent0);
                } else {
                    // Users with a positive temple type go straight to PublishHintsPage; everyone
                    // else gets the release-type menu.
                    if (user.getTempletype() > 0) {
                        release_img.setBackgroundResource(R.drawable.release_btn_selected);
                        Intent intent = new Intent(BuddhistExchangesPage.this, PublishHintsPage.class);
                        startActivity(intent);
                    }else{
                        // A child count of 0 or 1 is taken to mean the items have not been loaded
                        // yet, so a fetch starts. isShowing and the open drawable are set at once,
                        // before the response arrives.
                        if(templeReleaseView.getChildCount()<=1){
                            getTempleReleaseList();
                            templeReleaseView.isShowing=true;
                            release_img.setBackgroundResource(R.drawable.release_btn_default);
                        }else {
                            // Later clicks only toggle the loaded menu, flipping isShowing, the
                            // menu and the drawable together.
                            if (!templeReleaseView.isShowing) {
                                templeReleaseView.isShowing=true;
                                templeReleaseView.showMenu();
                                release_img.setBackgroundResource(R.drawable.release_btn_default);
                            }else{
                                templeReleaseView.isShowing=false;
                                templeReleaseView.hideMenu();
                                release_img.setBackgroundResource(R.drawable.release_btn_selected);
                            }
                        }
                    }
                }
            }
        });

        // A click on the menu's own area disables the view instead of passing through.
        templeReleaseView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                templeReleaseView.setEnabled(false);
            }
        });
        // The user is read again on each tab click because the login state can change while the
        // menu is open. ischecked and isDefault are ignored.
        templeReleaseView.setOnTabClickListener(new TempleReleaseView.OnTabClickListener() {
            public void onTabClick(int index, String name, boolean ischecked, boolean isDefault) {
                UserData user = appDefault.getUserData();
                if (user == null) {
                    Intent intent0 = new Intent(BuddhistExchangesPage.this, LoginPage.class);
                    startActivity(intent0);
                } else if (user.getTempletype() > 0) {
                    release_img.setBackgroundResource(R.drawable.release_btn_selected);
                    Intent intent = new Intent(BuddhistExchangesPage.this, PublishHintsPage.class);
                    startActivity(intent);
                } else {
                    release_img.setBackgroundResource(R.drawable.release_btn_selected);
                    Intent intent0 = new Intent(BuddhistExchangesPage.this, FindReleaseDynamicPage1.class);
                    intent0.putExtra("id", index);
                    intent0.putExtra("name", name);
                    intent0.putExtra("typid", 0);
                    // category is 2 only for authtype 2; every other authtype, e.g. 1, sends 3.
                    intent0.putExtra("category", user.getAuthtype() != 2 ? 3 : 2);
                    startActivity(intent0);
                }
            }
        });
        menuTab.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int arg0) {
            }

            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            public void onPageSelected(int pos) {
                // datalist is filled in onMenuResult before the adapter is attached, so a selected
                // position always has an entry to report.
                AppUtils.onUmengEvent(BuddhistExchangesPage.this,"buddhist_exchange","title",datalist.get(pos).menuTitle);
            }
        });
        authenticationText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The three branches below send a logged-out user to login, a user without a phone
                // to a bind prompt, and authtype 0 or 4 to type selection; other authtypes fall
                // through with no action.
                AppUtils.onUmengEvent(BuddhistExchangesPage.this,"buddhist_exchange_certification");
                UserData user = appDefault.getUserData();
                if(user==null){
                    Intent intent0 = new Intent(BuddhistExchangesPage.this, LoginPage.class);
                    startActivity(intent0);
                }else if(user!=null&& TextUtils.isEmpty(user.getUserphone())){
                    // false gives the dialog both a cancel button and a confirm button.
                    currencyDialog.setSingleButton(false);
                    currencyDialog.setMessage("实名认证或僧侣认证需要绑定手机");
                    currencyDialog.setNegativeClick("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    currencyDialog.setPositiveClick("立即绑定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent0 = new Intent(BuddhistExchangesPage.this, BindingPhonePage.class);
                            // typeid 7 is passed to BindingPhonePage so it knows which flow it was
                            // opened from.
                            intent0.putExtra("typeid",7);
                            startActivity(intent0);
                            dialog.dismiss();
                        }
                    });
                    currencyDialog.show();
                }else if(user!=null&&(user.getAuthtype()==0||user.getAuthtype()==4)){
                    Intent intent0 = new Intent(BuddhistExchangesPage.this, SelectAuthenticationType.class);
                    startActivity(intent0);
                }
            }
        });
        // Runs last, so every listener and view field is set before any response can be handled.
        getMenuData();
    }

    public void getTempleReleaseList() {
        JSONObject jsonParam = new JSONObject();
        UserData userData = appDefault.getUserData();
        try {
            // A logged-out user sends empty strings for userid and token rather than omitting the
            // keys.
            jsonParam.put("userid", userData == null ? "" : userData.getUserid());
            jsonParam.put("token", userData == null ? "" : userData.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both callbacks go to onTempleResult; the failure path passes a null response so the
        // handler can choose its error text.
        HttpRequest.getInstance().executePost(false, "/api.php?c=FaxianDynamic&a=getType", jsonParam, new OnHttpResultListener() {

            public void onHttpFail(int failcode, String message) {
                onTempleResult(failcode, message, null);
            }

            public void onHttpSuccess(int successcode, String message, String response) {
                onTempleResult(successcode, message, response);
            }
        });
    }

    /**
     * A code of 0 means success, and result must then be a JSON array of objects with id, name and
     * pic_url. An empty result leaves an empty list, which is still passed to setData. If parsing
     * throws, the code becomes -1 and a resource message is chosen: network_exception for a null
     * result, json_exception otherwise.
     */
    public void onTempleResult(int success, String message, String result) {
        itemlist=new ArrayList<>();
        if (success == 0) {
            try {
                if(!TextUtils.isEmpty(result)){
                    JSONArray array=new JSONArray(result);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject=array.getJSONObject(i);
                        int id = RegHelper.getJSONInt(jsonObject, "id");
                        String name = RegHelper.getJSONString(jsonObject, "name");
                        String imageurl = RegHelper.getJSONString(jsonObject, "pic_url");
                        itemlist.add(new TempleReleaseView.ItemObject(id,name,imageurl));
                    }
                }
            } catch (Exception e) {
                success = -1;
                message = getResources().getString(result == null ?
                        R.string.network_exception : R.string.json_exception);
                e.printStackTrace();
            }
        }
        if (success == 0) {
            templeReleaseView.setData(itemlist);
        } else {
            // Any non-zero code, including 2, only shows a toast here; unlike onMenuResult there
            // is no redirect to login.
            Toast.makeText(BuddhistExchangesPage.this, message, Toast.LENGTH_SHORT).show();
        }
    }

    public void getMenuData() {
        // Without a network connection the method stops after the toast, so no tabs are built
        // until it is called again.
        if (!RegHelper.isNetwork(this)) {
            Toast.makeText(BuddhistExchangesPage.this, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject jsonObject = new JSONObject();

        // This local variable shadows the field but refers to the same Application object.
        App appDefault = (App) BuddhistExchangesPage.this.getApplication();
        // The category request sends an empty JSON body; its result is handled by onMenuResult
        // through the same success and failure funnel as the release list.
        HttpRequest.getInstance().executePost(appDefault, false, "/api.php?c=FaxianDynamic&a=category", jsonObject, 600,new OnHttpResultListener() {
            public void onHttpFail(int failcode, String message) {
                onMenuResult(failcode, message, null);
            }

            public void onHttpSuccess(int successcode, String message, String response) {
                onMenuResult(successcode, message, response);
            }
        });
    }

    /**
     * Parsing follows onTempleResult, but each category becomes a TabMenu that holds its own
     * fragment, created up front with the array index and the category id.
     */
    public void onMenuResult(int success, String message, String result) {
        datalist=new ArrayList<>();
        if (success == 0) {
            try {
                if(!TextUtils.isEmpty(result)){
                    JSONArray array=new JSONArray(result);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject=array.getJSONObject(i);
                        int id = RegHelper.getJSONInt(jsonObject, "id");
                        String title = RegHelper.getJSONString(jsonObject, "name");
                        int isdefult = RegHelper.getJSONInt(jsonObject, "isdefault");
                        TabMenu menu=new TabMenu(id, title, isdefult, FragmentFindAllDynamic.newInstance(i,id));
                        datalist.add(menu);
                    }
                }
            } catch (Exception e) {
                success = -1;
                message = getResources().getString(result == null ?
                        R.string.network_exception : R.string.json_exception);
                e.printStackTrace();
            }
        }
        if (success == 0) {
            // The adapter is built only on the first success. Later successes replace datalist,
            // but the adapter keeps the list it was given.
            if (menuAdapter == null) {
                menuAdapter = new PagerAdapter(getSupportFragmentManager(),datalist);
                menuPager.setAdapter(menuAdapter);
                menuTab.setViewPager(menuPager);
            }
            UserData userData=appDefault.getUserData();
            if(userData==null){
                authenticationText.setVisibility(View.GONE);
            }else {
                // The verify link is hidden for authtype 1, 2 or 3 and shown for any other value,
                // such as 0 or 4, matching the click handler's branches.
                authenticationText.setVisibility(userData.getAuthtype()==1||userData.getAuthtype()==2||userData.getAuthtype()==3? View.GONE : View.VISIBLE);
            }
        } else if(success == 2){
            Intent intent = new Intent(this, LoginPage.class);
            startActivity(intent);
        } else {
            Toast.makeText(BuddhistExchangesPage.this, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Paired with the registerReceiver call in onCreate; without it the receiver would remain
        // registered after the activity is gone.
        unregisterReceiver(mReceiver);
    }

    /**
     * Serves titles and tab icons from the TabMenu list and returns the fragment each TabMenu
     * already holds, so no fragment is created here.
     */
    class PagerAdapter extends FragmentPagerAdapter implements PagerTabStrip.IconTabProvider {
        private List<TabMenu> menulist = null;

        public PagerAdapter(FragmentManager fm,List<TabMenu> list) {
            super(fm);
            this.menulist=list;
        }

        public CharSequence getPageTitle(int position) {
            return menulist.get(position).menuTitle;
        }

        public TabMenu getIconTab(int position) {
            return menulist.get(position);
        }

        public Fragment getItem(int pos) {
            // An out-of-range position returns null instead of throwing.
            if (menulist!=null&&pos < menulist.size()) {
                return menulist.get(pos).scrollFragment;
            }
            return null;
        }

        public int getCount() {
            return menulist == null ? 0 : menulist.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells ViewPager that every existing page may have moved, so all pages
            // are looked up again after notifyDataSetChanged.
            return POSITION_NONE;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each activity result is also forwarded to the Umeng share API so that share or sign-in
        // flows started here can complete.
        UMShareAPI.get(BuddhistExchangesPage.this).onActivityResult(requestCode, resultCode, data);
        LogUtils.d("result", "onActivityResult");
    }

    class BaseBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(App.MESSAGE_STRIP_TAB_CHANGED)){
                // Bundle.getInt returns 0 for a missing key, so a broadcast without msgNum clears
                // the badge.
                int whatID=intent.getExtras().getInt("menuId");
                int messageCount=intent.getExtras().getInt("msgNum");
                // The badge on tab whatID is on only for a positive count, e.g. msgNum 3 gives
                // true and 0 gives false.
                menuTab.updateIamgeStatus(whatID,messageCount>0);
            }
        }
    }

    /**
     * Binds release items, each a quarter of the screen wide, and reports clicks through
     * TempleReleaseView's item listener.
     */
    private class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {
        LayoutInflater inflater;
        List<TempleReleaseView.ItemObject> datalist;

        public ItemAdapter(LayoutInflater inflater, List<TempleReleaseView.ItemObject> datalist) {
            this.inflater = inflater;
            this.datalist = datalist;
        }

        /**
         * Swaps in the new list and redraws every row.
         */
        public void updateData(List<TempleReleaseView.ItemObject> datalist) {
            this.datalist = datalist;
            this.notifyDataSetChanged();
        }

        private TempleReleaseView.OnItemClickLitener itemLitener = null;

        public void setOnItemClickLitener(TempleReleaseView.OnItemClickLitener OnItemClickLitener) {
            itemLitener = OnItemClickLitener;
        }

        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The view is inflated without a parent, so its layout params are set by hand below:
            // width widthPixels / 4 and height MATCH_PARENT.
            View view = inflater.inflate(R.layout.item_temple_dialog1, null);
            ViewHolder viewHolder = new ViewHolder(view);
            viewHolder.itemImage = (ImageView) view.findViewById(R.id.itemImage);
            viewHolder.itemText = (TextView) view.findViewById(R.id.itemText);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(widthPixels / 4, ViewGroup.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(params);
            return viewHolder;
        }

        public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
            // The item's pic_url is loaded as a square image, with ic_ordinary_img used as the
            // placeholder.
            TCUtils.showSquarepicWithUrl(BuddhistExchangesPage.this, viewHolder.itemImage, datalist.get(position).pic_url, R.drawable.ic_ordinary_img);
            viewHolder.itemText.setText(datalist.get(position).name);
            // The position captured here is the one at bind time, and the click is passed on only
            // if a listener has been set.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemLitener != null) {
                        itemLitener.onItemClick(viewHolder.itemView, position);
                    }
                }
            });
        }

        public int getItemCount() {
            return datalist.size();
        }

        public long getItemId(int pos) {
            // The position itself serves as the stable item id.
            return pos;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView itemImage;
            public TextView itemText;

            public ViewHolder(View view) {
                super(view);
            }
        }
    }

}
