/*
 * Shows a bottom-styled full-screen dialog that offers four fixed release choices plus a
 * horizontal gallery of types fetched from the server. setTempleTeleaseData stores the user and
 * posts to the getType endpoint. The reply reaches onTempleResult, which refills datalist in place
 * and refreshes ItemAdapter, which shares that list, or shows a toast on failure. A fixed row or a
 * gallery item reports an id and a label to OnTempleReleaseListener and then dismisses the dialog.
 * With no listener set, the fixed rows do nothing, while gallery items still log their event but
 * leave the dialog open. The cancel text calls the close listener if one is set and dismisses
 * otherwise.
 */
package com.tellaro.buddhas.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.RecyclerGallery;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TempleReleaseDialog extends Dialog implements View.OnClickListener {

    /**
     * Given a translucent black background (ARGB 0x40000000, alpha 0x40 of 0xFF, about 25%) in
     * intialize.
     */
    ImageView bcoverImage = null;
    RecyclerGallery recyclerGallery = null;
    /**
     * This is the same list instance handed to ItemAdapter. onTempleResult clears and refills it
     * in place, so the adapter sees the new entries once it is notified.
     */
    List<ItemObject> datalist = null;
    public OnTempleReleaseListener mListener;
    ItemAdapter mAdapter = null;
    /**
     * Holds 1080 only until intialize reads the real display width. The adapter gives each item a
     * quarter of this value, so a width of 1080 gives 270-pixel items.
     */
    int widthPixels = 1080;
    OnClickListener nlistener = null;
    UserData userData = null;

    public TempleReleaseDialog(Context context) {
        this(context, 0);
    }

    public TempleReleaseDialog(Context context, int style) {
        super(context, R.style.dialogStyleBottom);
        intialize(context);
    }

    protected TempleReleaseDialog(Context context, boolean cancelable, OnCancelListener listener) {
        super(context, R.style.dialogStyleBottom);
        intialize(context);
    }

    /**
     * Must be called for the gallery to load at all. A null userData sends an empty userid and
     * token.
     */
    public void setTempleTeleaseData(UserData userData){
        this.userData = userData;
        getTempleReleaseList();
    }

    private void intialize(Context context) {
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_temple_realease);
        WindowManager.LayoutParams mLparam = getWindow().getAttributes();
        mLparam.width = ViewGroup.LayoutParams.MATCH_PARENT;
        mLparam.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(mLparam);
        // Read before the adapter is created, so every item view gets its width from the real
        // screen.
        widthPixels = context.getResources().getDisplayMetrics().widthPixels;
        bcoverImage = (ImageView) findViewById(R.id.bcoverImage);
        recyclerGallery = (RecyclerGallery) findViewById(R.id.recyclerGallery);
        LinearLayout ordinaryLayout = (LinearLayout) findViewById(R.id.ordinaryLayout);
        LinearLayout supplyLayout = (LinearLayout) findViewById(R.id.supplyLayout);
        LinearLayout methodLayout = (LinearLayout) findViewById(R.id.methodLayout);
        LinearLayout freeCaptiveLayout = (LinearLayout) findViewById(R.id.freeCaptiveLayout);
        TextView cancleText = (TextView) findViewById(R.id.cancleText);

        bcoverImage.setBackgroundColor(0x40000000);
        ordinaryLayout.setOnClickListener(this);
        supplyLayout.setOnClickListener(this);
        methodLayout.setOnClickListener(this);
        freeCaptiveLayout.setOnClickListener(this);
        cancleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != nlistener) {
                    nlistener.onClick(TempleReleaseDialog.this, 0);
                } else {
                    dismiss();
                }
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerGallery.setLayoutManager(layoutManager);
        datalist = new ArrayList<>();
        mAdapter = new ItemAdapter(LayoutInflater.from(getContext()),datalist);
        recyclerGallery.setAdapter(mAdapter);
        mAdapter.setOnItemClickLitener(new OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                ItemObject obj = datalist.get(position);
                // The event is logged before the listener check, so it is recorded even when no
                // listener is set and the dialog stays open.
                AppUtils.onUmengEvent(getContext(),"buddhist_exchange_release_information","title",obj.name);
                if(mListener != null){
                    mListener.onItemListener(obj.id,obj.name);
                    dismiss();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Without a listener, a fixed row logs no event and does not dismiss.
        if(mListener == null) return;
        switch (v.getId()) {
            // Each row passes its own fixed code, from 1 to 4, and uses the same label string both
            // as the event title and as the listener text.
            case R.id.ordinaryLayout: {
                AppUtils.onUmengEvent(getContext(),"buddhist_exchange_release_information","title","发布放生");
                mListener.onItemListener(1,"发布放生");
                dismiss();
            }
            break;
            case R.id.supplyLayout: {
                AppUtils.onUmengEvent(getContext(),"buddhist_exchange_release_information","title","发布法会");
                mListener.onItemListener(2,"发布法会");
                dismiss();
            }
            break;
            case R.id.methodLayout: {
                AppUtils.onUmengEvent(getContext(),"buddhist_exchange_release_information","title","发布供需");
                mListener.onItemListener(3,"发布供需");
                dismiss();
            }
            break;
            case R.id.freeCaptiveLayout:{
                AppUtils.onUmengEvent(getContext(),"buddhist_exchange_release_information","title","普通动态");
                mListener.onItemListener(4,"普通动态");
                dismiss();
            }break;
        }
    }

    public void setOnTempleReleaseListener(OnTempleReleaseListener listener) {
        this.mListener = listener;
    }

    /**
     * A non-null listener replaces the default dismiss on the cancel text.
     */
    public void setCloseButton(OnClickListener listener) {
        nlistener = listener;
    }

    /**
     * Holds one gallery entry parsed from the server reply.
     */
    private class ItemObject{

        int id;
        String name;
        String pic_url;

        public ItemObject(int id,String name,String pic_url){
            this.id = id;
            this.name = name;
            this.pic_url = pic_url;
        }
    }

    public void getTempleReleaseList(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userid", userData == null ? "" : userData.getUserid());
            jsonObject.put("token", userData == null ? "" : userData.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Success and failure both end in onTempleResult. A failure passes a null result.
        HttpRequest.getInstance().executePost(false, "/api.php?c=FaxianDynamic&a=getType", jsonObject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int requestCode, String message, String result) {
                onTempleResult(requestCode, message, result);
            }

            @Override
            public void onHttpFail(int requestCode, String message) {
                onTempleResult(requestCode, message, null);
            }
        });
    }

    /**
     * The list is cleared first, so a failed or empty reply leaves the gallery empty. Only
     * requestCode 0 is parsed. For example, a reply of [{"id":5,"name":"a","pic_url":"u"}] becomes
     * one ItemObject with id 5. If parsing throws partway, the entries already added stay in the
     * list.
     */
    public void onTempleResult(int requestCode, String message, String result){
        datalist.clear();
        if (requestCode == 0){
            try{
                if(!TextUtils.isEmpty(result)){
                    JSONArray jsonArray = new JSONArray(result);
                    for(int j = 0;j < jsonArray.length();j ++){
                        JSONObject object = jsonArray.getJSONObject(j);
                        int id = RegHelper.getJSONInt(object,"id");
                        String name = RegHelper.getJSONString(object,"name");
                        String pic_url = RegHelper.getJSONString(object,"pic_url");
                        ItemObject item = new ItemObject(id,name,pic_url);
                        datalist.add(item);
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
                // Setting requestCode to -1 makes the toast below show the chosen message. A null
                // result picks network_exception, and any other result picks json_exception.
                requestCode = -1;
                message = getContext().getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
            }
        }
        // Every result notifies the adapter. Any other code also shows the message as a toast.
        mAdapter.updateData(datalist);
        if(requestCode != 0){
            Toast.makeText(getContext(),message,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the full display height in pixels from the activity's default display metrics.
     */
    private static int getScreenHeight(Activity c) {
        DisplayMetrics dm = new DisplayMetrics();
        c.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    private static int getStatusBarHeight(Context c) {
        Resources res = c.getResources();
        int result = 0;
        // The platform dimen is looked up by name. An identifier of 0 means it was not found, and
        // the method then returns 0.
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * The adapter is an inner class so that it can read the outer widthPixels and getContext.
     */
    private class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {
        LayoutInflater inflater;
        List<ItemObject> datalist;
        private OnItemClickLitener itemLitener;
        public ItemAdapter(LayoutInflater inflater, List<ItemObject> datalist) {
            this.inflater = inflater;
            this.datalist = datalist;
        }

        /**
         * notifyDataSetChanged rebinds every visible item, which refreshes the positions that the
         * click handlers capture.
         */
        public void updateData(List<ItemObject> datalist){
             this.datalist = datalist;
             notifyDataSetChanged();
        }

        public void setOnItemClickLitener(OnItemClickLitener itemLitener){
            this.itemLitener = itemLitener;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating with a null parent drops the root's XML layout params, so explicit params
            // are set below.
            View view = inflater.inflate(R.layout.item_temple_dialog, null);
            ViewHolder holder = new ViewHolder(view);
            holder.itemImage = (ImageView) view.findViewById(R.id.itemImage);
            holder.itemText = (TextView) view.findViewById(R.id.itemText);
            // Four items fit across the screen width
            view.setLayoutParams(new LinearLayout.LayoutParams(widthPixels / 4, ViewGroup.LayoutParams.MATCH_PARENT));
            return holder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
            TCUtils.showSquarepicWithUrl(getContext(), viewHolder.itemImage, datalist.get(position).pic_url, R.drawable.ic_ordinary_img);
            viewHolder.itemText.setText(datalist.get(position).name);
            // A new click handler is set on each bind and replaces the old one, so a recycled view
            // reports its current position.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   if(itemLitener != null){
                       itemLitener.onItemClick(viewHolder.itemView,position);
                   }
                }
            });
        }

        @Override
        public long getItemId(final int postion) {
            return postion;
        }

        @Override
        public int getItemCount() {
            return datalist.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView itemImage;
            TextView itemText;

            public ViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * resid receives either a fixed row code from 1 to 4 or a server-supplied id. text receives
     * the matching label or name.
     */
    public interface OnTempleReleaseListener {
        void onItemListener(int resid,String text);
    }

    /**
     * position is the item's index in the adapter's datalist at bind time.
     */
    public interface OnItemClickLitener
    {
        void onItemClick(View view, int position);
    }
}
