/*
 * Shows a full-screen dialog holding a WebView page, an optional title, an optional close icon and
 * an optional bar with negative and positive buttons. Construction inflates the layout, stretches
 * the window and wires the close icon and both buttons. Callers then choose the title, the URL,
 * which controls show and the button listeners. Outside touches and the back key are both ignored.
 * By user action, the dialog closes only through the close icon, a button with no listener, or a
 * listener that dismisses it.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellaro.buddhas.R;

public class WebAgreementDialog extends Dialog {

    TextView titleText = null;
    WebView mWebView = null;
    ImageView closeImage = null;
    LinearLayout buttonLayout = null;
    Button negativeButton = null;
    View lineView = null;
    Button positiveButton = null;

    /**
     * Button handlers; a null handler makes its button simply dismiss the dialog.
     */
    DialogInterface.OnClickListener plistener = null, nlistener = null;

    public WebAgreementDialog(Context context) {
        this(context, 0);
    }

    public WebAgreementDialog(Context context, int theme) {
        super(context, R.style.dialogStyle);
        intialize(context);
    }

    protected WebAgreementDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, R.style.dialogStyle);
        intialize(context);
    }

    private void intialize(Context context) {
        this.setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_web_agreement);

        DisplayMetrics displym=context.getResources().getDisplayMetrics();
        int Mwidth=displym.widthPixels;

        // The window size is set to fill the screen in both directions.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutParams);

        titleText = (TextView) findViewById(R.id.titleText);
        mWebView = (WebView) findViewById(R.id.mWebView);
        closeImage = (ImageView) findViewById(R.id.closeImage);
        buttonLayout = (LinearLayout) findViewById(R.id.buttonLayout);
        negativeButton = (Button) findViewById(R.id.negativeButton);
        lineView = (View) findViewById(R.id.lineView);
        positiveButton = (Button) findViewById(R.id.positiveButton);

        // The close icon dismisses without calling either button listener.
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebAgreementDialog.this.dismiss();
            }
        });

        // A set listener is called with which = 0 and must dismiss the dialog itself if the dialog
        // should close.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (plistener != null) {
                    plistener.onClick(WebAgreementDialog.this, 0);
                } else {
                    WebAgreementDialog.this.dismiss();
                }
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nlistener != null) {
                    nlistener.onClick(WebAgreementDialog.this, 0);
                } else {
                    WebAgreementDialog.this.dismiss();
                }
            }
        });
    }

    /**
     * A null or empty title hides the title view; any earlier text stays in the view but is not
     * shown.
     */
    public void setMessageTitle(String title) {
        titleText.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(title)) {
            titleText.setText(title);
        }
    }
    /**
     * color is a color resource id, resolved through the context's resources; it is applied only
     * when the title is non-empty.
     */
    public void setMessageTitle(String title, int color) {
        titleText.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(title)) {
            titleText.setText(title);
            titleText.setTextColor(getContext().getResources().getColor(color));
        }
    }

    /**
     * Turns on JavaScript and file access and turns off the built-in zoom controls. It then starts
     * loading the URL before installing the link and page clients.
     */
    public void setAgreementUrl(String tempUrl) {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(false);
        mWebView.loadUrl(tempUrl);

        mWebView.setWebViewClient(new WebviewClient());
        mWebView.setWebChromeClient(new WebChromeClient());
    }

    /**
     * Keeps every link inside the dialog: the URL is loaded into the same WebView, and returning
     * true tells the WebView the navigation was handled here.
     */
    private class WebviewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }


    /**
     * Without a bottom bar, the second flag is ignored. With one, isOnlyPositiveButton hides the
     * negative button and its divider: (true, true) leaves only the positive button, and (true,
     * false) shows both.
     */
    public void setBottomButton(boolean isHasBottomButton, boolean isOnlyPositiveButton) {
        if (isHasBottomButton) {
            buttonLayout.setVisibility(View.VISIBLE);
            negativeButton.setVisibility(isOnlyPositiveButton ? View.GONE : View.VISIBLE);
            lineView.setVisibility(isOnlyPositiveButton ? View.GONE : View.VISIBLE);

        } else {
            buttonLayout.setVisibility(View.GONE);
        }
    }

    public void setCloseButton(boolean isSHowClose) {
        closeImage.setVisibility(isSHowClose ? View.VISIBLE : View.GONE);
    }


    /**
     * Sets the label and handler together; passing null restores dismiss-on-tap.
     */
    public void setPositiveClick(String text, DialogInterface.OnClickListener listener) {
        positiveButton.setText(text);
        plistener = listener;
    }

    public void setNegativeClick(String text, DialogInterface.OnClickListener listener) {
        negativeButton.setText(text);
        nlistener = listener;
    }


    /**
     * Returning true for the back key consumes it, so back neither cancels nor dismisses the
     * dialog; other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
