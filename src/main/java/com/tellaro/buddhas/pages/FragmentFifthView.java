/*
 * Shows a fixed four-row list: a summary row with a score and a day count, then three cover-image
 * rows. setRepairData posts the user id and token, and onRepairResult writes the returned figures
 * into the summary row before refreshing the adapter. It runs when the views are created, when
 * initVisibleData is called, and when a token-change or repair-data broadcast arrives. Every tap
 * in the adapter goes through setItemClick, which may send a user without stored data to login
 * first; one row also passes a storage-permission check before its page opens. Page start and end
 * are reported to the analytics agent from resume, pause and visibility-hint changes.
 */
package com.tellaro.buddhas.pages;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseFragment;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout;
import com.tellaro.buddhas.widget.twink.footer.LoadingView;
import com.tellaro.buddhas.widget.twink.header.LoadingHView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class FragmentFifthView extends BaseFragment implements EasyPermissions.PermissionCallbacks {

    App appDefault = null;
    Activity baseActivity = null;
    /**
     * Kept as a field so that onDestroyView unregisters the same instance that onCreateView
     * registered.
     */
    BaseBroadcastReceiver mReceiver = null;

    TwinklingRefreshLayout refreshLayout = null;
    ListView listView = null;
    ImageView loadImage = null;

    LinearLayout dataLayout = null;
    TextView dataText = null;

    LinearLayout networkLayout = null;
    ImageView networkImage = null;
    TextView networkText = null;
    TextView networkBttn = null;

    /**
     * The adapter holds this same list object, so edits made in onRepairResult appear once
     * notifyDataSetChanged runs.
     */
    List<ItemObject> datalist = null;
    ItemAdapter mAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fifth_view, container, false);

        baseActivity = getActivity();
        appDefault = (App) baseActivity.getApplication();
        RegHelper.setStatuBarPage(baseActivity, rootView.findViewById(R.id.statusBarView));
        mReceiver = new BaseBroadcastReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(App.MESSAGE_TOKEN_CHANGED);
        mFilter.addAction(App.MESSAGE_UPDATE_REPAIR_DATA);
        // Registered on the activity rather than the fragment, so it keeps receiving until
        // onDestroyView unregisters it; each new view creation registers a fresh receiver.
        baseActivity.registerReceiver(mReceiver, mFilter);

        rootView.findViewById(R.id.appBack).setVisibility(View.GONE);
        ((TextView) rootView.findViewById(R.id.appTitle)).setText("实修");

        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        listView = rootView.findViewById(R.id.listView);
        loadImage = rootView.findViewById(R.id.loadImage);

        dataLayout = rootView.findViewById(R.id.dataLayout);
        dataText = rootView.findViewById(R.id.dataText);

        networkLayout = rootView.findViewById(R.id.networkLayout);
        networkImage = rootView.findViewById(R.id.networkImage);
        networkText = rootView.findViewById(R.id.networkText);
        networkBttn = rootView.findViewById(R.id.networkBttn);

        LoadingHView headerView = new LoadingHView(baseActivity);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setFloatRefresh(false);
        // Pull-to-refresh and load-more are both switched off, so new data arrives only through
        // setRepairData calls.
        refreshLayout.setEnableRefresh(false);
        LoadingView footerView = new LoadingView(baseActivity);
        refreshLayout.setBottomView(footerView);
        refreshLayout.setEnableLoadmore(false);

        // Row id 1 is the summary row and has no cover; ids 2 to 4 are cover rows, and each id
        // doubles as the click action passed to setItemClick.
        datalist = new ArrayList<>();
        datalist.add(new ItemObject(1, 0, 0, 0, ""));
        datalist.add(new ItemObject(2, R.drawable.image_repair_japa_cover));
        datalist.add(new ItemObject(3, R.drawable.image_repair_scripting_cover));
        datalist.add(new ItemObject(4, R.drawable.image_repair_meditation_cover));
        mAdapter = new ItemAdapter(LayoutInflater.from(baseActivity), datalist);
        listView.setAdapter(mAdapter);

        return rootView;
    }

    /**
     * Loads as soon as the views exist, independently of the initVisibleData hook below.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        //加载数据
        setRepairData();
    }

    @Override
    protected void initVisibleData() {
        //当前界面处于选中状态后，统一调用刷新界面
        setRepairData();
    }

    private void setRepairData() {
        // Guards against calls that arrive after the fragment is detached, such as a late
        // broadcast.
        if (isAdded() && getActivity() != null) {
            // Without a network the method returns quietly: no spinner, no toast, and the summary
            // row keeps its previous numbers.
            if (!RegHelper.isNetwork(baseActivity)) {
                return;
            }
            // The animated spinner started here is cleared and hidden in onRepairResult, whichever
            // callback fires.
            AnimationDrawable drawable = (AnimationDrawable)getResources().getDrawable(R.drawable.ic_loading);
            loadImage.setImageDrawable(drawable);
            loadImage.setVisibility(View.VISIBLE);
            drawable.start();

            JSONObject jsObject = new JSONObject();
            UserData userData = appDefault.getUserData();
            try {
                // With no stored user, empty strings are sent for both the id and the token.
                jsObject.put("userid", userData == null ? "" : userData.getUserid());
                jsObject.put("token", userData == null ? "" : userData.getToken());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Both callbacks funnel into onRepairResult; the failure path passes a null body.
            HttpRequest.getInstance().executePost(false,
                    "/api.php?c=Xiu&a=index", jsObject, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int code, String message, String body) {
                    onRepairResult(code, message, body);
                }

                @Override
                public void onHttpFail(int code, String message) {
                    onRepairResult(code, message, null);
                }
            });
        }
    }

    /**
     * Code 0 means success. A non-empty body is parsed for the three summary fields. An empty body
     * with code 0 still counts as success, leaving zero, zero and an empty URL. A parse exception
     * turns the result into code -1 with a resource message, so it takes the toast path below.
     */
    public void onRepairResult(int code, String message, String body) {
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);

        int total_day = 0;
        int huizhi = 0;
        String huizhiUrl = "";
        if (code == 0) {
            try {
                if (!TextUtils.isEmpty(body)) {
                    JSONObject jsObject = new JSONObject(body);
                    total_day = RegHelper.getJSONInt(jsObject, "total_day");
                    huizhi = RegHelper.getJSONInt(jsObject, "huizhi");
                    huizhiUrl = RegHelper.getJSONString(jsObject, "huizhi_url");
                }
            } catch (Exception e) {
                e.printStackTrace();
                code = -1;
                message = (body == null ? getResources().getString(R.string.network_exception) :
                        getResources().getString(R.string.json_exception));
            }
        }
        if (code == 0) {
            // Only the row with id 1 is updated. For example, a body of
            // {"total_day":12,"huizhi":30} makes that row show "30" and "累计修行：12天".
            for (ItemObject item : datalist) {
                if (item.itemId == 1) {
                    item.total_day = total_day;
                    item.huizhi = huizhi;
                    item.huizhi_url = huizhiUrl;
                }
            }
            // Passes back the same list the adapter already holds; the call mainly serves to
            // trigger notifyDataSetChanged.
            mAdapter.updateAdapter(datalist);
        } else {
            // On failure only the message is shown; the summary row keeps its last values.
            Toast.makeText(baseActivity, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, hence
        // the try block.
        try {
            if (baseActivity != null && mReceiver != null) {
                baseActivity.unregisterReceiver(mReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //统计Fragment时使用，可以统计当前Fragment的名称
        if (getUserVisibleHint()) {
            onVisibilityChangedToUser(true, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        //统计Fragment时使用，可以统计当前Fragment的名称
        if (getUserVisibleHint()) {
            onVisibilityChangedToUser(false, false);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        //统计Fragment时使用，可以统计当前Fragment的名称
        if (isResumed()) {
            onVisibilityChangedToUser(isVisibleToUser, true);
        }
    }

    /**
     * @param isVisibleToUser   是否显示出来了
     * @param isHappenInResume  是否是在setUserVisibleHint中触发的
     */
    public void onVisibilityChangedToUser(boolean isVisibleToUser, boolean isHappenInResume) {
        if (isVisibleToUser) {
            MobclickAgent.onPageStart(this.getClass().getSimpleName());
        } else {
            MobclickAgent.onPageEnd(this.getClass().getSimpleName());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied and reruns any method annotated with the matching request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    public static final int RC_STORE_PERM = 1110;
    /**
     * When RC_STORE_PERM is granted, EasyPermissions calls this method again, and the granted
     * branch then opens the page; that is why onPermissionsGranted has no body.
     */
    @AfterPermissionGranted(RC_STORE_PERM)
    private void ScriptingTask() {
        if (EasyPermissions.hasPermissions(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            startActivity(new Intent(baseActivity, RepairScriptingPage.class));
        } else {
            //没有权限，现在去申请
            /**
             *@param host 请求权限的对象
             *@param rationale  权限框里面的说明
             *@param requestCode  请求码
             *@param perms 请求的权限
             */
            EasyPermissions.requestPermissions(this,"请打开本地读取文件权限", RC_STORE_PERM,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    //下面两个方法是实现EasyPermissions的EasyPermissions.PermissionCallbacks接口
    //分别返回授权成功和失败的权限
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A denial only shows this toast; the scripting page is not opened.
        Toast.makeText(getContext(), "打开本地读取文件权限失败", Toast.LENGTH_SHORT).show();
    }

    /**
     * Ids 10 to 12 come from the links in the summary row; ids 2 to 4 come from the cover rows.
     * The login check applies only when needLogin is set and no user data is stored. The rule link
     * (12) skips that check and opens the summary row's huizhi_url, which stays empty until a
     * successful load.
     */
    private void setItemClick(int itemId, ItemObject item, boolean needLogin) {
        if (needLogin && appDefault.getUserData() == null) {
            startActivity(new Intent(baseActivity, LoginPage.class));
            return;
        }

        if (itemId == 10) {
            startActivity(new Intent(baseActivity, RepairRecordPage.class));
        } else if (itemId == 11) {
            startActivity(new Intent(baseActivity, RepairHeartDiaryPage.class));
        } else if (itemId == 12) {
            Intent intent = new Intent(baseActivity, WebViewPage.class);
            intent.putExtra("title", "什么是慧值？");
            intent.putExtra("url", item.huizhi_url);
            startActivity(intent);
        } else if (itemId == 2) {
            startActivity(new Intent(baseActivity, RepairJapaPage.class));
        } else if (itemId == 3){
            // Row 3 goes through the storage-permission check instead of starting its page
            // directly.
            ScriptingTask();
        } else if (itemId == 4) {
            startActivity(new Intent(baseActivity, RepairMeditationPage.class));
        }
    }

    class BaseBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter already limits delivery to these two actions; either one triggers a
            // reload.
            if (intent.getAction().equals(App.MESSAGE_TOKEN_CHANGED)
                    || intent.getAction().equals(App.MESSAGE_UPDATE_REPAIR_DATA)) {
                setRepairData();
            }
        }
    }

    /**
     * Works on the fragment's list by reference; updateAdapter only swaps the reference and
     * notifies the list view.
     */
    class ItemAdapter extends BaseAdapter {

        LayoutInflater mInflater;
        List<ItemObject> datalist;
        public ItemAdapter(LayoutInflater mInflater, List<ItemObject> datalist) {
            this.mInflater = mInflater;
            this.datalist = datalist;
        }
        public void updateAdapter(List<ItemObject> datalist) {
            this.datalist = datalist;
            this.notifyDataSetChanged();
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
            // Recycled views are reused, and each one contains both the summary frame and the
            // cover frame. Visibility and listeners are therefore reset on every bind, because a
            // recycled view may last have shown the other kind of row.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_fifth_view, null);
            }

            FrameLayout firstFrame = convertView.findViewById(R.id.firstFrame);
            TextView amountText = convertView.findViewById(R.id.amountText);
            TextView practiceText = convertView.findViewById(R.id.practiceText);
            TextView heartText = convertView.findViewById(R.id.heartText);
            TextView totalText = convertView.findViewById(R.id.totalText);
            TextView ruleText = convertView.findViewById(R.id.ruleText);

            FrameLayout itemFrame = convertView.findViewById(R.id.itemFrame);
            ImageView coverImageView = convertView.findViewById(R.id.coverImage);

            final ItemObject data = datalist.get(position);
            firstFrame.setVisibility(data.itemId == 1 ? View.VISIBLE : View.GONE);
            itemFrame.setVisibility(data.itemId == 1 ? View.GONE : View.VISIBLE);

            if (data.itemId == 1) {
                // Concatenating with "" turns the int into text; passing the int directly to
                // setText would treat it as a string resource id.
                amountText.setText("" + data.huizhi);
                totalText.setText("累计修行：" + data.total_day + "天");
            } else {
                // Row 1 never reaches this branch, so its cover value of 0 is never used.
                coverImageView.setBackgroundResource(data.coverImage);
            }

            // The summary links are bound on cover rows as well, but they sit in the hidden frame
            // there. Each listener captures this bind's data, replacing the listener set for the
            // row the view showed before.
            practiceText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setItemClick(10, data, true);
                }
            });
            heartText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setItemClick(11, data, true);
                }
            });
            ruleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setItemClick(12, data, false);
                }
            });
            coverImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A cover tap passes the row's own id, 2 to 4, which selects the page in
                    // setItemClick.
                    setItemClick(data.itemId, data, true);
                }
            });
            return convertView;
        }
    }

    /**
     * total_day, huizhi and huizhi_url are read only for the row with id 1; coverImage is read
     * only for the other rows.
     */
    private class ItemObject {
        int itemId;
        int coverImage;
        int total_day;
        int huizhi;
        String huizhi_url;

        /**
         * Cover rows start with zero counts and an empty URL; onRepairResult never changes them.
         */
        ItemObject(int itemId, int coverImage) {
            this(itemId, coverImage, 0, 0, "");
        }
        public ItemObject(int itemId, int coverImage, int total_day, int huizhi, String huizhi_url) {
            this.itemId = itemId;
            this.coverImage = coverImage;
            this.total_day = total_day;
            this.huizhi = huizhi;
            this.huizhi_url = huizhi_url;
        }
    }
}
