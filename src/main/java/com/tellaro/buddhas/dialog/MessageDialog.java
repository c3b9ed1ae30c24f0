/*
 * Shows a full-window conversation with one other user (touid) and lets the logged-in user post
 * replies to it. setMessageParam stores the message id, peer id and anchor flag, then starts
 * getMsgData, which posts to the messageDetail endpoint. onDataResult parses the reply into
 * MessConObject rows and hands them to MessConAdapter. Sending runs sendMsgData, then
 * setInputMsgData, then onInputResult, which clears the input and reloads the thread on success.
 * Result code 0 means success and code 2 drops the stored user and opens LoginPage; the
 * OnLiveMessageListener is told about show, dismiss and back taps.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.pages.LoginPage;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.utils.RegHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageDialog extends Dialog {

    ListView listView = null;
    LinearLayout inputMsgLayout = null;
    EditText inputMsgEdit = null;
    Button sendBttn = null;
    ImageView loadImage = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;
    MessConAdapter contextAdapter = null;
    /**
     * Replaced by a new list on every result and handed to the adapter as the same object, so the
     * adapter's clearAllData on dismiss empties this list too.
     */
    List<MessConObject> datalist = null;
    /**
     * id stays -1 and touid 0 until setMessageParam runs; both go into every detail request, and
     * touid also goes into each send.
     */
    int id = -1, touid = 0;
    String nickname = "";
    OnLiveMessageListener mListener = null;
    boolean isAnchor = false;

    /**
     * A style of 1 picks the right-side landscape style and layout; any other value picks the
     * bottom-anchored pair.
     */
    public MessageDialog(Context context, int style) {
        super(context, style == 1 ? R.style.dialogStyleLiveRight : R.style.dialogStyleLiveBottom);
        setContentView(style == 1 ? R.layout.dialog_message_landscape : R.layout.dialog_message);
        // Stretches the dialog window to fill its parent in both directions; the inflated layout
        // decides where the visible panel sits.
        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.width = ViewGroup.LayoutParams.MATCH_PARENT;
        p.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(p);
        // Must run after setContentView, because every findViewById in intialize looks up views
        // from that layout.
        intialize(context, style);
    }

    /**
     * Setting the parameters starts a fetch at once, so the views must already exist, which the
     * constructor guarantees; calling it again refetches for the new ids.
     */
    public void setMessageParam(int id, String nickname, int touid, boolean isAnchor) {
        this.id = id;
        this.isAnchor = isAnchor;
        this.nickname = nickname;
        this.touid = touid;
        getMsgData();
    }

    private void intialize(Context context, int style) {
        ImageView appBack = findViewById(R.id.appBack);
        View vMark = findViewById(R.id.vMark);
        View appClose = findViewById(R.id.appClose);
        vMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The listener receives the isAnchor value from the last setMessageParam call before the
        // dialog closes.
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onBackAnchorInfo(isAnchor);
                }
                dismiss();
            }
        });
        appClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        loadImage = findViewById(R.id.loadImage);
        networkLayout = findViewById(R.id.networkLayout);
        networkBttn = findViewById(R.id.networkBttn);
        TextView titleText = findViewById(R.id.titleText);
        listView = findViewById(R.id.listView);
        inputMsgLayout = findViewById(R.id.inputMsgLayout);
        inputMsgEdit = findViewById(R.id.inputMsgEdit);
        sendBttn = findViewById(R.id.sendBttn);

        // Retry button on the offline banner; it reruns the same network check and fetch.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMsgData();
            }
        });
        // The Done action or an Enter key-down sends. Returning false leaves the event unconsumed,
        // so the editor's default handling still runs.
        inputMsgEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    sendMsgData();
                }
                return false;
            }
        });
        inputMsgEdit.addTextChangedListener(new TextWatcher() {
            String inputMsg = inputMsgEdit.getText().toString();
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                if(TextUtils.isEmpty(inputMsg)){
                    inputMsgEdit.setHint("点击说点什么...");
                }
            }
        });
        // A tap on the field clears the placeholder hint and forces the keyboard open through
        // showMsgInput.
        inputMsgEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMsgInput();
            }
        });
        sendBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMsgData();
            }
        });
    }

    public void setMessageListener(OnLiveMessageListener l) {
        this.mListener = l;
    }

    /**
     * show reports onViewDismiss(false) and dismiss reports onViewDismiss(true), so the listener
     * can track whether the dialog is open.
     */
    @Override
    public void show() {
        super.show();
        if (mListener != null) {
            mListener.onViewDismiss(false);
        }
    }

    @Override
    public void dismiss() {
        // The keyboard is hidden before super.dismiss, while the edit field's window token is
        // still attached.
        hideKeyboard();
        super.dismiss();
        // Emptying the adapter means a reopened dialog shows no rows from the previous thread
        // while the next fetch is running.
        if (contextAdapter != null) {
            contextAdapter.clearAllData();
        }
        if (mListener != null) {
            mListener.onViewDismiss(true);
        }
    }

    /**
     * Shows the offline banner only when there is no network and returns without a request in that
     * case. Otherwise it starts the loading animation, which onDataResult stops. With no logged-in
     * user, userid and token are sent as empty strings.
     */
    public void getMsgData() {
        networkLayout.setVisibility(RegHelper.isNetwork(getContext()) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getContext().getResources().getColor(R.color.font_base_white));
        if (!RegHelper.isNetwork(getContext())) {
            return;
        }
        AnimationDrawable animationDrawable = (AnimationDrawable) getContext().getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(animationDrawable);
        loadImage.setVisibility(View.VISIBLE);
        animationDrawable.start();
        JSONObject json = new JSONObject();
        UserData userData = App.getApplication().getUserData();
        try {
            json.put("userid", userData == null ? "" : userData.getUserid());
            json.put("token", userData == null ? "" : userData.getToken());
            json.put("messageid", id);
            json.put("touid", touid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both callbacks feed onDataResult; a failure passes null data, so only the result code
        // and message matter there.
        HttpRequest.getInstance().executePost(false, "/api.php?c=My&a=messageDetail", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int resultCode, String message, String data) {
                onDataResult(resultCode, message, data);
            }

            @Override
            public void onHttpFail(int resultCode, String message) {
                onDataResult(resultCode, message, null);
            }
        });
    }

    /**
     * Runs for both success and failure, and always hides the loading image first. Code 0 with an
     * empty body gives an empty list. Any parse error turns the result into code -1 with a
     * localized message. The message is network_exception when json is null, otherwise
     * json_exception.
     */
    public void onDataResult(int httpCode, String message, String json) {
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);
        datalist = new ArrayList<>();
        if (httpCode == 0) {
            try {
                if (!TextUtils.isEmpty(json)) {
                    JSONObject object = new JSONObject(json);
                    RegHelper.getJSONInt(object, "isShutup");
                    JSONArray array = new JSONArray(RegHelper.getJSONArrayText(object, "messageList"));
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject data = array.getJSONObject(i);
                        // Each messageList entry becomes one row in server order. Three entries
                        // give rows 0 to 2, and the later setSelection(2) scrolls to the last row.
                        datalist.add(new MessConObject(RegHelper.getJSONInt(data, "mid"),
                                RegHelper.getJSONInt(data, "replyid"), RegHelper.getJSONInt(data, "uid"),
                                RegHelper.getJSONString(data, "fromNickname"), RegHelper.getJSONString(data, "picurl"),
                                RegHelper.getJSONString(data, "content"), RegHelper.getJSONString(data, "addtime")));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                httpCode = -1;
                message = getContext().getResources().getString(
                        json == null ? R.string.network_exception : R.string.json_exception);
            }
        }
        if (httpCode == 0) {
            // The first success creates and attaches the adapter; later successes only swap its
            // list, which keeps the ListView's adapter instance.
            if (contextAdapter == null) {
                contextAdapter = new MessConAdapter(getContext(), datalist);
                listView.setAdapter(contextAdapter);
                // Selecting size - 1 scrolls to the last row; with an empty list this passes -1.
                listView.setSelection(datalist.size() - 1);
            } else {
                contextAdapter.updateListData(datalist);
                listView.setSelection(datalist.size() - 1);
            }
        } else {
            // Every non-zero code shows the server or parse message as a toast. Code 2
            // additionally clears the stored user and starts LoginPage first.
            if (httpCode == 2) {
                App.getApplication().setUserData(null);
                Intent intent = new Intent(getContext(), LoginPage.class);
                getContext().startActivity(intent);
            }
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Focus goes to the input container, and SHOW_FORCED asks the input method to show the
     * keyboard for the edit field even without an explicit focus change on it.
     */
    private void showMsgInput() {
        inputMsgEdit.setHint("");
        inputMsgLayout.requestFocus();
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(inputMsgEdit, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Uses the edit field's window token, so it closes the keyboard for this dialog's window
     * whichever view holds focus.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputMsgEdit.getWindowToken(), 0);
    }

    /**
     * Checks run in order: hide the keyboard, then require a logged-in user or open LoginPage,
     * then require non-blank text. Input of only spaces trims to empty, shows a toast and sends
     * nothing.
     */
    private void sendMsgData() {
        hideKeyboard();
        UserData userData = App.getApplication().getUserData();
        if (userData == null) {
            Intent intent = new Intent(getContext(), LoginPage.class);
            getContext().startActivity(intent);
            return;
        }
        String content = inputMsgEdit.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(getContext(), "请输入内容", Toast.LENGTH_LONG).show();
            return;
        }
        setInputMsgData(content);
    }

    /**
     * Expects a logged-in user, which sendMsgData checks before calling; userid is sent as a
     * string here, unlike the detail request.
     */
    public void setInputMsgData(String content) {
        JSONObject json = new JSONObject();
        UserData userData = App.getApplication().getUserData();
        try {
            json.put("userid", String.valueOf(userData.getUserid()));
            json.put("token", userData.getToken());
            json.put("touid", touid);
            json.put("content", content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(false, "/api.php?c=My&a=message", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int resultCode, String message, String data) {
                onInputResult(resultCode, message, data);
            }

            @Override
            public void onHttpFail(int resultCode, String message) {
                onInputResult(resultCode, message, null);
            }
        });
    }

    /**
     * On success it toasts the server message, clears the field and refetches the whole thread so
     * the new message appears in the list. Failure codes are handled as in onDataResult, but with
     * a long toast.
     */
    public void onInputResult(int httpCode, String message, String json) {
        if (httpCode == 0) {
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            inputMsgEdit.setText("");
            getMsgData();
        } else {
            if (httpCode == 2) {
                App.getApplication().setUserData(null);
                Intent intent = new Intent(getContext(), LoginPage.class);
                getContext().startActivity(intent);
            }
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One parsed message row, filled from the mid, replyid, uid, fromNickname, picurl, content and
     * addtime keys of a messageList entry.
     */
    class MessConObject {

        int mid = 0, replyid = 0, uid;
        String fromNickname = "";
        String picurl = "";
        String content = "";
        String addtime = "";

        public MessConObject(int mid, int replyid, int uid, String fromNickname, String picurl,
                             String content, String addtime) {
            this.mid = mid;
            this.replyid = replyid;
            this.uid = uid;
            this.fromNickname = fromNickname;
            this.picurl = picurl;
            this.content = content;
            this.addtime = addtime;
        }
    }

    /**
     * Renders message rows from the list it holds. isEnabled returning false makes every row
     * non-selectable and non-clickable.
     */
    class MessConAdapter extends BaseAdapter {

        Context context = null;
        List<MessConObject> datalist = null;

        public MessConAdapter(Context context, List<MessConObject> object) {
            this.context = context;
            this.datalist = object;
        }

        /**
         * Replaces the list reference rather than copying it, then redraws.
         */
        public void updateListData(List<MessConObject> list) {
            this.datalist = list;
            notifyDataSetChanged();
        }

        public void clearAllData() {
            if (datalist != null) {
                datalist.clear();
                notifyDataSetChanged();
            }
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getCount() {
            return datalist.size();
        }

        @Override
        public Object getItem(int position) {
            return datalist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The ViewHolder pattern looks up the child views once per inflated row and stores them in
         * the tag; recycled rows reuse them. Both frames' visibility is set on every call, because
         * a recycled row may still show the other frame.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MessConObject data = datalist.get(position);
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_dialog_message_context, null);
                holder.userFrame = convertView.findViewById(R.id.userFrame);
                holder.messImg = convertView.findViewById(R.id.messImg);
                holder.titleText = convertView.findViewById(R.id.titleText);
                holder.timeText = convertView.findViewById(R.id.timeText);
                holder.contntText = convertView.findViewById(R.id.contntText);

                holder.buddhasFrame = convertView.findViewById(R.id.buddhasFrame);
                holder.buddImg = convertView.findViewById(R.id.buddImg);
                holder.buddTitle = convertView.findViewById(R.id.buddTitle);
                holder.buddContent = convertView.findViewById(R.id.buddContent);
                holder.buddTime = convertView.findViewById(R.id.buddTime);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Rows whose uid equals the current user's id use buddhasFrame; all others use
            // userFrame. Exactly one of the two is visible per row. With no logged-in user every
            // row uses userFrame.
            UserData userData = App.getApplication().getUserData();
            boolean isOwn = userData != null && data.uid == userData.getUserid();
            holder.userFrame.setVisibility(isOwn ? View.GONE : View.VISIBLE);
            holder.buddhasFrame.setVisibility(isOwn ? View.VISIBLE : View.GONE);
            if (isOwn) {
                TCUtils.showCirclepicWithUrl(getContext(), holder.buddImg, data.picurl, R.drawable.head_photo_default);
                holder.buddTitle.setText(data.fromNickname);
                holder.buddContent.setText(data.content);
                holder.buddTime.setText(data.addtime);
            } else {
                TCUtils.showCirclepicWithUrl(getContext(), holder.messImg, data.picurl, R.drawable.head_photo_default);
                holder.titleText.setText(data.fromNickname);
                holder.contntText.setText(data.content);
                holder.timeText.setText(data.addtime);
            }
            return convertView;
        }

        class ViewHolder {
            FrameLayout userFrame = null;
            ImageView messImg = null;
            TextView titleText = null;
            TextView contntText = null;
            TextView timeText = null;

            FrameLayout buddhasFrame = null;
            ImageView buddImg = null;
            TextView buddTitle = null, buddContent = null, buddTime = null;
        }
    }

    /**
     * Callbacks for the host screen: a back tap carrying the anchor flag, and open/closed changes
     * from show and dismiss.
     */
    public interface OnLiveMessageListener {
        void onBackAnchorInfo(boolean isAnchor);

        void onViewDismiss(boolean isDismiss);
    }
}
