/*
 * Presents a full-window recommendation dialog for a live stream or replay, with title, message,
 * cover picture, status and viewer-count texts filled in through setters after construction.
 * intialize looks up every view once and keeps it in a field, so setLiveInfo and the text setters
 * rely on it having run in the constructor. Confirm and cancel go to separate positive and
 * negative listeners and fall back to dismiss when those are unset. The cover image only forwards
 * to the positive listener. Neither an outside touch nor the back key closes the dialog, so a
 * button is the only way out.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tools.LiveInfo;

public class RecommendDialog extends Dialog {
    /**
     * Shared by the confirm text and the cover image, and both pass which 0.
     */
    DialogInterface.OnClickListener plistener = null;//positive
    /**
     * Also receives which 0, so a single listener set for both buttons cannot tell them apart by
     * that argument.
     */
    DialogInterface.OnClickListener nlistener = null;//negative
    TextView messageText = null;//messageText
    TextView titleText = null;//titleText

    TextView liveStatusText = null;//直播状态
    TextView txtPersionNumber= null;//观看人数
    ImageView imgAnchorCover= null;    //直播封面
    TextView txtCancel = null;//取消
    TextView txtSubmit = null;//确定

    public RecommendDialog(Context context, int theme) {
        super(context, R.style.dialogStyle);
        intialize(context);
    }

    protected RecommendDialog(Context context, boolean cancelable,OnCancelListener cancelListener) {
        super(context, R.style.dialogStyle);
        intialize(context);
    }

    public RecommendDialog(Context context) {
        this(context, 0);
    }

    private void intialize(Context context) {
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_recommend);

        int width = context.getResources().getDisplayMetrics().widthPixels;//宽度

        WindowManager.LayoutParams wl = getWindow().getAttributes();
        wl.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = android.view.WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(wl);

        messageText = (TextView)findViewById(R.id.messageText);
        titleText = (TextView)findViewById(R.id.titleText);
        liveStatusText = (TextView)findViewById(R.id.liveStatusText);
        txtPersionNumber = (TextView)findViewById(R.id.txtPersionNumber);
        imgAnchorCover = (ImageView)findViewById(R.id.imgAnchorCover);

        txtSubmit = (TextView)findViewById(R.id.txtSubmit);
        txtCancel = (TextView)findViewById(R.id.txtCancel);

        // Unlike the confirm text, the cover has no dismiss fallback, so with no positive listener
        // a tap on it does nothing.
        imgAnchorCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(plistener != null){
                    plistener.onClick(RecommendDialog.this, 0);
                }
            }
        });
        txtSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(plistener != null){
                    plistener.onClick(RecommendDialog.this, 0);
                }else{
                    RecommendDialog.this.dismiss();
                }
            }
        });
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(nlistener != null){
                    nlistener.onClick(RecommendDialog.this, 0);
                }else{
                    RecommendDialog.this.dismiss();
                }
            }
        });
    }

    public void setLiveInfo(LiveInfo liveinfo){

        // Type 0 is treated as live and any other type as a replay. For example, viewer_count 12
        // with type 0 shows 12人观看 and 直播中, while type 1 shows 12人已看 and 回放. The cover falls back
        // to the default video picture resource.
        txtPersionNumber.setText(String.valueOf(liveinfo.getViewer_count())+(liveinfo.getType()==0?"人观看":"人已看"));
        TCUtils.showSquarepicWithUrlFit(getContext(),imgAnchorCover, liveinfo.getFrontcover(), R.drawable.tencent_video_base_picture);
        liveStatusText.setText(liveinfo.getType()==0?"直播中":"回放");
    }

    public void setMessageContent(String msg) {
        messageText.setText(msg);
    }

    public void setMessageTitle(String msg) {
        titleText.setText(msg);
    }

    public void setPositiveClick(DialogInterface.OnClickListener listener){
        plistener = listener;
    }
    public void setNegativeClick(DialogInterface.OnClickListener listener){
        nlistener = listener;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Consuming the back key keeps the dialog open, while every other key gets the default
            // handling.
            case KeyEvent.KEYCODE_BACK: //按返回键
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
