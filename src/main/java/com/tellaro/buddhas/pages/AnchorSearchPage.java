/*
 * Searches users by keyword and lists them, letting the viewer follow someone or open their
 * profile. getSearchData posts the trimmed keyword to the server, and onConcernResult parses the
 * JSON array into SearchObject entries that SearchAdapter shows in the ListView. The searchlist
 * field is shared by both flows, and the adapter reads whatever list it was last handed. A row's
 * follow button goes through getFollowBtn and onFollowBtnResult, which mark every matching entry
 * as followed. Returning from a profile page started with ATTENTION_CHILD can re-run the search.
 */
package com.tellaro.buddhas.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnchorSearchPage extends BaseActivity {

    ListView		 listView   = null;
    TextView		 searchText = null;
    EditText		 wordsText  = null;
    SearchAdapter    mAdapter   = null;
    /**
     * Holds the list from the latest successful search. It stays null until the first response and
     * is swapped for a new list on every response.
     */
    List<SearchObject> searchlist= null;
    ImageView		 loadImage  = null;
    LinearLayout	 dataLayout = null;
    ImageView		 dataImage  = null;
    TextView		 dataText   = null;
    /**
     * One dialog is shared by the search and follow requests. Each request shows it before
     * posting, and its result handler dismisses it first.
     */
    LoadingDialog	 loadDialog = null;
    /**
     * This request code is used for both profile pages. onActivityResult only reacts to results
     * that carry this code.
     */
    private static final int ATTENTION_CHILD = 2;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.anchor_search_page);
        RegHelper.setStatuBarPage(this ,findViewById(R.id.statusBarView));
        loadDialog = new LoadingDialog(this);

        ((ImageView)findViewById(R.id.appBack)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInputMethod();
                finish();
            }
        });
        ((TextView)findViewById(R.id.appTitle)).setVisibility(View.GONE);

        searchText       = (TextView)findViewById(R.id.searchText);
        wordsText        = (EditText)findViewById(R.id.wordsText);
        listView		 = (ListView)findViewById(R.id.listView);
        wordsText.setFocusable(true);
        wordsText.setFocusableInTouchMode(true);
        wordsText.requestFocus();

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Cancelling inside the task stops the Timer's thread after its single run, so
                // nothing repeats.
                timer.cancel();
                InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(wordsText, 0);
            }
        }, 200); //因为仅获取焦点并不一定代表弹出软键盘，所以这里需要延迟一点弹出软键盘

        loadImage   = (ImageView)findViewById(R.id.loadImage);
		dataLayout  = (LinearLayout)findViewById(R.id.dataLayout);
		dataImage   = (ImageView  )findViewById(R.id.dataImage);
	    dataText    = (TextView   )findViewById(R.id.dataText);

	    searchText.setOnClickListener(new OnClickListener() {  //点击search事件

            @Override
            public void onClick(View v) {
                hideInputMethod();
                getSearchData();  //跳转搜索
            }
        });

        wordsText.setOnEditorActionListener(new TextView.OnEditorActionListener() { //软件盘search搜索事件

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideInputMethod();
                    getSearchData();  //跳转搜索
                }
                // Returning false leaves the editor action unconsumed, so the default handling
                // still runs after the search starts.
                return false;
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        hideInputMethod();
    }

    /**
     * Does nothing beyond a toast when there is no network. An empty keyword is not rejected and
     * is sent as an empty "skey".
     */
    public void getSearchData() {
        if (!RegHelper.isNetwork(this)) {
            doToast(R.string.no_network); return;
        }
		String  keyword     = wordsText.getText().toString().trim();
		loadDialog.setLoadingMsg("搜索中..."); loadDialog.show();

		JSONObject json     = new JSONObject();
		App        app      = (App)getApplication();
		UserData   userData = app.getUserData();
		try {

			// A logged-out user is sent with an empty userid rather than omitting the field.
			json.put("userid", (userData == null ?"":userData.getUserid()));
			json.put("skey", keyword);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Both callbacks end in onConcernResult. On failure it receives a null JSON string, so it
		// takes the error branch whenever the failure result is nonzero.
		HttpRequest.getInstance().executePost(false, "/api.php?c=My&a=searchPerson", json, new OnHttpResultListener() {

			@Override
			public void onHttpSuccess(int result, String resultMsg, String resultJson) {
				onConcernResult(result, resultMsg, resultJson, app);
			}

			@Override
			public void onHttpFail(int result, String resultMsg) {
				onConcernResult(result, resultMsg, null, app);
			}});

    }

        /**
         * Result 0 means success, 2 means the login has expired, and any other value is shown only
         * as a toast. Example: result 2 clears the user data, opens LoginPage and toasts
         * resultMsg, while searchlist goes back to the previous list.
         */
        public void onConcernResult(int result,String resultMsg, String resultJson, App app) {
            loadDialog.dismiss();
            // A new list replaces the old one on every response; a failed response restores the
            // old one. The adapter keeps showing the previous list until it is handed this one.
            List<SearchObject> oldList = searchlist;
            searchlist = new ArrayList<SearchObject>();
            if (result == 0) {
                try {
                    if (!TextUtils.isEmpty(resultJson)) {
                        JSONArray array = new JSONArray(resultJson);
                        for (int i = 0;i < array.length();i ++) {
                            JSONObject  jsonData = array.getJSONObject(i);
                            // The type is read before the row is built, and it later decides which
                            // profile page a click opens.
                            int    usertype   = RegHelper.getJSONInt(   jsonData, "usertype");
                            searchlist.add(new SearchObject(RegHelper.getJSONInt(    jsonData, "uid"),
                                    RegHelper.getJSONString( jsonData, "nickname"),
                                    RegHelper.getJSONString( jsonData, "picurl"),
                                    RegHelper.getJSONString( jsonData, "active"),
                                    RegHelper.getJSONString( jsonData, "viewer_count"),
                                    RegHelper.getJSONInt(    jsonData, "isAttention"),usertype));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A parse failure turns a success into result -1, so the else branch below
                    // shows the error as a toast. Entries parsed before the failure are dropped
                    // and the previous list is kept.
                    result = -1; resultMsg = getResources().getString((resultJson == null ? R.string.network_exception : R.string.json_exception));
                }
            }
            if (result == 0) {
            	// The empty-state layout is shown only when the parsed array had no entries.
            	dataLayout.setVisibility((searchlist.size() > 0 ? View.GONE : View.VISIBLE));
        		dataText.setText("暂无搜索内容");

        		// An entry whose uid equals the logged-in user's id gets isAttention 1. That hides
        		// the follow button on the user's own row.
        		if (app.getUserData() != null) {
        			for (SearchObject data:searchlist) {
        				if (app.getUserData() != null && app.getUserData().getUserid() == data.uid) {data.isAttention = 1;}
        			}
        		}

                // The adapter is created once on the first successful search. Later searches hand
                // it the new list so that notifyDataSetChanged redraws the rows.
                if (mAdapter == null) {
                	mAdapter = new SearchAdapter(this, searchlist);
                	listView.setAdapter(mAdapter);
                } else {
                	mAdapter.updateListData(searchlist);
                }
            } else {
                searchlist = oldList;
                if (result == 2) { //需要重新登录
                    app.setUserData(null); this.startActivity(new Intent(this, LoginPage.class));
                }
                doToast(resultMsg);
            }
        }


	    /**
	     * The follow button is only visible while isAttention is 0, so a request sent from a row
	     * normally carries flag 0.
	     */
	    public void getFollowBtn(SearchObject data) { //关注主播
	    	if (!RegHelper.isNetwork(this)) {
				doToast(R.string.no_network); return;
			}
	    	App app = (App)getApplication();
	    	UserData userData = app.getUserData();
			loadDialog.setLoadingMsg("提交中"); loadDialog.show();

			JSONObject json = new JSONObject();
			try {
				json.put("userid", (userData == null ?"":userData.getUserid()));
				json.put("token", (userData == null ?"":userData.getToken()));
				json.put("anchorid", data.uid);//主播id
				// The token is sent only by this request, not by the search request.
				json.put("flag", data.isAttention);
			} catch (Exception e) {
				e.printStackTrace();
			}

			HttpRequest.getInstance().executePost(false, "/api.php?c=My&a=attention", json, new OnHttpResultListener() {

				@Override
				public void onHttpSuccess(int result, String resultMsg, String resultJson) {
					onFollowBtnResult(result, resultMsg, resultJson, app, data);
				}

				@Override
				public void onHttpFail(int result, String resultMsg) {
					onFollowBtnResult(result, resultMsg, null, app, data);
				}});
		}

		/**
		 * On success the followed state is stored in App and applied to the list. Every entry with
		 * the same uid is updated, so duplicate rows stay consistent.
		 */
		public void onFollowBtnResult(int result, String resultMsg, String resultJson, App app, SearchObject data) {
			loadDialog.dismiss();
			if (result == 0) {
				doToast(resultMsg);
				// The value 1 is passed regardless of the flag that was sent.
				app.updateFollowData(data.uid, 1);
				for (SearchObject data2:searchlist) {
    				   if (data2.uid == data.uid) {data2.isAttention = 1;}
    			}
				if (mAdapter != null) {mAdapter.updateListData(searchlist);}
			} else {
				// Result 2 also triggers re-login here, and every failure toasts its message.
				if (result == 2) { //需要重新登录
					app.setUserData(null); this.startActivity(new Intent(this, LoginPage.class));
				} doToast(resultMsg);
			}
		}


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { // 监听键盘事件
		// Checking the repeat count makes a held back key finish only once. The press is consumed
		// so the default back handling does not run as well.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			hideInputMethod();
			finish(); return true;
		}
		return super.onKeyDown(keyCode, event);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The search is re-run with the current text in wordsText only when the child page returns
        // RESULT_OK with "child" set to true.
        if (requestCode == ATTENTION_CHILD && resultCode == Activity.RESULT_OK && data != null) {
            if (data.getBooleanExtra("child", false)) {
                getSearchData();  //跳转搜索
            }
        }
    }

    /**
     * Shows SearchObject rows in item_search_anchor views, reusing recycled views through a
     * ViewHolder kept in the view's tag.
     */
    class SearchAdapter extends BaseAdapter {
        Context context = null; List<SearchObject> datalist = null;

        public SearchAdapter(Context context, List<SearchObject> datalist) {
            this.context = context;   this.datalist = datalist;
        }

        /**
         * Replaces the reference rather than copying, so later changes to the caller's list show
         * up on the next redraw.
         */
        public void updateListData(List<SearchObject> list) {
            this.datalist = list; notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list counts as empty. getItem has no such guard and expects a valid position.
            return (datalist == null ?0:datalist.size());
        }

        @Override
        public Object getItem(int position) {
            return datalist.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions are the ids because entries have no stable id of their own.
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder   holder = null;
            if (convertView == null) {
            	holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_search_anchor, null);
                holder.anchorImage      = (ImageView)convertView.findViewById(R.id.anchorImage);
                holder.nameText         = (TextView)convertView.findViewById(R.id.nameText);
                holder.concernText      = (TextView)convertView.findViewById(R.id.concernText);
                holder.passengersText   = (TextView)convertView.findViewById(R.id.passengersText);
                holder.attentionImage   = convertView.findViewById(R.id.attentionImage);
                holder.statuImage       = (ImageView)convertView.findViewById(R.id.statuImage);

                convertView.setTag(holder);
            } else{
            	holder = (ViewHolder)convertView.getTag();
            }

            // Listeners are set again on every bind because recycled views would otherwise keep
            // the previous row's data.
            final SearchObject data = datalist.get(position);
            // With isAttention 0 only the follow button shows, and with 1 only the status image.
            // Any other value hides both.
            holder.attentionImage.setVisibility((data.isAttention == 0 ?View.VISIBLE:View.GONE));
            holder.statuImage.setVisibility((data.isAttention == 1 ?View.VISIBLE:View.GONE));

            TCUtils.showCirclepicWithUrl(getApplication(), holder.anchorImage, data.picurl, R.drawable.head_photo_default);//显示圆形头像
            holder.nameText.setText(data.nickname);
            holder.concernText.setText(data.active);
            holder.passengersText.setText(data.viewer_count);

            convertView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) { //主播进入主播主页，其他进入会员主页
                    // A usertype of 11 opens HomeAnchorPage and every other value opens
                    // HomeMemberPage. Both pass the uid as "serverUserId".
                    if (data.usertype == 11) {
                        Intent intent = new Intent(AnchorSearchPage.this, HomeAnchorPage.class);
                        intent.putExtra("serverUserId",data.uid);
                        AnchorSearchPage.this.startActivityForResult(intent,ATTENTION_CHILD);
                    } else {
                        Intent intent = new Intent(AnchorSearchPage.this, HomeMemberPage.class);
                        intent.putExtra("serverUserId",data.uid);
                        AnchorSearchPage.this.startActivityForResult(intent,ATTENTION_CHILD);
                    }
                }
            });

            holder.attentionImage.setOnClickListener(new OnClickListener() {

		    		@Override
					public void onClick(View v) {
		    			getFollowBtn(data);
					}
		    	});

            return convertView;
        }

        class ViewHolder {
            ImageView anchorImage; TextView nameText; TextView concernText; TextView passengersText; View attentionImage; ImageView statuImage;
        }

    }

    /**
     * Holds one result row. isAttention drives which icon the row shows and changes locally after
     * a follow, while the other fields come straight from the server JSON.
     */
    class SearchObject {
        int uid; String nickname; String picurl; String active; String viewer_count; int isAttention; int usertype;
        public SearchObject(int uid, String nickname, String picurl, String active, String viewer_count, int isAttention,int usertype) {
            this.uid   = uid;     this.nickname = nickname;  this.picurl = picurl; this.active = active;
            this.viewer_count   = viewer_count; this.isAttention = isAttention;this.usertype = usertype;
        }
    }
}
