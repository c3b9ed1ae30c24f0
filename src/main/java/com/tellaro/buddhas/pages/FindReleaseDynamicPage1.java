/*
 * Lets the user write a post, attach one kind of media (a grid of photos, a single video or a
 * recorded audio clip), pick a category and publish it to the server. The grid is backed by
 * datalist, which holds the real items and, while there is room, a trailing placeholder tile.
 * Camera, album, compression and audio results come back through onActivityResult or callbacks and
 * land in that list or in the audio fields. Publishing starts in setDataCommit: a lone video or an
 * audio clip goes through txugcHelper to onPublishComplete, while photos first fetch a COS
 * signature, are uploaded by cosHelper and reported to onCosUploadResult. Both paths end in
 * setDynamicData, whose reply in onDynamicResult returns a result to the caller, deletes locally
 * created files and finishes the screen.
 */
package com.tellaro.buddhas.pages;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cjt2325.cameralibrary.util.CheckPermission;
import com.cjt2325.cameralibrary.util.FileUtil;
import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.PermissionListener;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.ImageObject;
import com.tellaro.buddhas.dialog.ImageShowDialog;
import com.tellaro.buddhas.dialog.ListDynamicDialog;
import com.tellaro.buddhas.dialog.ListDynamicsDialog;
import com.tellaro.buddhas.dialog.ListDynamicsDialog.OnSubmitListener;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.dialog.ProgressBarDialog;
import com.tellaro.buddhas.dialog.SelectObject;
import com.tellaro.buddhas.dialog.SelectPictureDialog;
import com.tellaro.buddhas.dialog.SelectPictureDialog.OnPictureListener;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tencent.logic.COSUploadHelper;
import com.tellaro.buddhas.tencent.logic.TXUGCUploadHelper;
import com.tellaro.buddhas.tools.InvalidSettingsProblem;
import com.tellaro.buddhas.tools.UploadImageObject;
import com.tellaro.buddhas.utils.PictureUtil;
import com.tellaro.buddhas.utils.QiniuCompressUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.utils.ZipUtils;
import com.tellaro.buddhas.widget.MyLinearLayout;
import com.tellaro.buddhas.widget.WrapGridView;
import com.tellaro.common.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindReleaseDynamicPage1 extends BaseActivity implements COSUploadHelper.OnCosUploadListener
		,TXUGCUploadHelper.ITXVideoPublishListener
{	
	/**
	 * Handed to contentLayout in onCreate so the custom layout can work with the enclosing scroll
	 * view.
	 */
	ScrollView mScrollView = null;
	
	MyLinearLayout contentLayout = null;
	EditText contentEdit = null;
	TextView lengthText = null;
	WrapGridView wrapGridview = null;
	
	LinearLayout menuLayout = null;
	LinearLayout picLayout = null;
	LinearLayout videoLayout = null;
	LinearLayout musicLayout = null;
	
	FrameLayout musicFrame = null;
	ImageView music_userImage = null;
	TextView music_nameText = null;
	TextView music_timeText = null;
	TextView music_playText = null;
	ImageView musicDelImage = null;
	
	FrameLayout dynamicFrame = null;	//动态类别
	TextView dynamicText = null;
	
	ImageView loadImage = null;
	LinearLayout networkLayout = null;
	TextView networkBttn = null;
	
	LoadingDialog loadDialog = null;
	SelectPictureDialog pictureDialog = null;
	ImageShowDialog imageDialog = null;
	
	ListDynamicDialog listDynamicDialog = null;
	ListDynamicsDialog listDialog = null;
	List<SelectObject> releaseTypeList = null;	//动态类别
	
	/**
	 * Grid data shared by reference with mAdapter. Items with isDefault true are real media; one
	 * isDefault false item with an empty path is the "add" tile, kept last so inserts at size()-1
	 * land before it. It is dropped once the list passes six entries and whenever a video replaces
	 * the list.
	 */
	List<ImagesObject> datalist = null;		//图片列表
	ImageAdapter mAdapter = null;
	
	COSUploadHelper cosHelper = null;
	TXUGCUploadHelper txugcHelper = null;
	ProgressBarDialog progressDialog = null;
	
	/**
	 * Rebuilt by setDataCommit from the real grid items; onCosUploadResult fills in each item's
	 * uploaded URL, and setDynamicData sends those URLs when pic_type is 0.
	 */
	List<UploadImageObject> uploadimage = null;	//上传到腾讯云的图片链接
	/**
	 * Set by the menu buttons, the share intent and the audio result. It drives setViewShowHide,
	 * the video/photo mode extras sent to the album and camera pages, and the branch taken in
	 * onPublishComplete.
	 */
	int selectType = 1;				//图片类型 1==图片  2==视频  3==音频
	/**
	 * Replaced with the real screen width in onCreate and divided by the grid's column count to
	 * give each cell a square height.
	 */
	int widthPixels = 1080;
	
	List<ImageObject> imagelist = null;

	/**
	 * Only one pending listener is kept; each requestRuntimePermission call replaces it, and
	 * onRequestPermissionsResult reads it for request code 1.
	 */
	private PermissionListener mListener;
	/**
	 * Used only by getPermissions for the camera request, so its result can be told apart from the
	 * generic request code 1.
	 */
	private final int GET_PERMISSION_REQUEST = 100; //权限申请自定义码
    /**
     * Request codes for startActivityForResult; onActivityResult matches on them, and the audio
     * code is shared by AudioPage and WavePlayActivity so both can update the audio fields.
     */
    public static final int REQUEST_AUDIO_SETTING = 5;
    public static final int REQUEST_ACTIVITY_CAMERA = 4;
    public static final int REQUEST_PHONE_IMAGE = 2;
	
	/**
	 * Set false when a submission starts and back to true when it fails or the publish reply
	 * arrives.
	 */
	boolean isUpdate = true;	//是否能点提交
	/**
	 * Debounce state for the publish button: a click runs only if it is the first or more than
	 * MIN_CLICK_DELAY_TIME ms after the previous one.
	 */
	long lastClick;
	int MIN_CLICK_DELAY_TIME = 2000;
	String name = "发布";
	/**
	 * Read from the launching intent (default 0) and sent unchanged as "category" in the publish
	 * request.
	 */
	int category = -1;
	int typid = -1;
	/**
	 * Attachment type. The video button sets it to 1 and the music button to 3. onPublishComplete
	 * reads it to send 1 or 2 for a video. setDynamicData has a parameter of the same name that
	 * hides this field.
	 */
	int pic_type = -1;	//附件类型
	/**
	 * Values 4 and 5 make the grid's video preview call setLiveVideoClose(2) on the App before
	 * opening the player.
	 */
	int startType = 0;
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		//软键盘弹出时调整布局，并默认隐藏软键盘
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
		setContentView(R.layout.find_release_dynamic_page);
		
		InvalidSettingsProblem.assistActivity(this);
		RegHelper.setStatuBarPage(this.getApplication(), findViewById(R.id.statusBarView));
		widthPixels = this.getResources().getDisplayMetrics().widthPixels;
		
		listDialog = new ListDynamicsDialog(this);
		listDynamicDialog = new ListDynamicDialog(this);
		loadDialog = new LoadingDialog(this);
		pictureDialog = new SelectPictureDialog(this);
		imageDialog = new ImageShowDialog(this);
		cosHelper = new COSUploadHelper(this, FindReleaseDynamicPage1.this);
		txugcHelper = new TXUGCUploadHelper(this);
		txugcHelper.setListener(this);
		progressDialog = new ProgressBarDialog(this);
		
		datalist = new ArrayList<ImagesObject>();
		uploadimage = new ArrayList<UploadImageObject>();
		
		imagelist = new ArrayList<ImageObject>();
		releaseTypeList = new ArrayList<SelectObject>();
		
		// getExtras() is null when the intent has no extras, so this screen must be started with
		// at least one extra; startType below uses getIntExtra and has no such requirement.
		name = this.getIntent().getExtras().getString("name", "发布");
		category = this.getIntent().getExtras().getInt("category", 0);
		// No default is given, so a missing "typid" reads as 0.
		typid = this.getIntent().getExtras().getInt("typid");
		pic_type = this.getIntent().getExtras().getInt("pic_type", 0);
		startType = this.getIntent().getIntExtra("startType", 0);
		
		ImageView appBack = (ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				FindReleaseDynamicPage1.this.finish();
			}
		});	
		TextView appTitle = (TextView)findViewById(R.id.appTitle);
		appTitle.setText("发布动态");
		TextView appRightText = (TextView)findViewById(R.id.appRightText);
		appRightText.setVisibility(View.VISIBLE);
		appRightText.setTextColor(FindReleaseDynamicPage1.this.getResources().getColor(R.color.font_high_black));
		appRightText.setText("发布");
		
		
		mScrollView = (ScrollView)findViewById(R.id.mScrollView);
		
		contentLayout = (MyLinearLayout)findViewById(R.id.contentLayout);
		contentEdit = (EditText)findViewById(R.id.contentEdit);
		contentEdit.clearFocus();
		lengthText = (TextView)findViewById(R.id.lengthText);
		wrapGridview = (WrapGridView)findViewById(R.id.wrapGridview);
		
		menuLayout = (LinearLayout)findViewById(R.id.menuLayout);
		picLayout = (LinearLayout)findViewById(R.id.picLayout);
		videoLayout = (LinearLayout)findViewById(R.id.videoLayout);
		musicLayout = (LinearLayout)findViewById(R.id.musicLayout);
		musicFrame = (FrameLayout)findViewById(R.id.musicFrame);
		music_userImage = (ImageView)findViewById(R.id.music_userImage);
		music_nameText = (TextView)findViewById(R.id.music_nameText);
		music_timeText = (TextView)findViewById(R.id.music_timeText);
		music_playText = (TextView)findViewById(R.id.music_playText);
		musicDelImage = (ImageView)findViewById(R.id.musicDelImage);
		
		dynamicFrame = (FrameLayout)findViewById(R.id.dynamicFrame);
		dynamicText = (TextView)findViewById(R.id.dynamicText);
		
		loadImage = (ImageView)findViewById(R.id.loadImage);
		networkLayout = (LinearLayout)findViewById(R.id.networkLayout);
		networkBttn = (TextView)findViewById(R.id.networkBttn);
		
        contentLayout.setParentScrollview(mScrollView);
        contentLayout.setEditeText(contentEdit);
        RegHelper.filterLength(this, contentEdit, 2000, "发布内容不能超过1000个字符", true, true, true, true);
		// Recomputes the trimmed text on every edit. It also keeps the shared content field
		// current, which the play button forwards as "audio_content".
		contentEdit.addTextChangedListener(new TextWatcher() 
		{
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) 
			{
				content = contentEdit.getText().toString().trim();
				// The counter shows the trimmed length against 1000; for example "  hi " displays
				// as 2/1000.
				lengthText.setText(content.length()+"/"+1000+"字");
			}
			
			@Override
			public void beforeTextChanged(CharSequence d, int s, int arg2, int arg3) 
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable edt) 
			{ 
			}
		});
		
		// Opens the category dialog with the current select_id marked; releaseTypeList is filled
		// by onTypeResult, so it is empty until that request succeeds.
		dynamicFrame.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				hideInputMethod();
				
				listDialog.setDataList(select_id, releaseTypeList);
				listDialog.show();
			}
		});
		
		// The chosen id is what setDynamicData sends as "type_id".
		listDialog.setOnSubmitListener(new OnSubmitListener()
		{
			@Override
			public void onSubmit(int position, SelectObject item)
			{
				select_id = item.id;
				dynamicText.setText(item.content);
			}
		});
		
		// Photo mode leaves pic_type as it was. The picker dialog's callbacks lead to
		// getPermissions (camera) or PhoneImagePage (album).
		picLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				selectType = 1;
				pictureDialog.setSelectTitle("发布图片");
				pictureDialog.setCameraText("拍摄照片");
				pictureDialog.show();
			}
		});
		
		// pic_type 1 here is what makes onPublishComplete send pic_type 1 for the uploaded video
		// instead of 2.
		videoLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				selectType = 2;
				pic_type = 1;
				pictureDialog.setSelectTitle("发布视频");
				pictureDialog.setCameraText("拍摄视频");
				pictureDialog.show();
			}
		});

		UserData userData = App.getApplication().getUserData();
		// The audio entry is offered only to users whose type is 11.
		musicLayout.setVisibility(userData.getUsertype() == 11 ? View.VISIBLE : View.GONE);
		musicLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				selectType = 3;
				pic_type = 3;
				String[] perm = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
						android.Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.RECORD_AUDIO};

				// Storage and record-audio permissions are needed first. Even when they are
				// granted, AudioPage opens only if CheckPermission reports record state 1, and its
				// result is handled under REQUEST_AUDIO_SETTING.
				requestRuntimePermission(perm, new PermissionListener() {
					@Override
					public void onGranted() {
						int state = CheckPermission.getRecordState();
						if (state == 1) {
							Intent intent = new Intent(FindReleaseDynamicPage1.this, AudioPage.class);
							startActivityForResult(intent,REQUEST_AUDIO_SETTING);
						} else {
							doToast("打开录音权限失败...");

						}
					}

					@Override
					public void onDenied(List<String> deniedPermission) {
						Toast.makeText(FindReleaseDynamicPage1.this, "请打开读写/录音权限", Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
		// Clearing audio_url is what stops setDataCommit from taking the audio branch; selectType
		// stays 3.
		musicDelImage.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				pic_url = "";
				audio_url = "";
				audio_text = "";
				audio_time = "";
				musicFrame.setVisibility(View.GONE);
				menuLayout.setVisibility(View.VISIBLE);
			}
		});
		// Sends the current clip and text to the player with the audio request code, so a
		// confirmed result there replaces the audio fields like a new recording.
		music_playText.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(FindReleaseDynamicPage1.this, WavePlayActivity.class);
				intent.putExtra("pic_url", pic_url);
				intent.putExtra("audio_url", audio_url);
				intent.putExtra("audio_text", audio_text);
				intent.putExtra("audio_time", audio_time);
				intent.putExtra("audio_content", content);
				LogUtils.e("content","contentEdit.getText()--"+content);
				startActivityForResult(intent,REQUEST_AUDIO_SETTING);
			}
		});
		
		wrapGridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// Real videos open the player. Real photos open the image viewer. The placeholder reopens
		// the picker.
		wrapGridview.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id)
			{
				ImagesObject item = datalist.get(position);
				if(item.isDefault) 
				{
					if(!TextUtils.isEmpty(item.videoPath))
					{
						App application = (App)getApplication();

						if(startType == 4||startType == 5)
						{
							application.setLiveVideoClose(2);
						}

						Intent intent = new Intent(FindReleaseDynamicPage1.this, SimpleVideoPage.class);
						intent.putExtra("video_url", item.videoPath);
						intent.putExtra("video_cover_url", item.picPath);
						startActivity(intent);
					}
					else 
					{
						// The viewer gets only the real items, and the tapped datalist position is
						// reused as its start index. That lines up because the placeholder is
						// always last: with [A, B, placeholder], tapping B (position 1) opens the
						// viewer on imagelist index 1, which is B.
						imagelist.clear();
						
						for(int i=0; i<datalist.size(); i++)
						{
							ImagesObject iteam = datalist.get(i);
							if(iteam.isDefault) imagelist.add(new ImageObject(iteam.picPath, true, false));
						}
						
						imageDialog.setDataList(imagelist, position, 1);
						imageDialog.show();
					}
				}
				else pictureDialog.show();
			}
		});
		
		pictureDialog.setOnPictureListener(new OnPictureListener()
		{
			@Override
			public void onCameraListener()
			{
				getPermissions();
			}
			
			@Override
			public void onAlbumListener()	//选择图片时图片的范围要缩小
			{
				// Album picks need read and write storage permission before PhoneImagePage opens.
				String[] perm = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE,android.Manifest.permission.READ_EXTERNAL_STORAGE};
				requestRuntimePermission(perm, new PermissionListener()
				{
					@Override
					public void onGranted()
					{
							Intent intent = new Intent(FindReleaseDynamicPage1.this, PhoneImagePage.class);
							// Caps the album pick so the list, placeholder included, reaches at
							// most seven before trimming. With the placeholder plus two photos the
							// size is 3, so 4 more may be picked; 4 + 3 = 7 > 6, so
							// onActivityResult drops the placeholder and six photos remain.
							intent.putExtra("maxSize", 7-datalist.size());
							intent.putExtra("maxSingle", false);
							// True once the list holds more than the placeholder alone, that is
							// when at least one item has already been added.
							intent.putExtra("isPic", datalist.size()>1);
							intent.putExtra("fileShowType", selectType == 2 ? 1 : 0);
							startActivityForResult(intent,REQUEST_PHONE_IMAGE);
						}
					@Override
					public void onDenied(List<String> deniedPermission) 
					{
						Toast.makeText(FindReleaseDynamicPage1.this, "请打开读写权限", Toast.LENGTH_SHORT).show();
					}
				});
				
			}
		});
		
		// The adapter gets the same list object, so the placeholder added next is visible to it
		// without another update call.
		mAdapter = new ImageAdapter(LayoutInflater.from(this), datalist);
		ImagesObject moimages = new ImagesObject("", false);
		datalist.add(moimages);
		wrapGridview.setAdapter(mAdapter);
		
		appRightText.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				hideInputMethod();

				// lastClick is updated on every tap, including ignored ones, so steady tapping
				// keeps blocking. With taps at 0, 1500 and 3000 ms, only the first runs, because
				// 3000 - 1500 = 1500 is not more than 2000.
				if(0 == lastClick || System.currentTimeMillis() - lastClick > MIN_CLICK_DELAY_TIME)
				{
					setDataCommit(contentEdit.getText().toString().trim());
				}
				lastClick = System.currentTimeMillis();
			}
		});
		
		// Retry button for the category request; networkLayout is shown only when
		// getReleaseTypeList found no network.
		networkBttn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getReleaseTypeList();
			}
		});
		
		// Order matters: the placeholder-only list first shows the media menu, then
		// getShareVideoIntent may replace the list with shared media and recompute visibility.
		setViewShowHide(datalist);
		getReleaseTypeList();
		getShareVideoIntent();	//直播分享视频
	}

	/**
	 * Audio attachment set by the REQUEST_AUDIO_SETTING result and cleared by musicDelImage. A
	 * non-empty audio_url selects the audio branch of setDataCommit; audio_text and audio_time are
	 * sent in pic_list for pic_type 3.
	 */
	String pic_url = "";	//音频头像
	String audio_url = "";	//音频地址
	String audio_text = "";	//音频名称
	String audio_time = "";//音频时长
	private void getMusicFrame()
	{
		TCUtils.showSquarepicWithUrl(this, music_userImage, pic_url, R.color.transparent);
		music_nameText.setText(audio_text);
		music_timeText.setText("时长:"+audio_time);
		LogUtils.e("AUDIO","pic_url--" + pic_url + "audio_url--" + audio_url + "audio_text--" + audio_text + "audio_time--"+audio_time);
	}
	
	/**
	 * In photo and video modes the first item decides the layout: an empty path means only the
	 * placeholder is left, so the menu shows and the grid hides. For example, [placeholder] shows
	 * the menu, and [photo, placeholder] shows the grid.
	 */
	private void setViewShowHide(List<ImagesObject> items)
	{
		if(selectType == 1)
		{
			if(items.size() <= 0)
			{
				menuLayout.setVisibility(View.VISIBLE);
				wrapGridview.setVisibility(View.GONE);
				musicFrame.setVisibility(View.GONE);
			}
			else
			{
				ImagesObject obj = items.get(0);
				menuLayout.setVisibility(TextUtils.isEmpty(obj.picPath) ? View.VISIBLE : View.GONE);
				wrapGridview.setVisibility(TextUtils.isEmpty(obj.picPath) ? View.GONE : View.VISIBLE);
				musicFrame.setVisibility(View.GONE);
			}
		}
		else if(selectType == 2)
		{
			if(items.size() <= 0)
			{
				menuLayout.setVisibility(View.VISIBLE);
				wrapGridview.setVisibility(View.GONE);
				musicFrame.setVisibility(View.GONE);
			}
			else
			{
				ImagesObject obj = items.get(0);
				menuLayout.setVisibility(TextUtils.isEmpty(obj.videoPath) ? View.VISIBLE : View.GONE);
				wrapGridview.setVisibility(TextUtils.isEmpty(obj.videoPath) ? View.GONE : View.VISIBLE);
				musicFrame.setVisibility(View.GONE);
			}
		}
		else if(selectType == 3)	//音频
		{
			// Reads musicFrame's visibility before the next line forces it visible, so the menu
			// hides only if an audio clip was already on screen.
			menuLayout.setVisibility(musicFrame.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			wrapGridview.setVisibility(View.GONE);
			musicFrame.setVisibility(View.VISIBLE);
		}
	}

	/**直播分享视频截图**/
	String liveVideoImg = "";
	/**
	 * Media handed in by the launching intent. They are remembered so deleteLocalFile never
	 * removes them even though their items are marked local.
	 */
	String liveVideoUrl = "";
	public void getShareVideoIntent()
	{
		// A shared video replaces the whole list, so no placeholder remains. A shared image alone
		// is inserted before the placeholder in photo mode.
		if(!TextUtils.isEmpty(getIntent().getStringExtra("videoPath")))
		{
			selectType = 2;
			liveVideoImg = getIntent().getStringExtra("bitmapPath");
			liveVideoUrl = getIntent().getStringExtra("videoPath");
			datalist.clear();
			ImagesObject item = new ImagesObject(liveVideoImg,liveVideoUrl,true);
			item.isLocalPath = true;
			datalist.add(item);
			mAdapter.updateImageData(datalist);
			setViewShowHide(datalist);
		}
		else
		{
			if(!TextUtils.isEmpty(getIntent().getStringExtra("bitmapPath")))
			{
				selectType = 1;
				liveVideoImg = getIntent().getStringExtra("bitmapPath");
				ImagesObject item = new ImagesObject(liveVideoImg,true);
				item.isLocalPath = true;
				datalist.add(datalist.size()-1,item);
				mAdapter.updateImageData(datalist);
				setViewShowHide(datalist);
			}
		}
	}

	/**提交动态**/
	private void setDataCommit(String contents)
	{
		// This branch needs exactly one item carrying a video path, which is what every video
		// source leaves in the list. It is uploaded as path type 2 through TXUGC, and the flow
		// continues in onPublishComplete.
		if(datalist.size() > 0 && datalist.size() <= 1 && !TextUtils.isEmpty(datalist.get(0).videoPath))
		{
			App application = (App)getApplication();
			
			if(datalist.size() >= 1)
			{
				UploadImageObject imageObject = new UploadImageObject();
				imageObject.setImagePath(datalist.get(0).picPath);
				imageObject.setVideoPath(datalist.get(0).videoPath);
				imageObject.setPathType(2);
				
				isUpdate = false;
				loadDialog.setLoadingMsg("提交中...");
				loadDialog.show();
				txugcHelper.startTXUGCUpload(application.getUserData(), imageObject);
			}
		}
		else if(!TextUtils.isEmpty(audio_url)){
			App application = (App)getApplication();

				UploadImageObject imageObject = new UploadImageObject();
				imageObject.setImagePath(pic_url);
				imageObject.setVideoPath(audio_url);
				imageObject.setPathType(5);

				isUpdate = false;
				loadDialog.setLoadingMsg("提交中...");
				loadDialog.show();
				txugcHelper.startTXUGCUpload(application.getUserData(), imageObject);

		}
		else
		{
			// Photo branch: the placeholder has isDefault false and no video path, so only real
			// items are collected. Text with no media is published directly with pic_type 0; no
			// text and no media stops at the toast.
			uploadimage.clear();
			for(int i=0; i<datalist.size(); i++)
			{
				if(datalist.get(i).isDefault)
				{
					UploadImageObject imageObject = new UploadImageObject();
					imageObject.setImagePath(datalist.get(i).picPath);
					uploadimage.add(imageObject);
				}
				else if(!TextUtils.isEmpty(datalist.get(i).videoPath))	//相册中的视频处理
				{
					UploadImageObject imageObject = new UploadImageObject();
					imageObject.setImagePath(datalist.get(i).videoPath);
					imageObject.setPathType(2);
					uploadimage.add(imageObject);
				}
			}
			
			if(TextUtils.isEmpty(contents) && uploadimage.size() <= 0) doToast("请输入动态内容");
			else
			{
				if(uploadimage.size() > 0) uploadImageData();
				else setDynamicData(false, "", "", 0);
			}
		}
	}
	
	
	/**类别**/
	String content = "";
	int select_id = -1;			//动态类别
	public void getReleaseTypeList()
	{
		// Shows the offline banner and returns early when there is no network, so no request or
		// spinner starts.
		networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
		networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
		
		if(!RegHelper.isNetwork(this)) return;
		
		// Spinner shown until onTypeResult clears it on either outcome.
		AnimationDrawable anim = (AnimationDrawable)FindReleaseDynamicPage1.this.getResources().getDrawable(R.drawable.ic_loading);
		loadImage.setImageDrawable(anim);
		loadImage.setVisibility(View.VISIBLE);
		anim.start();

		JSONObject requestData = new JSONObject();
		UserData userData = App.getApplication().getUserData();
		try
		{
			requestData.put("userid", userData == null ? "" : userData.getUserid());
			requestData.put("token", userData == null ? "" : userData.getToken());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		HttpRequest.getInstance().executePost(false, "/api.php?c=FaxianDynamic&a=getType", requestData, new OnHttpResultListener()
		{
			/** 请求成功调用方法  */
			@Override
			public void onHttpSuccess(int statusCode, String responseInfo, String responseData)
			{
				onTypeResult(statusCode, responseInfo, responseData);
			}

			/** 请求失败调用方法 */
			@Override
			public void onHttpFail(int statusCode, String message)
			{
				onTypeResult(statusCode, message, null);
			}
		});
	}
	
	/**
	 * A success code with an unparsable body becomes status -1 with a message: network_exception
	 * if the body was null, otherwise json_exception. Each parsed entry is appended to
	 * releaseTypeList without clearing it first.
	 */
	public void onTypeResult(int statusCode, String message, String response)
	{
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		
		if(statusCode == 0)
		{
			try
			{
				if (!TextUtils.isEmpty(response))
				{
					JSONObject json;
					JSONArray array = new JSONArray(response);
					
					for(int i=0; i<array.length(); i++)
					{
						json = array.getJSONObject(i);
						int id = RegHelper.getJSONInt(json, "id");	//id
						String name = RegHelper.getJSONString(json, "name");//名字
						RegHelper.getJSONString(json, "pic_url");
						select_id = id;
						releaseTypeList.add(new SelectObject(id, name));
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				statusCode = -1;
				message = getResources().getString(response == null ? R.string.network_exception : R.string.json_exception);
			}
		}
		
		// After parsing, select_id ends as the first entry's id and dynamicText shows its name. An
		// empty array leaves the label blank and select_id unchanged.
		if(statusCode == 0)
		{
			listDialog.setDataList(select_id, releaseTypeList);
			String tempcontent = "";
			for(int i=0; i<releaseTypeList.size(); i++)
			{
				SelectObject item = releaseTypeList.get(i);
				if(i == 0)
				{
					tempcontent = item.content;
					select_id = item.id;
				}
			}
			
			dynamicText.setText(tempcontent);
		}
		else
		{
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**获取腾讯云COS签名**/
	public void uploadImageData()
	{
		isUpdate = false;
		loadDialog.setLoadingMsg("提交中...");
		loadDialog.show();
		
		JSONObject requestData = new JSONObject();
		try
		{
			requestData.put("Action", "GetCOSSign");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=server&la=GetCOSSign", requestData, new OnHttpResultListener()
		{
			/** 请求成功调用方法  */
			@Override
			public void onHttpSuccess(int statusCode, String responseInfo, String responseData)
			{
				onUpdateResult(statusCode, responseInfo, responseData);
			}

			/** 请求失败调用方法 */
			@Override
			public void onHttpFail(int statusCode, String message)
			{
				onUpdateResult(statusCode, message, null);
			}
		});
	}
	
	/**
	 * The "sign" value is the token handed to cosHelper with uploadimage. On any failure the
	 * dialog is dismissed and the submit flag reset, so the user can try again.
	 */
	public void onUpdateResult(int statusCode, String message, String response)
	{
		String token = "";
		if(statusCode == 0)
		{
			try
			{
				if (!TextUtils.isEmpty(response))
				{
					JSONObject json = new JSONObject(response);
					
					token = json.getString("sign");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				statusCode = -1;
				message = getResources().getString(response == null ? R.string.network_exception : R.string.json_exception);
			}
		}
		
		if(statusCode == 0)
		{
			App application = (App)getApplication();
			cosHelper.uploadImageData(application.getUserData(), uploadimage, token);
		}
		else
		{
			loadDialog.dismiss();
			isUpdate = true;
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	/**上传图片**/
	@Override
	public void onCosUploadResult(int statusCode, String message, String imagePath)
	{
		if(statusCode == 0)
		{
			
			int path_type=0;
			
			for(UploadImageObject item : uploadimage)
			{
				if(item.getImagePath().equals(imagePath)) item.setImageUrl(message);
				if(item.getPathType()==2) path_type=1;
				if(item.getPathType()==5) path_type=3;
			}
			
			// This local flag hides the field of the same name, so success here does not change
			// the field.
			boolean isUpdate = true;
			for(UploadImageObject item : uploadimage)
			{
				if(TextUtils.isEmpty(item.getImageUrl())) isUpdate = false;
			}
			
			if(isUpdate) setDynamicData(true, "", "", path_type);
		}
		else
		{
			isUpdate = true;
			loadDialog.dismiss();
			doToast(message);
		}
	}
	
	
	/**腾讯云，上传视频**/
	@Override
	public void onPublishProgress(long uploadBytes, long totalBytes)
	{
		LogUtils.e("TXUGC", "onPublishProgress" +(int)(uploadBytes * 100 /totalBytes)+"");
	}
	
	/**完成回调**/
	@Override
	public void onPublishComplete(int statusCode, String message, String videoURL, String coverUrl)
	{
		if(statusCode == 0)
		{
			LogUtils.e("TXUGC","onPublishComplete 发布成功啦！ videoURL : " + videoURL + " coverURL : " + coverUrl);
			if(selectType==3){
				setDynamicData(true, videoURL, coverUrl,3);
			}else {
				if(pic_type==1)setDynamicData(true, videoURL, coverUrl,1);
				else setDynamicData(true, videoURL, coverUrl,2);
			}
		}
		else
		{
			isUpdate = true;
			loadDialog.dismiss();
			if(message.contains("java.net.UnknownHostException") || message.contains("java.net.ConnectException"))
			{
				LogUtils.e("TXUGC","onPublishComplete 网络连接断开，视频上传失败");
			}
			else
			{
				LogUtils.e("TXUGC","onPublishComplete "+message);
			}
			doToast(message);
		}
	}
	
	
	
	
	/**动态发布**/
	public void setDynamicData(boolean isVideo,String videourl, String imagepath,int pic_type)
	{
		if(!RegHelper.isNetwork(this))
		{
			doToast(R.string.no_network);
			isUpdate = true;
			loadDialog.dismiss();
			return;
		}
		
		if(!isVideo)
		{
			isUpdate = false;
			loadDialog.setLoadingMsg("提交中...");
			loadDialog.show();
		}

		
		String contents = contentEdit.getText().toString().trim();
		UserData userData = (((App)getApplication()).getUserData());
		
		JSONObject requestData = new JSONObject();
		JSONArray jsonarray = new JSONArray();
		// Types 1 and 2 send [url, cover]; type 3 also appends the audio name and duration.
		// Anything else sends the uploaded photo URLs in uploadimage order, which is an empty
		// array for a text-only post.
		if(pic_type==1||pic_type==2){
			jsonarray.put(videourl);
			jsonarray.put(imagepath);
		}else if(pic_type==3){
			jsonarray.put(videourl);
			jsonarray.put(imagepath);
			jsonarray.put(audio_text);
			jsonarray.put(audio_time);
		}else {
			for(int i=0; i<uploadimage.size(); i++)
			{
				jsonarray.put(uploadimage.get(i).getImageUrl());
			}
		}
		try
		{
			requestData.put("userid", userData == null ? "" : userData.getUserid());
			requestData.put("token", userData == null ? "" : userData.getToken());
			requestData.put("pic_list", jsonarray);
			requestData.put("content", contents);
			requestData.put("type_id", select_id);
			requestData.put("category", category);
			requestData.put("pic_type", pic_type);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		LogUtils.e("----ASD", requestData.toString());
		
		HttpRequest.getInstance().executePost(false, "/api.php?c=FaxianDynamic&a=releaseDynamic", requestData, new OnHttpResultListener()
		{
			/** 请求成功调用方法  */
			@Override
			public void onHttpSuccess(int statusCode, String responseInfo, String responseData)
			{
				onDynamicResult(statusCode, responseInfo, responseData,pic_type);
			}

			/** 请求失败调用方法 */
			@Override
			public void onHttpFail(int statusCode, String message)
			{
				onDynamicResult(statusCode, message, null,pic_type);
			}
		});
	}
	
	/**
	 * Success hands back find_release, dynamic_id and type 20 for a photo or text post (pic_type
	 * 0) or 19 for media, flags the App that a new post exists, removes local files and finishes.
	 * Status 2 clears the stored user and opens LoginPage; the message is shown in every failure
	 * case.
	 */
	public void onDynamicResult(int statusCode, String message, String response,int pic_type)
	{
		loadDialog.dismiss();
		isUpdate = true;

		String dynamicid = "";
		if(statusCode == 0)
		{
			try
			{
				if (!TextUtils.isEmpty(response))
				{
					JSONObject json = new JSONObject(response);
					dynamicid = RegHelper.getJSONString(json, "dynamic_id");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				message = getResources().getString(response == null ? R.string.network_exception : R.string.json_exception);
				statusCode = -1;
			}
		}
		
		if(statusCode == 0)
		{
			doToast(message);
			Intent intent = new Intent();
			intent.putExtra("find_release", true);
			intent.putExtra("dynamic_id", dynamicid);
			intent.putExtra("type",pic_type == 0 ? 20 : 19);
			FindReleaseDynamicPage1.this.setResult(RESULT_OK, intent);
			((App)getApplication()).setNewDynamicData();	//有动态发布
			deleteLocalFile();
			finish();
		}
		else
		{
			if(statusCode == 2)
			{//清除用户数据，跳转登录界面
				((App)getApplication()).setUserData(null);
				Intent intent =new Intent(this,LoginPage.class);
				startActivity(intent);
			}
			doToast(message);
		}
	}

	/**删除本地生成的文件**/
	public void deleteLocalFile()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				for (ImagesObject item:datalist)
				{
					if(item.isLocalPath)
					{
						if(!item.picPath.equals(liveVideoImg))
						{
							FileUtil.deleteFile(item.picPath);
						}

						if(!TextUtils.isEmpty(item.videoPath) && !item.videoPath.equals(liveVideoUrl))
						{
							FileUtil.deleteFile(item.videoPath);
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Deleting a photo removes only that item, while deleting a video clears the list. The
	 * placeholder is re-added when fewer than six items remain and all are real. For example, six
	 * photos minus one gives five real items, so the placeholder returns (six entries); deleting a
	 * video leaves an empty list, so the placeholder alone brings the menu back.
	 */
	private void setSelectDelImage(ImagesObject images)
	{
		LogUtils.e("dd","--dd:"+datalist.size());
		if(TextUtils.isEmpty(images.videoPath)) datalist.remove(images);
		else datalist.clear();
		LogUtils.e("dd","--dd:"+datalist.size());

		boolean isDefault = true;
		for(ImagesObject m:datalist)
		{
			LogUtils.e("dd","--dd:"+m.videoPath+":"+m.isDefault);
			
			if(!m.isDefault) isDefault = false;
		}
		
		if(datalist.size() < 6 && isDefault)
		{
			LogUtils.e("dd","--dd:"+"(datalist.size() < 6 && isDefault)");
			ImagesObject moimages = new ImagesObject("", false);
			datalist.add(moimages);
		}
		
		setViewShowHide(datalist);
	 	mAdapter.updateImageData(datalist);
	}
	/**
	 * isDefault true marks real media and false marks the "add" tile. The two-argument form leaves
	 * videoPath null, which the TextUtils.isEmpty checks treat as "not a video".
	 */
	class ImagesObject
	{
		String picPath;
		String videoPath;	//附件路径
		int pathType;		//附件类型（1=图片，2=视频）
		boolean isDefault;	//是否是具体的图片
		boolean isLocalPath;//是否是本地路径
		public ImagesObject(String path, boolean isDefault)
		{
			this.picPath = path;
			this.isDefault = isDefault;
			pathType = 1;
			isLocalPath = false;
		}
		
		
		public ImagesObject(String image, String video, boolean isDefault)
		{
			this.picPath = image;
			this.videoPath = video;
			this.isDefault = isDefault;
			pathType = 2;
			isLocalPath = false;
		}
	}

	/**
	 * getItem and getItemId return placeholders; clicks read datalist directly by position
	 * instead.
	 */
	class ImageAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		List<ImagesObject> imagelist = null;
		public class ViewHolder
		{
			public ImageView selectImage;
			public ImageView defaultImage;
			public ImageView delImage;
			public ImageView videoIcon;
		}
		
		public ImageAdapter(LayoutInflater inflater,List<ImagesObject> datalist)
		{
			this.mInflater = inflater;
			this.imagelist = datalist;
		}
		
		public void updateImageData(List<ImagesObject> imagelist)
		{
			this.imagelist = imagelist;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount()
		{
			return imagelist.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewholder;
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.item_find_release_img, null);
				viewholder = new ViewHolder();
				viewholder.selectImage = (ImageView) convertView.findViewById(R.id.selectImage);
				viewholder.defaultImage = (ImageView) convertView.findViewById(R.id.defaultImage);
				viewholder.delImage = (ImageView) convertView.findViewById(R.id.delImage);
				viewholder.videoIcon = (ImageView) convertView.findViewById(R.id.videoIcon);
				// Cell height is the screen width split by the column count; with 1080 px and 3
				// columns each row is 360 px tall.
				convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, widthPixels/wrapGridview.getNumColumns()));
				convertView.setTag(viewholder);
			} 
			else
			{
				viewholder = (ViewHolder) convertView.getTag();
			}
			
			final ImagesObject item = imagelist.get(position);
			// Real items show their image and delete button, the placeholder shows the default
			// "add" image, and the play badge marks real items that carry a video path.
			viewholder.delImage.setVisibility(item.isDefault ? View.VISIBLE : View.GONE);
			viewholder.selectImage.setVisibility(item.isDefault ? View.VISIBLE : View.GONE);
			viewholder.defaultImage.setVisibility(item.isDefault ? View.GONE : View.VISIBLE);
			viewholder.videoIcon.setVisibility((item.isDefault && !TextUtils.isEmpty(item.videoPath)) ? View.VISIBLE : View.GONE);
			
			TCUtils.showSquarepicWithUrl(FindReleaseDynamicPage1.this, viewholder.selectImage, item.picPath, R.drawable.tencent_video_base_picture);
			// Rebound on every call because recycled cells may now show a different item.
			viewholder.delImage.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					setSelectDelImage(item);
				}
			});

			return convertView;
		}
	}

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Deletes locally generated media when the screen closes, whether or not anything was
        // published.
        deleteLocalFile();
    }

    private void openCameraActivity(){
        Intent intent = new Intent(FindReleaseDynamicPage1.this, CameraActivity.class);
        // Tells the camera page whether media already exists, and uses status 1 to ask for video
        // capture in video mode.
        intent.putExtra("isPic", datalist.size()>1);
        intent.putExtra("status",selectType==2?1:0);
        startActivityForResult(intent,REQUEST_ACTIVITY_CAMERA);
    }

	private void getPermissions() {
		// Before API 23 permissions are granted at install time, so the camera opens directly;
		// otherwise missing permissions are requested under GET_PERMISSION_REQUEST.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			//检查是否有这三个权限，有的话直接跳转录像界面，没有的话就去获取权限
			if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
					(ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)  &&
					(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)){

                openCameraActivity();
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, GET_PERMISSION_REQUEST);
			}
		} else {
            openCameraActivity();
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Album result: a video (fileType 2) goes through compressVideo before it enters the list.
        // Photos are converted with PictureUtil.bitmapToString and inserted before the
        // placeholder, leaving isLocalPath false so deleteLocalFile skips them.
        if(requestCode==REQUEST_PHONE_IMAGE&&resultCode==RESULT_OK){
            int fileType = data.getIntExtra("fileType",1);
            if(fileType == 2){
                compressVideo(data.getStringExtra("videoUrl"));
            }else {
                List<String> imagePathList = data.getStringArrayListExtra("imagelist");
                for (int i = 0; i < imagePathList.size(); i++) {
                    String rotatedir = imagePathList.get(i);
                    String tempImagePath = PictureUtil.bitmapToString(rotatedir);
                    datalist.add(datalist.size() - 1, new ImagesObject(tempImagePath, true));
                }
                // Past six entries the list is full, so the placeholder is removed; scanning
                // backwards keeps the remaining indexes valid while removing.
                if (datalist.size()>6) {
                    //倒序删除添加项，避免遍历时修改列表
                    for (int j = datalist.size() - 1; j >= 0; j--) {
                        if (!datalist.get(j).isDefault) {
                            datalist.remove(j);
                        }
                    }
                }
                mAdapter.updateImageData(datalist);
                setViewShowHide(datalist);
            }
        }
        // Camera result: a video replaces the list with one local item and a generated thumbnail,
        // while a photo is inserted before the placeholder and marked local so it is deleted
        // later.
        if(requestCode==REQUEST_ACTIVITY_CAMERA&&resultCode==RESULT_OK){
            int fileType = data.getIntExtra("fileType",1);
            if(fileType == 2){
                String tempImagePath = data.getStringExtra("filePath");
                datalist.clear();
                ImagesObject item = new ImagesObject(PictureUtil.getVideoThumbnail(this,tempImagePath),tempImagePath,true);
                item.isLocalPath = true;
                datalist.add(item);
                mAdapter.updateImageData(datalist);
                setViewShowHide(datalist);
            }else {
                String tempImagePath = data.getStringExtra("filePath");
                ImagesObject item = new ImagesObject(tempImagePath,true);
                item.isLocalPath = true;
                datalist.add(datalist.size()-1,item);
                if (datalist.size()>6) {
                    //倒序删除添加项，避免遍历时修改列表
                    for (int j = datalist.size() - 1; j >= 0; j--) {
                        if (!datalist.get(j).isDefault) {
                            datalist.remove(j);
                        }
                    }
                }
                mAdapter.updateImageData(datalist);
                setViewShowHide(datalist);
                LogUtils.e("datalist","---"+datalist.size());
            }
        }
        // Only a result flagged audio_setting replaces the audio fields and switches the screen to
        // the audio card; a result without that flag leaves everything as it was.
        if(requestCode==REQUEST_AUDIO_SETTING && resultCode==RESULT_OK) {//音频操作
            if (data != null && data.getBooleanExtra("audio_setting",false)) {
                    pic_url = data.getExtras().getString("pic_url");
                    audio_url = data.getExtras().getString("audio_url");
                    audio_text = data.getExtras().getString("audio_text");
                    audio_time = data.getExtras().getString("audio_time");
                    selectType = 3;
                    wrapGridview.setVisibility(View.GONE);
                    musicFrame.setVisibility(View.VISIBLE);
                    menuLayout.setVisibility(View.GONE);
                    TCUtils.showSquarepicWithUrl(this, music_userImage, pic_url, R.drawable.tencent_video_base_picture);
                    music_nameText.setText(audio_text);
                    music_timeText.setText("时长:"+audio_time);
                    LogUtils.e("AUDIO","pic_url--" + pic_url + "audio_url--" + audio_url + "audio_text--" + audio_text + "audio_time--"+audio_time);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == GET_PERMISSION_REQUEST) {
            if (grantResults.length >= 1) {
                // The grant indexes follow the order of the array requested in getPermissions:
                // write storage, record audio, camera. The camera opens only if all three are
                // granted.
                int writeResult = grantResults[0];
                boolean writeGranted = writeResult == PackageManager.PERMISSION_GRANTED;//读写内存权限
                int recordPermissionResult = grantResults[1];
                boolean recordPermissionGranted = recordPermissionResult == PackageManager.PERMISSION_GRANTED;//录音权限
                int cameraPermissionResult = grantResults[2];
                boolean cameraPermissionGranted = cameraPermissionResult == PackageManager.PERMISSION_GRANTED;//照相权限
                if (!writeGranted || !cameraPermissionGranted || !recordPermissionGranted) {
                    Toast.makeText(this, "请到设置-权限管理中开启", Toast.LENGTH_SHORT).show();
                } else {
                    openCameraActivity();
                }
            }
        } else if (requestCode == 1 && mListener != null && grantResults.length > 0) {
            List<String> deniedList = new ArrayList<>();
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) deniedList.add(permissions[i]);
            }
            if (deniedList.isEmpty()) mListener.onGranted();
            else mListener.onDenied(deniedList);
        }
    }

	//进行运行时权限处理
	public void requestRuntimePermission(String[] permissions, PermissionListener listener)
	{
		mListener = listener;
		List<String> permissionList = new ArrayList<>();
		for(String permission : permissions)
		{
			if(ContextCompat.checkSelfPermission(this,permission) != PackageManager.PERMISSION_GRANTED)
			{
				permissionList.add(permission);
			}
		}
		if(!permissionList.isEmpty())
		{//有未授予的权限，发起申请
			ActivityCompat.requestPermissions(this,permissionList.toArray(new String[permissionList.size()]), 1);
		}
		else
		{
			mListener.onGranted();
		}
	}



	public void compressVideo(String videoPath) {
		File fileDir = new File(videoPath);
		if (fileDir.exists()){
			double size = ZipUtils.getFileOrFilesSize(videoPath, 3);
			// Rejects files whose measured size exceeds 500 before any compression starts.
			if (size>500){
				doToast("文件过大，请重新选择");
			}else {
				progressDialog.show();
				LogUtils.e("dd","--onStart: "+ " 开始时间-->压缩前大小 = "+ getFileSize(videoPath));
				// Progress and completion are posted with runOnUiThread so the dialog and grid are
				// changed on the main thread. A finished file replaces the list as a local video;
				// a failure only closes the dialog and leaves the list unchanged.
				QiniuCompressUtils.compressVideo(this, videoPath, new QiniuCompressUtils.CompressListener()
				{
					@Override
					public void onCompressFinish(String outDirPath)
					{
						LogUtils.e("dd","--onCompressFinish: "+ " 结束时间-->压缩后大小 = "+ getFileSize(outDirPath));
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								progressDialog.dismiss();
								datalist.clear();
								ImagesObject item = new ImagesObject(PictureUtil.getVideoThumbnail(FindReleaseDynamicPage1.this,outDirPath),outDirPath,true);
								item.isLocalPath = true;
								datalist.add(item);
								mAdapter.updateImageData(datalist);
								setViewShowHide(datalist);
							}
						});
					}

					@Override
					public void onCompressProgress(final int progress)
					{
						LogUtils.e("dd","--onCompressProgress:"+progress);
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								progressDialog.setLoadingMsg(progress);
							}
						});
					}

					@Override
					public void onCompressFail(String reason)
					{
						LogUtils.e("dd","--onCompressFail:"+reason);
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								progressDialog.dismiss();
							}
						});
					}
				});
			}
		}else {
			doToast("目标文件损坏或不存在...");
		}
	}

	/**
	 * Reports size in megabytes as a float, for example 5242880 bytes gives "5.0MB"; a missing
	 * file gives "0 MB".
	 */
	private String getFileSize(String path){
		File file=new File(path);
		if(!file.exists()) return "0 MB";
		return (float)file.length()/1024/1024+"MB";
	}

	/**
	 * Turns milliseconds into minutes:seconds with two-digit padding. For 65000, second is 65 and
	 * the minute is "1", padded to "01"; 65 % 60 = 5 gives ":5", padded to ":05", so the result is
	 * "01:05". Minutes above 99 keep all their digits.
	 */
	public String formatTime(int time)
	{
		int second = time/1000;
		StringBuilder minute = new StringBuilder();
		minute.append(second/60);
		StringBuilder sb = new StringBuilder();
		sb.append(":");
		if(minute.length() < 2)
		{
			minute.insert(0, "0");
		}
		second %= 60;
		sb.append(second);
		if(sb.length() < 3){
			sb.insert(1, "0");
		}
		return minute + sb.toString();
	}

	class ListAdapter extends BaseAdapter
	{
		LayoutInflater inflater = null;
		List<SelectObject> datalist = null;
		
		public ListAdapter(LayoutInflater inflater, List<SelectObject> datalist)
		{
			this.inflater = inflater;
			this.datalist = datalist;
		}
		
		public void updateList(List<SelectObject> datalist)
		{
			this.datalist = datalist;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount()
		{
			return datalist.size();
		}

		@Override
		public Object getItem(int arg0)
		{
			return null;
		}

		@Override
		public long getItemId(int arg0)
		{
			return 0;
		}

		/**
		 * Rows show each category's text with its selected state; tapping a row calls setOnclick
		 * with that category.
		 */
		@Override
		public View getView(int index, View convertView, ViewGroup arg2)
		{
			if(convertView == null) convertView = inflater.inflate(R.layout.item_dialog_listbank, null);
			
			TextView itemText = (TextView)convertView.findViewById(R.id.itemText);
			
			final SelectObject item = datalist.get(index);
			itemText.setText(item.content);
			itemText.setSelected(item.isSelect);
			convertView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					setOnclick(item);
				}
			});
			
			return convertView;
		}
	}
	
	/**
	 * Passes the tapped category's id to the dialog as the selected one, together with the full
	 * category list.
	 */
	private void setOnclick(SelectObject item)
	{
		listDialog.setDataList(item.id, releaseTypeList);
	}
}
