/*
 * Runs the form for applying as an ordinary (type 0) or monk (type 1) anchor, with the type read
 * from the launching intent. On create it fetches the contact phone, agreement texts, bank list
 * and famai from the server. Document photos come from the camera or the album: imageType, set by
 * whichever photo view was tapped, decides which path field the returned file fills. Submit checks
 * the fields, gets an upload signature, uploads each photo through COSUploadHelper, and once every
 * photo has a URL opens AnchorTypeNextPage with all values. A confirmed result from that page
 * closes this one.
 */
package com.tellaro.buddhas.pages;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.PermissionListener;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.InheritObject;
import com.tellaro.buddhas.dialog.ListBankDialog;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.dialog.SelectObject;
import com.tellaro.buddhas.dialog.SelectPictureDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tencent.logic.COSUploadHelper;
import com.tellaro.buddhas.tools.GlideRoundTransformation;
import com.tellaro.buddhas.tools.IdcardUtils;
import com.tellaro.buddhas.tools.UploadImageObject;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.PictureUtil;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.common.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the COS listener so that cosHelper reports each finished or failed photo upload back
 * to onCosUploadResult.
 */
public class AnchorTypePage extends BaseActivity implements COSUploadHelper.OnCosUploadListener {

    private static final String TAG = "AnchorTypePage";
    /**
     * onActivityResult tells its results apart by these request codes; the runtime permission
     * request uses code 1, which onRequestPermissionsResult handles on its own.
     */
    private static final int REQUEST_LOGIN = 1;
    private static final int REQUEST_NEXT_ANCHOR = 2;
    public static final int REQUEST_CODE_CAMERA = 17;
    public static final int REQUEST_CODE_ALBUM = 18;

	FrameLayout fahaoFrame = null;
	View fahaoView = null;
	EditText fahaoEdit = null;
	EditText nameEdit = null;
	ImageView delImg = null;
	EditText phoneEdit = null;
	EditText idcardEdit = null;
	EditText anchorNameEdit = null;
	FrameLayout bankFrame = null;
	TextView bankName = null;
	TextView photoText = null;
	EditText bankCardEdit = null;
	ImageView idCardImage = null;
	FrameLayout conversionFrame = null;
	FrameLayout clericalFrame = null;
	ImageView conversionImage = null;
	View teachingView = null;
	LinearLayout teachingLayout = null;
	ImageView clericalImage = null;
	ImageView teachingImage = null;
	TextView agreeText = null;
	ImageView agreeImage = null;
	Button submitBttn = null;

	ImageView loadImage = null;
	LinearLayout networkLayout = null;
	TextView networkBttn = null;
	LoadingDialog loadDialog = null;
	ListBankDialog listDialog = null;

	List<SelectObject> banklist = null;
	List<InheritObject> inheritList = null;

	/**
	 * State shared by the three bank card watcher callbacks: lengths before and after the edit,
	 * the isChanged flag that tells afterTextChanged to reformat, the text copy in buffer, and the
	 * count of spaces before the edit.
	 */
	int beforeTextLength = 0;
	int onTextLength = 0;
	boolean isChanged = false;
	int location = 0;
	private final static char kongge = ' ';
	char[]tempChar;
	StringBuffer buffer = new StringBuffer();
	int konggeNumberB = 0;

	int type = -1;// 0 ordinary anchor, 1 monk anchor
	int imageType = 1;//1idcard  2conversion  3clerical  4teaching
	SelectPictureDialog pictureDialog = null;
	COSUploadHelper cosHelper = null;
	/**
	 * Rebuilt on each submit; each entry pairs a local path with a send key and gets its remote
	 * URL when its upload succeeds.
	 */
	List<UploadImageObject> uploadimage = null;

	/**
	 * Filled by onApplyResult and passed unchanged to the next page; famai holds a JSON array
	 * serialized to a string.
	 */
	String famai = "";
	String xieyi = "";
	String xieyi_url = "";
	String zhuboxingwei = "";
	String zhuboxingwei_url = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.monk_anchor_page);
		RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

		loadDialog = new LoadingDialog(this);
		listDialog = new ListBankDialog(this, R.style.bankListDialog);
		pictureDialog = new SelectPictureDialog(this);
		cosHelper = new COSUploadHelper(this, this);
		uploadimage = new ArrayList<>();

		Bundle bundle = getIntent().getExtras();
		// If "type" is missing from the extras, getInt returns 0 and the ordinary layout is shown.
		type = bundle.getInt("type");

		ImageView backBttn = (ImageView) findViewById(R.id.appBack);
		backBttn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView appTitle = (TextView) findViewById(R.id.appTitle);
		appTitle.setText(type == 0 ? "申请普通主播" : "申请僧侣主播");

		fahaoFrame = (FrameLayout) findViewById(R.id.fahaoFrame);
		fahaoView = (View) findViewById(R.id.fahaoView);
		fahaoEdit = (EditText) findViewById(R.id.fahaoEdit);
		nameEdit = (EditText) findViewById(R.id.nameEdit);
		delImg = (ImageView) findViewById(R.id.delImg);
		phoneEdit = (EditText) findViewById(R.id.phoneEdit);
		idcardEdit = (EditText) findViewById(R.id.idcardEdit);
		anchorNameEdit = (EditText) findViewById(R.id.anchorNameEdit);
		bankFrame = (FrameLayout) findViewById(R.id.bankFrame);
		bankName = (TextView) findViewById(R.id.bankName);
		photoText = (TextView) findViewById(R.id.photoText);
		bankCardEdit = (EditText) findViewById(R.id.bankCardEdit);
		idCardImage = (ImageView) findViewById(R.id.idCardImage);
		conversionFrame = (FrameLayout) findViewById(R.id.conversionFrame);
		conversionImage = (ImageView) findViewById(R.id.conversionImage);
		clericalFrame = (FrameLayout) findViewById(R.id.clericalFrame);
		clericalImage = (ImageView) findViewById(R.id.clericalImage);
		teachingView = (View) findViewById(R.id.teachingView);
		teachingLayout = (LinearLayout) findViewById(R.id.teachingLayout);
		teachingImage = (ImageView) findViewById(R.id.teachingImage);
		agreeImage = (ImageView) findViewById(R.id.agreeImage);
		agreeText = (TextView) findViewById(R.id.agreeText);
		submitBttn = (Button) findViewById(R.id.submitBttn);

		loadImage = (ImageView) findViewById(R.id.loadImage);
		networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
		networkBttn = (TextView) findViewById(R.id.networkBttn);

		photoText.setText(type == 0 ? "上传皈依证照（展开正面）" : "上传戒牒照（展开正面）");
		// Type 0 shows the conversion frame and hides the fahao row; any other type shows the
		// clerical frame and fahao; the teaching row appears only for exactly 1.
		conversionFrame.setVisibility(type == 0 ? View.VISIBLE : View.GONE);
		clericalFrame.setVisibility(type == 0 ? View.GONE : View.VISIBLE);
		teachingView.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
		teachingLayout.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
		fahaoFrame.setVisibility(type == 0 ? View.GONE : View.VISIBLE);
		fahaoView.setVisibility(type == 0 ? View.GONE : View.VISIBLE);

		// The length limits and messages are handed to RegHelper.filterLength, which enforces them
		// on each edit.
		RegHelper.filterLength(this, nameEdit, 8, "姓名长度不能超过4个字符", false, false, false, false);
		RegHelper.filterLength(this, anchorNameEdit, 20, "主播名长度不能超过10个字符", false, false, false, true);
		RegHelper.filterLength(this, fahaoEdit, 20, "法号长度不能超过10个字符", false, false, false, true);

		phoneEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = phoneEdit.getText().toString().trim();
				// Whenever the field holds exactly one character and it is not "1", the text is
				// cleared, so a number can only start with 1: typing "5" into an empty field
				// leaves it empty.
				if (s.toString().length() == 1 && !text.equals("1")) {
					s.clear();
				}
			}
		});

		delImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				nameEdit.setText("");
			}
		});

		bankFrame.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				hideInputMethod();

				// banklist stays null until onApplyResult runs and is empty after a failed fetch;
				// in both cases a tap does nothing.
				if (banklist != null && banklist.size() > 0) {
					listDialog.setTitle("选择银行");
					listDialog.setDataList(banklist);
					listDialog.show();
				}
			}
		});

		listDialog.setOnItemSelectListener(new ListBankDialog.OnItemSelectListener() {

			@Override
			public void onItemSelect(SelectObject selectObject) {
				// Only the visible label changes; the chosen bank is not put in the intent sent on
				// submit.
				bankName.setText(selectObject.content);
				bankName.setTextColor(getResources().getColor(R.color.color333333));
			}
		});

		bankCardEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// beforeTextChanged emptied buffer, so this append leaves it holding the whole new
				// text.
				onTextLength = s.length();
				buffer.append(s.toString());
				// Reformatting is skipped when the length did not change or the text has 3 or
				// fewer characters. It is also skipped when the flag is already set, which happens
				// during the nested call made by setText in afterTextChanged, and that call clears
				// the flag.
				if (onTextLength == beforeTextLength || onTextLength <= 3 || isChanged) {
					isChanged = false;
					return;
				}
				isChanged = true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Counts the spaces before the edit so afterTextChanged can tell how many the new
				// grouping adds.
				beforeTextLength = s.length();
				if (buffer.length() > 0) {
					buffer.delete(0, buffer.length());
				}
				konggeNumberB = 0;
				for (int i = 0; i < s.length(); i++) {
					if (s.charAt(i) == kongge) {
						konggeNumberB++;
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (isChanged) {
					location = bankCardEdit.getSelectionEnd();
					int index = 0;
					// The index moves on only when no character was removed, so runs of adjacent
					// spaces are all deleted.
					while (index < buffer.length()) {
						if (buffer.charAt(index) == kongge) {
							buffer.deleteCharAt(index);
						} else {
							index++;
						}
					}

					int konggeNumberC = 0;
					// Each insert lengthens the buffer, so positions 4, 9, 14 and 19 fall after
					// each group of four digits. Trace "123456789": a space is inserted at 4,
					// giving "1234 56789", then at 9, giving "1234 5678 9". Digits after the
					// twentieth stay ungrouped.
					for (int i = 0; i < buffer.length(); i++) {
						if (i == 4 || i == 9 || i == 14 || i == 19) {
							buffer.insert(i, kongge);
							konggeNumberC++;
						}
					}

					// Moves the cursor past the spaces that were added; typing the fifth digit of
					// "12345" takes it from 5 to 6. Fewer spaces than before never moves it back.
					if (konggeNumberC > konggeNumberB) {
						location += (konggeNumberC - konggeNumberB);
					}

					tempChar = new char[buffer.length()];
					buffer.getChars(0, buffer.length(), tempChar, 0);
					String text = buffer.toString();
					// Keeps the cursor inside the new text so setSelection cannot go out of range.
					if (location > text.length()) {
						location = text.length();
					} else if (location < 0) {
						location = 0;
					}

					// setText fires the watcher again; isChanged is still true, so the nested
					// onTextChanged clears it and the nested afterTextChanged does nothing.
					bankCardEdit.setText(text);
					Selection.setSelection(bankCardEdit.getText(), location);
					isChanged = false;
				}
			}
		});

		idCardImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Records which photo is being chosen; the camera or album result arrives later in
				// onActivityResult and startPhotoZoomA uses this value to decide where it goes.
				imageType = 1;
				pictureDialog.show();
			}
		});

		conversionFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imageType = 2;
				pictureDialog.show();
			}
		});

		clericalFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imageType = 3;
				pictureDialog.show();
			}
		});

		teachingImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imageType = 4;
				pictureDialog.show();
			}
		});

		pictureDialog.setOnPictureListener(new SelectPictureDialog.OnPictureListener() {
			@Override
			public void onCameraListener() {
				// The camera path needs storage access as well as the camera, because the shot is
				// written to a cache file that is then read.
				String[] permissions = new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
				requestRuntimePermission(permissions, new PermissionListener() {

					@Override
					public void onGranted() {
						openCamera();
					}

					@Override
					public void onDenied(List<String> deniedPermissions) {
						boolean isCamera = false;
						// The toast names the camera when it is among the denied permissions, and
						// names storage otherwise.
						for (String denied : deniedPermissions) {
							if (denied.equals(android.Manifest.permission.CAMERA)) {
								isCamera = true;
							}
						}
						doToast(isCamera ? "无法打开摄像头，需要摄像头权限" : "请打开读写权限");
					}
				});
			}

			@Override
			public void onAlbumListener() {
				String[] permissions = new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE};
				requestRuntimePermission(permissions, new PermissionListener() {

					@Override
					public void onGranted() {
						openAlbum();
					}

					@Override
					public void onDenied(List<String> deniedPermissions) {
						doToast("请打开读写权限");
					}
				});
			}
		});

		agreeImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the checkbox's selected state; submit does not read it.
				agreeImage.setSelected(!agreeImage.isSelected());
			}
		});

		networkBttn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Retry for the no-network layout, which getApplyInformation shows when offline.
				getApplyInformation();
			}
		});

		submitBttn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				hideInputMethod();

				String name = nameEdit.getText().toString().trim();
				String phone = phoneEdit.getText().toString().trim();
				String anchorName = anchorNameEdit.getText().toString().trim();
				String idcardNumber = idcardEdit.getText().toString().trim();
				String fahao = fahaoEdit.getText().toString().trim();

				// The checks run in order and the first one that fails shows its message and stops
				// the submit. otherPath serves as the conversion photo for type 0 and the clerical
				// photo for type 1.
				if (phone.equals("")) {
					doToast("请输入手机号");
				} else if (name.equals("")) {
					doToast("请输入姓名");
				} else if (idcardNumber.equals("")) {
					doToast("请输入身份证号");
				} else if (!IdcardUtils.validateCard(idcardNumber)) {
					doToast("身份证号不合法，请重新输入");
				} else if (anchorName.equals("")) {
					doToast("请输入主播名");
				} else if (type == 1 && fahao.equals("")) {
					doToast("请输入法号");
				} else if (TextUtils.isEmpty(idcardPath)) {
					doToast("请上传身份证照片");
				} else if (type == 0 && TextUtils.isEmpty(otherPath)) {
					doToast("请上传皈依证照片");
				} else if (type == 1 && TextUtils.isEmpty(otherPath)) {
					doToast("请上传戒牒照片");
				} else if (type == 1 && TextUtils.isEmpty(teachingPath)) {
					doToast("请上传教职人员证照片");
				} else {
					// Cleared so that a repeated submit does not keep entries or URLs from an
					// earlier attempt. The send keys set here are how onCosUploadResult later
					// matches URLs to intent extras.
					uploadimage.clear();
					if (!TextUtils.isEmpty(idcardPath)) {
						UploadImageObject idcardObject = new UploadImageObject();
						idcardObject.setImagePath(idcardPath);
						idcardObject.setSendKey("idcard_img");
						uploadimage.add(idcardObject);
					}
					if (!TextUtils.isEmpty(otherPath)) {
						UploadImageObject otherObject = new UploadImageObject();
						otherObject.setImagePath(otherPath);
						otherObject.setSendKey("credential_img");
						uploadimage.add(otherObject);
					}
					if (!TextUtils.isEmpty(teachingPath)) {
						UploadImageObject concluBook = new UploadImageObject();
						concluBook.setImagePath(teachingPath);
						concluBook.setSendKey("teaching_img");
						uploadimage.add(concluBook);
					}

					uploadImageData();
				}
			}
		});

		getApplyInformation();
	}

	/**
	 * Shows the loading dialog and asks the server for a COS signature. The dialog stays up
	 * through the uploads and is dismissed only on a failure or once every photo is uploaded.
	 */
	public void uploadImageData() {
		loadDialog.setLoadingMsg("提交中...");
		loadDialog.show();

		JSONObject object = new JSONObject();
		try {
			object.put("Action", "GetCOSSign");
		} catch (Exception e) {
			e.printStackTrace();
		}

		HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=server&la=GetCOSSign", object, new OnHttpResultListener() {

			@Override
			public void onHttpSuccess(int code, String message, String json) {
				onUpdateResult(code, message, json);
			}

			@Override
			public void onHttpFail(int code, String message) {
				onUpdateResult(code, message, null);
			}
		});
	}

	/**
	 * The success code 0 with a body yields "sign". A parse error turns the result into code -1
	 * with a network message when there was no body, or a JSON message otherwise. A 0 with an
	 * empty body still uploads, with an empty sign.
	 */
	public void onUpdateResult(int code, String message, String json) {
		String sign = "";
		if (code == 0) {
			try {
				if (!TextUtils.isEmpty(json)) {
					JSONObject object = new JSONObject(json);
					sign = object.getString("sign");
				}
			} catch (Exception e) {
				e.printStackTrace();
				code = -1;
				message = getResources().getString(json == null ? R.string.network_exception : R.string.json_exception);
			}
		}
		if (code == 0) {
			App apps = (App) getApplication();
			// Hands every queued photo to cosHelper, which calls onCosUploadResult once for each
			// file.
			cosHelper.uploadImageData(apps.getUserData(), uploadimage, sign);
		}else{
			loadDialog.dismiss();
			doToast(message);
		}
	}

	@Override
	public void onCosUploadResult(int code, String fileUrl, String filePath) {
		LogUtils.i(TAG, " onCosUploadResult code: " + code + " url: " + fileUrl + " picPath: " + filePath);
		if (code == 0) {
			for (UploadImageObject object : uploadimage) {
				if (object.getImagePath().equals(filePath)) {
					object.setImageUrl(fileUrl);
				}
			}

			boolean isComplete = true;
			for (UploadImageObject object : uploadimage) {
				if (TextUtils.isEmpty(object.getImageUrl())) {
					isComplete = false;
				}
			}

			if (isComplete) {
				String name = nameEdit.getText().toString().trim();
				String phone = phoneEdit.getText().toString().trim();
				String anchorName = anchorNameEdit.getText().toString().trim();
				String idcardNumber = idcardEdit.getText().toString().trim();
				String fahao = fahaoEdit.getText().toString().trim();
				String idcardUrl = "";
				String credentialUrl = "";
				String teachingUrl = "";
				for (int i = 0; i < uploadimage.size(); i++) {
					UploadImageObject object = uploadimage.get(i);
					if (object.getSendKey().equals("idcard_img")) {
						idcardUrl = object.getImageUrl();
					}
					if (object.getSendKey().equals("credential_img")) {
						credentialUrl = object.getImageUrl();
					}
					if (object.getSendKey().equals("teaching_img")) {
						teachingUrl = object.getImageUrl();
					}
				}
				hideInputMethod();
				loadDialog.dismiss();

				Intent intent = new Intent(AnchorTypePage.this, AnchorTypeNextPage.class);
				intent.putExtra("type", type);
				intent.putExtra("name", name);
				intent.putExtra("phone", phone);
				intent.putExtra("cardID", idcardNumber);
				intent.putExtra("anchor", anchorName);
				intent.putExtra("bank", "");
				intent.putExtra("banknumber", "");
				intent.putExtra("fahao", fahao);
				intent.putExtra("xieyi", xieyi);
				intent.putExtra("xieyi_url", xieyi_url);
				intent.putExtra("zhuboxingwei", zhuboxingwei);
				intent.putExtra("zhuboxingwei_url", zhuboxingwei_url);
				intent.putExtra("idcard_img", idcardUrl);
				intent.putExtra("credential_img", credentialUrl);
				intent.putExtra("teaching_img", teachingUrl);
				intent.putExtra("famai", famai);
				// The result of this request decides in onActivityResult whether this page closes.
				startActivityForResult(intent, REQUEST_NEXT_ANCHOR);
			}
		}else{
			loadDialog.dismiss();
			doToast(fileUrl);
		}
	}

	/**
	 * When offline it only shows the network layout and returns. Otherwise it starts the loading
	 * animation and posts userid, token and type, sending empty strings when no user is logged in.
	 * The reply goes to onApplyResult.
	 */
	public void getApplyInformation() {
		networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
		networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));

		if (!RegHelper.isNetwork(this)) {
			return;
		}

		AnimationDrawable anim = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
		loadImage.setImageDrawable(anim);
		loadImage.setVisibility(View.VISIBLE);
		anim.start();

		JSONObject object = new JSONObject();
		App apps = (App) getApplication();
		UserData userData = apps.getUserData();
		try {
			object.put("userid", userData != null ? userData.getUserid() : "");
			object.put("token", userData != null ? userData.getToken() : "");
			object.put("type", type);
		} catch (Exception e) {
			e.printStackTrace();
		}

		HttpRequest.getInstance().executePost(true, "/api.php?c=My&a=applyAnchorView", object, new OnHttpResultListener() {

			@Override
			public void onHttpSuccess(int code, String message, String json) {
				onApplyResult(code, message, json);
			}

			@Override
			public void onHttpFail(int code, String message) {
				onApplyResult(code, message, null);
			}
		});
	}

	/**
	 * Always replaces banklist and inheritList with new empty lists, so a failed fetch leaves the
	 * bank picker empty instead of keeping old data.
	 */
	public void onApplyResult(int code, String message, String json) {
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);

		banklist = new ArrayList<SelectObject>();
		inheritList = new ArrayList<>();

		String phone = "";
		if (code == 0) {
			try {
				if (!TextUtils.isEmpty(json)) {
					JSONObject object = new JSONObject(json);
					phone = RegHelper.getJSONString(object, "contact_phone");
					xieyi = RegHelper.getJSONString(object, "xieyi");
					xieyi_url=RegHelper.getJSONString(object, "xieyi_url");
                    zhuboxingwei = RegHelper.getJSONString(object, "zhuboxingwei");
                    zhuboxingwei_url=RegHelper.getJSONString(object, "zhuboxingwei_url");

					// Each bank name becomes a SelectObject whose id is its position in the array.
					JSONArray banklistArray = new JSONArray(RegHelper.getJSONArrayText(object, "banklist"));
					for (int i = 0; i < banklistArray.length(); i++) {
						SelectObject bankObject = new SelectObject(i, banklistArray.getString(i));
						banklist.add(bankObject);
					}

					famai = new JSONArray(RegHelper.getJSONArrayText(object, "famai")).toString();
				}
			} catch (Exception e) {
				e.printStackTrace();
				code = -1;
				message = getResources().getString(json == null ? R.string.network_exception : R.string.json_exception);
			}
		}

		if (code == 0) {
			// setText goes through the phone watcher, which clears the field only if the new text
			// is a single character other than "1".
			phoneEdit.setText(phone);
		} else {
			// Code 2 drops the stored user and opens login; a confirmed login in onActivityResult
			// runs the fetch again.
			if (code == 2) {
				App apps = (App) getApplication();
				apps.setUserData(null);
				startActivityForResult(new Intent(this, LoginPage.class), REQUEST_LOGIN);
			}
			doToast(message);
		}
	}

	@Override
	protected void onDestroy() {
		// Deletes the camera file and each file kept for a photo slot, so none of them outlives
		// the page.
		super.onDestroy();
		if (cameraFile != null) {
			cameraFile.delete();
		}
		if (idcardFile != null) {
			idcardFile.delete();
		}
		if (otherFile != null) {
			otherFile.delete();
		}
		if (teachingFile != null) {
			teachingFile.delete();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request codes differ, so at most one of these blocks runs for any result.
		if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK && data != null && data.getBooleanExtra("login", false)) {
			getApplyInformation();
		}

		if (requestCode == REQUEST_CODE_CAMERA && resultCode == RESULT_OK) {
			// The camera wrote to cameraFile through imageUri; the file returned by
			// AppUtils.clippingPictures is what gets stored.
			File file = AppUtils.clippingPictures(this, cameraFile);
			startPhotoZoomA(file);
		}

		// The next page reports completion with "next_anchor"; its data is passed on to this
		// page's caller before closing.
		if (requestCode == REQUEST_NEXT_ANCHOR && resultCode == RESULT_OK && data != null && data.getBooleanExtra("next_anchor", false)) {
			App apps = (App) getApplication();
			apps.changedFragemtData("MainMenu", "menu_more");
			setResult(RESULT_OK, data);
			finish();
		}

		if (requestCode == REQUEST_CODE_ALBUM && resultCode == RESULT_OK) {
			File file = AppUtils.clippingPictures(this, data);
			startPhotoZoomA(file);
		}
	}

	private File cameraFile;
	private File idcardFile;
	private File otherFile;
	private File teachingFile;
	private String idcardPath;
	private String otherPath;
	private String teachingPath;

	private Uri imageUri;

	private void openCamera() {
		// The timestamp in the name gives each shot its own cache file.
		cameraFile = PictureUtil.getCacheFile(this, "output_image" + System.currentTimeMillis() + ".jpg");
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		if (Build.VERSION.SDK_INT < 24) {
			imageUri = Uri.fromFile(cameraFile);
		} else {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			imageUri = FileProvider.getUriForFile(this, "com.tellaro.buddhas.fileProvider", cameraFile);
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent, REQUEST_CODE_CAMERA);
	}

	private void openAlbum() {
		// Lets the user pick any image; the returned data intent is resolved by
		// AppUtils.clippingPictures.
		Intent intent = new Intent("android.intent.action.GET_CONTENT");
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_CODE_ALBUM);
	}

	/**
	 * Stores the picked image path for the current imageType and shows it in the matching view.
	 */
	private void startPhotoZoomA(File file) {
		// A null file, such as when the clipping step returns nothing, leaves all photo slots
		// unchanged. Types 2 and 3 share otherFile and otherPath, so the later pick replaces the
		// earlier one. imageType values outside 1 to 4 store nothing.
		if (file == null) {
			return;
		}
		try {
			LogUtils.e(TAG, "--file end:" + file.length());
			if (imageType == 1) {
				idcardFile = file;
				idcardPath = file.getAbsolutePath();
				LogUtils.e(TAG, "imageType: " + imageType + " idcardPath: " + idcardPath.length());
				TCUtils.showTopCirclepicWithUrl(this, idCardImage, idcardPath, R.drawable.buddha_apply_idcard_image, 30, GlideRoundTransformation.CornerType.ALL);
			} else if (imageType == 2) {
				otherFile = file;
				otherPath = file.getAbsolutePath();
				LogUtils.e(TAG, "imageType: " + imageType + " otherPath: " + otherPath.length());
				TCUtils.showTopCirclepicWithUrl(this, conversionImage, otherPath, R.drawable.buddha_apply_conversion_image, 30, GlideRoundTransformation.CornerType.ALL);
			} else if (imageType == 3) {
				otherFile = file;
				otherPath = file.getAbsolutePath();
				LogUtils.e(TAG, "imageType: " + imageType + " otherPath: " + otherPath.length());
				TCUtils.showTopCirclepicWithUrl(this, clericalImage, otherPath, R.drawable.buddha_apply_clerical_image, 30, GlideRoundTransformation.CornerType.ALL);
			} else if (imageType == 4) {
				teachingFile = file;
				teachingPath = file.getAbsolutePath();
				LogUtils.e(TAG, "imageType: " + imageType + " teachingPath: " + teachingPath.length());
				TCUtils.showTopCirclepicWithUrl(this, teachingImage, teachingPath, R.drawable.bg_temple_picture, 30, GlideRoundTransformation.CornerType.ALL);
			}
		} catch (ActivityNotFoundException anfe) {
			Toast.makeText(this, "Your device doesn't support the crop action!", Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds only the most recent callback, so a new permission request replaces a pending one.
	 */
	private PermissionListener mListener;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0) {
					List<String> deniedPermissionList = new ArrayList<>();
					for (int i = 0; i < grantResults.length; i++) {
						int grantResult = grantResults[i];
						String permission = permissions[i];
						if (grantResult != PackageManager.PERMISSION_GRANTED) {
							deniedPermissionList.add(permission);
						}
					}

					if (deniedPermissionList.isEmpty()) {
						if (mListener != null) {
							mListener.onGranted();
						}
					} else {
						if (mListener != null) {
							mListener.onDenied(deniedPermissionList);
						}
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Only the permissions not yet granted are requested. If every one is already granted,
	 * onGranted runs at once, with no system dialog.
	 */
	public void requestRuntimePermission(String[] permissions, PermissionListener listener) {
		mListener = listener;
		List<String> permissionList = new ArrayList<>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				permissionList.add(permission);
			}
		}
		if (!permissionList.isEmpty()) {
			ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 1);
		} else {
			mListener.onGranted();
		}
	}

	public static Uri getImageContentUri(Context context, File imageFile) {
		String filePath = imageFile.getAbsolutePath();
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{filePath}, null);
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			cursor.close();
			Uri baseUri = Uri.parse("content://media/external/images/media");
			return Uri.withAppendedPath(baseUri, "" + id);
		} else {
			if (cursor != null) {
				cursor.close();
			}
			if (imageFile.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, filePath);
				return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			} else {
				return null;
			}
		}
	}

	/**
	 * Reads the DATA column from the first matching row; returns null when the query gives no
	 * cursor or no rows.
	 */
	private String getImagePath(Uri uri, String selection) {
		String path = null;
		Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
			}
			cursor.close();
		}
		return path;
	}

	/**
	 * Media document ids have the form type:id, and the part after the colon selects the row by
	 * _ID. Download document ids must be numeric to be appended to the public downloads Uri. Plain
	 * content Uris are queried directly, file Uris return their path, and any other Uri returns
	 * null.
	 */
	private String uriToPath(Uri uri) {
		String path = null;
		if (DocumentsContract.isDocumentUri(this, uri)) {
			String documentId = DocumentsContract.getDocumentId(uri);
			if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
				String id = documentId.split(":")[1];
				String selection = MediaStore.Images.Media._ID + "=" + id;
				path = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
			} else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
				Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(documentId));
				path = getImagePath(contentUri, null);
			}
		} else if ("content".equalsIgnoreCase(uri.getScheme())) {
			path = getImagePath(uri, null);
		} else if ("file".equalsIgnoreCase(uri.getScheme())) {
			path = uri.getPath();
		}
		return path;
	}
}
