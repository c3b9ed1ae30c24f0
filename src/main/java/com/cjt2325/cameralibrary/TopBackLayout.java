/*
 * Shows a top bar holding a top-left icon, hidden at first, and a centred white timer label, sized
 * from the display width rather than from its parent. The constructor works out the width and
 * height before initView builds the two children, and onMeasure then forces those sizes. The label
 * can be set from a raw number (setTipTime), from seconds (formatAutoHMSTime) or from milliseconds
 * (setTimeTop). Taps on the icon go to whatever listener setTopClickListener stored, and both
 * visibility setters take an inverted flag where true hides the view.
 */
package com.cjt2325.cameralibrary;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cjt2325.cameralibrary.listener.ClickListener;
import com.tellaro.common.LogUtils;

public class TopBackLayout extends FrameLayout {


    private int iconTopLeft=0;
    ImageView iv_back_left;
    TextView txt_top;
    private ClickListener topClickListener;
    /**
     * Display width in pixels in portrait and half of it in any other orientation; button_size and
     * layout_height are both derived from it.
     */
    private int layout_width;
    private int button_size;
    private int layout_height;
    public TopBackLayout(Context context) {
        this(context, null);
    }

    public TopBackLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TopBackLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Get Metrics
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            layout_width = outMetrics.widthPixels;
        } else {
            layout_width = outMetrics.widthPixels / 2;
        }
        button_size = (int) (layout_width / 4.5f);
        // Example: a 1080-pixel-wide portrait display gives button_size 1080/4.5 = 240 and height
        // 240 + 48*2 + 100 = 436.
        layout_height = button_size + (button_size / 5) * 2 + 100;
        initView();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The parent's measure specs are overridden, so the bar keeps the size fixed at
        // construction even after a rotation, until a new instance is built.
        setMeasuredDimension(layout_width, layout_height);
    }

    private void initView() {
        iv_back_left = new ImageView(getContext());
        // Hidden until topImgBoolean(false) is called; the icon has no image until setIconTop gets
        // a non-zero resource.
        iv_back_left.setVisibility(GONE);
        // The size, margins and padding are raw pixels, so they look smaller on denser screens.
        LayoutParams btn_layout_param = new LayoutParams(50, 50);
        btn_layout_param.gravity = Gravity.TOP;
        int marginLeft = 35;
        int marginTop = 30;
        int marginRight = 0;
        int marginBottom = 0;
        btn_layout_param.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        iv_back_left.setPadding(4, 4, 4, 4);
        iv_back_left.setLayoutParams(btn_layout_param);
        iv_back_left.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap that comes before setTopClickListener is called does nothing.
                if (topClickListener != null) {
                    topClickListener.onClick();
                }
            }
        });
        txt_top = new TextView(getContext());
        // Full width plus centre gravity on the text keeps the label centred whatever its length.
        LayoutParams toptxt_layout_param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        toptxt_layout_param.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        int marginLefttxt = 0;
        int marginToptxt = 30;
        int marginRighttxt = 0;
        int marginBottomtxt = 0;
        toptxt_layout_param.setMargins(marginLefttxt, marginToptxt, marginRighttxt, marginBottomtxt);
        txt_top.setText("00:00");
        txt_top.setTextColor(Color.WHITE);
        txt_top.setGravity(Gravity.CENTER);
        txt_top.setLayoutParams(toptxt_layout_param);
        addView(iv_back_left);
        addView(txt_top);
    }

    public  void  setTipTime(Long time){
        if ( txt_top != null) {
            txt_top.setText(time+"");
        }
    }
    public void  topImgBoolean(boolean b){
        // Passing true hides the icon and false shows it.
        iv_back_left.setVisibility(b==false?VISIBLE:GONE);
    }
    public void  txt_topBoolean(boolean b){
        //记录时间按钮，是否关闭

        txt_top.setVisibility(b==false?VISIBLE:GONE);
        LogUtils.e("isTime","txt_top--"+b);
    }
    public  void setIconTop( int iconTopLeft) {
        this.iconTopLeft=iconTopLeft;
        // Zero keeps the current image instead of clearing it.
        if (iconTopLeft != 0) {
            iv_back_left.setImageResource(iconTopLeft);
        }
    }
    /* 类似：04:52；
    02:30:56
*/
    public void formatAutoHMSTime(long second) {
        if ( txt_top != null){
            long h = 0, m = 0, s = 0;
            String t;
            // Example: 3725 gives h=1, m=125/60=2, s=5, so "01:02:05"; 292 gives "04:52".
            h = second / 3600;
            m = (second % 3600) / 60;
            s = (second % 3600) % 60;
            // Under an hour the hour field is dropped, so the label switches between two and three
            // fields.
            if (h == 0) {
                t = (m < 10 ? ("0" + m) : (m + "")) + ":" + (s < 10 ? ("0" + s) : (s + ""));
            } else {
                t = (h < 10 ? ("0" + h) : (h + "")) + ":" + (m < 10 ? ("0" + m) : (m + "")) + ":" + (s < 10 ? ("0" + s) : (s + ""));
            }
            LogUtils.e("time","second"+second+"h--"+h+"m--"+m+"s--"+s);
            txt_top.setText(t);
            LogUtils.e("formatTime", "formatTime_pause--"+t);

        }

    }
    long timeTop;

    /* 类似：04:52
    */
    public void setTimeTop(Long time) {
        if ( txt_top != null) {
            LogUtils.e("time", "timeTop--" + time);
            // Minutes are not capped at 60, so 3,900,000 ms shows as "65:00".
            long minute = time / 1000 / 60;
            long millis = time % (1000 * 60);
            // Example: 125400 ms gives minute 2, millis 5400, seconds round(5.4)=5, so "02:05";
            // 59600 ms rounds to 60 and shows "01:00".
            long seconds = Math.round(millis / 1000f);
            LogUtils.e("time", "minute--" + minute + "seconds--" + millis + "second--" + seconds);
            String second = "";
            second += ((minute < 10 ? ("0") : "") + minute + ":");
            if (seconds < 10) {
                second += "0";
            }
            // Rounding can push seconds up to 60, so this case carries into the next minute
            // instead of printing ":60".
            if (seconds == 60) {
                txt_top.setText(((minute + 1) < 10 ? "0" : "") + (minute + 1) + ":00");
            } else {
                second += seconds;
                txt_top.setText(String.valueOf(second));
            }
        }
    }
    public  void setTopClickListener(ClickListener topClickListener){
        this.topClickListener=topClickListener;
    }
}
