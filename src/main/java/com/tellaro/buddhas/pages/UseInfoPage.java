/*
 * Shows the signed-in user's profile and lets each field be edited, either in place or on a
 * separate page. onCreate builds the dialogs and upload helper, initView binds the rows and shows
 * one of two row sets by user type, and getUseInfoData fetches the profile that onGetResult writes
 * into the labels. Picker dialogs send a single field to the server through setUserInfo, while
 * editor pages return to onActivityResult, which reloads the whole profile. A new avatar passes
 * through a permission check, the camera or album, a crop into cacheFile, a signature request, the
 * upload helper and finally setUserInfo type 0. The steps share cacheFile, the uploadimage list,
 * the polling counter index, province and city, and the raw famai string.
 */
package com.tellaro.buddhas.pages;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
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
import com.tellaro.buddhas.dialog.CurrencyDialog;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.dialog.SelectCityDialog;
import com.tellaro.buddhas.dialog.SelectEducationDialog;
import com.tellaro.buddhas.dialog.SelectPictureDialog;
import com.tellaro.buddhas.dialog.SelectSexDialog;
import com.tellaro.buddhas.dialog.TimerPickerDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tencent.logic.COSUploadHelper;
import com.tellaro.buddhas.tencent.logic.TCUserInfoMgr;
import com.tellaro.buddhas.tools.UploadImageObject;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.PictureUtil;
import com.tellaro.buddhas.utils.RegHelper;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is itself the click listener for every row and the upload listener for cosHelper,
 * so all row taps and upload results come back to this one instance.
 */
public class UseInfoPage extends BaseActivity implements COSUploadHelper.OnCosUploadListener,View.OnClickListener {

    ImageView headImage=null;
    TextView nicknameEdit=null;
    TextView numberText=null;
    TextView autographEdit=null; //题签

    FrameLayout nickFrame=null;
    FrameLayout inheritFrame=null;
    TextView inheritText=null;
    FrameLayout autographFrame=null;

	private static final int REQUEST_LOGIN = 1;
    private static final int REQUEST_NICK = 2;
    private static final int REQUEST_AUTOGRAPH = 3;
	private static final int REQUEST_BRIEF = 4;
	private static final int REQUEST_AUTHENTICATION = 5;
    private static final int REQUEST_INHERIT = 6;
	/**
	 * Has the value 5, the same as REQUEST_AUTHENTICATION. Every generic text editor and the
	 * real-name page are started with this code, so onActivityResult tells their results apart
	 * only by the boolean extra they return ("autograph" or "authentication").
	 */
	private static final int PERSIONALNATO=5;

    ImageView loadImage=null;
    LinearLayout networkLayout=null;
    TextView networkBttn=null;

    LoadingDialog loadDialog=null;
    TimerPickerDialog timerPickerDialog=null;
    TimerPickerDialog birthDayDialog=null;
    SelectCityDialog cityDialog=null;
    SelectSexDialog selectSexDialog=null;
    SelectEducationDialog selectEducationDialog=null;
    SelectEducationDialog selectProfessionDialog = null;

    SelectPictureDialog pictureDialog=null;
	CurrencyDialog currencyDialog=null;
    COSUploadHelper cosHelper=null;
    /**
     * Holds the image being uploaded. It is cleared and refilled with one entry before each
     * upload, and onCosUploadResult finds that entry by its local path.
     */
    List<UploadImageObject> uploadimage=null;

    public static final int REQUEST_CODE_CAMERA = 17;
    public static final int REQUEST_CODE_ALBUM = 18;
    /**
     * Passed to AppUtils.clippingPictures as the request code for the crop step.
     */
    public static final int REQUEST_CODE_CROP = 19;
    private Uri imageUri;
    /**
     * The full-size camera photo, named by the capture time. It is deleted before the next capture
     * and in onDestroy.
     */
    private File cameraFile;
    /**
     * The crop output, always named "crop_image.jpg". The upload reads it once it holds more than
     * 10 bytes.
     */
    private File cacheFile;
    /**
     * Only one pending permission listener is kept. A new requestRuntimePermission call replaces
     * it before the earlier result arrives.
     */
    private PermissionListener mListener;

    View vRealName = null;
    View vUserSex = null;
    View vUserEducation = null;
    View vUserProfession = null;
    View vUserBirthday = null;
    View vUserLocation = null;
    View vConversionDay = null;
    View vPersonalNote = null;

    TextView txtRealName = null;
    TextView txtUserSex = null;
    TextView txtUserEducation = null;
    TextView txtUserProfession = null;
    TextView txtUserBirthday = null;
    TextView txtUserLocation = null;
    TextView txtConversionDay = null;
    TextView txtPersonalNote = null;
    View fahaoFrame = null;
    TextView fahaoEdit = null; //法号
    View wishFrame = null; //利生弘愿
    TextView wishEdit = null;
    View vYiZhi = null; //依止法师
    TextView txtYiZhi = null;
    View vAnchorTemple = null; //主播道场
    TextView txtAnchorTemple = null;
    View vAnchorDuties = null; //主播职务
    TextView txtAnchorDuties = null;
    View vAnchorHobby = null; //主播兴趣爱好
    TextView txtAnchorHobby = null;
    View vAchorReason = null; //直播出家因缘
    TextView txtAchorReason = null;
    View vAnchorExperience = null; //主播弘法经历
    TextView txtAnchorExperience = null;
    String item_info;
    /**
     * The raw province and city from the last load or city pick. They are kept apart from the
     * shown label so the city dialog can be preselected with them.
     */
    String province="";//省
    String city="";//市
    /**
     * Counts polling attempts while the handler waits for the cropped file.
     */
    int index=0;
    /**
     * Message 10101 polls once a second for the cropped file. onActivityResult resets index to 0
     * and sends the first message after 1 s. Ticks one to fifteen raise index to 1..15 and check
     * the file, rescheduling while it is missing. The sixteenth tick finds index at 15 and reports
     * failure, roughly 16 s after the crop returned.
     */
    Handler handler =new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 10101) {
                if (index < 15) {
                    index++;
                    // A file that exists but holds 10 bytes or fewer is treated as still being
                    // written, so polling goes on.
                    if (cacheFile != null && cacheFile.exists() && cacheFile.length() > 10) {
                        uploadimage.clear();
                        UploadImageObject image = new UploadImageObject();
                        image.setImagePath(cacheFile.getPath());
                        image.setPathType(4);
                        uploadimage.add(image);
                        uploadImageData();
                    } else {
                        handler.sendEmptyMessageDelayed(10101, 1000);
                    }
                }else {
                    // The dialog was shown with the waiting message before polling began, so it
                    // must be closed here on timeout.
                    loadDialog.dismiss();
                    doToast("等待图片生成中失败，请重试..");
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The dialogs, cosHelper and uploadimage are created before initView and getUseInfoData,
        // because the picture listener and the network callbacks use them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.use_info_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        loadDialog=new LoadingDialog(this);

        pictureDialog=new SelectPictureDialog(this);
		currencyDialog=new CurrencyDialog(this);

        cosHelper=new COSUploadHelper(this,this);
        uploadimage=new ArrayList<UploadImageObject>();

        TextView appTitle=(TextView)findViewById(R.id.appTitle);
        // Title "个人资料" means personal profile.
        appTitle.setText("个人资料");

        initView();
        getUseInfoData();
    }

    /**
     * Binds every view and attaches this activity as their click listener. It fills the nickname
     * and avatar from TCUserInfoMgr's cached values so the header shows something before the
     * server replies. It then shows the row set that matches the user type and wires the camera
     * and album choices to permission requests.
     */
    public void initView(){
        App app=(App)getApplication();
        UserData user=app.getUserData();

        ImageView appBack=(ImageView)findViewById(R.id.appBack);
        FrameLayout headFrame=(FrameLayout)findViewById(R.id.headFrame);

        headImage=(ImageView)findViewById(R.id.headImage);
        nicknameEdit=(TextView)findViewById(R.id.nicknameEdit);
        numberText=(TextView)findViewById(R.id.numberText);
        autographEdit=(TextView)findViewById(R.id.autographEdit);  //题签

        nickFrame=(FrameLayout)findViewById(R.id.nickFrame);
        inheritFrame=(FrameLayout)findViewById(R.id.inheritFrame);   //修习法门
        inheritText=(TextView)findViewById(R.id.inheritText);
        autographFrame=(FrameLayout)findViewById(R.id.autographFrame);
        fahaoEdit = findViewById(R.id.fahaoEdit);
        wishEdit = findViewById(R.id.wishEdit);
        txtYiZhi = findViewById(R.id.txtYiZhi);
        txtAnchorTemple = findViewById(R.id.txtAnchorTemple);
        txtAnchorDuties = findViewById(R.id.txtAnchorDuties);
        txtAnchorHobby = findViewById(R.id.txtAnchorHobby);
        txtAchorReason = findViewById(R.id.txtAchorReason);
        txtAnchorExperience = findViewById(R.id.txtAnchorExperience);
        loadImage=(ImageView)findViewById(R.id.loadImage);
        networkLayout=(LinearLayout)findViewById(R.id.networkLayout);
        networkBttn=(TextView)findViewById(R.id.networkBttn);

        vRealName = findViewById(R.id.vRealName);
        vUserSex = findViewById(R.id.vUserSex);
        vUserEducation = findViewById(R.id.vUserEducation);
        vUserProfession = findViewById(R.id.vUserProfession);
        vUserBirthday = findViewById(R.id.vUserBirthday);
        vUserLocation = findViewById(R.id.vUserLocation);
        vConversionDay = findViewById(R.id.vConversionDay);
        vPersonalNote = findViewById(R.id.vPersonalNote);
        fahaoFrame = findViewById(R.id.fahaoFrame);
        wishFrame = findViewById(R.id.wishFrame);
        vYiZhi = findViewById(R.id.vYiZhi);
        vAnchorTemple = findViewById(R.id.vAnchorTemple);
        vAnchorDuties = findViewById(R.id.vAnchorDuties);
        vAnchorHobby = findViewById(R.id.vAnchorHobby);
        vAchorReason = findViewById(R.id.vAchorReason);
        vAnchorExperience = findViewById(R.id.vAnchorExperience);

        txtRealName = findViewById(R.id.txtRealName);
        txtUserSex = findViewById(R.id.txtUserSex);
        txtUserEducation = findViewById(R.id.txtUserEducation);
        txtUserProfession = findViewById(R.id.txtUserProfession);
        txtUserBirthday = findViewById(R.id.txtUserBirthday);
        txtUserLocation = findViewById(R.id.txtUserLocation);
        txtConversionDay = findViewById(R.id.txtConversionDay);
        txtPersonalNote = findViewById(R.id.txtPersonalNote);

        //点击事件
        vRealName.setOnClickListener(this);
        vUserSex.setOnClickListener(this);
        vUserEducation.setOnClickListener(this);
        vUserProfession.setOnClickListener(this);
        vUserBirthday.setOnClickListener(this);
        vUserLocation.setOnClickListener(this);
        vConversionDay.setOnClickListener(this);
        vPersonalNote.setOnClickListener(this);
        wishFrame.setOnClickListener(this);
        vYiZhi.setOnClickListener(this);
        vAnchorTemple.setOnClickListener(this);
        vAnchorDuties.setOnClickListener(this);
        vAnchorHobby.setOnClickListener(this);
        vAchorReason.setOnClickListener(this);
        vAnchorExperience.setOnClickListener(this);

        //添加点击事件
        appBack.setOnClickListener(this);
        headFrame.setOnClickListener(this);
        inheritFrame.setOnClickListener(this);
        nickFrame.setOnClickListener(this);
        autographFrame.setOnClickListener(this);
        networkBttn.setOnClickListener(this);

        //添加 数据
		TCUtils.showCirclepicWithUrl(this,headImage, TCUserInfoMgr.getInstance().getHeadPic(), R.drawable.head_photo_default);
        nicknameEdit.setText(TCUserInfoMgr.getInstance().getNickname());

		// Uses an empty text when there is no user, because the next branch sends that case to the
		// login page.
		autographEdit.setText( user==null ?"":user.getUseridiograph());
        // Returning here skips the row visibility setup and the picture listener. onCreate still
        // goes on to call getUseInfoData.
        if (user == null) {
            startActivity(new Intent(this, LoginPage.class));
            finish();
            return;
        }

        // Usertype 11 (主播, anchor) shows the monastic and anchor rows and hides the lay-profile
        // rows. Every other type gets the opposite set. vUserEducation is not set in either
        // branch, so it keeps its layout visibility.
        if (user.getUsertype() == 11) {
            //主播
            nickFrame.setVisibility(View.GONE);
            autographFrame.setVisibility(View.GONE);
            vRealName.setVisibility(View.GONE);
            vUserSex.setVisibility(View.GONE);
            vUserProfession.setVisibility(View.GONE);
            vUserBirthday.setVisibility(View.GONE);
            vUserLocation.setVisibility(View.GONE);
            vConversionDay.setVisibility(View.GONE);
            vPersonalNote.setVisibility(View.GONE);
            //
            fahaoFrame.setVisibility(View.VISIBLE);
            inheritFrame.setVisibility(View.VISIBLE);
            wishFrame.setVisibility(View.VISIBLE);
            vYiZhi.setVisibility(View.VISIBLE);
            vAnchorTemple.setVisibility(View.VISIBLE);
            vAnchorDuties.setVisibility(View.VISIBLE);
            vAnchorHobby.setVisibility(View.VISIBLE);
            vAchorReason.setVisibility(View.VISIBLE);
            vAnchorExperience.setVisibility(View.VISIBLE);
        } else {
            /** 普通用户  */
            nickFrame.setVisibility(View.VISIBLE);
            autographFrame.setVisibility(View.VISIBLE);
            vRealName.setVisibility(View.VISIBLE);
            vUserSex.setVisibility(View.VISIBLE);
            vUserProfession.setVisibility(View.VISIBLE);
            vUserBirthday.setVisibility(View.VISIBLE);
            vUserLocation.setVisibility(View.VISIBLE);
            vConversionDay.setVisibility(View.VISIBLE);
            vPersonalNote.setVisibility(View.VISIBLE);
            //
            fahaoFrame.setVisibility(View.GONE);
            inheritFrame.setVisibility(View.GONE);
            wishFrame.setVisibility(View.GONE);
            vYiZhi.setVisibility(View.GONE);
            vAnchorTemple.setVisibility(View.GONE);
            vAnchorDuties.setVisibility(View.GONE);
            vAnchorHobby.setVisibility(View.GONE);
            vAchorReason.setVisibility(View.GONE);
            vAnchorExperience.setVisibility(View.GONE);
        }

        // The camera needs CAMERA plus both storage permissions, while the album needs only
        // storage. Each path opens its picker only after onGranted.
        pictureDialog.setOnPictureListener(new SelectPictureDialog.OnPictureListener() {
            @SuppressLint("MissingPermission")
            @Override
            public void onCameraListener() {
                String[] permissions={Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                requestRuntimePermission(permissions,new PermissionListener() {
                    @Override
                    public void onGranted() {
                        openCamera();
                    }
                    @Override
                    public void onDenied(List<String> deniedPermission) {
                        // When CAMERA is among the denied permissions, the toast names the camera.
                        // Otherwise it asks for read/write access.
                        boolean camera=false;
                        for(String permission:deniedPermission){
                            if(permission.equals(Manifest.permission.CAMERA)){
                                camera=true;
                            }
                        }
                        doToast(camera?"无法打开摄像头，需要摄像头权限":"请打开读写权限");
                    }
                });
            }

            @Override
            public void onAlbumListener() {
                String[] permissions={Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE};
                requestRuntimePermission(permissions,new PermissionListener() {
                    @Override
                    public void onGranted() {
                        openAlbum();
                    }
                    @Override
                    public void onDenied(List<String> deniedPermission) {
                        doToast("请打开读写权限");
                    }
                });
            }
        });
    }

    /**
     * Each row either opens a picker dialog that saves its field directly through setUserInfo, or
     * starts an editor page whose result makes onActivityResult reload the profile.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.appBack:
                finish();
                break;
            case R.id.headFrame:
                // Logs the analytics event "personal_data_head" through AppUtils before showing
                // the avatar picker.
                AppUtils.onUmengEvent(this,"personal_data_head");
                //头像设置
                pictureDialog.setSelectTitle("更换头像");
                pictureDialog.show();
                break;
            case R.id.networkBttn:
                getUseInfoData();
                break;
            case R.id.nickFrame:
                AppUtils.onUmengEvent(this,"personal_data_nickname");
                //昵称设置
                Intent modifyName = new Intent(UseInfoPage.this, SetupNicknamePage.class);
                // SetupNicknamePage signals a change by returning the boolean extra "nick" as
                // true.
                startActivityForResult( modifyName, REQUEST_NICK);
                break;
            case R.id.autographFrame:
            {
                AppUtils.onUmengEvent(this, "personal_data_signature");

                /** 修改题签 */
                Intent modifyAutograph = new Intent(UseInfoPage.this, SetupAutographPage.class) ;
                // SetupAutographPage is a general text editor set up by extras: Max_Length, an
                // optional Min_Length, title, error message, current content and hint. The value
                // 38 caps this motto at 38 characters.
                modifyAutograph.putExtra("Max_Length", 38) ;
                modifyAutograph.putExtra("title", "人生格言编辑") ;
                modifyAutograph.putExtra("erro_message", "请输入人生格言") ;
                // The current label is passed as the starting text, so it can be the placeholder
                // "暂未完善" when the field is empty.
                modifyAutograph.putExtra("content", autographEdit.getText().toString()) ;
                modifyAutograph.putExtra("prompt", "写一句自己信奉的禅语...") ;

                startActivityForResult( modifyAutograph, REQUEST_AUTOGRAPH) ;
            }
            break;
            case R.id.wishFrame:{
                //利生弘愿
                Intent modifyWish =new Intent(UseInfoPage.this,SetupAutographPage.class);
                modifyWish.putExtra("Max_Length",38);
                modifyWish.putExtra("title","利生弘愿编辑");
                modifyWish.putExtra("erro_message","请输入利生弘愿");
                modifyWish.putExtra("content",wishEdit.getText().toString());
                modifyWish.putExtra("prompt","请输入你的利生弘愿...");
                // Uses PERSIONALNATO, so the profile reloads only when the editor returns
                // "autograph" as true.
                startActivityForResult(modifyWish,PERSIONALNATO);
            }
            break;

            case R.id.inheritFrame:
            {
                // 法脉编辑
                Intent modifyInherit = new Intent(UseInfoPage.this, SetupFamaiPage.class);
                // famai is the raw JSON array string from the last successful load. It stays empty
                // if no load has returned a famai value yet.
                modifyInherit.putExtra("famai",famai);
                modifyInherit.putExtra("inheritType",1);
                startActivityForResult( modifyInherit, REQUEST_INHERIT);
            }
            break ;

            case R.id.vUserSex: {
                /** 选择性别 */
                if(selectSexDialog==null){
                    // Dialogs are created on first tap and then reused. The submit listener is
                    // bound once, at creation.
                    selectSexDialog=new SelectSexDialog(UseInfoPage.this);
                    selectSexDialog.setOnSubmitListener(new SelectSexDialog.OnSubmitListener() {
                        @Override
                        public void onSubmit(int sex) {
                            // The dialog's 1 becomes 男 and 2 becomes 女, and any other value shows
                            // the placeholder. The label changes before the server answers, and a
                            // failed save leaves it changed.
                            String sexStr = sex == 1 ? "男" : sex == 2 ? "女" : "暂未完善";
                            txtUserSex.setText(sexStr);
                            setUserInfo(1, "" + sex);
                        }
                    });
                }
                // Preselects the dialog from the current label text.
                selectSexDialog.setIsSex(txtUserSex.getText().toString());
                selectSexDialog.show();
            } break;
            case R.id.vUserEducation:{
                /** 选择学历 */
                if(selectEducationDialog==null){
                    // The same dialog class serves education (mode 1) and profession (mode 2),
                    // saved as setUserInfo types 6 and 7.
                    selectEducationDialog = new SelectEducationDialog(UseInfoPage.this,1);
                    selectEducationDialog.setOfferingsTitle("选择学历");
                    selectEducationDialog.setOnSubmitListener(new SelectEducationDialog.OnSubmitListener() {
                        @Override
                        public void onSubmit(String xueli) {
                            txtUserEducation.setText(xueli);
                            setUserInfo(6, xueli);
                        }
                    });
                }
                selectEducationDialog.setSelected(txtUserEducation.getText().toString());
                selectEducationDialog.show();
            } break;
            case R.id.vUserProfession:{
                /** 选择职业 */
                if(selectProfessionDialog==null){
                    selectProfessionDialog = new SelectEducationDialog(UseInfoPage.this,2);
                    selectProfessionDialog.setOfferingsTitle("选择职业");
                    selectProfessionDialog.setOnSubmitListener(new SelectEducationDialog.OnSubmitListener() {
                        @Override
                        public void onSubmit(String profession) {
                            txtUserProfession.setText(profession);
                            setUserInfo(7, profession);
                        }
                    });
                }
                selectProfessionDialog.setSelected(txtUserProfession.getText().toString());
                selectProfessionDialog.show();
            } break;
            case R.id.vUserBirthday:{
                /** 选择生日 */
                if(timerPickerDialog==null){
                    // timerPickerDialog picks the birth date (mode 0). birthDayDialog, despite its
                    // name, picks the refuge date (mode 1).
                    timerPickerDialog=new TimerPickerDialog(UseInfoPage.this,0,true);
                    timerPickerDialog.setTimeTitle("选择出生时间");
                    timerPickerDialog.setOnSubmitListener(new TimerPickerDialog.OnSubmitListener() {
                        @Override
                        public void onSubmit(String year, String month, String day) {
                            txtUserBirthday.setText(year + "." + month + "." + day);
                            // Type 5 sends year, month and day, matching the dotted year.month.day
                            // label.
                            setUserInfo(5, year, month, day);
                        }
                    });
                }
                // When the label shows the placeholder, the picker is seeded with today's date in
                // the same dotted yyyy.MM.dd form the label uses.
                if ("暂未完善".equals(txtUserBirthday.getText().toString())) {
                    Date date = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
                    timerPickerDialog.setSelectedItem(sdf.format(date));
                }else {
                    timerPickerDialog.setSelectedItem(txtUserBirthday.getText().toString());
                }
                timerPickerDialog.show();
            } break;
            case R.id.vUserLocation:{
                /** 选择省份 */
                if(cityDialog==null){
                    cityDialog=new SelectCityDialog(UseInfoPage.this);
                    cityDialog.setOnSelectCityListener(new SelectCityDialog.OnSelectCityListener() {
                        @Override
                        public void onSubmit(String s, String s1) {
                            // When province and city are the same name, that name is shown once.
                            // Otherwise they are joined, so s = "A", s1 = "B" gives "AB", and s =
                            // s1 = "A" gives "A".
                            String location = s.equals(s1) ? s : s + s1;
                            txtUserLocation.setText(location);
                            province=s;
                            city=s1;
                            // Type 3 sends province and city. The third argument is not used by
                            // that type.
                            setUserInfo(3, s, s1, "");
                        }
                    });
                }
                // Preselects with the fields set by the last load or the last pick.
                cityDialog.setDedaultCity(province,city);
                cityDialog.show();
            } break;
            case R.id.vConversionDay:{
                /** 选择皈依时间 */
                if(birthDayDialog==null){
                    birthDayDialog=new TimerPickerDialog(UseInfoPage.this,1,true);
                    birthDayDialog.setTimeTitle("选择皈依时间");
                    birthDayDialog.setOnSubmitListener(new TimerPickerDialog.OnSubmitListener() {
                        @Override
                        public void onSubmit(String year, String month, String day) {
                            // The "未皈依" (no refuge taken) choice is sent as "-1", which
                            // onGetResult maps back to this text on reload. Type 4 sends only the
                            // first two values, so the third "-1" and the empty day are dropped.
                            if (year.equals("未皈依")){
                                txtConversionDay.setText(year);
                                setUserInfo(4, "-1","-1","-1");
                            }else {
                                // Only year and month are shown and saved. The day returned by the
                                // picker is ignored.
                                txtConversionDay.setText(year+"."+month);
                                setUserInfo(4, year, month,"");
                            }
                        }
                    });
                }
                // The label can be a date, the placeholder or "未皈依", and is passed as is to
                // preselect the picker.
                birthDayDialog.setSelectedItem(txtConversionDay.getText().toString());
                birthDayDialog.show();
            } break;
            case R.id.vPersonalNote:{
                /** 修改个人说明 */
                Intent intent = new Intent(UseInfoPage.this, SetupAutographPage.class) ;
                // The personal note must be 10 to 300 characters long.
                intent.putExtra("Max_Length", 300);
                intent.putExtra("Min_Length", 10);
                intent.putExtra("content", txtPersonalNote.getText().toString());
                intent.putExtra("title", "个人说明编辑") ;
                intent.putExtra("erro_message", "请输入个人说明") ;
                intent.putExtra("prompt", "编辑个人说明...") ;
                startActivityForResult( intent, PERSIONALNATO) ;
            } break;

            case R.id.vRealName:
                // Opens verification only while the label reads "未认证". The "已实名认证" and "审核中"
                // states ignore the tap. The page returns "authentication" under PERSIONALNATO to
                // trigger a reload.
                if ("未认证".equals(txtRealName.getText().toString())) {
                    /** 实名认证 */
                    Intent authenticationIntent = new Intent(UseInfoPage.this, AuthenticationRealNamePage.class) ;
                    startActivityForResult( authenticationIntent, PERSIONALNATO) ;
                }
                break;
            case R.id.vYiZhi:{
                /** 修改依止 */
                Intent modifyYizhi=new Intent(UseInfoPage.this, SetupAutographPage.class);
                modifyYizhi.putExtra("Max_Length", 38);
                modifyYizhi.putExtra("title", "依止编辑");
                modifyYizhi.putExtra("erro_message", "请输入依止");
                modifyYizhi.putExtra("content", txtYiZhi.getText().toString());
                modifyYizhi.putExtra("prompt", "请输入你依止的法师名称...");
                startActivityForResult(modifyYizhi, PERSIONALNATO);
            } break;
            case R.id.vAnchorTemple:{
                /** 修改道场 */
                Intent modifyAnchorTemple = new Intent(UseInfoPage.this, SetupAutographPage.class);
                modifyAnchorTemple.putExtra("Max_Length", 38);
                modifyAnchorTemple.putExtra("title", "道场编辑");
                modifyAnchorTemple.putExtra("erro_message", "请输入道场");
                modifyAnchorTemple.putExtra("content", txtAnchorTemple.getText().toString());
                modifyAnchorTemple.putExtra("prompt", "请输入你所在寺院的名称...");
                startActivityForResult(modifyAnchorTemple, PERSIONALNATO);
            } break;
            case R.id.vAnchorDuties:{
                /** 修改职务 */
                Intent anchorDuties = new Intent(UseInfoPage.this, SetupAutographPage.class);
                anchorDuties.putExtra("Max_Length", 38);
                anchorDuties.putExtra("title", "职务编辑");
                anchorDuties.putExtra("erro_message", "请输入职务");
                anchorDuties.putExtra("content", txtAnchorDuties.getText().toString());
                anchorDuties.putExtra("prompt", "请输入你在寺院的职务...");
                startActivityForResult(anchorDuties, PERSIONALNATO);
            } break;
            case R.id.vAnchorHobby:{
                /** 修改兴趣爱好 */
                Intent anchorHobby = new Intent(UseInfoPage.this, SetupAutographPage.class);
                anchorHobby.putExtra("Max_Length", 38);
                anchorHobby.putExtra("title", "兴趣爱好编辑");
                anchorHobby.putExtra("erro_message", "请输入兴趣爱好");
                anchorHobby.putExtra("content", txtAnchorHobby.getText().toString());
                anchorHobby.putExtra("prompt", "请输入你的兴趣爱好...");
                startActivityForResult(anchorHobby, PERSIONALNATO);
            } break;
            case R.id.vAchorReason:{
                /** 出家因缘 */
                Intent achorReason = new Intent(UseInfoPage.this, SetupAutographPage.class);
                achorReason.putExtra("Max_Length", 300);
                achorReason.putExtra("title", "出家因缘编辑");
                achorReason.putExtra("erro_message", "请输入出家因缘");
                achorReason.putExtra("content", txtAchorReason.getText().toString());
                achorReason.putExtra("prompt", "请输入你的出家因缘...");
                startActivityForResult(achorReason, PERSIONALNATO);
            } break;
            case R.id.vAnchorExperience:{
                /** 弘法经历 */
                Intent anchorExperience = new Intent(UseInfoPage.this, SetupAutographPage.class);
                anchorExperience.putExtra("Max_Length", 300);
                anchorExperience.putExtra("Min_Length", 10);
                anchorExperience.putExtra("title", "弘法经历编辑");
                anchorExperience.putExtra("erro_message", "请输入弘法经历");
                anchorExperience.putExtra("content", txtAnchorExperience.getText().toString());
                anchorExperience.putExtra("prompt", "请输入你的弘法经历...");
                startActivityForResult(anchorExperience, PERSIONALNATO);
            } break;
            default: break;
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the temporary camera and crop files so they do not build up between visits.
        super.onDestroy();

        if(cameraFile!=null){
            cameraFile.delete();
        }
        if (cacheFile != null) {
            cacheFile.delete();
        }
    }



    /**
     * Editor results do not change labels directly. Each one reloads the whole profile when its
     * expected boolean extra is true. The checks are separate ifs, so PERSIONALNATO is tested
     * twice, once for "autograph" and once for "authentication".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reached after onGetResult sent an expired session to LoginPage for a result.
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK && data != null) {
            getUseInfoData();
        }
        if (requestCode == REQUEST_NICK && resultCode == RESULT_OK && data != null && data.getBooleanExtra("nick", false)) {
            getUseInfoData();
        }
        if (requestCode == REQUEST_AUTOGRAPH && resultCode == RESULT_OK && data != null && data.getBooleanExtra("autograph", false)) {
            getUseInfoData();
        }
		if (requestCode == PERSIONALNATO && resultCode == RESULT_OK && data != null && data.getBooleanExtra("autograph", false)) {
            getUseInfoData();
        }

        if (requestCode == REQUEST_INHERIT && resultCode == RESULT_OK && data != null && data.getBooleanExtra("inherit", false)) {
            getUseInfoData();
        }
        if (requestCode == REQUEST_BRIEF && resultCode == RESULT_OK && data != null && data.getBooleanExtra("brief", false)) {
            getUseInfoData();
        }
        if (requestCode == PERSIONALNATO && resultCode == RESULT_OK && data != null && data.getBooleanExtra("authentication", false)) {
            getUseInfoData();
        }
        // A finished photo is cropped to 200 by 200 from cameraFile into a fresh cache file.
        if (requestCode == REQUEST_CODE_CAMERA && resultCode == RESULT_OK) {
            // Deleting the old crop first means the exists and length checks after cropping test
            // the new output, not a leftover file.
            if (cacheFile != null && cacheFile.exists()) {
                cacheFile.delete();
                cacheFile = null;
            }
            cacheFile = PictureUtil.getCacheFile(UseInfoPage.this, "crop_image.jpg");
            AppUtils.clippingPictures(UseInfoPage.this,cameraFile,cacheFile , 200, 200, REQUEST_CODE_CROP);
        }
        if (requestCode == REQUEST_CODE_ALBUM && resultCode == RESULT_OK) {
            if (cacheFile != null && cacheFile.exists()) {
                cacheFile.delete();
                cacheFile = null;
            }
            cacheFile = PictureUtil.getCacheFile(UseInfoPage.this, "crop_image.jpg");
            // The album path passes the returned Intent, which carries the picked content URI,
            // because there is no local file.
            AppUtils.clippingPictures(UseInfoPage.this,data ,cacheFile ,200, 200, REQUEST_CODE_CROP);
        }
        // 裁剪结果以 uCrop 的请求码返回
        if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
            if (cacheFile != null && cacheFile.exists()&&cacheFile .length()>10) {
                uploadimage.clear();
                UploadImageObject image=new UploadImageObject();
                image.setImagePath(cacheFile.getPath());
                image.setPathType(4);
                uploadimage.add(image);
                uploadImageData();
            }else {
                // Resets the counter so polling gets its full 15 checks.
                index=0;
                loadDialog.setLoadingMsg("等待图片生成中...");
                loadDialog.show();
                handler .sendEmptyMessageDelayed(10101,1000);
            }
        }else if (resultCode==UCrop.RESULT_ERROR) {
            Throwable error=UCrop.getError(data);
            doToast("剪切图片失败，错误:"+error.getMessage());
        }
    }

    /**
     * First upload step: asks the server for a signature with Action "GetCOSSign". Success and
     * failure both go to onUpdateResult, with null data on failure. The loading dialog stays open
     * until the upload result arrives.
     */
    public void uploadImageData(){
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();
        JSONObject object=new JSONObject();
        try {
            object.put("Action","GetCOSSign");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        HttpRequest.getInstance().executePost(false,"/api.php?c=LiveTwo&a=server&la=GetCOSSign",object,new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int returnCode, String returnMsg, String returnData) {
                onUpdateResult(returnCode,returnMsg,returnData);
            }
            @Override
            public void onHttpFail(int returnCode, String returnMsg) {
                onUpdateResult(returnCode,returnMsg,null);
            }
        });
    }

    /**
     * Reads "sign" from the reply. If the reply cannot be parsed, the code becomes -1 and the
     * message is chosen by whether any data arrived: a network error for null, a JSON error
     * otherwise.
     */
    public void onUpdateResult(int returnCode,String returnMsg,String returnData){
        String sign="";
        if(returnCode==0){
            try {
                JSONObject object=new JSONObject(returnData);
                sign=object.getString("sign");
            } catch (Exception e) {
                e.printStackTrace();
                returnCode=-1;
                returnMsg=getResources().getString(returnData==null ?R.string.network_exception:R.string.json_exception);
            }
        }
        if(returnCode==0){
            App app=(App)getApplication();
            UserData user=app.getUserData();
            // Hands the user, the single-image list and the signature to the upload helper, which
            // reports back through onCosUploadResult.
            cosHelper.uploadImageData(user,uploadimage,sign);
        }else{
            loadDialog.dismiss();
            doToast(returnMsg);
        }
    }

    @Override
    public void onCosUploadResult(int resultCode, String resultString, String localPath) {
        if (resultCode == 0) {
            loadDialog.dismiss();
            for(int i=0; i<uploadimage.size(); i++){
                UploadImageObject iobject=uploadimage.get(i);
                if(iobject.getImagePath().equals(localPath)){
                    iobject.setImageUrl(resultString);
                    setUserInfo(0,resultString);
                    return;
                }
            }
        } else {
            loadDialog.dismiss();
            doToast(resultString);
        }
    }

    @SuppressLint("MissingPermission")
    private void openCamera() {
        if(cameraFile!=null&&cameraFile.exists()){
            cameraFile.delete();
        }
        String fileName=System.currentTimeMillis()+".jpg";
        String outFilePath=PictureUtil.getSaveFilePath("image", fileName);
        cameraFile=new File(outFilePath);

        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        if (Build.VERSION.SDK_INT < 24) {
            imageUri = Uri.fromFile(cameraFile);
        } else {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            imageUri=FileProvider.getUriForFile(this,"com.tellaro.buddhas.fileProvider",cameraFile);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    private void openAlbum() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE_ALBUM);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode== KeyEvent.KEYCODE_BACK&&event.getRepeatCount() == 0) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }



    /** 动态权限回调 */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    List<String> deniedPermissions = new ArrayList<>();
                    for (int i = 0; i < grantResults.length; i++) {
                        int grantResult = grantResults[i];
                        String permission = permissions[i];
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            deniedPermissions.add(permission);
                        }
                    }
                    if (deniedPermissions.isEmpty()) {
                        if (mListener != null) {
                            mListener.onGranted();
                        }
                    } else {
                        if (mListener != null) {
                            mListener.onDenied(deniedPermissions);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Asks only for the permissions not yet granted. When all are already granted, onGranted runs
     * at once, in this same call.
     */
    public void requestRuntimePermission(String[] permissions,PermissionListener listener) {
        mListener=listener;
        List<String> permissionList = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(UseInfoPage.this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        if (!permissionList.isEmpty()) {
            ActivityCompat.requestPermissions(UseInfoPage.this, permissionList.toArray(new String[permissionList.size()]), 1);
        } else {
            mListener.onGranted();
        }
    }

    /**
     * Shorthand for single-value fields; the two extra values are empty.
     */
    private void setUserInfo(final int type,final String val){
        setUserInfo(type,val,"","");
    }

    /**
     * The type sets the fields sent to modifyProfile: 0 picurl, 1 sex, 2 famai, 3 province and
     * city, 4 guiyi_year and guiyi_month, 5 birth year, month and day, 6 education, 7 profession.
     * Any other type sends only userid and token.
     */
    private void setUserInfo(final int type, final String val, String val2, String val3){
        loadDialog.setLoadingMsg("上传中...");
        loadDialog.show();
        JSONObject object=new JSONObject();

        final App app=(App)getApplication();
        final UserData user=app.getUserData();
        try {
            // Without a signed-in user, userid and token are sent as empty strings.
            object.put("userid",user==null?"":user.getUserid());
            object.put("token",user==null?"":user.getToken());
            switch (type){
                case 0: {
                    object.put("picurl", val);
                } break;
                case 1:{
                    object.put("sex", val);
                }break;
                case 2:{
                    object.put("famai", val);
                }break;
                case 3:{
                    object.put("province", val);
                    object.put("city", val2);
                }break;
                case 4:{
                    object.put("guiyi_year", val);
                    object.put("guiyi_month", val2);
                }break;
                case 5:{
                    object.put("birth_year", val);
                    object.put("birth_month", val2);
                    object.put("birth_day", val3);
                }break;
                case 6:{
                    object.put("education", val);
                }break;
                case 7:{
                    object.put("profession", val);
                }break;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // type and val are captured for the callback so onUploadResult can tell an avatar save
        // from the others.
        HttpRequest.getInstance().executePost(false,"/api.php?c=User&a=modifyProfile",object,new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String msg, String data) {
                onUploadResult(code,msg,data,type,val,app);
            }

            @Override
            public void onHttpFail(int code, String msg) {
                onUploadResult(code, msg, null, type,val,app);
            }
        });
    }

    /**
     * On success, reads "percent" into the user's info percent and stores the user back through
     * App. For an avatar, it also records the new photo URL and refreshes both the header image
     * and TCUserInfoMgr. Code 2 clears the stored user and opens LoginPage, without waiting for a
     * result here.
     */
    public void onUploadResult(int code,String msg,String data,int type,String val,App app){
        int percent=0;
        loadDialog.dismiss();
        if(code==0){
            try {
                JSONObject object=new JSONObject(data);
                percent=RegHelper.getJSONInt(object,"percent");
            } catch (Exception e) {
                e.printStackTrace();
                code=-1;
                msg=getResources().getString(data==null ?R.string.network_exception:R.string.json_exception);
            }
        }
        if(code==0){
            UserData user=app.getUserData();
            if(user!=null){
                user.setInfoPercent(percent);
                if (type==0) {
                    user.setUserphoto(val);
                }
            }
            app.updateUserData(user);
            if (type==0) {
                Toast.makeText(UseInfoPage.this, "上传头像成功", Toast.LENGTH_LONG).show();
                // The transparent color stands in while the new URL loads.
                TCUtils.showCirclepicWithUrl(UseInfoPage.this, headImage, val, R.color.transparent);
                TCUserInfoMgr.getInstance().setUserHeadPic(val,null);
            }else {
                doToast("修改成功");
            }
        }else if(code==2){
            app.setUserData(null);
            startActivity(new Intent(UseInfoPage.this,LoginPage.class));
        }else{
            doToast(msg);
        }
    }

    /**
     * The raw famai JSON array string, passed unchanged to SetupFamaiPage.
     */
    String famai="";
    /**
     * When offline, only the network notice is shown; its button calls this method again. When
     * online, it starts the loading animation and posts userid and token to InfoProfile.
     * onGetResult handles both outcomes.
     */
    public void getUseInfoData(){
        networkLayout.setVisibility(RegHelper.isNetwork(UseInfoPage.this)?View.GONE:View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if(!RegHelper.isNetwork(UseInfoPage.this)){
            return;
        }

        // The animation keeps running until onGetResult clears the drawable.
        AnimationDrawable drawable=(AnimationDrawable)getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(drawable);
        loadImage.setVisibility(View.VISIBLE);
        drawable.start();

        JSONObject object=new JSONObject();
        final App app=(App)getApplication();
        final UserData user=app.getUserData();
        try {
            object.put("userid",user==null?"":user.getUserid());
            object.put("token",user==null?"":user.getToken());
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        HttpRequest.getInstance().executePost(true,"/api.php?c=User&a=InfoProfile",object,new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int returnCode,String returnMsg, String returnData) {
                onGetResult(returnCode,returnMsg,returnData,app);
            }

            @Override
            public void onHttpFail(int returnCode, String returnMsg) {
                onGetResult(returnCode,returnMsg,null,app);
            }
        });
    }

    /**
     * Parses the profile and fills every label and UserData. Any parse failure, including one in
     * the famai array, makes the code -1, so no label is updated and a toast shows instead. The
     * defaults (-1 for numbers, empty for text) show the placeholders when a value is not read.
     */
    public void onGetResult(int code, String msg, String data, App app){
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);

        int sex=-1,authtype=-1;
        String headPic="",brief="",nickName="";
        String inherit="";

        String education = "";
        String profession = "";
        String fahao = "";
        String birth_year = "";
        String birth_month = "";
        String birth_day = "";
        String guiyi_year = "";
        String guiyi_month = "";
        String yizhi = "";
        String daochang = "";
        String zhiwu = "";
        String xqaihao = "";
        String cjyinyuan = "";
        String hfjingli = "";
        String guanchan_number = "";
        String grshuoming = "";
        String lshongyuan = "";

        if(code==0){
            try {

                JSONObject object=new JSONObject(data);
                // The userid value is read and discarded.
                RegHelper.getJSONInt(object,"userid");
                sex=RegHelper.getJSONInt(object,"sex");
                headPic=RegHelper.getJSONString(object,"picurl");
                nickName = RegHelper.getJSONString(object,"nickname");

                fahao = RegHelper.getJSONString(object,"fahao");                                      //法号
                // province and city go into fields rather than locals, so the city dialog can
                // preselect them.
                province = RegHelper.getJSONString(object,"province");                                //省
                city = RegHelper.getJSONString(object,"city");                                        //城市
                guiyi_year = RegHelper.getJSONString(object,"guiyi_year");                            //皈依
                guiyi_month = RegHelper.getJSONString(object,"guiyi_month");                          //皈依
                RegHelper.getJSONString(object,"guiyi_day");                                          //皈依
                birth_year = RegHelper.getJSONString(object,"birth_year");                            //生日
                birth_month = RegHelper.getJSONString(object,"birth_month");                          //生日
                birth_day = RegHelper.getJSONString(object,"birth_day");                              //生日

                education = RegHelper.getJSONString(object,"education");                              //教育
                profession = RegHelper.getJSONString(object,"profession");                            //职业
                grshuoming = RegHelper.getJSONString(object,"grshuoming");                            //个人说明
                lshongyuan = RegHelper.getJSONString(object,"lshongyuan");                            //利生弘愿
                yizhi = RegHelper.getJSONString(object,"yizhi");                                      //依止
                daochang = RegHelper.getJSONString(object,"daochang");                                //道场
                zhiwu = RegHelper.getJSONString(object,"zhiwu");                                      //职务
                xqaihao = RegHelper.getJSONString(object,"xqaihao");                                  //兴趣爱好
                cjyinyuan = RegHelper.getJSONString(object,"cjyinyuan");                              //出家因缘
                hfjingli = RegHelper.getJSONString(object,"hfjingli");                                //弘法经历

                guanchan_number = RegHelper.getJSONString(object,"guanchan_number");

                authtype = RegHelper.getJSONInt(object,"is_auth");
                // The personal note also serves as the brief stored in UserData.
                brief = grshuoming;

                // famai holds a JSON array, and the title of each element with selected == 1 is
                // added, followed by a space. For example,
                // [{"title":"A","selected":1},{"title":"B","selected":0},{"title":"C","selected":1}]
                // gives "A C ". An empty reply leaves the previous famai string in place.
                if (!TextUtils.isEmpty(RegHelper.getJSONString(object,"famai"))) {
                    famai = RegHelper.getJSONString(object,"famai");
                    StringBuffer famaiBuffer = new StringBuffer();
                    JSONArray array = new JSONArray(famai);
                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject fameObj = array.getJSONObject(i);
                        int selectedTemp = fameObj.optInt("selected");
                        if (selectedTemp == 1){
                            String title = RegHelper.getJSONString(fameObj, "title");
                            famaiBuffer.append(title+" ");
                        }
                    }
                    inherit = famaiBuffer.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
                code=-1;
                msg=getResources().getString(data==null ?R.string.network_exception:R.string.json_exception);
            }
        }

        if(code==0){
            UserData userData=app.getUserData();
            if(userData!=null){
                userData.setNickname(nickName);
                userData.setUserphoto(headPic);
                // The stored idiograph is taken from lshongyuan, the same value shown in the wish
                // row.
                userData.setUseridiograph(lshongyuan);
                userData.setBrief(brief);
                userData.setAuthtype(authtype);
            }
            app.updateUserData(userData);

            nicknameEdit.setText(nickName);
            numberText.setText(guanchan_number);
            TCUtils.showCirclepicWithUrl(UseInfoPage.this,headImage, headPic, R.drawable.head_photo_default);


            // The motto row shows lshongyuan too, so it and wishEdit always match after a load.
            autographEdit.setText(setDedaultContent(lshongyuan));
            // is_auth 1 means verified and 3 means under review. Any other value shows "未认证",
            // which makes the real-name row open the verification page.
            if (authtype == 1) {
                txtRealName.setText("已实名认证");
            } else if (authtype == 3) {
                txtRealName.setText("审核中");
            } else {
                txtRealName.setText("未认证");
            }
            String userSex = sex == 1 ? "男" : sex == 2 ? "女" : "暂未完善";
            txtUserSex.setText(userSex);
            txtUserEducation.setText(setDedaultContent(education));
            txtUserProfession.setText(setDedaultContent(profession));
            // A birth year of "0" means the field is empty. Otherwise the year.month.day text
            // matches what the birthday picker writes.
            txtUserBirthday.setText(birth_year.equals("0") ? "暂未完善" : (birth_year + "." + birth_month + "." + birth_day));
            txtUserLocation.setText(TextUtils.isEmpty(province) ? "暂未完善" : province+city);
            // A guiyi year of "0" means not filled and "-1" means no refuge taken. Any other value
            // shows as year.month.
            if (guiyi_year.equals("0")){
                txtConversionDay.setText("暂未完善");
            }else if (guiyi_year.equals("-1")){
                txtConversionDay.setText("未皈依");
            }else {
                txtConversionDay.setText(guiyi_year + "." + guiyi_month);
            }
            txtPersonalNote.setText(setDedaultContent(grshuoming));//个人说明

            fahaoEdit.setText(fahao);
            inheritText.setText(setDedaultContent(inherit));
            wishEdit.setText(setDedaultContent(lshongyuan));
            txtYiZhi.setText(setDedaultContent(yizhi));
            txtAnchorTemple.setText(setDedaultContent(daochang));
            txtAnchorDuties.setText(setDedaultContent(zhiwu));
            txtAnchorHobby.setText(setDedaultContent(xqaihao));
            txtAchorReason.setText(setDedaultContent(cjyinyuan));
            txtAnchorExperience.setText(setDedaultContent(hfjingli));

        }else{
            // Code 2 clears the stored user and opens LoginPage for a result, so REQUEST_LOGIN
            // reloads the profile after sign-in. The toast is shown for every failure code.
            if(code==2){
                app.setUserData(null);
                startActivityForResult(new Intent(UseInfoPage.this,LoginPage.class),REQUEST_LOGIN);
            }
            doToast(msg);
        }
    }

    /**
     * Empty or null content becomes the placeholder "暂未完善". The birthday and real-name checks
     * compare labels against these exact texts, so the placeholder must stay the same as theirs.
     */
    public String setDedaultContent(String content) {
        return TextUtils.isEmpty(content) ? "暂未完善" : content;
    }

}
