/*
 * Shows a full-window prompt with an HTML-formatted message, a close icon and one confirm button.
 * The constructor inflates the layout and wires both clicks. setPositiveButton stores a label and
 * a listener that the confirm handler reads when the button is tapped. The confirm button always
 * dismisses the dialog after the listener has run.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellaro.buddhas.R;

/**
 * Desc: 绑定
 */
public class BindingDialog extends Dialog {

    public BindingDialog(Context context, int theme) {
        super(context, R.style.dialogStyle);
        intialize(context);
    }

    protected BindingDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, R.style.dialogStyle);
        intialize(context);
    }

    public BindingDialog(Context context) {
        this(context, 0);
    }

    ImageView delImage = null;
    TextView messageText = null;
    Button positiveBttn = null;

    /**
     * This method is public, and calling it again re-inflates the layout and replaces the cached
     * views, losing any message or label already set.
     */
    public void intialize(Context context) {
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_binding);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width  = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

        delImage = (ImageView) findViewById(R.id.delImage);
        messageText = (TextView) findViewById(R.id.messageText);
        positiveBttn = (Button) findViewById(R.id.positiveBttn);

        delImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        positiveBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(plistener != null){
                    // The listener gets 0 as which, and dismiss follows whether or not a listener
                    // is set.
                    plistener.onClick(BindingDialog.this, 0);
                }
                dismiss();
            }
        });
    }

    public void setMessage(String message){
        // The message is parsed as HTML, so tags such as <b> render as styling, and a literal < in
        // plain text may be read as markup.
        messageText.setText(Html.fromHtml(message));
    }

    DialogInterface.OnClickListener plistener;
    public void setPositiveButton(String text, DialogInterface.OnClickListener listener){
        positiveBttn.setText(text);
        this.plistener = listener;
    }

    public int getDefaultLayoutGravity(){
        return android.view.Gravity.CENTER;
    }

}
