/*
 * Shows a full-window panel with body text, an optional banner strip and an optional link button.
 * One shared click listener routes taps by view id. The link button reports the stored url to a
 * BannerClickListener, while the close view and the content root dismiss the dialog. setBannerText
 * and setPositiveClick reveal their views only when given non-empty text; otherwise the layout's
 * default visibility holds.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.tellaro.buddhas.R;

/**
 * Desc: 广告页
 */
public class BannerDialog extends Dialog {

    public BannerDialog(Context context, int theme) {
        super(context, R.style.dialogStyle);
        intialize(context);
    }

    protected BannerDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, R.style.dialogStyle);
        intialize(context);
    }

    public BannerDialog(Context context) {
        this(context, 0);
    }

    TextView txtContent = null;
    TextView txtBanner = null;
    Button btnLinkEnter = null;
    View vBannerRoot = null;
    View vRootContent = null;
    View vClose = null;

    private void intialize(Context context) {
        setContentView(R.layout.dialog_banner);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width  = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

        txtContent = (TextView) findViewById(R.id.txtContent);
        txtBanner = (TextView) findViewById(R.id.txtBanner);
        btnLinkEnter = (Button) findViewById(R.id.btnLinkEnter);
        vBannerRoot = findViewById(R.id.vBannerRoot);
        vRootContent = findViewById(R.id.vRootContent);
        vClose = findViewById(R.id.vClose);

        // All three views share one listener, which tells them apart by view id.
        btnLinkEnter.setOnClickListener(onClickListener);
        vClose.setOnClickListener(onClickListener);
        vRootContent.setOnClickListener(onClickListener);

    }

    public void setContentText(String contentText){
        txtContent.setText(contentText);
    }

    public void setBannerText(String bannerText){
        // Empty or null text leaves the banner strip as it is, and an earlier non-empty call is
        // not undone.
        if(!TextUtils.isEmpty(bannerText)){
            vBannerRoot.setVisibility(View.VISIBLE);
            txtBanner.setText(bannerText);
        }
    }

    BannerClickListener plistener = null;
    String linkurl;
    /**
     * With empty link text nothing changes: the button keeps its text and visibility, and any
     * earlier listener and url stay in place.
     */
    public void setPositiveClick(String linkText, String url, BannerClickListener listener){
        if(!TextUtils.isEmpty(linkText)){
            btnLinkEnter.setText(linkText);
            btnLinkEnter.setVisibility(View.VISIBLE);
            this.plistener = listener;
            this.linkurl = url;
        }
    }

    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.btnLinkEnter:
                    if(plistener!=null){
                        // The link button never dismisses the dialog itself. The listener receives
                        // the dialog so it can close it, and without a listener the tap does
                        // nothing.
                        plistener.onClickView(BannerDialog.this, linkurl);
                    }
                    break;
                case R.id.vClose:
                case R.id.vRootContent:
                    dismiss();
                    break;
            }
        }
    };

    public interface BannerClickListener{
        void onClickView(Dialog dialog, String url);
    }

}
