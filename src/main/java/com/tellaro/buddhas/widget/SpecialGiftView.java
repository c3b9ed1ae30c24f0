package com.tellaro.buddhas.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Special gift button of the live room: a ring with the gift's progress in percent. The id of the
 * gift now running is kept for the tap; 0 means none.
 */
public class SpecialGiftView extends FrameLayout {

    private final RoundProgressBar progressBar;
    private final TextView progressText;
    private int specialId;

    public SpecialGiftView(Context context) {
        this(context, null);
    }

    public SpecialGiftView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressBar = new RoundProgressBar(context);
        progressBar.setMax(100);
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progressText = new TextView(context);
        progressText.setGravity(Gravity.CENTER);
        progressText.setTextColor(0xffffffff);
        progressText.setTextSize(10);
        addView(progressText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setSpecialData(0, 0);
    }

    public void setSpecialData(int specialId, int progress) {
        this.specialId = specialId;
        progressBar.setProgress(progress);
        progressText.setText("特殊礼物\n" + Math.max(0, Math.min(progress, 100)) + "%");
    }

    public int getSpecialId() {
        return specialId;
    }
}
