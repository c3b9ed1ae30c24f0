/*
 * Shows a small untitled dialog-style screen with a message from the launching intent and two
 * buttons. The negative button only closes the screen. The positive button closes it and then
 * broadcasts App.MESSAGE_JPUSH_DIALOG, carrying back the PUSHER_ID and screen_mode it was started
 * with, so a registered receiver can act on the confirmation.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.R;

public class AlertDialogPage extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_alert_page);

        // The launching intent must carry extras. Missing int extras fall back to 0.
        String message = getIntent().getExtras().getString("message");
        final int PUSHER_ID = getIntent().getIntExtra("PUSHER_ID", 0);
        final int screen_mode = getIntent().getIntExtra("screen_mode", 0);

        TextView messageText = (TextView)findViewById(R.id.messageText);
        Button negativeBttn = (Button)findViewById(R.id.negativeBttn);
        Button positiveBttn = (Button)findViewById(R.id.positiveBttn);

        messageText.setText(message);
        positiveBttn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();

                Intent intent = new Intent();
                intent.putExtra("PUSHER_ID", PUSHER_ID);
                intent.putExtra("screen_mode", screen_mode);
                intent.setAction(App.MESSAGE_JPUSH_DIALOG);
                sendBroadcast(intent);
            }
        });
        negativeBttn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });


    }

}
