/*
 * Shows a login dialog that signs a user in either with a mobile number and password or through
 * QQ/WeChat authorization, then reports the outcome to an OnGuideRegisterListener. The
 * constructors pick a layout and style by mode and wire every view in intialize. Phone login runs
 * through startLogin and onLoginResult. Social login goes from a click through authListener and
 * getThridLogin to onThirdResult. Both paths share the loading overlay
 * (loadFrame/loadImage/loadDrawable), store the resulting UserData and saved credentials on the
 * App singleton, and close the dialog only when a listener is registered.
 */
package com.tellaro.buddhas.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.pages.PasswordResetPage;
import com.tellaro.buddhas.utils.MusicUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result codes sent through onGuideRegisterListener are: -1 for close, outside tap or forgot
 * password; 1 for register; 0 for a successful login; 2 for a third-party login the server marks
 * as new.
 */
public class GuideRegisterDialog extends Dialog {

    FrameLayout rootFrame = null;
    TextView messageText = null;
    EditText mobileEdit = null;
    EditText passwordEdit = null;
    TextView forgetText = null;
    TextView registerText = null;
    TextView loginText = null;
    ImageView qqImage = null;
    ImageView wxImage = null;
    TextView closeText = null;
    FrameLayout loadFrame = null;
    ImageView loadImage = null;

    OnGuideRegisterListener mListener = null;
    /**
     * Starts true to match selectImage, which intialize marks selected. In landscape mode there is
     * no checkbox, so it stays true and every successful login keeps the password.
     */
    boolean savePasswprd = true;
    App appDefault = null;
    Context mContext = null;
    /**
     * 1 means landscape; show reads it to decide whether to raise the keyboard automatically.
     */
    int screenMode = 0;
    /**
     * Cast from R.drawable.ic_loading, so that resource must be an animation drawable or the
     * constructor throws ClassCastException.
     */
    AnimationDrawable loadDrawable = null;
    /**
     * Created on the constructing thread and bound to that thread's Looper; show uses it for the
     * delayed keyboard request.
     */
    Handler mHandler = new Handler();


    public GuideRegisterDialog(Context context) {
        this(context, 0);
    }

    /**
     * Mode 1 selects the bottom style and the landscape layout; any other value gets the plain
     * dialog style and the portrait layout. The window is stretched to full size after
     * setContentView. appDefault must be assigned before intialize because intialize reads the
     * saved login id and password from it.
     */
    public GuideRegisterDialog(Context context, int mode) {
        super(context, mode == 1 ? R.style.dialogStyleLiveBottom : R.style.dialog);

        this.setCanceledOnTouchOutside(true);
        this.setContentView(mode == 1 ? R.layout.dialog_guide_register_landscape : R.layout.dialog_guide_register_portrait);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        appDefault = App.getApplication();
        mContext = context;
        screenMode = mode;
        loadDrawable = (AnimationDrawable) context.getResources().getDrawable(R.drawable.ic_loading);

        intialize(context, mode);
    }

    /**
     * Neither cancelable nor cancelListener is read here. The window size is left at the style's
     * default, and screenMode stays 0, so show never opens the keyboard for dialogs built this
     * way.
     */
    protected GuideRegisterDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, R.style.dialogStyle);

        this.setContentView(R.layout.dialog_guide_register_portrait);
        appDefault = App.getApplication();
        mContext = context;
        loadDrawable = (AnimationDrawable) context.getResources().getDrawable(R.drawable.ic_loading);

        intialize(context, 0);
    }


    private void intialize(Context context, int mode) {

        rootFrame = (FrameLayout) findViewById(R.id.rootFrame);
        messageText = (TextView) findViewById(R.id.messageText);
        mobileEdit = (EditText) findViewById(R.id.mobileEdit);
        passwordEdit = (EditText) findViewById(R.id.passwordEdit);
        forgetText = (TextView) findViewById(R.id.forgetText);
        registerText = (TextView) findViewById(R.id.registerText);
        loginText = (TextView) findViewById(R.id.loginText);
        qqImage = (ImageView) findViewById(R.id.qqImage);
        wxImage = (ImageView) findViewById(R.id.wxImage);
        closeText = (TextView) findViewById(R.id.closeText);
        loadFrame = (FrameLayout) findViewById(R.id.loadFrame);
        loadImage = (ImageView) findViewById(R.id.loadImage);


        // Only the portrait layout is treated as having the remember-password toggle and the
        // underlined close label. Each tap flips the toggle and copies its state into
        // savePasswprd, which later goes to setWhetherKeep.
        if (mode == 0) {
            closeText.setText(Html.fromHtml("<u>关闭</u>"));
            final ImageView selectImage = (ImageView) findViewById(R.id.selectImage);
            selectImage.setSelected(true);
            selectImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectImage.setSelected(!selectImage.isSelected());
                    savePasswprd = selectImage.isSelected();
                }
            });
        }

        // A tap on the backdrop counts as a cancel (-1). Like the other close paths, it does
        // nothing at all when no listener is set.
        rootFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onGuideRegisterListener(-1);
                    hideKeyboard();
                    dismiss();
                }
            }
        });

        // Prefilled before the TextWatcher below is attached, so a stored id is not run through
        // the first-digit filter. The password is filled only when the last successful login asked
        // to keep it.
        mobileEdit.setText(appDefault.getLoginId());
        passwordEdit.setText(appDefault.getWhetherKeep() ? appDefault.getLoginPassword() : "");
        // Puts the cursor after the prefilled number.
        mobileEdit.setSelection(mobileEdit.getText().length());

        // The landscape layout is not given a message; the null check guards layouts without
        // messageText. An empty stored login id picks the first prompt, for example after a
        // third-party login cleared it.
        if (mode != 1 && messageText != null) {
            messageText.setText(TextUtils.isEmpty(appDefault.getLoginId()) ?
                    "注册登录送福币\n免费供养增欢喜" : "观看之前先登录\n天天走在菩提路");
        }

        mobileEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Mobile numbers must start with "1"
                String account = mobileEdit.getText().toString();
                // s and account hold the same text here. The test only fires when the field is
                // exactly one character long. Typing "2" into an empty field clears it, while
                // pasting "23" leaves length 2 and passes through.
                if (s.toString().length() == 1 && !account.equals("1"))
                    s.clear();
            }
        });

        // The dialog is dismissed before PasswordResetPage is started with mContext, and only when
        // a listener exists.
        forgetText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onGuideRegisterListener(-1);
                    hideKeyboard();
                    dismiss();

                    Intent intent = new Intent(mContext, PasswordResetPage.class);
                    mContext.startActivity(intent);
                }
            }
        });

        registerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onGuideRegisterListener(1);
                    hideKeyboard();
                    dismiss();
                }
            }
        });

        // The button validates first and shows a toast for the first failing field. startLogin
        // repeats the same checks, because the keyboard Done action calls it directly.
        loginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!checkInputFormat())
                    return;
                startLogin();
            }
        });

        // getPlatformInfo needs an Activity, so mContext must be one or the cast throws. The
        // result comes back through authListener.
        qqImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MusicUtils.getIntance().setChange(false);
                UMShareAPI.get(mContext).getPlatformInfo((Activity) mContext, SHARE_MEDIA.QQ, authListener);
            }
        });

        wxImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MusicUtils.getIntance().setChange(false);
                UMShareAPI.get(mContext).getPlatformInfo((Activity) mContext, SHARE_MEDIA.WEIXIN, authListener);
            }
        });

        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onGuideRegisterListener(-1);
                    hideKeyboard();
                    dismiss();
                }
            }
        });

        // Returning false lets the editor's default Done handling still run after the login
        // starts.
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();
                    startLogin();
                }
                return false;
            }
        });

    }

    public void setOnGuideRegisterListener(OnGuideRegisterListener listener) {
        this.mListener = listener;
    }

    /**
     * Checks run in a fixed order and stop at the first failure: empty number, number rejected by
     * RegHelper.isMobileNO, empty password, then length. The length bound is inclusive 6–16, so 5
     * or 17 characters fail.
     */
    public boolean checkInputFormat() {
        String mobile;
        String password;

        mobile = mobileEdit.getText().toString();
        password = passwordEdit.getText().toString();

        if (mobile.equals("")) {
            Toast.makeText(getContext(), "请输入手机号", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!RegHelper.isMobileNO(mobile)) {
            Toast.makeText(getContext(), "手机号格式不正确", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (password.equals("")) {
            Toast.makeText(getContext(), "请输入密码", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (password.length() < 6 || password.length() > 16) {
            Toast.makeText(getContext(), "密码是6-16位", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Makes the number field focusable in touch mode and requests focus before asking the input
     * method service to show the keyboard for it.
     */
    public void showInputMethod() {
        mobileEdit.setFocusable(true);
        mobileEdit.setFocusableInTouchMode(true);
        mobileEdit.requestFocus();

        InputMethodManager inputManager =
                (InputMethodManager) mobileEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(mobileEdit, 0);
    }

    /**
     * Uses the decor view's window token, so it hides whichever field holds the keyboard in this
     * dialog.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Tells the listener the dialog is visible with false. In landscape mode the keyboard request
     * is posted 100 ms later instead of running inside show.
     */
    @Override
    public void show() {
        super.show();

        if (mListener != null)
            mListener.onGuideRegisterDismiss(false);

        if (screenMode == 1)
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showInputMethod();
                }
            }, 100);
    }

    /**
     * Hides the keyboard after the window is dismissed and reports true to the listener. Callers
     * that call hideKeyboard first simply hide it twice.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        hideKeyboard();

        if (mListener != null)
            mListener.onGuideRegisterDismiss(true);
    }


    /**
     * Network availability is checked before the fields, so with no connection the field errors
     * never appear. Validation happens here again because the Done path skips checkInputFormat.
     */
    public void startLogin() {
        if (!RegHelper.isNetwork(mContext)) {
            Toast.makeText(mContext, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        String mobile;
        String password;

        mobile = mobileEdit.getText().toString();
        password = passwordEdit.getText().toString();

        if (mobile.equals("")) {
            Toast.makeText(mContext, "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!RegHelper.isMobileNO(mobile)) {
            Toast.makeText(mContext, "手机号格式不正确", Toast.LENGTH_SHORT).show();
            return;
        }
        if (password.equals("")) {
            Toast.makeText(mContext, "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (password.length() < 6 || password.length() > 16) {
            Toast.makeText(mContext, "密码是6-16位", Toast.LENGTH_SHORT).show();
            return;
        }

        // The overlay stays visible until onLoginResult hides it, on success or failure.
        loadImage.setImageDrawable(loadDrawable);
        loadFrame.setVisibility(View.VISIBLE);
        loadDrawable.start();

        JSONObject jsonobject = new JSONObject();
        try {
            jsonobject.put("phonenumber", mobile);
            jsonobject.put("password", password);
            // phonetype is always sent as 2; the device token comes from the App singleton.
            jsonobject.put("devicetoken", appDefault.getJPushToken());
            jsonobject.put("phonetype", 2);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both callbacks go to onLoginResult. The failure path passes null data. The typed
        // password travels with the result so it is stored only after the server accepts it.
        HttpRequest.getInstance().executePost(true, "/api.php?c=User&a=login", jsonobject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int status, String resultinfo, String resultdata) {
                onLoginResult(status, resultinfo, resultdata, password);
            }

            @Override
            public void onHttpFail(int errcode, String errinfo) {
                onLoginResult(errcode, errinfo, null, password);
            }
        });
    }

    /**
     * Any nonzero status skips parsing and shows resultinfo as a toast. A zero status with empty
     * data raises JSONException, which is caught and turned into retcode -1. The message is
     * network_exception when resultdata is null and json_exception when it is an empty or
     * malformed string.
     */
    public void onLoginResult(int status, String resultinfo, String resultdata, String password) {
        loadImage.setImageDrawable(null);
        loadFrame.setVisibility(View.GONE);

        UserData userData = null;
        int retcode = status;
        String retmsg = resultinfo;


        if (retcode == 0) {
            try {
                if (!TextUtils.isEmpty(resultdata)) {
                    JSONObject jsonobject = new JSONObject(resultdata);

                    int userId = RegHelper.getJSONInt(jsonobject, "userid");
                    String userName = RegHelper.getJSONString(jsonobject, "username");
                    String userToken = RegHelper.getJSONString(jsonobject, "token");
                    int userType = RegHelper.getJSONInt(jsonobject, "usertype");
                    int accountType = RegHelper.getJSONInt(jsonobject, "accounttype");
                    int userLevel = RegHelper.getJSONInt(jsonobject, "userlevel");
                    int userGrade = RegHelper.getJSONInt(jsonobject, "grade");
                    int gradeIcon = RegHelper.getJSONInt(jsonobject, "gradeicon");
                    int templeType = RegHelper.getJSONInt(jsonobject, "templetype");
                    int authType = RegHelper.getJSONInt(jsonobject, "auth_type");
                    String userPhoto = RegHelper.getJSONString(jsonobject, "picurl");
                    String userNick = RegHelper.getJSONString(jsonobject, "nickname");
                    String liveCover = RegHelper.getJSONString(jsonobject, "live_cover");
                    String userPhone = RegHelper.getJSONString(jsonobject, "phone");
                    String anchorName = RegHelper.getJSONString(jsonobject, "anchor_name");
                    String guanchanNumber = RegHelper.getJSONString(jsonobject, "guanchan_number");

                    // The two empty strings fill UserData slots this response does not supply.
                    userData = new UserData(userId, userName, userToken, userType, accountType, userLevel, userGrade, gradeIcon, templeType, authType,
                            userPhoto, userNick, anchorName, liveCover, "", "",userPhone,guanchanNumber);
                } else {
                    throw new JSONException("empty data");
                }
            } catch (Exception e) {
                e.printStackTrace();

                retcode = -1;
                retmsg = mContext.getResources().getString(resultdata == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        if (retcode == 0) {
            //数据处理
            appDefault.setUserData(userData);
            // The phone number saved as the login id comes from the server's "phone" field, not
            // from the typed text. setWhetherKeep decides whether the constructor refills the
            // password next time.
            appDefault.saveLoginId(userData.getUserphone(), password);
            appDefault.setWhetherKeep(savePasswprd);

            if (mListener != null) {
                mListener.onGuideRegisterListener(0);       //登录成功
                hideKeyboard();
                dismiss();
            }
        } else {
            Toast.makeText(mContext, retmsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * onStart shows the shared loading overlay. onError and onCancel hide it and show a toast.
     * onComplete leaves it up for getThridLogin or onThirdResult to hide.
     */
    UMAuthListener authListener = new UMAuthListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
            loadImage.setImageDrawable(loadDrawable);
            loadFrame.setVisibility(View.VISIBLE);
            loadDrawable.start();
        }

        @Override
        public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
            String openId = "", nickName = "", userPhoto = "", uuid = "";
            try {
                JSONObject jsonobject = new JSONObject(map);

                nickName = jsonobject.getString("name");
                userPhoto = jsonobject.getString("iconurl");

                openId = jsonobject.getString("openid");
                uuid = jsonobject.getString("uid");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (share_media.equals(SHARE_MEDIA.QQ)) {
                getThridLogin("qq", nickName.length() > 8 ? nickName.substring(0, 8) : nickName, userPhoto, openId, uuid);
            } else if (share_media.equals(SHARE_MEDIA.WEIXIN)) {
                getThridLogin("weixin", nickName.length() > 8 ? nickName.substring(0, 8) : nickName, userPhoto, openId, uuid);
            }
        }

        @Override
        public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
            loadImage.setImageDrawable(null);
            loadFrame.setVisibility(View.GONE);
            Toast.makeText(mContext, "获取信息失败", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media, int i) {
            loadImage.setImageDrawable(null);
            loadFrame.setVisibility(View.GONE);
            Toast.makeText(mContext, "取消登录", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * The loader was turned on by authListener.onStart, so the no-network exit has to hide it here
     * itself.
     */
    public void getThridLogin(String provider, String nickName, String userPhoto, String openId, String uuid) {
        if (!RegHelper.isNetwork(mContext)) {
            loadImage.setImageDrawable(null);
            loadFrame.setVisibility(View.GONE);
            Toast.makeText(mContext, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        JSONObject jsonobject = new JSONObject();
        try {
            jsonobject.put("logintype", provider);
            // The server key is spelled "oppenid" and carries the platform openId.
            jsonobject.put("oppenid", openId);
            jsonobject.put("nickname", nickName);
            jsonobject.put("picurl", userPhoto);
            jsonobject.put("uuid", "");
            jsonobject.put("devicetoken", appDefault.getJPushToken());
            jsonobject.put("phonetype", 2);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // As with phone login, the failure callback passes null data so onThirdResult can tell a
        // transport failure from a parse failure.
        HttpRequest.getInstance().executePost(true, "/api.php?c=User&a=otherLogin", jsonobject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int status, String resultinfo, String resultdata) {
                onThirdResult(status, resultinfo, resultdata);
            }

            @Override
            public void onHttpFail(int errcode, String errinfo) {
                onThirdResult(errcode, errinfo, null);
            }
        });
    }

    /**
     * Hides the overlay first, then parses the account fields like onLoginResult and also reads
     * "isnew" (default -1). Here an empty resultdata with status 0 raises no exception, so
     * userData stays null on that path.
     */
    public void onThirdResult(int status, String resultinfo, String resultdata) {
        loadImage.setImageDrawable(null);
        loadFrame.setVisibility(View.GONE);

        UserData userData = null;
        int retcode = status;
        String retmsg = resultinfo;

        int isNewUser = -1;

        if (retcode == 0) {
            try {
                if (!TextUtils.isEmpty(resultdata)) {
                    JSONObject jsonobject = new JSONObject(resultdata);

                    int userId = RegHelper.getJSONInt(jsonobject, "userid");
                    int userType = RegHelper.getJSONInt(jsonobject, "usertype");
                    int accountType = RegHelper.getJSONInt(jsonobject, "accounttype");
                    int userLevel = RegHelper.getJSONInt(jsonobject, "userlevel");
                    int userGrade = RegHelper.getJSONInt(jsonobject, "grade");
                    int gradeIcon = RegHelper.getJSONInt(jsonobject, "gradeicon");
                    int templeType = RegHelper.getJSONInt(jsonobject, "templetype");
                    int authType = RegHelper.getJSONInt(jsonobject, "auth_type");
                    String userName = RegHelper.getJSONString(jsonobject, "username");
                    String userNick = RegHelper.getJSONString(jsonobject, "nickname");
                    String userPhoto = RegHelper.getJSONString(jsonobject, "picurl");
                    String userToken = RegHelper.getJSONString(jsonobject, "token");
                    String liveCover = RegHelper.getJSONString(jsonobject, "live_cover");
                    isNewUser = RegHelper.getJSONInt(jsonobject, "isnew");
                    String userPhone = RegHelper.getJSONString(jsonobject, "phone");
                    String anchorName = RegHelper.getJSONString(jsonobject, "anchor_name");
                    String guanchanNumber = RegHelper.getJSONString(jsonobject, "guanchan_number");

                    userData = new UserData(userId, userName, userToken, userType, accountType, userLevel, userGrade, gradeIcon, templeType, authType,
                            userPhoto, userNick, anchorName,liveCover, "", "", userPhone, guanchanNumber);
                }
            } catch (Exception e) {
                e.printStackTrace();

                retcode = -1;
                retmsg = mContext.getResources().getString(resultdata == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        if (retcode == 0) {
            //数据处理
            appDefault.setUserData(userData);
            // Clears the stored login id and password. The next dialog therefore opens with empty
            // fields and shows the first message prompt.
            appDefault.saveLoginId("", "");
            appDefault.setWhetherKeep(savePasswprd);

            if (mListener != null) {
                // Only isnew == 1 maps to result 2; -1, 0 or any other value reports 0.
                mListener.onGuideRegisterListener(isNewUser == 1 ? 2 : 0);  //登录成功
                hideKeyboard();
                dismiss();
            }
        } else {
            Toast.makeText(mContext, retmsg, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * onGuideRegisterDismiss receives false from show and true from dismiss.
     * onGuideRegisterListener receives the result codes listed on the class.
     */
    public interface OnGuideRegisterListener {
        void onGuideRegisterDismiss(boolean dismiss);

        void onGuideRegisterListener(int result);
    }
}
