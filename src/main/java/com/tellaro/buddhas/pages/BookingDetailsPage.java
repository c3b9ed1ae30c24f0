/*
 * Shows the details of one scheduled live session, identified by the "liveid" extra, and lets the
 * user book or unbook it and follow or unfollow its host, identified by the "uid" extra.
 * setBookingData posts the liveid with the user's credentials, and onBookingDetResult fills the
 * views and stores the server's attention and booking values. getLeavBtn and getFollowBtn send
 * those stored values back as "flag", and on success their handlers call setBookingData again, so
 * the screen is redrawn from server state. A result code of 2 from either action clears the stored
 * user and opens LoginPage; a successful login then reloads the details through onActivityResult.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import org.json.JSONObject;

public class BookingDetailsPage extends BaseActivity {

    /**
     * Request code that lets onActivityResult recognise the return from LoginPage.
     */
    private static final int REQUEST_LOGIN = 0x01;

    LoadingDialog loadDialog = null;
    ImageView loadImage = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    ImageView backImage = null;
    TextView shareText = null;
    ImageView userImage = null;
    TextView nameText = null;
    TextView signContext = null;
    TextView guanchanNum = null;
    TextView fansText = null;
    TextView followBtn = null;
    TextView titleText = null;
    TextView timeText = null;
    Button leavBtn = null;
    TextView contentText = null;

    String liveid = null;

    /**
     * Host id read from the "uid" extra; it is passed to HomeAnchorPage and sent in the follow
     * request.
     */
    int anchorid = -1;
    /**
     * attention and booking stay -1 until a detail load succeeds; they are then sent unchanged as
     * "flag", so a tap before the first load sends -1.
     */
    int attention = -1;
    int booking = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booking_details_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView1));
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        loadDialog = new LoadingDialog(this);

        // Assumes the launching Intent carries extras; getExtras() returning null would throw
        // here.
        liveid = getIntent().getExtras().getString("liveid");
        // getInt yields 0 when "uid" is absent.
        anchorid = getIntent().getExtras().getInt("uid");

        LinearLayout titleLayout = (LinearLayout) findViewById(R.id.titleLayout);
        titleLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
        ImageView appBack = (ImageView) findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView appTitle = (TextView) findViewById(R.id.appTitle);
        appTitle.setText("");
        shareText = (TextView) findViewById(R.id.appRightText);
        // The right header text reads "share" but gets no click listener here.
        shareText.setText("分享");

        loadImage = (ImageView) findViewById(R.id.loadImage);
        networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
        networkBttn = (TextView) findViewById(R.id.networkBttn);

        backImage = (ImageView) findViewById(R.id.backImage);
        userImage = (ImageView) findViewById(R.id.userImage);
        nameText = (TextView) findViewById(R.id.nameText);
        signContext = (TextView) findViewById(R.id.signContext);
        guanchanNum = (TextView) findViewById(R.id.guanchanNum);
        fansText = (TextView) findViewById(R.id.fansText);
        followBtn = (TextView) findViewById(R.id.followBtn);
        titleText = (TextView) findViewById(R.id.titleText);
        timeText = (TextView) findViewById(R.id.timeText);
        leavBtn = (Button) findViewById(R.id.leavBtn);
        contentText = (TextView) findViewById(R.id.contentText);
        // Lets a long introduction scroll inside its TextView instead of being cut off.
        contentText.setMovementMethod(ScrollingMovementMethod.getInstance());

        followBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //关注
                followBtn.setSelected(!followBtn.isSelected());
                getFollowBtn();
            }
        });

        leavBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getLeavBtn();
            }
        });

        userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(BookingDetailsPage.this, HomeAnchorPage.class);
                // The host id is handed to the profile page under the key "serverUserId".
                intent.putExtra("serverUserId", anchorid);
                BookingDetailsPage.this.startActivity(intent);
            }
        });

        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The retry button on the no-network banner reruns the whole load.
                setBookingData();
            }
        });
        setBookingData();
    }

    @Override
    public void finish() {
        // Every call to finish, including the one from the back arrow, returns RESULT_OK with
        // "back" = true to the caller.
        Intent intent = new Intent();
        intent.putExtra("back", true);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    public void setBookingData() {
        // The banner is visible only while RegHelper.isNetwork reports no connection; the load
        // stops there, and the retry button calls back in.
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if (!RegHelper.isNetwork(this)) {
            return;
        }

        // The spinner animation is started here, and onBookingDetResult clears it whatever the
        // outcome.
        AnimationDrawable loadAnim = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(loadAnim);
        loadImage.setVisibility(View.VISIBLE);
        loadAnim.start();

        JSONObject postData = new JSONObject();
        UserData userData = ((App) getApplication()).getUserData();
        try {
            // When no user is logged in, an empty userid and token are sent and the request still
            // goes out.
            postData.put("userid", userData == null ? "" : userData.getUserid());
            postData.put("token", userData == null ? "" : userData.getToken());
            postData.put("liveid", liveid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both callbacks feed onBookingDetResult; the failure path passes a null result.
        HttpRequest.getInstance().executePost(false, "/api.php?c=My&a=bookingDetail", postData, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String message, String result) {
                onBookingDetResult(code, message, result);
            }

            @Override
            public void onHttpFail(int code, String message) {
                onBookingDetResult(code, message, null);
            }
        });
    }

    public void onBookingDetResult(int code, String message, String result) {
        // The spinner is removed before any branching, so it disappears on both success and error.
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);
        // Fields default to empty strings, so a missing key or an empty body shows blank views.
        String username = "";
        String nickname = "";
        String picurl = "";
        String start_time = "";
        String fansNum = "";
        String name = "";
        String introduction = "";
        String idiograph = "";
        String guanchan_number = "";
        // A code of 0 with an empty body skips parsing but still takes the success branch below
        // with blank fields.
        if (code == 0) {
            try {
                if (!TextUtils.isEmpty(result)) {
                    JSONObject resultData = new JSONObject(result);
                    // liveid is overwritten with the server's value, which later booking posts
                    // use.
                    liveid = RegHelper.getJSONString(resultData, "liveid");
                    username = RegHelper.getJSONString(resultData, "username");
                    nickname = RegHelper.getJSONString(resultData, "nickname");
                    picurl = RegHelper.getJSONString(resultData, "picurl");
                    start_time = RegHelper.getJSONString(resultData, "start_time");
                    fansNum = RegHelper.getJSONString(resultData, "fansNum");
                    attention = RegHelper.getJSONInt(resultData, "attention");
                    booking = RegHelper.getJSONInt(resultData, "booking");
                    name = RegHelper.getJSONString(resultData, "name");
                    introduction = RegHelper.getJSONString(resultData, "introduction");
                    idiograph = RegHelper.getJSONString(resultData, "idiograph");
                    guanchan_number = RegHelper.getJSONString(resultData, "guanchan_number");
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A parse failure is moved onto the error path: code -1, with network_exception if
                // result was null and json_exception otherwise.
                code = -1;
                message = getResources().getString(result == null ?
                        R.string.network_exception : R.string.json_exception);
            }
        }

        if (code == 0) {
            UserData userData = ((App) getApplication()).getUserData();
            // The follow button is hidden when the logged-in user's username equals the host's, so
            // users cannot follow themselves.
            followBtn.setVisibility(userData != null && userData.getUsername().equals(username) ? View.GONE : View.VISIBLE);

            TCUtils.showCirclepicWithUrl(this, userImage, picurl, R.drawable.head_photo_default);
            TCUtils.showImageBlurWithUrl(this, backImage, picurl, R.drawable.head_photo_default);
            nameText.setText(nickname);
            signContext.setText(idiograph);
            fansText.setText(fansNum);
            timeText.setText(start_time);
            titleText.setText(name);
            contentText.setText(introduction);
            guanchanNum.setText(guanchan_number);
            // booking 0 shows "预约" (book); any other value, e.g. 1, shows "取消预约" (cancel booking).
            leavBtn.setText(booking == 0 ? "预约" : "取消预约");
            // Attention values other than 0 or 1 leave the button background as it was.
            if (attention == 0) {
                followBtn.setBackgroundResource(R.drawable.follow_false);
            } else if (attention == 1) {
                followBtn.setBackgroundResource(R.drawable.follow_true);
            }
        } else {
            // The error path also dismisses the progress dialog before showing the message.
            loadDialog.dismiss();
            doToast(message);
        }
    }

    /**
     * Posts the liveid with the current booking value as "flag"; onLeavBtnResult then reloads so
     * the label follows the server's new state.
     */
    public void getLeavBtn() {
        if (!RegHelper.isNetwork(this)) {
            doToast(R.string.no_network);
            return;
        }

        loadDialog.setLoadingMsg("提交中...");
        // The dialog stays up until onLeavBtnResult dismisses it.
        loadDialog.show();

        JSONObject postData = new JSONObject();
        UserData userData = ((App) getApplication()).getUserData();
        try {
            postData.put("userid", userData == null ? "" : userData.getUserid());
            postData.put("token", userData == null ? "" : userData.getToken());
            postData.put("liveid", liveid);
            postData.put("flag", booking);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false, "/api.php?c=My&a=booking", postData, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String message, String result) {
                onLeavBtnResult(code, message, result);
            }

            @Override
            public void onHttpFail(int code, String message) {
                onLeavBtnResult(code, message, null);
            }
        });
    }

    public void onLeavBtnResult(int code, String message, String result) {
        loadDialog.dismiss();
        if (code == 0) {
            // The label is set from the booking value held before the reply; setBookingData then
            // reloads booking and relabels the button.
            leavBtn.setText(booking == 0 ? "预约" : "取消预约");
            setBookingData();
            doToast(message);
        } else {
            // A code of 2 clears the stored user and opens LoginPage for a result; every failure
            // code shows the server message.
            if (code == 2) {
                ((App) getApplication()).setUserData(null);
                Intent intent = new Intent(this, LoginPage.class);
                startActivityForResult(intent, REQUEST_LOGIN);
            }
            doToast(message);
        }
    }

    /**
     * Posts the host id with the current attention value as "flag"; on success the handler
     * refreshes the app's follow data and reloads the page.
     */
    public void getFollowBtn() {
        if (!RegHelper.isNetwork(this)) {
            doToast(R.string.no_network);
            return;
        }

        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();

        // final, so the anonymous callback can hand the same App to onFollowBtnResult.
        final App app = (App) getApplication();
        JSONObject postData = new JSONObject();
        UserData userData = app.getUserData();
        try {
            postData.put("userid", userData == null ? "" : userData.getUserid());
            postData.put("token", userData == null ? "" : userData.getToken());
            postData.put("anchorid", anchorid);
            postData.put("flag", attention);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false, "/api.php?c=My&a=attention", postData, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String message, String result) {
                onFollowBtnResult(code, message, result, app);
            }

            @Override
            public void onHttpFail(int code, String message) {
                onFollowBtnResult(code, message, null, app);
            }
        });
    }

    public void onFollowBtnResult(int code, String message, String result, App app) {
        loadDialog.dismiss();
        if (code == 0) {
            // Records the opposite of the current attention in the app: 1 becomes 0, and any other
            // value, including -1, becomes 1.
            app.updateFollowData(anchorid, attention == 1 ? 0 : 1);
            if (attention == 0) {
                followBtn.setBackgroundResource(R.drawable.follow_false);
            } else if (attention == 1) {
                followBtn.setBackgroundResource(R.drawable.follow_true);
            }
            // Reloading fetches the new attention value and redraws the button from it.
            setBookingData();
        } else {
            if (code == 2) {
                app.setUserData(null);
                Intent intent = new Intent(this, LoginPage.class);
                startActivityForResult(intent, REQUEST_LOGIN);
            }
            doToast(message);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful login triggers a reload; cancelled logins and other request codes are
        // ignored.
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
            setBookingData();
        }
    }
}
