/*
 * Builds a looping banner from a RecyclerView and a row of dot views, leaving item views and
 * binding to subclasses through createItemView and bindItem. setRvBannerDatas copies the list,
 * resets currentIndex and rebuilds the dots. After that, playTask advances currentIndex, or a
 * settled scroll resets it from the snapped page, and updateIndicator highlights the dot at
 * currentIndex modulo the dot count. Auto-play runs on a main-thread Handler, pauses while the
 * user drags, and is posted only while the view is attached to a window.
 */
package com.tellaro.buddhas.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner shared by RecyclerViewBanner and ViewPagerRecycler: a horizontal RecyclerView that moves
 * one page per swipe with dots below it. With more than one banner the pages run on without end,
 * so the position handed to the subclass grows past the list size and is taken modulo by the
 * caller. With play switched on the next page comes every 3 s.
 */
abstract class RecyclerBannerFrame extends FrameLayout {

    private static final int PLAY_DELAY = 3000;

    private final RecyclerView recyclerView;
    private final LinearLayoutManager layoutManager;
    private final LinearLayout indicatorLayout;
    /**
     * Tied to the main looper so playTask, which moves the list and recolours dots, runs on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Object> datas = new ArrayList<>();
    private boolean showIndicator = true;
    private boolean play;
    /**
     * Adapter position of the page shown, not an index into datas.
     */
    private int currentIndex;

    private final Runnable playTask = new Runnable() {
        @Override
        public void run() {
            if (datas.size() > 1 && play) {
                // Pre-increment targets the next adapter position; the task reposts itself until
                // play is switched off or fewer than two banners remain.
                recyclerView.smoothScrollToPosition(++currentIndex);
                updateIndicator();
                handler.postDelayed(this, PLAY_DELAY);
            }
        }
    };

    RecyclerBannerFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The snap helper settles each fling or drag on one page, so the first completely visible
        // position read at idle is a page index.
        new PagerSnapHelper().attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(new BannerAdapter());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // Dragging cancels the pending advance; reaching idle restarts the full 3 s
                    // delay, also after auto-play's own smooth scroll ends.
                    handler.removeCallbacks(playTask);
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int first = layoutManager.findFirstCompletelyVisibleItemPosition();
                    // NO_POSITION, meaning no page is fully shown, leaves currentIndex as it was.
                    if (first != RecyclerView.NO_POSITION) {
                        currentIndex = first;
                        updateIndicator();
                    }
                    startPlay();
                }
            }
        });
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicatorLayout = new LinearLayout(context);
        indicatorLayout.setOrientation(LinearLayout.HORIZONTAL);
        int margin = (int) (8 * getResources().getDisplayMetrics().density);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.bottomMargin = margin;
        addView(indicatorLayout, params);
    }

    abstract View createItemView(ViewGroup parent);

    abstract void bindItem(View itemView, int position);

    /**
     * The flag is kept so setRvBannerDatas applies the same visibility after rebuilding the dots.
     */
    public void isShowIndicatorPoint(boolean show) {
        showIndicator = show;
        indicatorLayout.setVisibility(show ? VISIBLE : GONE);
    }

    public void isShowIndicatorPlay(boolean play) {
        this.play = play;
        startPlay();
    }

    public void setRvBannerDatas(List<?> list) {
        datas.clear();
        if (list != null) {
            datas.addAll(list);
        }
        // The start is a multiple of the size in the middle of the range, so it shows banner 0
        // and can be swiped either way.
        currentIndex = datas.size() > 1 ? (Integer.MAX_VALUE / 2) / datas.size() * datas.size() : 0;
        recyclerView.getAdapter().notifyDataSetChanged();
        // Jumps without animation; with 3 banners currentIndex is 1073741823, whose remainder by 3
        // is 0, so the first banner and its dot show.
        layoutManager.scrollToPosition(currentIndex);
        int size = (int) (6 * getResources().getDisplayMetrics().density);
        indicatorLayout.removeAllViews();
        // No dots are added for a single banner, so the indicator stays empty.
        for (int i = 0; datas.size() > 1 && i < datas.size(); i++) {
            View dot = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.leftMargin = params.rightMargin = size / 2;
            indicatorLayout.addView(dot, params);
        }
        indicatorLayout.setVisibility(showIndicator ? VISIBLE : GONE);
        updateIndicator();
        startPlay();
    }

    /**
     * Banners are bound again when the listener comes after the data.
     */
    void notifyBannerListener() {
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * With no dots the loop body never runs, so currentIndex % count is never taken with a count
     * of zero.
     */
    private void updateIndicator() {
        int count = indicatorLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            // The current dot is solid white and the others are half transparent.
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == currentIndex % count ? 0xffffffff : 0x80ffffff);
            indicatorLayout.getChildAt(i).setBackground(dot);
        }
    }

    private void startPlay() {
        handler.removeCallbacks(playTask);
        // Posting waits for attachment; onAttachedToWindow calls this again, and
        // onDetachedFromWindow removes the task so it doesn't keep running for a detached view.
        if (play && datas.size() > 1 && isAttachedToWindow()) {
            handler.postDelayed(playTask, PLAY_DELAY);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startPlay();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(playTask);
        super.onDetachedFromWindow();
    }

    private class BannerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = createItemView(parent);
            // MATCH_PARENT makes each page as wide as the banner, so one page fills the view.
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindItem(holder.itemView, position);
        }

        @Override
        public int getItemCount() {
            // More than one banner gives a count of Integer.MAX_VALUE so the pages loop; one
            // banner or none gives 1 or 0 pages and no looping.
            return datas.size() > 1 ? Integer.MAX_VALUE : datas.size();
        }
    }
}
