/*
 * Lets the user search for accounts by a typed term and open the chosen result, either a live room
 * or a profile page. A search posts the term to the server; the callback rebuilds the result list,
 * feeds it to the nested adapter and shows the empty state when nothing matches. Tapping a row
 * whose live id is set fetches that room's play info, and onPlayerResult starts the player only if
 * the stream has not ended and the app is logged in. Profile and player screens are opened for
 * result with REQUEST_BACK_FRESH, so an OK result from them reruns the current search.
 */
package com.tellaro.buddhas.pages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.utils.ToastUtils;
import com.tellaro.buddhas.widget.HeadPortraitView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFollowPage extends BaseActivity {

    /**
     * Request code shared by the profile pages and the live player; onActivityResult reruns the
     * search only for this code with RESULT_OK.
     */
    private final static int REQUEST_BACK_FRESH = 2;

    TextView searchText = null;
    EditText wordsText = null;
    ListView listView = null;

    SearchAdapter mAdapter = null;
    List<SearchObject> searchlist = null;

    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    ImageView dataImage = null;
    TextView dataText = null;

    LoadingDialog loadDialog = null;

    App appDefault = null;
    /**
     * Id of the profile that opened this page, read from the intent (0 when absent); a tapped
     * result with the same id just finishes this page instead of opening that profile again.
     */
    int serverUserId = 0;
    /**
     * Entry mode taken from the intent and passed on to the profile pages; values 4 and 5 also
     * pick the live-video close setting and the player mode in onPlayerResult.
     */
    int startType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_follow_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        loadDialog = new LoadingDialog(this);

        appDefault = (App) getApplication();
        serverUserId = getIntent().getIntExtra("serverUserId", 0);
        startType = getIntent().getIntExtra("startType", 0);

        ImageView appBack = (ImageView) findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPageClose();
                finish();
            }
        });

        TextView appTitle = (TextView) findViewById(R.id.appTitle);
        appTitle.setVisibility(View.GONE);

        searchText = (TextView) findViewById(R.id.searchText);
        wordsText = (EditText) findViewById(R.id.wordsText);
        listView = (ListView) findViewById(R.id.listView);

        wordsText.setFocusable(true);
        wordsText.setFocusableInTouchMode(true);
        wordsText.requestFocus();
        // Shows the keyboard once, 200 ms after creation, from the timer's own thread; the task
        // cancels the timer so its thread can end.
        final Timer keyboardTimer = new Timer();
        keyboardTimer.schedule(new TimerTask(){
            public void run() {
                keyboardTimer.cancel();
                InputMethodManager inputManager=(InputMethodManager ) getSystemService(INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(wordsText, 0);
            }
        },200);

        loadImage = (ImageView) findViewById(R.id.loadImage);
        dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
        dataImage = (ImageView) findViewById(R.id.dataImage);
        dataText = (TextView) findViewById(R.id.dataText);

        searchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInputMethod();
                getSearchData();
            }
        });

        //开启过滤框和回车键事件
        RegHelper.filterLength(this, wordsText, 16, "昵称长度不能超过8个字符", false, false, false, true);

        // Returning false leaves the action unconsumed, so the editor's default handling still
        // runs after the search starts.
        wordsText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent event) {
                if(id == EditorInfo.IME_ACTION_SEARCH){
                    hideInputMethod();
                    getSearchData();
                }
                return false;
            }
        });
    }


    /**
     * Sets RESULT_OK with "child"=true for the caller; both back paths call this before finish, so
     * the result is in place when the page closes.
     */
    private void setPageClose(){
        hideInputMethod();
        Intent resultIntent = new Intent();
        resultIntent.putExtra("child",true);
        setResult(RESULT_OK,resultIntent);
    }


    /**
     * A term that is empty after trimming, or no network, only shows a toast and sends no request;
     * otherwise the loading dialog stays up until onConcernResult dismisses it.
     */
    public void getSearchData(){
        String words = wordsText.getText().toString().trim();
        if (TextUtils.isEmpty(words)) {
            doToast("请输入观禅号或昵称");
            return;
        }

        if (!RegHelper.isNetwork(SearchFollowPage.this)) {
            doToast(R.string.no_network);
            return;
        }

        loadDialog.setLoadingMsg("搜索中...");
        loadDialog.show();

        JSONObject param = new JSONObject();
        UserData userData = appDefault.getUserData();

        try {
            // Without stored user data the request still goes out, with an empty user id.
            param.put("userid", userData == null ? "" : userData.getUserid());
            param.put("skey", words);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Success and failure both end in onConcernResult; a failure passes null data and its
        // error code in place of the result code.
        HttpRequest.getInstance().executePost(false, "/api.php?c=Homepage&a=myAttentionList", param, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int resultcode, String resultMsg, String resultData) {
                onConcernResult(resultcode, resultMsg, resultData);
            }

            @Override
            public void onHttpFail(int errorCode, String strMsg) {
                onConcernResult(errorCode, strMsg, null);
            }
        });
    }

    /**
     * Any non-zero code skips the list update and shows the message as a toast; code 2 also clears
     * the stored user and opens the login page, and the toast is still shown after it.
     */
    public void onConcernResult(int resultcode, String resultMsg, String resultData) {

        loadDialog.dismiss();
        // A new list is built for every response, so old results never mix with new ones; a code-0
        // response with empty data gives an empty list and the empty-state view.
        searchlist = new ArrayList<>();

        if (resultcode == 0) {
            try {
                if (!TextUtils.isEmpty(resultData)) {
                    JSONArray array = new JSONArray(resultData);

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject data = array.getJSONObject(i);
                        int id = RegHelper.getJSONInt(data, "id");
                        String nickname = RegHelper.getJSONString(data, "nickname");
                        String picurl = RegHelper.getJSONString(data, "picurl");
                        String description = RegHelper.getJSONString(data, "description");
                        int liveid = RegHelper.getJSONInt(data, "liveid");
                        int type = RegHelper.getJSONInt(data, "type");
                        int avatarLight = RegHelper.getJSONInt(data, "avatarLight");
                        searchlist.add(new SearchObject(id, nickname, picurl, description, liveid, type, avatarLight));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A parse failure is turned into an error so the branch below toasts it; the
                // message depends on whether any data arrived.
                resultcode = -1;
                resultMsg = getResources().getString(resultData == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        if (resultcode == 0) {
            //搜索数据展示
            dataLayout.setVisibility(searchlist.size() > 0 ? View.GONE : View.VISIBLE);
            dataText.setText("暂无搜索内容");

            // The adapter is made on the first response only; later responses hand the new list to
            // the same adapter.
            if (mAdapter == null) {
                mAdapter = new SearchAdapter(SearchFollowPage.this, searchlist);
                listView.setAdapter(mAdapter);
            } else {
                mAdapter.updateListData(searchlist);
            }
        } else {
            if (resultcode == 2) {
                appDefault.setUserData(null);
                Intent loginIntent = new Intent(SearchFollowPage.this, LoginPage.class);
                startActivity(loginIntent);
            }

            doToast(resultMsg);
        }
    }


    /**
     * Fetches play info for one live room; the room id is kept in the callbacks so onPlayerResult
     * can pass it to the player.
     */
    public void getLiveData(final int VChatRoomID) {

        if (!RegHelper.isNetwork(SearchFollowPage.this)) {
            doToast(R.string.no_network);
            return;
        }

        loadDialog.setLoadingMsg("加载中...");
        loadDialog.show();

        UserData userData = appDefault.getUserData();
        JSONObject param = new JSONObject();

        try {
            param.put("userid", userData == null ? "" : userData.getUserid());
            param.put("liveid", VChatRoomID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=initInfo", param, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int resultcode, String resultMsg, String resultData) {
                onPlayerResult(resultcode, resultMsg, resultData, VChatRoomID);
            }

            @Override
            public void onHttpFail(int errorCode, String strMsg) {
                onPlayerResult(errorCode, strMsg, null, VChatRoomID);
            }
        });
    }




    /**
     * All fields keep their defaults unless a code-0 response parses; a parse failure becomes code
     * -1 and is toasted, and play_status -1 means no status was read.
     */
    private void onPlayerResult(int resultcode, String resultMsg, String resultData, int VChatRoomID) {

        loadDialog.dismiss();

        int play_status = -1;
        String GroupId = "";
        String play_url = "";
        String picurl = "";
        int screen_mode = 0;

        if (resultcode == 0) {
            try {
                JSONObject dataObj = new JSONObject(resultData);
                play_status = RegHelper.getJSONInt(dataObj, "play_status");
                //play_status:1-直播结束
                GroupId = RegHelper.getJSONString(dataObj, "groupid");
                play_url = RegHelper.getJSONString(dataObj, "play_url");
                picurl = RegHelper.getJSONString(dataObj, "picurl");
                screen_mode = RegHelper.getJSONInt(dataObj, "screen_mode");
            } catch (Exception e) {
                e.printStackTrace();
                resultcode = -1;
                resultMsg = getResources().getString(resultData == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        if (resultcode == 0) {
            if (play_status == 1) {
                doToast("直播已结束");
            } else {
                // When not logged in, the page shows a toast and returns without opening the
                // player.
                if(!App.isAppLogin()){
                    ToastUtils.showShort(R.string.app_login_account);
                    return;
                }

                if (startType == 4) appDefault.setLiveVideoClose(1);
                if (startType == 5) appDefault.setLiveVideoClose(3);

                // Player mode is 2 for startType 5 and 1 for any other value, e.g. startType 4
                // gives mode 1 after close setting 1 was stored.
                startLivePlayerActivityForResult(VChatRoomID, picurl, GroupId, play_url, screen_mode, startType == 5 ? 2 : 1, REQUEST_BACK_FRESH);
            }
        } else {
            doToast(resultMsg);
        }
    }




    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event closes the page with the OK result; repeat events from a held
        // key go to the base handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            setPageClose();
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_BACK_FRESH) {
            if (resultCode == RESULT_OK) {
                // Reruns the search with whatever text is in the box now; if it was cleared, this
                // only shows the empty-input toast.
                getSearchData();
            }
        }
    }

















    /**
     * Holds a reference to the list it is given, not a copy; updateListData swaps that reference
     * and refreshes the list view.
     */
    class SearchAdapter extends BaseAdapter {

        Context context = null;
        List<SearchObject> datalist = null;

        public SearchAdapter(Context context, List<SearchObject> data) {
            this.context = context;
            this.datalist = data;
        }

        public void updateListData(List<SearchObject> data) {
            this.datalist = data;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.datalist.size();
        }

        @Override
        public Object getItem(int position) {
            return datalist.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View portview, ViewGroup arg2) {

            ViewHolder viewholder = null;

            // New rows are inflated once and keep their child views in a ViewHolder tag; recycled
            // rows reuse the tag instead of searching the views again.
            if (portview == null) {
                viewholder = new ViewHolder();
                portview = LayoutInflater.from(this.context).inflate(R.layout.item_search_follow, null);
                viewholder.headPortraitView = (HeadPortraitView) portview.findViewById(R.id.headPortraitView);
                viewholder.nameText = (TextView) portview.findViewById(R.id.nameText);
                viewholder.timesText = (TextView) portview.findViewById(R.id.timesText);
                viewholder.liveText = (TextView) portview.findViewById(R.id.liveText);
                portview.setTag(viewholder);
            } else {
                viewholder = (ViewHolder) portview.getTag();
            }

            final SearchObject data = this.datalist.get(position);

            //设置头像
            viewholder.headPortraitView.setBackdropShow(false);
            // The cover is applied only when avatarLight is exactly 1.
            viewholder.headPortraitView.setImageCover(data.avatarLight == 1);
            TCUtils.showCirclepicWithUrl(this.context, viewholder.headPortraitView.userImage, data.picurl, R.drawable.head_photo_default);

            //直播标识
            viewholder.liveText.setVisibility(data.liveid > 0 ? View.VISIBLE : View.GONE);

            //昵称
            viewholder.nameText.setText(data.nickname);

            //描述
            viewholder.timesText.setText(data.description);

            // The listener is set again on every bind, so a recycled row always acts on the item
            // it shows now.
            portview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Type 1 opens the live room when liveid is positive, else the anchor page;
                    // type 2 opens the member page; any other type does nothing on tap.
                    if (data.type == 1) {
                        if (data.liveid > 0) {
                            getLiveData(data.liveid);
                        } else {
                            if (data.id == serverUserId) {
                                // Finishing here sets no result, unlike the back paths, which go
                                // through setPageClose.
                                finish();
                            } else {
                                Intent homepageIntent = new Intent(SearchFollowPage.this, HomeAnchorPage.class);
                                homepageIntent.putExtra("serverUserId", data.id);
                                homepageIntent.putExtra("startType", startType);
                                startActivityForResult(homepageIntent, REQUEST_BACK_FRESH);
                            }
                        }
                    } else if (data.type == 2) {
                        if (data.id == serverUserId) {
                            finish();
                        } else {
                            Intent memberIntent = new Intent(SearchFollowPage.this, HomeMemberPage.class);
                            memberIntent.putExtra("serverUserId", data.id);
                            memberIntent.putExtra("startType", startType);
                            startActivityForResult(memberIntent, REQUEST_BACK_FRESH);
                        }
                    }
                }
            });

            return portview;
        }

        class ViewHolder {
            HeadPortraitView headPortraitView;
            TextView nameText;
            TextView timesText;
            TextView liveText;
        }

    }


    /**
     * One search result as parsed from the server's JSON array; liveid above 0 marks a live room
     * and drives both the row's live label and the tap action.
     */
    class SearchObject {
        int id;
        String nickname;
        String picurl;
        String description;
        int liveid;
        int type;
        int avatarLight;

        public SearchObject(int id, String nickname, String picurl, String description, int liveid, int type, int avatarLight) {
            this.id = id;
            this.nickname = nickname;
            this.picurl = picurl;
            this.description = description;
            this.liveid = liveid;
            this.type = type;
            this.avatarLight = avatarLight;
        }
    }

}
