/*
 * Shows a full-window prompt with a round user avatar, a nickname and one action button, as a
 * bottom panel or, when the layout argument is 1, in a landscape layout with its own style. The
 * constructor inflates the layout and wires both clicks, so setImageUrl, setNickname and
 * setOnAttentionListener can be called any time after construction. Tapping the root frame
 * dismisses the dialog. Tapping the button hands control to the listener, or dismisses the dialog
 * when no listener is set.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.tencent.base.TCUtils;

/**
 * Desc: 提示
 */
public class AttentionDialog extends Dialog  {

    /**
     * A layout of 1 picks the right-side style and the landscape layout; any other value picks the
     * bottom style and the portrait layout.
     */
    public AttentionDialog(Context context, int layout) {
        super(context, layout == 1?R.style.dialogStyleRight: R.style.dialogStyleBottom);
        intialize(context, layout);
    }

    protected AttentionDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, R.style.dialogStyleBottom);
        intialize(context, 0);
    }

    public AttentionDialog(Context context) {
        this(context, 0);
    }

    private void intialize(Context context, int layout) {
        setCanceledOnTouchOutside(true);
        setContentView(layout == 1?R.layout.dialog_attention_landscape: R.layout.dialog_attention_portrait);

        // Stretching the window to match its parent gives the layout's root the whole window to
        // fill.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width  = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

        int widthpixels = context.getResources().getDisplayMetrics().widthPixels;

        FrameLayout rootFrame = (FrameLayout) findViewById(R.id.rootFrame);
        rootFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        FrameLayout attentionFrame = (FrameLayout) findViewById(R.id.attentionFrame);
        ImageView bgImage = (ImageView) findViewById(R.id.bgImage);
        Button attentionImage = (Button) findViewById(R.id.attentionImage);

        // portrait: panel at the bottom, height scaled from a 750x340 design
        if(layout != 1){
            // Example: on a screen 1080 pixels wide the panel height is 1080 * 340 / 750 = 489
            // after integer truncation. Multiplying before dividing keeps the fraction from being
            // lost to an early divide.
            FrameLayout.LayoutParams fparams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, widthpixels * 340 / 750);
            fparams.gravity = Gravity.BOTTOM;
            attentionFrame.setLayoutParams(fparams);
        }

        attentionImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so it may be set after the dialog is shown.
                // When a listener is set, the dialog stays open until the listener dismisses it.
                if(mListener!=null){
                    mListener.onAttention();
                }else{
                    dismiss();
                }
            }
        });

    }

    public void setImageUrl(String url){
        // The view is looked up on every call, and TCUtils is handed the url together with the
        // default head drawable.
        ImageView userImage = (ImageView) findViewById(R.id.userImage);
        TCUtils.showCirclepicWithUrl(getContext(), userImage, url, R.drawable.head_photo_default);
    }

    public void setNickname(String nickname){
        TextView nameText = (TextView) findViewById(R.id.nameText);
        nameText.setText(nickname);
    }

    OnAttentionListener mListener = null;
    public void setOnAttentionListener(OnAttentionListener listener){
        mListener = listener;
    }
    public interface OnAttentionListener {
        public void onAttention();
    }

}
