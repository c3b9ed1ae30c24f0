/*
 * Runs the full-screen reader for one book passed in the intent extra "book": an ASPageFactory
 * singleton bound to an ASPageView draws pages, and taps on the left or right zones, or swipes,
 * turn them. A middle tap slides the top title bar and the bottom menu in or out. The bottom menu
 * opens the chapter drawer, the progress, brightness and font size panels, and the collect and
 * download actions. The drawer's chapters come from the database, or ASChapterFactory parses them
 * from the file and reports back through onFinishLoad or onNotFound. The shared flags isAnimating
 * and isActionBarHidden gate the gestures and most clicks, the bookmark is saved in onPause, and
 * the factory is closed in finishReadingActivity.
 */
package com.tellaro.buddhas.pages;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tools.ASBookHelper;
import com.tellaro.buddhas.tools.ASChapter;
import com.tellaro.buddhas.tools.ASChapterAdapter;
import com.tellaro.buddhas.tools.ASChapterFactory;
import com.tellaro.buddhas.tools.ASDBHelper;
import com.tellaro.buddhas.tools.ASDownBean;
import com.tellaro.buddhas.tools.ASPageFactory;
import com.tellaro.buddhas.tools.ASPageView;
import com.tellaro.buddhas.utils.RegHelper;

import java.util.List;

import org.json.JSONObject;

/**
 * 经书阅读
 */
public class DetailsScriptureReadPage extends BaseActivity implements Animation.AnimationListener, View.OnClickListener, ASChapterFactory.LoadCallback {

    private DrawerLayout drawerLayout = null;
    private LinearLayout bottomLatout = null;
    private FrameLayout menusFrame = null;
    private LinearLayout progressViewFrame = null;
    private SeekBar progressSeekbar = null;
    private LinearLayout lightViewFrame = null;
    private SeekBar lightSeekbar = null;
    private LinearLayout sizeViewFrame = null;
    private ImageView sizeSmall = null;
    private SeekBar sizeSeekbar = null;
    private ImageView sizeBig = null;
    LinearLayout menuFrame = null;
    LinearLayout progressFrame = null;
    LinearLayout lightFrame = null;
    LinearLayout sizeFrame = null;
    LinearLayout enshrineFrame = null;
    TextView enshrineText = null;
    LinearLayout loaderFrame = null;
    TextView loaderText = null;
    ImageView loaderImage = null;

    LinearLayout leftLayout = null;
    TextView titleText = null;
    TextView zhangText = null;
    TextView jieText = null;
    TextView huiText = null;
    RecyclerView leftRecyclerView = null;

    private ASPageFactory mPageFactory;
    private ASPageView pageView;
    private LinearLayout actionBarFrame;
    /**
     * Starts true to match the title bar hidden in onCreate, and flips only in onAnimationEnd, so
     * during the 300 ms slide it still holds the old state.
     */
    private boolean isActionBarHidden = true;//用来判断顶部标题栏被隐藏
    /**
     * Only the top bar animation carries this activity as listener, so this flag follows that
     * animation alone.
     */
    private boolean isAnimating;//动画是否播放，防止动画重叠

    /**
     * -1 means not yet recorded; the first release of the progress seek bar stores the position
     * returned by the factory, and later drags leave it unchanged.
     */
    private int originPosition = -1;//记录用户上一次的选择的位置
    private boolean originMode = true;//记录用户上一次的阅读模式

    /**
     * The chained assignment gives the night-mode flag to both fields during construction, before
     * onCreate runs, so setTheme can use it ahead of super.onCreate.
     */
    private boolean isNightMode = originMode = ASBookHelper.getInstance().isNightMode();

    /**
     * Later code reads file_name, file_id, is_collect and is_loader from this object, so the
     * activity needs the "book" extra to be present.
     */
    ASDownBean book = null;


    /**
     * Shown while a collect request runs and dismissed in onEnshrineResult for every outcome.
     */
    LoadingDialog loadDialog = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme has to be chosen before super.onCreate and setContentView so the inflated
        // views pick up the day or night styles.
        setTheme(isNightMode ? R.style.AppNightTheme : R.style.AppDayTheme);

        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 禁止息屏
        setContentView(R.layout.details_scripture_read_page);
        loadDialog = new LoadingDialog(this);
        // 设置状态栏页面
        RegHelper.setStatuBarPage(this,findViewById(R.id.statusBarView));

        book = (ASDownBean)getIntent().getSerializableExtra("book");


        //相关点击控件
        drawerLayout = (DrawerLayout)findViewById(R.id.drawerLayout);
        pageView = findViewById(R.id.reading_activity_view);
        pageView.setSystemUiVisibility(View.INVISIBLE);//隐藏状态栏
        // Binds the singleton factory to this view and book; later calls use getInstance() with no
        // arguments and rely on this binding.
        mPageFactory = ASPageFactory.getInstance(pageView, book);

        // Advances once so the first page is drawn before any input arrives.
        mPageFactory.nextPage();

        actionBarFrame = (LinearLayout)findViewById(R.id.titleLayout);
        // Hidden at start to match isActionBarHidden being true; changeActionState makes it
        // visible before sliding it in.
        actionBarFrame.setVisibility(View.INVISIBLE);//隐藏顶部层

        ImageView appBack = (ImageView)findViewById(R.id.appBack);
        TextView appTitle = (TextView)findViewById(R.id.appTitle);
        TextView appRightText = (TextView)findViewById(R.id.appRightText);
        appRightText.setText("分享");
        appRightText.setVisibility(View.VISIBLE);

        bottomLatout = (LinearLayout)findViewById(R.id.bottomLatout);
        menusFrame = (FrameLayout)findViewById(R.id.menusFrame);
        progressViewFrame = (LinearLayout)findViewById(R.id.progressViewFrame);
        progressSeekbar = (SeekBar)findViewById(R.id.progressSeekbar);
        lightViewFrame = (LinearLayout)findViewById(R.id.lightViewFrame);
        lightSeekbar = (SeekBar)findViewById(R.id.lightSeekbar);
        sizeViewFrame = (LinearLayout)findViewById(R.id.sizeViewFrame);
        sizeSmall = (ImageView)findViewById(R.id.sizeSmall);
        sizeSeekbar = (SeekBar)findViewById(R.id.sizeSeekbar);
        sizeBig = (ImageView)findViewById(R.id.sizeBig);


        menuFrame = (LinearLayout)findViewById(R.id.menuFrame);
        progressFrame = (LinearLayout)findViewById(R.id.progressFrame);
        lightFrame = (LinearLayout)findViewById(R.id.lightFrame);
        sizeFrame = (LinearLayout)findViewById(R.id.sizeFrame);
        enshrineFrame = (LinearLayout)findViewById(R.id.enshrineFrame);
        enshrineText = (TextView)findViewById(R.id.enshrineText);
        loaderFrame = (LinearLayout)findViewById(R.id.loaderFrame);
        loaderText = (TextView)findViewById(R.id.loaderText);
        loaderImage = (ImageView)findViewById(R.id.loaderImage);

        leftLayout = (LinearLayout)findViewById(R.id.leftLayout);
        titleText = leftLayout.findViewById(R.id.titleText);
        zhangText = leftLayout.findViewById(R.id.zhangText);
        jieText = leftLayout.findViewById(R.id.jieText);
        huiText = leftLayout.findViewById(R.id.huiText);
        leftRecyclerView = leftLayout.findViewById(R.id.leftRecyclerView);

        UserData userData = ((App)getApplication()).getUserData();

        appBack.setOnClickListener(this);
        appTitle.setText(book.file_name);
        appTitle.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
        appTitle.setMaxEms(10);
        // The collect button's selected state mirrors book.is_collect == 1, and its label is
        // derived from that state rather than from the field.
        enshrineFrame.setSelected(book.is_collect==1);
        enshrineText.setText(enshrineFrame.isSelected()?"已收藏":"收藏");

        // A book with is_loader == 1 shows as downloaded.
        loaderFrame.setSelected(book.is_loader==1);
        loaderText.setText(loaderFrame.isSelected()?"已下载":"点击下载");

        // Only for a logged-in user is a downloaded book's button disabled here; without a user it
        // stays enabled so onClick can decide between disabling it and opening the login page.
        if(userData!=null)
            loaderFrame.setEnabled(!loaderFrame.isSelected());

        appRightText.setOnClickListener(this);
        menuFrame.setOnClickListener(this);
        progressFrame.setOnClickListener(this);
        lightFrame.setOnClickListener(this);
        sizeFrame.setOnClickListener(this);
        enshrineFrame.setOnClickListener(this);
        loaderFrame.setOnClickListener(this);
        zhangText.setOnClickListener(this);
        jieText.setOnClickListener(this);
        huiText.setOnClickListener(this);

        //点击三个区域的相应响应范围
        pageView.setOnClickCallback(new ASPageView.OnClickCallback() {
            @Override
            public void onLeftClick() {
                if (!hadOtherWidgetShown()) {
                    mPageFactory.prePage();
                }
            }

            @Override
            public void onMiddleClick() {
                if (!hadOtherWidgetShown()) {
                    changeActionState();
                }
            }

            @Override
            public void onRightClick() {
                if (!hadOtherWidgetShown()) {
                    mPageFactory.nextPage();
                }
            }
        });

        // A leftward swipe goes forward and a rightward swipe goes back, as when turning paper
        // pages. These are subject to the same gate as taps.
        pageView.setOnScrollListener(new ASPageView.OnScrollListener() {
            @Override
            public void onLeftScroll() {
                if (!hadOtherWidgetShown()) {
                    mPageFactory.nextPage();
                }
            }

            @Override
            public void onRightScroll() {
                if (!hadOtherWidgetShown()) {
                    mPageFactory.prePage();
                }
            }
        });

        // Each set-up method reads from mPageFactory, so this has to run after the factory is
        // bound to the page view.
        setProgressSeekbar();
        setLightSeekbar();
        setSizeSeekbar();


        titleText.setText(ASPageFactory.getInstance().getBook().file_name);

        mAdapter = new ASChapterAdapter(this);
        leftRecyclerView.setAdapter(mAdapter);
        leftRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Chapters cached in the database are shown at once, with the current one highlighted and
        // scrolled into view. An empty result instead starts a file parse by the chapter keyword,
        // which shows a blocking progress dialog until the callback returns.
        chapterFactory = new ASChapterFactory(this);
        List<ASChapter> chapterList = chapterFactory.getChapterFromDB();
        if (chapterList.size() > 0) {
            mAdapter.addData(chapterList);
            int currentPosition = getChapterNumber(ASPageFactory.getInstance().getCurrentEnd(),chapterList);
            mAdapter.setCurrentChapter(currentPosition);
            mAdapter.notifyDataSetChanged();
            leftRecyclerView.scrollToPosition(currentPosition);
        } else {
            loadChapters("章");
        }

        // Jumping to a chapter moves the factory to the chapter's byte offset and then re-reads
        // the progress so the progress seek bar matches the new page.
        mAdapter.setOnItemClickListener(new ASChapterAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(ASChapter chapter) {
                ASPageFactory.getInstance().setPosition(chapter.getChapterBytePosition());

                int progress = ASPageFactory.getInstance().getProgress();
                progressSeekbar.setProgress(progress);
                drawerLayout.closeDrawer(leftLayout);
            }
        });
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Saving on every pause keeps the reading position even if the activity is never resumed.
        mPageFactory.saveBookmark();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // When the bars are hidden, the status bar is hidden again on return, so the page keeps
        // the full screen.
        if (isActionBarHidden) {
            pageView.setSystemUiVisibility(View.INVISIBLE);//隐藏状态栏
        }
    }

    /**
     * The menu tabs are ignored while isAnimating is set, so a tap cannot start a panel change
     * during a bar slide.
     */
    @Override
    public void onClick(View v) {

        UserData userData = ((App)getApplication()).getUserData();
        switch (v.getId()){
            case R.id.appBack:
                if(!isAnimating)
                    finishReadingActivity();//返回
                break;
            case R.id.appRightText:

                // book.file_id goes through Integer.valueOf, so it must be a numeric string or a
                // NumberFormatException is thrown.
                setShareViewShow(userData,0,13,Integer.valueOf(book.file_id),"",0);

                break;
            case R.id.menuFrame:
                if(!isAnimating)
                    setMenuClick(menuFrame);

                break;
            case R.id.progressFrame:
                if(!isAnimating)
                    setMenuClick(progressFrame);
                break;
            case R.id.lightFrame:
                if(!isAnimating)
                    setMenuClick(lightFrame);
                break;
            case R.id.sizeFrame:
                if(!isAnimating)
                    setMenuClick(sizeFrame);
                break;
            case R.id.enshrineFrame:
                if(!isAnimating)
                    setMenuClick(enshrineFrame);
                break;
            case R.id.loaderFrame:

                // Without a user, a downloaded book's button is just disabled, while a book not
                // yet downloaded sends the user to log in. A logged-in user goes on to
                // setMenuClick.
                if(userData==null) {
                    if(loaderFrame.isSelected()){
                        loaderFrame.setEnabled(false);
                    }else {
                        Intent intent = new Intent(this, LoginPage.class);
                        startActivity(intent);//登录
                    }
                }else {
                    if(!isAnimating)
                        setMenuClick(loaderFrame);
                }

                break;
            // These three reparse the file by a different heading keyword (chapter, section or
            // episode), replacing the drawer's list.
            case R.id.zhangText:
                loadChapters("章");
                break;
            case R.id.jieText:
                loadChapters("节");
                break;
            case R.id.huiText:
                loadChapters("回");
                break;
        }
    }

    /**
     * Only the four tab frames get a highlight, and any click clears the others; the collect and
     * download frames do not receive one here. Progress, light and size each show the panel
     * container with exactly one of their three panels visible. Chapters opens the drawer and
     * hides the container.
     */
    private void setMenuClick(View view){
        menuFrame.setSelected(view==menuFrame);
        progressFrame.setSelected(view==progressFrame);
        lightFrame.setSelected(view==lightFrame);
        sizeFrame.setSelected(view==sizeFrame);
        if(view==menuFrame){
            menusFrame.setVisibility(View.GONE);
            drawerLayout.openDrawer(leftLayout);
        }
        if(view==progressFrame){
            menusFrame.setVisibility(View.VISIBLE);
            progressViewFrame.setVisibility(View.VISIBLE);
            lightViewFrame.setVisibility(View.GONE);
            sizeViewFrame.setVisibility(View.GONE);
        }
        if(view==lightFrame){
            menusFrame.setVisibility(View.VISIBLE);
            progressViewFrame.setVisibility(View.GONE);
            lightViewFrame.setVisibility(View.VISIBLE);
            sizeViewFrame.setVisibility(View.GONE);
        }
        if(view==sizeFrame){
            menusFrame.setVisibility(View.VISIBLE);
            progressViewFrame.setVisibility(View.GONE);
            lightViewFrame.setVisibility(View.GONE);
            sizeViewFrame.setVisibility(View.VISIBLE);
        }
        if(view==enshrineFrame) {
            menusFrame.setVisibility(View.GONE);
            // Asks the server for the opposite of the current state with type 4; the selected
            // state only flips later, in onEnshrineResult, after a status 0 reply.
            setEnshrineData(Integer.valueOf(book.file_id), 4, !enshrineFrame.isSelected());
        }
        // The download is marked locally at once: the label, colour and icon change, the button is
        // disabled, and is_loader = 1 is written to the database through ASDBHelper.
        if(view==loaderFrame) {
            doToast("已加入下载列表");
            loaderText.setText("已下载");
            loaderText.setTextColor(getResources().getColor(R.color.colorfc9153));
            loaderImage.setImageResource(R.drawable.scripture_loader_selected);
            loaderFrame.setEnabled(false);
            book.is_loader = 1;
            ASDBHelper.getInstance().updateBookLoadState(book);
            menusFrame.setVisibility(View.GONE);
        }
    }

    private ProgressDialog progressDialog;
    private ASChapterFactory chapterFactory;

    private ASChapterAdapter mAdapter;

    /**
     * A fresh horizontal dialog ranging over 0 to 100 is built on each call. Being non-cancelable,
     * it stays until onFinishLoad or onNotFound dismisses it.
     */
    private void showDialog(){
        progressDialog = new ProgressDialog(this,R.style.AppDialogTheme);
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("正在加载章节中...");
        progressDialog.show();
        progressDialog.setCancelable(false);
    }

    private void loadChapters(String keyword){
        // Clearing first keeps the old chapters from showing while the new parse runs.
        mAdapter.clearData();
        mAdapter.notifyDataSetChanged();

        showDialog();

        chapterFactory.setProgressCallback(new ASChapterFactory.ProgressCallback() {
            @Override
            public void currentPercentage(int percent) {
                // The dialog is touched only when the percentage actually changes, so repeated
                // reports of the same value cost nothing.
                if (progressDialog.getProgress() != percent) {
                    progressDialog.setProgress(percent);
                    progressDialog.setMessage("正在加载章节中...");
                }
            }
        });

        chapterFactory.setKeyword(keyword);
        // The activity passes itself as the LoadCallback, so the results come back to onFinishLoad
        // or onNotFound.
        chapterFactory.getChapterFromFile(this);
    }

    @Override
    public void onFinishLoad(final List<ASChapter> list) {
        // The highlighted chapter is located from the factory's current end offset within the
        // newly parsed list.
        int currentPosition = getChapterNumber(ASPageFactory.getInstance().getCurrentEnd(),list);

        mAdapter.setCurrentChapter(currentPosition);

        mAdapter.clearData();
        mAdapter.addData(list);
        leftRecyclerView.scrollToPosition(currentPosition);

        progressDialog.dismiss();

    }

    @Override
    public void onNotFound() {
        // Only the dialog is closed; the list cleared by loadChapters stays empty.
        progressDialog.dismiss();
    }

    /**
     * Returns true when a gesture should be consumed. For example, with the bars shown, a left tap
     * starts their slide out and turns no page; the next tap, after the animation, turns the page.
     */
    private boolean hadOtherWidgetShown() {
        if (isAnimating) {
            return true;
        }else if (!isActionBarHidden) {
            changeActionState();
            return true;
        } else
            return false;
    }

    /**
     * Showing makes the title bar visible, slides it down from minus its height to 0, and slides
     * the bottom menu up from plus its height, each over 300 ms. Hiding reverses both; fillAfter
     * keeps each view at its end offset, so the hidden title bar stays VISIBLE but off screen. The
     * hidden flag is not changed here but in onAnimationEnd.
     */
    private void changeActionState() {
        if (isActionBarHidden) {
            actionBarFrame.setVisibility(View.VISIBLE);//显示顶部兰
            pageView.setSystemUiVisibility(View.VISIBLE);//显示状态栏
            TranslateAnimation animation = new TranslateAnimation(0, 0, -actionBarFrame.getHeight(), 0);
            animation.setDuration(300);
            animation.setFillAfter(true);
            animation.setAnimationListener(this);
            actionBarFrame.startAnimation(animation);

            TranslateAnimation bottomAnimation = new TranslateAnimation(0, 0, bottomLatout.getHeight(), 0);
            bottomAnimation.setDuration(300);
            bottomAnimation.setFillAfter(true);
            bottomLatout.startAnimation(bottomAnimation);
        } else {
            pageView.setSystemUiVisibility(View.INVISIBLE);//隐藏状态栏
            TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -actionBarFrame.getHeight());
            animation.setDuration(300);
            animation.setFillAfter(true);
            animation.setAnimationListener(this);
            actionBarFrame.startAnimation(animation);

            TranslateAnimation bottomAnimation = new TranslateAnimation(0, 0, 0, bottomLatout.getHeight());
            bottomAnimation.setDuration(300);
            bottomAnimation.setFillAfter(true);
            bottomLatout.startAnimation(bottomAnimation);
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
        isAnimating = true; //动画开始时 将标志位置为true
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        isAnimating = false; //动画结束时 将标志位为置false
        // Toggling at the end, rather than at the start, means a second request made mid-slide is
        // refused by isAnimating instead of reading a half-changed state.
        isActionBarHidden = !isActionBarHidden;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onBackPressed() {
        // The first press of back closes the bars; only a press with the bars hidden leaves the
        // reader.
        if (!isActionBarHidden) {
            changeActionState();
        } else
            finishReadingActivity();
    }

    private void finishReadingActivity(){
        // Closes the singleton before finishing, and the caller receives RESULT_OK.
        ASPageFactory.close();

        //设置阅读界面的返回结果码
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The seek bar starts at the factory's progress. The jump happens only on release, so dragging
     * does not repaint page after page.
     */
    private void setProgressSeekbar() {
        progressSeekbar.setProgress(mPageFactory.getProgress());
        progressSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                int position = mPageFactory.setProgress(seekBar.getProgress());
                if (originPosition < 0) {
                    //记录下初始位置position
                    originPosition = position;
                }
            }
        });
    }

    private void setLightSeekbar(){
        // 255 matches the 0 to 255 scale of the system brightness setting that seeds the bar. The
        // window brightness is set to that value at once, and then follows the bar live while it
        // is dragged.
        lightSeekbar.setMax(255);
        lightSeekbar.setProgress(getSystemBrightness());
        changeAppBrightness(getSystemBrightness());//设置当前 activity 亮度为系统亮度
        mPageFactory.getFontSize();//初始化字体大小信息
        lightSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                changeAppBrightness(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * 获得系统亮度
     */
    private int getSystemBrightness() {
        // Falls back to 0 when the setting is missing, which changeAppBrightness raises to 1/255.
        int systemBrightness = 0;
        try {
            systemBrightness = android.provider.Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return systemBrightness;
    }

    /**
     * 改变 App 当前 Activity 的亮度
     */
    public void changeAppBrightness(int brightness) {
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        if (brightness == -1) {
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        } else {
            lp.screenBrightness = (brightness <= 0 ? 1 : brightness) / 255f;
        }
        window.setAttributes(lp);
    }

    private void setSizeSeekbar() {
        // A sixth of the bar's range in integer division, so with a max of 100 the step is 50 / 3
        // = 16.
        final int step = (sizeSeekbar.getMax()/2)/3;

        sizeSmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = sizeSeekbar.getProgress();
                // Shrinks only when a full step remains above zero. For example, at progress 20
                // the bar goes to 4 and the font goes down by one, while at 10 nothing happens.
                if (progress >= step) {
                    sizeSeekbar.setProgress(progress -= step);
                    mPageFactory.decreaseFontSize(1);
                }
            }
        });
        sizeBig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = sizeSeekbar.getProgress();
                // Grows only when a full step fits below the max. With a max of 100 and a step of
                // 16, progress 84 can go to 100 but 85 cannot.
                if (progress <= sizeSeekbar.getMax()-step) {
                    sizeSeekbar.setProgress(progress += step);
                    mPageFactory.increaseFontSize(1);
                }
            }
        });

        mPageFactory.getFontSize();//初始化字体大小信息
        sizeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // The font moves by one only when the reported progress lands exactly on a
                // multiple of 10 in the direction of travel. For example, dragging from 50 up to
                // 63 raises it once at 60, and oldProgress becomes 60.
                if(oldProgress > progress) {
                    if ((progress == 40) || (progress == 30) || (progress == 20) || (progress == 10)
                            || (progress == 0)|| (progress == 50)|| (progress == 60)|| (progress == 70)
                            || (progress == 80) || (progress == 90) || (progress == 100)
                            ) {
                        mPageFactory.decreaseFontSize(1);
                        oldProgress = progress;
                    }
                }
                if(oldProgress < progress) {
                    if ((progress == 40) || (progress == 30) || (progress == 20) || (progress == 10)
                            || (progress == 0)|| (progress == 50)|| (progress == 60)|| (progress == 70)
                            || (progress == 80) || (progress == 90) || (progress == 100)
                            ) {
                        mPageFactory.increaseFontSize(1);
                        oldProgress = progress;
                    }
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Starts at 50, the middle of a 0 to 100 bar, and is updated only when the font size actually
     * changed.
     */
    int oldProgress = 50;

    /**
     * 获取当前阅读条目在列表中的位置
     */
    private int getChapterNumber(int position,List<ASChapter> list) {
        //位置偏差修正，减2
        position -= 2;

        int i = 0;
        int m = list.size() - 1;
        while (i <= m) {
            int half = (m - i) / 2 + i;
            if(half==0&&list.get(half).getChapterBytePosition() >= position)
                return 0;
            if((half==list.size()-1&&list.get(list.size()-1).getChapterBytePosition() <= position))
                return list.size()-1;
            if (list.get(half).getChapterBytePosition() <= position && list.get(half + 1).getChapterBytePosition() > position) {
                return half;
            }
            else if (list.get(half).getChapterBytePosition() > position && list.get(half - 1).getChapterBytePosition() <= position) {
                return half - 1;
            } else if (list.get(half).getChapterBytePosition() < position && list.get(half + 1).getChapterBytePosition() <= position) {
                i = half + 1;
            } else if (list.get(half).getChapterBytePosition() > position && list.get(half - 1).getChapterBytePosition() > position) {
                m = half - 1;
            }
        }

        return 0;
    }

    public void setEnshrineData( int typeId, int type, boolean collect) {

        // Without a network connection the user only gets a toast; no dialog is shown and nothing
        // is sent.
        if(!RegHelper.isNetwork(this)){
            doToast(R.string.no_network);//没联网
            return;
        }
        UserData userData = ((App)getApplication()).getUserData();

        // A user who is not logged in is sent to the login page instead of making the request.
        if(userData==null){
            Intent intent = new Intent(this,LoginPage.class);
            startActivity(intent);//登录
            return;
        }
        loadDialog.show();

        JSONObject jsonObjectStrs = new JSONObject();
        try {
            jsonObjectStrs.put("userid",userData==null?"":userData.getUserid());//用户id
            jsonObjectStrs.put("type_id", typeId);// 经书或佛像id
            jsonObjectStrs.put("type", type);// 类型4
            jsonObjectStrs.put("status", collect?1:0);// 1收藏 0取消
        }catch (Exception e){
            e.printStackTrace();
        }

        // Success and failure both go to onEnshrineResult; a failure passes its code as the status
        // and no data.
        HttpRequest.getInstance().executePost(true, "/api.php?c=XiuxingAJ&a=collect",
                jsonObjectStrs,new OnHttpResultListener(){

                    @Override
                    public void onHttpSuccess(int state, String message, String data) {
                        onEnshrineResult(state, message,data);
                    }

                    @Override
                    public void onHttpFail(int code, String message) {
                        onEnshrineResult(code, message,null);
                    }
                });
    }
    /**
     * Every reply dismisses the loading dialog and toasts the message. Status 0 flips the collect
     * button's selected state. Status 2 clears the stored user and opens the login page.
     */
    public void onEnshrineResult(int statu, String smg, String dat) {
        loadDialog.dismiss();

        if(statu==0) {
            doToast(smg);
            enshrineFrame.setSelected(!enshrineFrame.isSelected());
            enshrineText.setText(enshrineText.isSelected()?"已收藏":"收藏");

        }
        else {
            if (statu == 2) {
                ((App) getApplication()).setUserData(null);
                Intent intent = new Intent(this, LoginPage.class);
                startActivity(intent);//登录
            }
            doToast(smg);
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

}
