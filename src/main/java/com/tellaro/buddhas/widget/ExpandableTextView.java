package com.tellaro.buddhas.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellaro.buddhas.R;

/**
 * A text (expandable_text) that shows at most MAX_COLLAPSED_LINES lines, with a "全文" toggle
 * (expand_collapse) under it that expands it ("收起" collapses it again); texts that fit show no
 * toggle. In a list, the state of each row is kept in the adapter's SparseBooleanArray under the
 * row's position (true or missing: collapsed), so a recycled view shows the state of the row it
 * is bound to. A tap on the text itself goes to this view's OnClickListener.
 */
public class ExpandableTextView extends LinearLayout {

    private static final int MAX_COLLAPSED_LINES = 4;

    private final TextView contentText;
    private final TextView toggleText;

    private boolean collapsed = true;
    private boolean relayout;
    private SparseBooleanArray collapsedStatus;
    private int position;

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_expandable_text, this, true);
        contentText = findViewById(R.id.expandable_text);
        toggleText = findViewById(R.id.expand_collapse);
        toggleText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    /**
     * Shows text in the state stored for position in collapsedStatus.
     */
    public void setText(String text, SparseBooleanArray collapsedStatus, int position) {
        this.collapsedStatus = collapsedStatus;
        this.position = position;
        collapsed = collapsedStatus.get(position, true);
        toggleText.setText(collapsed ? "全文" : "收起");
        relayout = true;
        contentText.setText(text);
        requestLayout();
    }

    private void toggle() {
        collapsed = !collapsed;
        if (collapsedStatus != null) {
            collapsedStatus.put(position, collapsed);
        }
        toggleText.setText(collapsed ? "全文" : "收起");
        relayout = true;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!relayout || getVisibility() == GONE) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        relayout = false;
        // The full text is measured first, to learn whether it needs the toggle at all.
        toggleText.setVisibility(GONE);
        contentText.setMaxLines(Integer.MAX_VALUE);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (contentText.getLineCount() <= MAX_COLLAPSED_LINES) {
            return;
        }
        if (collapsed) {
            contentText.setMaxLines(MAX_COLLAPSED_LINES);
        }
        toggleText.setVisibility(VISIBLE);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
