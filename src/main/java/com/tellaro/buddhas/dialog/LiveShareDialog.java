/*
 * Shows a share sheet for live-stream pages with buttons for WeChat, WeChat Moments, QQ, QQ Zone
 * and Weibo. The caller sets a listener and share data through setShareData. A tap on a platform
 * logs an analytics event keyed by sharePage, hands the platform and the stored data to the
 * listener, then dismisses. show and dismiss both report to the same listener through
 * onDialogDismiss, with false after showing and true after dismissing. The mode passed at
 * construction picks both the window style and the layout: 1 gives a right-side landscape sheet,
 * and any other value gives a bottom portrait sheet.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.utils.AppUtils;
import com.umeng.socialize.bean.SHARE_MEDIA;

public class LiveShareDialog extends Dialog implements View.OnClickListener {

    /**
     * Values for sharePage; onUmengPlatform turns each one into its own analytics event name, and
     * any other value logs nothing.
     */
    public static final int Share_Default = 0;//默认
    public static final int Share_Live = 1;//直播分享
    public static final int Share_Bodhisatva = 2;//菩萨
    public static final int Share_Temple = 3;//寺庙
    public static final int Share_Anchor = 4;//主播分享
    public static final int Share_Live_Back = 5;//直播回放

    /**
     * Share context handed unchanged to onShareItemListener on every platform tap; shareType
     * starts at 8 and the others at zero, empty or false until setShareData sets them.
     */
    int sharePage = 0;
    int shareId = 0;
    int shareType = 8;
    String file_id = "";
    boolean isFubao = false;

    OnLiveShareListener mListener;

    /**
     * Starts at -1, which matches neither 0 nor 1, so the first intialize call always inflates a
     * layout.
     */
    int screenMode = -1;//0:竖屏，1:横屏

    /**
     * Callbacks for the host screen: onShareItemListener receives the chosen platform plus the
     * stored share data, and onDialogDismiss reports visibility changes.
     */
    public interface OnLiveShareListener {
        void onShareItemListener(SHARE_MEDIA platform, int shareType, String file_id, int shareTargetId, boolean isfab);

        void onDialogDismiss(boolean isDismiss);
    }

    public LiveShareDialog(Context context, int mode) {
        super(context, mode == 1 ? R.style.dialogStyleLiveRight : R.style.dialogStyleLiveBottom);
        // Taps outside the window do not cancel; the full-size rootFrame handles those taps in
        // onClick instead.
        setCanceledOnTouchOutside(false);
        intialize(context, mode);
    }

    public LiveShareDialog(Context context) {
        this(context, 0);
    }

    /**
     * Always builds the bottom, portrait variant.
     */
    protected LiveShareDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, R.style.dialogStyleLiveBottom);
        intialize(context, 0);
    }

    public void setOnLiveShareListener(OnLiveShareListener listener) {
        mListener = listener;
    }

    /**
     * Each overload overwrites only the values it takes; for example, this one leaves shareId and
     * file_id as an earlier call set them.
     */
    public void setShareData(int sourcepage, int shareType, boolean isfubao) {
        sharePage = sourcepage;
        this.shareType = shareType;
        this.isFubao = isfubao;
    }

    public void setShareData(int sourcepage, int shareType, int shareId, boolean isfubao) {
        sharePage = sourcepage;
        this.shareType = shareType;
        this.shareId = shareId;
        this.isFubao = isfubao;
    }

    public void setShareData(int sourcepage, int shareType, String file_id, int shareId, boolean isfubao) {
        sharePage = sourcepage;
        this.shareType = shareType;
        this.file_id = file_id;
        this.shareId = shareId;
        this.isFubao = isfubao;
    }

    /**
     * Calling again with the current mode does nothing; a different mode replaces the content view
     * and rewires every click listener, while the window style chosen in the constructor stays as
     * it was.
     */
    public void intialize(Context context, int mode) {
        if (screenMode == mode) {
            return;
        }
        screenMode = mode;
        setContentView(mode == 1 ? R.layout.dialog_share_live_landscape : R.layout.dialog_share_live_portrait);

        FrameLayout rootFrame = (FrameLayout) findViewById(R.id.rootFrame);
        LinearLayout wxciecleLayout = (LinearLayout) findViewById(R.id.wxciecleLayout);
        LinearLayout wxLayout = (LinearLayout) findViewById(R.id.wxLayout);
        LinearLayout qqLayout = (LinearLayout) findViewById(R.id.qqLayout);
        LinearLayout zoneLayout = (LinearLayout) findViewById(R.id.zoneLayout);
        LinearLayout sinaLayout = (LinearLayout) findViewById(R.id.sinaLayout);
        TextView cancleText = (TextView) findViewById(R.id.cancleText);

        rootFrame.setOnClickListener(this);
        wxciecleLayout.setOnClickListener(this);
        wxLayout.setOnClickListener(this);
        qqLayout.setOnClickListener(this);
        zoneLayout.setOnClickListener(this);
        sinaLayout.setOnClickListener(this);
        cancleText.setOnClickListener(this);

        // The window is stretched to fill the screen, so rootFrame covers the area around the
        // sheet and a tap there dismisses.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;   //设置宽度
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rootFrame:
            case R.id.cancleText:
                dismiss();
                break;
            // Each platform button works only when a listener is set; otherwise the tap is ignored
            // and the dialog stays open. The order is analytics event, listener callback, then
            // dismiss, which also fires onDialogDismiss(true).
            case R.id.qqLayout:
                if (mListener != null) {
                    //qq
                    onUmengPlatform("QQ");
                    mListener.onShareItemListener(SHARE_MEDIA.QQ, shareType, file_id, shareId, isFubao);
                    dismiss();
                }
                break;
            case R.id.sinaLayout:
                if (mListener != null) {
                    //微博
                    onUmengPlatform("微博");
                    mListener.onShareItemListener(SHARE_MEDIA.SINA, shareType, file_id, shareId, isFubao);
                    dismiss();
                }
                break;
            case R.id.wxLayout:
                if (mListener != null) {
                    //微信
                    onUmengPlatform("微信");
                    mListener.onShareItemListener(SHARE_MEDIA.WEIXIN, shareType, file_id, shareId, isFubao);
                    dismiss();
                }
                break;
            case R.id.wxciecleLayout:
                if (mListener != null) {
                    //微信朋友圈
                    onUmengPlatform("朋友圈");
                    mListener.onShareItemListener(SHARE_MEDIA.WEIXIN_CIRCLE, shareType, file_id, shareId, isFubao);
                    dismiss();
                }
                break;
            case R.id.zoneLayout:
                if (mListener != null) {
                    //qq空间
                    onUmengPlatform("空间");
                    mListener.onShareItemListener(SHARE_MEDIA.QZONE, shareType, file_id, shareId, isFubao);
                    dismiss();
                }
                break;
        }
    }

    @Override
    public void show() {
        super.show();
        // Fires after super.show(), so the listener sees the dialog already visible.
        if (mListener != null) {
            mListener.onDialogDismiss(false);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (mListener != null) {
            mListener.onDialogDismiss(true);
        }
    }

    /**
     * Logs the tapped platform under an event name chosen by sharePage, always with the key
     * platform_name; for example, sharePage 3 and a QQ tap log temple_share_platform with
     * platform_name QQ.
     */
    private void onUmengPlatform(String platform) {
        switch (sharePage) {
            case Share_Default:
                AppUtils.onUmengEvent(getContext(), "share_platform", "platform_name", platform);
                break;
            case Share_Live:
                AppUtils.onUmengEvent(getContext(), "live_share_platform", "platform_name", platform);
                break;
            case Share_Bodhisatva:
                AppUtils.onUmengEvent(getContext(), "bodhisattva_line_share_platform", "platform_name", platform);
                break;
            case Share_Temple:
                //寺庙
                AppUtils.onUmengEvent(getContext(), "temple_share_platform", "platform_name", platform);
                break;
            case Share_Anchor:
                //主播分享
                AppUtils.onUmengEvent(getContext(), "abbot_share_platform", "platform_name", platform);
                break;
            case Share_Live_Back:
                AppUtils.onUmengEvent(getContext(), "live_back_share_platform", "platform_name", platform);
                break;
        }

    }

}
