/*
 * Fetches one temple's editable record from the server and shows its introduction, up to two
 * picture thumbnails and a list of people parsed from templeBossSet, in a ListView under a
 * pull-to-refresh layout. getReceiveData posts the user id and token, and onConcernResult fills
 * the header views and datalist, then creates or refreshes ReceiveAdapter. Header taps and row
 * taps open other pages with startActivityForResult, and onActivityResult either refetches or
 * updates the introduction when the child reports isChange. Row delete buttons call deleteMaster,
 * whose result removes the matching entry locally. syncObject guards mDisposable across request
 * start, the HTTP callbacks and onDestroy.
 */
package com.tellaro.buddhas.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.tellaro.buddhas.widget.twink.RefreshListenerAdapter;
import com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout;
import com.tellaro.buddhas.widget.twink.footer.LoadingView;
import com.tellaro.buddhas.widget.twink.header.LoadingHView;
import com.mcxtzhang.swipemenulib.SwipeMenuLayout;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TempleEditInfoPage extends BaseActivity {

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to
     * decide whether to refetch or update text locally.
     */
    private static final int TEMPLE_EDIT_PIC = 1;
    private static final int TEMPLE_EDIT_INFO = 2;
    private static final int TEMPLE_EDIT_MASTER = 3;

    TwinklingRefreshLayout refreshLayout = null;
    ListView listView = null;
    ReceiveAdapter receiveAdapter = null;
    /**
     * Rows shown by ReceiveAdapter; the adapter keeps a reference to this same list, so it is
     * mutated in place rather than replaced.
     */
    List<TempleBoss> datalist = null;
    LoadingDialog loadDialog = null;
    ImageView loadImage = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    TextView txtTemplePicEdit;
    TextView txtTempleInfoEdit;
    TextView txtTempleContent;
    TextView txtTempleMasterAdd;
    TextView txtTemplePicCount;
    ImageView imgTemplePic1;
    ImageView imgTemplePic2;


    /**
     * Set from "tid" on each successful fetch and 0 until then, so opening the picture page before
     * the first result passes 0.
     */
    int templeid;

    /**
     * Handle of the current detail request, replaced by every getReceiveData call and disposed
     * before a new one starts and in onDestroy.
     */
    Disposable mDisposable;
    /**
     * Only the latest delete request is held; starting another overwrites this handle.
     */
    Disposable mDeleteDisposable;
    /**
     * Lock shared by getReceiveData, both detail callbacks and onDestroy, so swapping or disposing
     * mDisposable never interleaves with result handling.
     */
    Object syncObject;
    /**
     * True until the first detail result arrives; the centered loading animation is shown only
     * while it is true, and later refreshes rely on the pull header instead.
     */
    boolean isFirst = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.temple_edit_info_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        // Created before the getReceiveData call at the end of onCreate, because result handling
        // writes into datalist and locks on syncObject.
        datalist = new ArrayList<>();
        loadDialog = new LoadingDialog(this);
        syncObject = new Object();

        ((ImageView) findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.appTitle)).setText("编辑信息");
        refreshLayout = findViewById(R.id.refreshLayout);
        listView = findViewById(R.id.listView);
        loadImage = findViewById(R.id.loadImage);
        networkLayout = findViewById(R.id.networkLayout);
        networkBttn = findViewById(R.id.networkBttn);

        // Pull-down reruns getReceiveData; load-more is disabled because the request sends no
        // paging parameter and the response replaces the whole list.
        LoadingHView headerView = new LoadingHView(this);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setFloatRefresh(false);
        LoadingView footerView = new LoadingView(this);
        refreshLayout.setBottomView(footerView);
        refreshLayout.setEnableLoadmore(false);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                getReceiveData();
            }
        });
        // The retry button inside the offline overlay reruns the same fetch.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getReceiveData();
            }
        });

        // Inflated with no parent and added as a ListView header, so the picture and introduction
        // block scrolls together with the people rows.
        View headerItem = LayoutInflater.from(this).inflate(R.layout.header_temple_edit_info, null);
        txtTemplePicEdit = headerItem.findViewById(R.id.txtTemplePicEdit);
        txtTempleInfoEdit = headerItem.findViewById(R.id.txtTempleInfoEdit);
        txtTempleContent = headerItem.findViewById(R.id.txtTempleContent);
        txtTempleMasterAdd = headerItem.findViewById(R.id.txtTempleMasterAdd);
        txtTemplePicCount = headerItem.findViewById(R.id.txtTemplePicCount);
        imgTemplePic1 = headerItem.findViewById(R.id.imgTemplePic1);
        imgTemplePic2 = headerItem.findViewById(R.id.imgTemplePic2);
        listView.addHeaderView(headerItem);

        // The edit label and the second thumbnail both open the picture page; the first thumbnail
        // has no listener.
        txtTemplePicEdit.setOnClickListener(onClickListener);
        imgTemplePic2.setOnClickListener(onClickListener);
        txtTempleInfoEdit.setOnClickListener(onClickListener);
        txtTempleMasterAdd.setOnClickListener(onClickListener);
        // First fetch; isFirst is still true here, so the centered animation is shown.
        getReceiveData();
    }

    /**
     * Each target page returns to onActivityResult under its own request code. The introduction
     * page receives the text currently shown, which is the default text when the response had no
     * "introduction" key.
     */
    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.txtTemplePicEdit://编辑图片
                case R.id.imgTemplePic2:
                    startActivityForResult(new Intent(TempleEditInfoPage.this, TemplePicturePage.class).
                            putExtra("templeid", templeid), TEMPLE_EDIT_PIC);
                    break;
                case R.id.txtTempleInfoEdit://寺庙介绍
                    startActivityForResult(new Intent(TempleEditInfoPage.this, TempleIntroducePage.class).
                            putExtra("introduce", txtTempleContent.getText().toString()), TEMPLE_EDIT_INFO);
                    break;
                case R.id.txtTempleMasterAdd://待添加方丈
                    // Opened without a bid, unlike a row tap, which passes the person's bid and
                    // fields under the same request code.
                    startActivityForResult(new Intent(TempleEditInfoPage.this, TempleEidtMasterPage.class), TEMPLE_EDIT_MASTER);
                    break;
            }
        }
    };

    /**
     * Starts or restarts the detail fetch. When RegHelper.isNetwork reports false it shows
     * networkLayout, ends any pull refresh and returns without a request; otherwise it disposes
     * any earlier request so only the newest one's result is applied.
     */
    public void getReceiveData() {
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if (!RegHelper.isNetwork(this)) {
            refreshLayout.finishRefreshing();
            return;
        }
        if (isFirst) {
            AnimationDrawable animationDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
            loadImage.setImageDrawable(animationDrawable);
            loadImage.setVisibility(View.VISIBLE);
            animationDrawable.start();
        }
        // Callbacks take the same lock, so a late result waits until mDisposable already holds the
        // new request.
        synchronized (syncObject) {
            if (mDisposable != null) {
                mDisposable.dispose();
            }
            JSONObject jsonObject = new JSONObject();
            UserData userData = ((App) getApplication()).getUserData();
            try {
                // Missing user data sends empty strings instead of skipping the request.
                jsonObject.put("userid", userData == null ? "" : userData.getUserid());
                jsonObject.put("token", userData == null ? "" : userData.getToken());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A failure callback passes a null result, which onConcernResult later uses to choose
            // the error message.
            mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=Faxian&a=templeModifyDetail", jsonObject, new OnHttpResultListener() {

                @Override
                public void onHttpSuccess(int status, String message, String result) {
                    synchronized (syncObject) {
                        onConcernResult(status, message, result);
                    }
                }

                @Override
                public void onHttpFail(int status, String errorMessage) {
                    synchronized (syncObject) {
                        onConcernResult(status, errorMessage, null);
                    }
                }
            });
        }
    }

    /**
     * Applies a detail response. Status 0 refills the header and the list; any exception during
     * parsing turns it into status -1 with a resource message, and every non-zero status ends in a
     * toast. The first call hides the loading animation whatever the outcome.
     */
    public void onConcernResult(int status, String message, String result) {
        if (isFirst) {
            loadImage.setImageDrawable(null);
            loadImage.setVisibility(View.GONE);
            isFirst = false;
        }
        if (status == 0) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                txtTempleContent.setText(jsonObject.optString("introduction", "暂无介绍"));
                templeid = jsonObject.optInt("tid");
                JSONArray jsonArray = jsonObject.optJSONArray("templeImgSet");
                // A missing image array is treated as empty, so both thumbnails fall back to the
                // placeholder.
                if (jsonArray == null) jsonArray = new JSONArray();
                // With 3 images the first two are shown and the label becomes "+" + (3 - 1) =
                // "+2"; with 0 or 1 image it stays "+".
                txtTemplePicCount.setText("+");
                // Each thumbnail is reset before an optional load, so a response with fewer images
                // does not leave pictures from an earlier one.
                imgTemplePic1.setImageResource(R.drawable.tencent_video_base_picture);
                if (jsonArray.length() > 0) {
                    TCUtils.showSquarepicWithUrl(getApplication(), imgTemplePic1,
                            jsonArray.optJSONObject(0).optString("url"), R.drawable.head_photo_default);
                }
                imgTemplePic2.setImageResource(R.drawable.tencent_video_base_picture);
                if (jsonArray.length() > 1) {
                    TCUtils.showSquarepicWithUrl(getApplication(), imgTemplePic2,
                            jsonArray.optJSONObject(1).optString("url"), R.drawable.head_photo_default);
                    txtTemplePicCount.setText("+" + (jsonArray.length() - 1));
                }
                // The list is cleared and refilled in place once all rows parsed; the adapter holds
                // this same list, so updateListData below passes the same reference.
                List<TempleBoss> parsed = new ArrayList<>();
                // A row that fails to parse throws before the clear below runs, so the rows
                // already on screen stay as they were.
                JSONArray jsonArray1 = new JSONArray(RegHelper.getJSONArrayText(jsonObject, "templeBossSet"));
                for (int i = 0; i < jsonArray1.length(); i++) {
                    JSONObject jsonObject1 = jsonArray1.getJSONObject(i);
                    TempleBoss obj = new TempleBoss(
                            RegHelper.getJSONInt(jsonObject1, "bid"),
                            RegHelper.getJSONString(jsonObject1, "username"),
                            RegHelper.getJSONString(jsonObject1, "picture"),
                            RegHelper.getJSONInt(jsonObject1, "tid"),
                            RegHelper.getJSONString(jsonObject1, "position"),
                            RegHelper.getJSONString(jsonObject1, "introduce"));
                    parsed.add(obj);
                }
                datalist.clear();
                datalist.addAll(parsed);

            } catch (Exception e) {
                e.printStackTrace();
                status = -1;
                // A null result means the call came from onHttpFail, or the body was null, so
                // parsing failed and network_exception is shown; otherwise the body arrived but
                // was not valid JSON and json_exception is shown.
                message = getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
            }
        }
        // The pull header is ended for success and failure alike.
        refreshLayout.finishRefreshing();
        if (status == 0) {
            // The adapter is created on the first successful result, so until then the list shows
            // only the header.
            if (receiveAdapter == null) {
                receiveAdapter = new ReceiveAdapter(this, datalist);
                listView.setAdapter(receiveAdapter);
            } else {
                receiveAdapter.updateListData(datalist);
            }
        } else {
            doToast(message);
        }
    }

    /**
     * Sends an update for the person with this bid, with flag 1, and keeps the loading dialog up
     * until onDeleteResult dismisses it.
     */
    private void deleteMaster(int id) {
        loadDialog.setLoadingMsg("上传中...");
        loadDialog.show();
        JSONObject jsonObject = new JSONObject();
        UserData userData = ((App) getApplication()).getUserData();
        try {
            jsonObject.put("userid", userData.getUserid());
            jsonObject.put("token", userData.getToken());
            jsonObject.put("bid", id);
            jsonObject.put("flag", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Captured by both callbacks so the result handler knows which row to remove.
        final int statuId = id;
        mDeleteDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=Faxian&a=templeMasterUpdate", jsonObject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int status, String message, String result) {
                onDeleteResult(status, message, result, statuId);
            }

            @Override
            public void onHttpFail(int status, String errorMessage) {
                onDeleteResult(status, errorMessage, null, statuId);
            }
        });
    }

    /**
     * Dismisses the dialog and toasts the server message in either case. On status 0 it removes
     * the entry whose bid equals id from the shared datalist and notifies the adapter, with no
     * refetch.
     */
    public void onDeleteResult(int status, String message, String result, int id) {
        loadDialog.dismiss();
        if (status == 0) {
            doToast(message);
            for (int i = 0; i < datalist.size(); i++) {
                if (datalist.get(i).bid == id) {
                    datalist.remove(i);
                }
            }
            // receiveAdapter is set here, because delete buttons exist only in rows that it has
            // drawn.
            receiveAdapter.notifyDataSetChanged();
        } else {
            doToast(message);
        }
    }

    /**
     * Disposing both requests stops their callbacks from touching views after the activity is
     * destroyed; the detail handle is disposed under the lock, as elsewhere.
     */
    @Override
    protected void onDestroy() {
        synchronized (syncObject) {
            if (mDisposable != null) {
                mDisposable.dispose();
            }
        }
        if (mDeleteDisposable != null) {
            mDeleteDisposable.dispose();
        }
        super.onDestroy();
    }

    /**
     * Acts only on RESULT_OK with isChange true. Introduction edits are applied from the
     * "introduction" extra without a refetch, while picture and person changes reload the whole
     * record.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case TEMPLE_EDIT_PIC://编辑图片
                    if (data != null && data.getBooleanExtra("isChange", false))
                        getReceiveData();
                    break;
                case TEMPLE_EDIT_INFO://寺庙介绍
                    if (data != null && data.getBooleanExtra("isChange", false))
                        txtTempleContent.setText(data.getStringExtra("introduction"));
                    break;
                case TEMPLE_EDIT_MASTER://待添加方丈
                    if (data != null && data.getBooleanExtra("isChange", false))
                        getReceiveData();
                    break;
            }
        }
    }

    /**
     * 适配器
     */
    class ReceiveAdapter extends BaseAdapter {

        /**
         * Uses its own datalist field, which shadows the activity's field but points to the same
         * list after construction and update.
         */
        Context context = null;
        List<TempleBoss> datalist = null;

        /**
         * Keeps the caller's list reference, so changes to the activity's datalist appear after
         * notifyDataSetChanged.
         */
        public ReceiveAdapter(Context context, List<TempleBoss> datalist) {
            super();
            this.context = context;
            this.datalist = datalist;
        }

        public void updateListData(List<TempleBoss> datalist) {
            this.datalist = datalist;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list gives zero rows instead of throwing.
            return datalist == null ? 0 : datalist.size();
        }

        @Override
        public Object getItem(int position) {
            return datalist.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the item id, so ids are not stable across refreshes.
            return position;
        }

        /**
         * Reuses convertView through the ViewHolder stored in its tag and rebinds every field and
         * listener, so a recycled row never keeps data or clicks from its former position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_temple_edit_info, null);
                viewHolder.content = convertView.findViewById(R.id.content);
                viewHolder.mSwipeMenuLayout = convertView.findViewById(R.id.mSwipeMenuLayout);
                viewHolder.imgUserAvatar = convertView.findViewById(R.id.imgUserAvatar);
                viewHolder.btnDelete = convertView.findViewById(R.id.btnDelete);
                viewHolder.txtUserName = convertView.findViewById(R.id.txtUserName);
                viewHolder.txtUserPosition = convertView.findViewById(R.id.txtUserPosition);
                viewHolder.txtUserContent = convertView.findViewById(R.id.txtUserContent);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // A recycled row may have been left swiped open, so its menu is closed before
            // rebinding.
            viewHolder.mSwipeMenuLayout.quickClose();
            // Final so the click listeners below refer to this row's entry.
            final TempleBoss concern = datalist.get(position);
            TCUtils.showSquarepicWithUrl(getApplication(), viewHolder.imgUserAvatar,
                    concern.picture, R.drawable.head_photo_default);
            viewHolder.txtUserName.setText(concern.username);
            viewHolder.txtUserContent.setText(concern.introduce);
            // An empty or null position hides the label instead of showing a blank line.
            viewHolder.txtUserPosition.setVisibility(TextUtils.isEmpty(concern.position) ? View.GONE : View.VISIBLE);
            viewHolder.txtUserPosition.setText(TextUtils.isEmpty(concern.position) ? "" : concern.position);
            viewHolder.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the same page as the add action, prefilled with this person's fields
                    // and bid, under TEMPLE_EDIT_MASTER, so a confirmed change triggers a refetch.
                    Intent intent = new Intent(TempleEditInfoPage.this, TempleEidtMasterPage.class);
                    intent.putExtra("bid", concern.bid);
                    intent.putExtra("content", concern.introduce);
                    intent.putExtra("account", concern.username);
                    intent.putExtra("position", concern.position);
                    intent.putExtra("url", concern.picture);
                    startActivityForResult(intent, TEMPLE_EDIT_MASTER);
                }
            });
            // The delete button calls deleteMaster at once, with no confirmation step.
            viewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteMaster(concern.bid);
                }
            });
            return convertView;
        }

        /**
         * Holds a row's subviews in the convertView tag, so findViewById runs only when the row is
         * first inflated.
         */
        class ViewHolder {
            SwipeMenuLayout mSwipeMenuLayout;
            View content;
            ImageView imgUserAvatar;
            TextView txtUserName;
            TextView txtUserPosition;
            TextView txtUserContent;
            Button btnDelete;
        }

    }

    /**
     * One entry from templeBossSet; bid identifies the person in the edit intent and in the delete
     * request.
     */
    class TempleBoss {
        int bid;
        String username;
        String picture;
        int tid;
        String position;
        String introduce;

        public TempleBoss(int bid, String username, String picture, int tid, String position, String introduce) {
            this.bid = bid;
            this.username = username;
            this.picture = picture;
            this.tid = tid;
            this.position = position;
            this.introduce = introduce;
        }
    }

}
