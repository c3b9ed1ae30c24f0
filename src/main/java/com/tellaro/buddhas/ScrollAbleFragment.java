/*
 * Defers data loading until the fragment's view exists and the fragment is shown, then hands the
 * loading to a subclass. Subclasses supply initVariables, initViews and initData. onCreate passes
 * in the arguments, and onCreateView builds or reuses the view. Both onCreateView and the
 * visibility callbacks call lazyLoad, which decides whether initData runs, using the shared flags
 * isPrepared, isFirstLoad and isFragmentVisible. As a result, loading needs both view creation and
 * a visibility callback, in either order. The fragment also opens the live player and replay
 * screens once the host activity's permission check grants access.
 */
package com.tellaro.buddhas;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.tellaro.buddhas.tencent.LivePlayerActivity;
import com.tellaro.buddhas.tencent.LiveReplayActivity;
import com.tellaro.buddhas.widget.ScrollableHelper;
import com.tellaro.common.LogUtils;

public abstract class ScrollAbleFragment extends Fragment implements ScrollableHelper.ScrollableContainer {

    private static final String TAG = "ScrollAbleFragment";

    /**
     * Kept after onDestroyView, so a later onCreateView returns this same view instead of building
     * a new one.
     */
    protected View rootView;
    /**
     * True from view creation until onDestroyView; lazyLoad does nothing while it is false.
     */
    private boolean isPrepared;
    //是否第一次加载
    private boolean isFirstLoad = true;

    /**
     * Together with refreshInterval, lets lazyLoad run initData again after the first load once
     * refreshInterval milliseconds have passed since lastRefreshTime; set only through
     * setForceLoad.
     */
    private boolean forceLoad = false;
    private int refreshInterval;

    protected long lastRefreshTime;

    public String fragmentTitle;

    /**
     * Starts false and is set true only by onVisible, so initData waits for
     * setUserVisibleHint(true) or onHiddenChanged(false).
     */
    private boolean isFragmentVisible;

    /**
     * Casts the host, so this fails if the host is not a BaseActivity, and it yields null while
     * the fragment is detached.
     */
    protected BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    public void hideInputMethod() {
        InputMethodManager imm = (InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getBaseActivity().getWindow().getDecorView().getWindowToken(), 0);
    }

    public abstract void initVariables(Bundle bundle);

    protected abstract View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    protected abstract void initData();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // initVariables is skipped both when there are no arguments and when the bundle is empty.
        if (bundle != null) {
            if (bundle.size() > 0) {
                initVariables(bundle);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A reused view keeps isFirstLoad as it was, so a fragment that has already loaded reloads
        // here only under the forceLoad rule.
        if (rootView != null) {
            isPrepared = true;
            lazyLoad();
            //Do not need to re-create the view
            return rootView;
        }
        // A newly built view counts as a first load again, so initData runs as soon as the
        // fragment is also visible.
        isFirstLoad = true;
        rootView = initViews(inflater, container, savedInstanceState);
        isPrepared = true;
        //Preload data after the view is created
        lazyLoad();
        return rootView;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before the view exists; lazyLoad then returns early, and the later
        // call from onCreateView does the loading.
        if(getUserVisibleHint()) {
            onVisible();
        }else{
            onInvisible();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden){
            onVisible();
        }else{
            onInvisible();
        }
    }

    protected void onVisible(){
        isFragmentVisible = true;
        lazyLoad();
    }

    protected void onInvisible(){
        isFragmentVisible = false;
    }


    /**
     * Lazy loading
     */
    public void lazyLoad(){
        // Returns unless the view is prepared, the fragment is visible, and either this is the
        // first load or forceLoad is on and the interval has passed. For example, with
        // refreshInterval 30000 and lastRefreshTime 10000 ms ago, 10000 >= 30000 is false, so a
        // load that is not the first is skipped.
        if (!isPrepared()
                || !isFragmentVisible()
                || (!((forceLoad && System.currentTimeMillis() - lastRefreshTime >= refreshInterval) || isFirstLoad()))) {
            return;
        }
        // Cleared before initData, so later visibility changes do not repeat the first load.
        isFirstLoad = false;
        initData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // rootView is kept, but lazyLoad stays blocked until onCreateView sets this flag again.
        isPrepared = false;
    }

    public boolean isPrepared() {
        return isPrepared;
    }

    public void setForceLoad(boolean forceLoad,int refreshInterval) {
        this.forceLoad = forceLoad;
        this.refreshInterval = refreshInterval;
    }

    public boolean isFirstLoad(){
        return isFirstLoad;
    }

    public boolean isFragmentVisible(){
        return isFragmentVisible;
    }

    /**
     * Passes -1 as comeMode, which the full overload leaves out of the intent.
     */
    public void startLivePlayerActivity(int liveid,String frontcover,String groupid,String playUrl,int screenMode) {
        startLivePlayerActivity(liveid,frontcover,groupid,playUrl,screenMode,-1);
    }

    public void startLivePlayerActivity(final int liveid, final String frontcover, final String groupid, final String playUrl, final int screenMode, final int comeMode) {
        // The intent is built and started only inside the granted callback, so nothing opens
        // unless the permission check calls it.
        getBaseActivity().checkStatePermissions(new OnLivePermissionsResult() {
            @Override
            public void onPermissionsGranted() {
                LogUtils.i(TAG, "startLivePlayerActivity checkStatePermissions");
                Intent intent = new Intent(getBaseActivity(), LivePlayerActivity.class);
                intent.putExtra("pusher_id",liveid);
                intent.putExtra("cover_pic",frontcover);
                intent.putExtra("group_id",groupid);
                intent.putExtra("play_url",playUrl);
                intent.putExtra("screen_mode",screenMode);
                // Only positive values are sent; 0 and -1 leave come_mode unset for the receiving
                // activity.
                if(comeMode > 0){
                    intent.putExtra("come_mode",comeMode);
                }
                startActivity(intent);
            }
        });
    }

    public void startLiveReplayActivity(int liveid,String frontcover,String groupid,String fileId,String playUrl,int screenMode) {
        startLiveReplayActivity(liveid,frontcover,groupid,fileId,playUrl,screenMode,-1);
    }

    /**
     * Sends the same extras as the player launch, plus file_id, to the replay screen, again only
     * after the permission callback fires.
     */
    public void startLiveReplayActivity(final int liveid, final String frontcover, final String groupid,final String fileId,final String playUrl, final int screenMode, final int comeMode) {
        getBaseActivity().checkStatePermissions(new OnLivePermissionsResult() {
            @Override
            public void onPermissionsGranted() {
                LogUtils.i(TAG, "startLiveReplayActivity checkStatePermissions");
                Intent intent = new Intent(getBaseActivity(), LiveReplayActivity.class);
                intent.putExtra("pusher_id",liveid);
                intent.putExtra("cover_pic",frontcover);
                intent.putExtra("group_id",groupid);
                intent.putExtra("file_id",fileId);
                intent.putExtra("play_url",playUrl);
                intent.putExtra("screen_mode",screenMode);
                if(comeMode > 0){
                    intent.putExtra("come_mode",comeMode);
                }
                startActivity(intent);
            }
        });
    }

}
