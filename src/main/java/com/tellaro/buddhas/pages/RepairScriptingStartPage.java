/*
 * Runs a copy-writing screen: a character list is loaded off the main thread from a bundled asset
 * or a local file, padded with blanks and shown in a horizontal strip that only code can move. The
 * user traces the selected character on a signature pad. The pad bitmap is compressed, uploaded
 * through COSUploadHelper with a cached or freshly fetched signature, and the returned URL is
 * saved with the current key and a progress percentage. Each successful save advances the strip,
 * and the last one opens the preview page as complete. The loading dialog spans the chain from
 * upload start to save result.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.cjt2325.cameralibrary.util.FileUtil;
import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.logic.COSUploadHelper;
import com.tellaro.buddhas.tools.UploadImageObject;
import com.tellaro.buddhas.utils.PictureUtil;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.recyclerview.base.ViewHolder;
import com.tellaro.buddhas.widget.recyclerview.wrapper.GalleryWrappter;
import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as its own click listener and COS upload listener, so upload completions come back through
 * onCosUploadResult.
 */
public class RepairScriptingStartPage extends BaseActivity implements View.OnClickListener, COSUploadHelper.OnCosUploadListener {

    LinearLayout dataLayout = null;
    ImageView dataImage = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    ImageView imgSource = null;

    RecyclerView mRecyclerView = null;

    SignaturePad signature_pad = null;

    /**
     * Adapter over the padded character list; its current selection and middle item supply the key
     * and character sent on each save.
     */
    GalleryWrappter<Character> wrappter = null;

    COSUploadHelper cosHelper = null;
    /**
     * Upload signature cached between uploads; it is reused only while the current time is below
     * timeStamp and it is non-empty.
     */
    String sign;
    /**
     * Epoch millis after which the cached sign is no longer reused, set to 80% of the
     * server-reported lifetime.
     */
    long timeStamp;
    /**
     * Pending uploads; holds the one compressed signature image until its upload result matches
     * its local path.
     */
    List<UploadImageObject> uploadimage = null;

    TextView perviewText;

    LoadingDialog loadDialog = null;

    /**
     * Record id sent with every save and passed on to the preview page.
     */
    int rid;
    /**
     * Book id: 1 reads the bundled asset, any other non-negative value reads fileUrl; a negative
     * value closes the page at start.
     */
    int rtype;

    /**
     * Key of the last written character, -1 when none; the strip starts at w_key + 1 and the
     * preview button shows only when it is 0 or more.
     */
    int w_key;
    String rname;
    /**
     * When true, finish() reports RESULT_OK to the caller; it is set after a successful save or a
     * redirect to the preview.
     */
    boolean isChange = false;

    String fileUrl;
    //判断重复点击setScriptData
    long lastClick;

    /**
     * Created on the main thread, so handleMessage runs there and can touch views after the
     * background load.
     */
    Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // What value is matched against the one set by the loader thread in onCreate; other
            // messages are ignored.
            if (msg.what == 110011) {
                loadDialog.setLoadingMsg("");
                loadDialog.dismiss();
                initView((List<Character>) msg.obj);
            }
        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.repair_scripting_start_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
        rid = getIntent().getIntExtra("rid", 0);
        rtype = getIntent().getIntExtra("rtype", 0);
        // Defaults to -1, so with no saved progress the strip starts at position 0.
        w_key = getIntent().getIntExtra("w_key", -1);
        rname = getIntent().getStringExtra("rname");
        int taskplan = getIntent().getIntExtra("taskplan", -1);
        fileUrl = getIntent().getStringExtra("fileUrl");
        if (rtype < 0) {
            doToast("经书id错误，请重试");
            finish();
            return;
        }
        // A plan of 100 means the text is already finished, so the page goes straight to the
        // preview as complete with w_key + 1 as total_stat and never loads text.
        if (taskplan == 100) {
            Intent intent = new Intent(this, RepairScriptingPreviewPage.class);
            intent.putExtra("comeType", 2);
            intent.putExtra("rid", rid);
            intent.putExtra("rtype", rtype);
            intent.putExtra("rname", rname);
            intent.putExtra("total_stat", w_key + 1);
            intent.putExtra("taskplan", 100);
            startActivity(intent);
            isChange = true;
            finish();
            return;
        }
        loadDialog = new LoadingDialog(this, R.style.dialogStyle);
        loadDialog.setTransBackground();
        loadDialog.setLoadingMsg("加载经书中...");
        loadDialog.show();
        // File reading and charset detection run off the main thread; the result is handed to the
        // handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Character> data = getScriptingSource();
                // Data has 10 null pads, so this resets progress once the last character is
                // reached; e.g. 260 characters give size 270 and any w_key of 259 or more restarts
                // at -1.
                if (w_key >= (data.size() - 11)) {
                    w_key = -1;
                }
                Message msg = handler.obtainMessage();
                msg.obj = data;
                msg.what = 110011;
                handler.sendMessage(msg);
            }
        }).start();
        // Created before the loader posts back, so it exists before any click can start an upload.
        cosHelper = new COSUploadHelper(this, this);
        uploadimage = new ArrayList<>();
    }

    /**
     * Must run on the main thread after the data is loaded, since it wires every view that onClick
     * and the result callbacks use.
     */
    public void initView(final List<Character> data) {
        findViewById(R.id.vContent).setVisibility(View.VISIBLE);
        final int width = getResources().getDisplayMetrics().widthPixels;
        ImageView appBack = findViewById(R.id.appBack);
        TextView rewriteText;
        {
            TextView appTitle = findViewById(R.id.appTitle);
            appTitle.setText(rname);
            FrameLayout wordsFrame = findViewById(R.id.wordsFrame);
            // Square frame sized to 710/750 of the screen width; a 1080 px screen gives 1080 * 710
            // / 750 = 1022 px per side.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width * 710 / 750, width * 710 / 750);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            wordsFrame.setLayoutParams(lp);

            dataLayout = findViewById(R.id.dataLayout);
            dataImage = findViewById(R.id.dataImage);
            dataText = findViewById(R.id.dataText);

            networkLayout = findViewById(R.id.networkLayout);
            networkBttn = findViewById(R.id.networkBttn);

            imgSource = findViewById(R.id.imgSource);
            signature_pad = findViewById(R.id.signature_pad);

            mRecyclerView = findViewById(R.id.mRecyclerView);

        }

        {
            wrappter = new GalleryWrappter<Character>(this, R.layout.item_scripting_char, data) {
                @Override
                protected void convert(ViewHolder holder, Character item, int position) {
                    // Null entries are the padding cells, so both text views are hidden and the
                    // strip edges show blank.
                    if (item == null) {
                        holder.setVisible(R.id.txtItemFont, false);
                        holder.setVisible(R.id.txtItemIndex, false);
                    } else {
                        holder.setVisible(R.id.txtItemFont, true);
                        holder.setVisible(R.id.txtItemIndex, false);
                        holder.setText(R.id.txtItemFont, item.toString());
                    }
                }
            };
            // The adapter is set to 11 items; the same 11 appears in the progress math of
            // setScriptData and the reset check in onCreate.
            wrappter.setCount(11);
            wrappter.setScale(0.8f);
            wrappter.setOnSelectedListener(new GalleryWrappter.OnSelectedListener() {
                @Override
                public void onSelected(View selectedView) {
                    TextView txtItemFont = selectedView.findViewById(R.id.txtItemFont);
                    View txtItemIndex = selectedView.findViewById(R.id.txtItemIndex);
                    txtItemFont.setTextColor(getResources().getColor(R.color.color975732));
                    txtItemIndex.setVisibility(View.VISIBLE);
                }

                @Override
                public void onUnSelected(View unSelectedView) {
                    TextView txtItemFont = unSelectedView.findViewById(R.id.txtItemFont);
                    View txtItemIndex = unSelectedView.findViewById(R.id.txtItemIndex);
                    txtItemFont.setTextColor(getResources().getColor(R.color.font_hint_gray));
                    txtItemIndex.setVisibility(View.GONE);
                }
            });
            LinearSnapHelper mLinearSnapHelper = new LinearSnapHelper();
            mLinearSnapHelper.attachToRecyclerView(mRecyclerView);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            mRecyclerView.setAdapter(wrappter);
            // Consuming every touch stops manual scrolling, so the selection moves only through
            // smoothMoveToPosition after a save.
            mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
            wrappter.smoothMoveToPosition(mRecyclerView, w_key + 1);
            rewriteText = findViewById(R.id.rewriteText);
            perviewText = findViewById(R.id.perviewText);
            TextView nextWordText = findViewById(R.id.nextWordText);

            appBack.setOnClickListener(this);
            rewriteText.setOnClickListener(this);
            perviewText.setOnClickListener(this);
            nextWordText.setOnClickListener(this);
            // The preview is offered only once at least one character has been saved.
            perviewText.setVisibility(w_key < 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.appBack:
                finish();
                break;
            case R.id.nextWordText:
                // Accepts a tap only if none was accepted before or more than 1000 ms have passed;
                // a tap at t + 500 ms after an accepted one is dropped.
                if (0 == lastClick || (System.currentTimeMillis() - lastClick) > 1000) {
                    lastClick = System.currentTimeMillis();
                } else {
                    return;
                }
                if (!signature_pad.isEmpty()) {
                    loadDialog.show();
                    // Bitmap compression and the upload start run on a worker thread; the dialog
                    // shown above stays up until the save result or an error.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            UploadImageObject upImage = new UploadImageObject();
                            upImage.setPathType(6);
                            upImage.setImagePath(PictureUtil.compressBitmap(RepairScriptingStartPage.this, signature_pad.getTransparentSignatureBitmap(), 100));
                            // The list is cleared first so it holds exactly this one image, which
                            // onCosUploadResult matches by path.
                            uploadimage.clear();
                            uploadimage.add(upImage);
                            // Reuses the cached sign while it is still inside its 80% window;
                            // otherwise a new sign is fetched and the upload starts from
                            // onUpdateResult.
                            if (System.currentTimeMillis() < timeStamp && !TextUtils.isEmpty(sign)) {
                                App app = (App) getApplication();
                                cosHelper.uploadImageData(app.getUserData(), uploadimage, sign);
                            } else {
                                uploadImageData();
                            }
                        }
                    }).start();
                } else {
                    doToast("请书写经文");
                }
                break;
            case R.id.rewriteText:
                if (signature_pad != null) {
                    signature_pad.clear();
                }
                break;
            case R.id.perviewText:
                Intent pageIntent = new Intent(RepairScriptingStartPage.this, RepairScriptingPreviewPage.class);
                pageIntent.putExtra("comeType", 1);
                pageIntent.putExtra("rid", rid);
                startActivity(pageIntent);
                break;
        }
    }

    /**
     * Pads the characters with five nulls on each side, so a text of n characters gives n + 10
     * items; if reading fails only the five leading nulls come back.
     */
    public List<Character> getScriptingSource() {
        List<Character> data = new ArrayList<>();
        for (int d = 0; d < 5; d++) {
            data.add(null);
        }
        char[] text = readFromAssets();
        if (text == null) {
            doToast("经书数据错误,请重试...");
            finish();
            return data;
        }
        for (char txt : text) {
            data.add(txt);
        }
        for (int d = 0; d < 5; d++) {
            data.add(null);
        }
        return data;
    }

    //读取经文数据（内置经文或本地文件）
    private char[] readFromAssets() {
        InputStreamReader inputReader = null;
        StringBuffer buffer = new StringBuffer("");
        char[] data = null;
        try {
            // Type 1 reads the bundled asset as UTF-8; any other type opens fileUrl with the
            // charset guessed by getCharset.
            if (rtype == 1) {
                InputStream is = getAssets().open("xinjing.txt");
                //utf-8防止乱码
                inputReader = new InputStreamReader(is, "UTF-8");
            } else {
                FileInputStream is = new FileInputStream(new File(fileUrl));
                inputReader = new InputStreamReader(is, getCharset(fileUrl));
            }
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line = "";
            // Lines are joined with no separator, so line breaks never become characters.
            while ((line = bufReader.readLine()) != null) {
                buffer.append(line);
            }
            bufReader.close();
            // Trims the ends, drops every space and strips a byte order mark before splitting into
            // characters; any failure leaves data null.
            data = RegHelper.removeBOM(buffer.toString().trim().replaceAll(" ", "")).toCharArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    public void uploadImageData() {
        JSONObject json = new JSONObject();
        try {
            json.put("Action", "GetCOSSign");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The response carries sign and expired, handled by onUpdateResult for both success and
        // failure.
        HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=server&la=GetCOSSign", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int statu, String msg, String result) {
                onUpdateResult(statu, msg, result);
            }

            @Override
            public void onHttpFail(int statu, String error) {
                onUpdateResult(statu, error, null);
            }
        });
    }

    /**
     * A status of 0 with parsable JSON caches the sign and starts the COS upload; any other
     * outcome closes the dialog and shows the error.
     */
    public void onUpdateResult(int statu, String error, String result) {
        String sign = "";
        int expiredTime = -1;
        if (statu == 0) {
            try {
                JSONObject json = new JSONObject(result);
                sign = json.getString("sign");
                expiredTime = json.optInt("expired");
            } catch (Exception e) {
                e.printStackTrace();
                // A null result means there was no body, so the network message is used; otherwise
                // the body was not valid JSON.
                error = getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
                statu = -1;
            }
        }
        if (statu == 0) {
            App app = (App) getApplication();
            this.sign = sign;
            // Keeps 4/5 of the lifetime in seconds; an expired of 600 gives 600 * 1000 * 4 / 5 =
            // 480000 ms from now.
            this.timeStamp = System.currentTimeMillis() + expiredTime * 1000 * 4 / 5;
            cosHelper.uploadImageData(app.getUserData(), uploadimage, sign);
        } else {
            loadDialog.dismiss();
            doToast(error);
        }
    }

    @Override
    public void onCosUploadResult(int statu, String imgUrl, String localPath) {
        if (statu == 0) {
            for (int u = 0; u < uploadimage.size(); u++) {
                UploadImageObject upimage = uploadimage.get(u);
                if (upimage.getImagePath().equals(localPath)) {
                    // The key is the adapter's current selection and the name is its middle item
                    // as text.
                    setScriptData(wrappter.getCurrentSelected(), String.valueOf(wrappter.getMiddleItem()), imgUrl);
                    uploadimage.remove(upimage);
                    FileUtil.deleteFile(upimage.getImagePath());
                    return;
                }
            }
        } else {
            loadDialog.dismiss();
            doToast("上传失败");
        }
    }

    /**
     * Checks the network first, then posts the key, character and image URL together with user
     * credentials and a progress value.
     */
    public void setScriptData(int w_key, String w_name, String w_url) {
        if (!RegHelper.isNetwork(this)) {
            loadDialog.dismiss();
            doToast(R.string.no_network);
            return;
        }

        JSONObject json = new JSONObject();
        App app = (App) getApplication();
        UserData user = app.getUserData();
        try {
            json.put("userid", user == null ? "" : user.getUserid());
            json.put("token", user == null ? "" : user.getToken());

            json.put("pid", 0);
            json.put("bookid", rtype);
            json.put("rid", rid);
            json.put("w_key", w_key);
            json.put("w_name", w_name);
            json.put("w_url", w_url);
            // Progress is (w_key + 1) / (items - 10) * 100; with 270 items, w_key 12 gives 13 /
            // 260 * 100 = 5, and fewer than 11 items give 0.
            float taskplans = wrappter.getItemCount() < 11 ? 0.0f : ((w_key + 1) / (float) (wrappter.getItemCount() - 10)) * 100;
            // Any value under 1 is sent as 1, so the first character of a long text, e.g. 1 / 260
            // * 100 = 0.38, still reports 1.
            json.put("taskplan", taskplans < 1 ? 1 : (int) taskplans);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false, "/api.php?c=Xiu&a=chaoJingSave", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int statu, String msg, String result) {
                // The key from this save is passed on so the preview can get key + 1 as
                // total_stat.
                onFeedResult(statu, msg, result, w_key);
            }

            @Override
            public void onHttpFail(int statu, String error) {
                onFeedResult(statu, error, null, w_key);
            }
        });
    }

    /**
     * Closes the dialog first, then handles the save result: on success it clears the pad and
     * advances the strip, on failure it shows the error.
     */
    public void onFeedResult(int statu, String error, String result, int key) {
        loadDialog.dismiss();
        //程序结果
        if (statu == 0) {
            try {
                JSONObject json = new JSONObject(result);
                // The response fields are read only to check that the body parses as JSON; a parse
                // failure turns the result into an error.
                RegHelper.getJSONInt(json, "xid");
                RegHelper.getJSONInt(json, "uid");
                RegHelper.getJSONString(json, "content");
                RegHelper.getJSONString(json, "addtime");

            } catch (Exception e) {
                e.printStackTrace();
                error = getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
                statu = -1;
            }
        }


        if (statu == 0) {
            // After the first successful save the preview button becomes available.
            if (perviewText.getVisibility() == View.GONE) {
                perviewText.setVisibility(View.VISIBLE);
            }
            if (signature_pad != null) {
                signature_pad.clear();
            }
            // A true return is handled as the whole text being written. The preview then opens as
            // complete, with key + 1, the characters written, as total_stat.
            if (wrappter.smoothMoveToPosition(mRecyclerView)) {
                Intent pageIntent = new Intent(RepairScriptingStartPage.this, RepairScriptingPreviewPage.class);
                pageIntent.putExtra("comeType", 2);
                pageIntent.putExtra("rid", rid);
                pageIntent.putExtra("rtype", rtype);
                pageIntent.putExtra("rname", rname);
                pageIntent.putExtra("total_stat", key + 1);
                pageIntent.putExtra("taskplan", 100);
                startActivity(pageIntent);
                isChange = true;
                finish();
            } else {
                if (!isChange) {
                    isChange = true;
                }
            }
        } else {
            // Status 2 clears the stored user and opens the login page; the error message is still
            // shown.
            if (statu == 2) {
                App app = (App) getApplication();
                app.setUserData(null);
                Intent intent = new Intent(RepairScriptingStartPage.this, LoginPage.class);
                startActivity(intent);
            }
            doToast(error);
        }
    }

    /**
     * 判断文件的编码格式
     *
     * @param fileName :file
     * @return 文件编码格式
     */
    public static String getCharset(String fileName) {
        // GBK is the default when the file is empty, has no byte order mark and no three-byte
        // UTF-8 sequence, or reading fails.
        String code = "GBK";
        byte[] head = new byte[3];
        BufferedInputStream bin = null;
        try {
            bin = new BufferedInputStream(new FileInputStream(fileName));
            // Marks the start so reset() rewinds the stream after the three-byte header check and
            // the scan begins at byte 0.
            bin.mark(3);
            if (bin.read(head, 0, 3) == -1) {
                return "GBK";
            }
            boolean checked = true;
            // Byte order marks decide first: FF FE is UTF-16LE, FE FF is UTF-16BE and EF BB BF is
            // UTF-8.
            if (head[0] == (byte) 0xFF && head[1] == (byte) 0xFE) {
                code = "UTF-16LE";
            } else if (head[0] == (byte) 0xFE && head[1] == (byte) 0xFF) {
                code = "UTF-16BE";
            } else if (head[0] == (byte) 0xEF && head[1] == (byte) 0xBB && head[2] == (byte) 0xBF) {
                code = "UTF-8";
            } else {
                checked = false;
            }
            bin.reset();
            if (!checked) {
                // 无BOM时，出现三字节UTF-8序列即视为UTF-8
                int firRead;
                int secRead;
                int thiRead;
                while ((firRead = bin.read()) != -1) {
                    // ASCII bytes are skipped, so a file of pure ASCII ends the loop at end of
                    // file and stays GBK.
                    if (0x00 <= firRead && firRead <= 0x7F) continue; // 使用的英文字符 (US-ASCII)
                    // A lead byte of F0 or more, or a continuation byte without a lead byte, stops
                    // the scan and keeps GBK.
                    if (firRead >= 0xF0 || (0x80 <= firRead && firRead <= 0xBF)) break;
                    // A two-byte pair such as C3 A9 is skipped without deciding; a bad second
                    // byte, including -1 at end of file, stops the scan.
                    if (0xC0 <= firRead && firRead <= 0xDF) {
                        secRead = bin.read();
                        if (0x80 <= secRead && secRead <= 0xBF) continue; // 使用两个字节编码的语言
                        else {
                            break;
                        }
                    }
                    // The first lead byte in E0–EF decides: E5 8F 8B marks UTF-8, while a bad
                    // second or third byte stops with GBK.
                    if (0xE0 <= firRead && firRead <= 0xEF) {
                        secRead = bin.read();
                        if (0x80 <= secRead && secRead <= 0xBF) {
                            thiRead = bin.read();
                            if (0x80 <= thiRead && thiRead <= 0xBF) {
                                checked = true;
                            }
                        }
                        break;
                    }
                }
                if (checked) return "UTF-8";
            }
        } catch (Exception e3) {
            e3.printStackTrace();
            return code;
        } finally {
            if (bin != null) {
                try {
                    bin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return code;
    }

    @Override
    public void finish() {
        if (isChange) {
            setResult(RESULT_OK);
        }
        super.finish();
    }
}
