package com.tellaro.buddhas.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.tellaro.buddhas.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal, looping banner of booking cards, one card a page. The cards (item_bespeak_banner)
 * are filled by the OnSwitchRvBespeakListener with the loop position, which the listener turns
 * into a list index with position % size. With isShowIndicatorPlay(true) the banner turns to the
 * next card every PLAY_DELAY ms, holding while touched.
 */
public class BespeakRecyclerView extends RecyclerView {

    private static final long PLAY_DELAY = 4000;
    /** Times the cards repeat, so the banner can turn both ways from the middle. */
    private static final int LOOP = 1000;

    private final List<Object> datas = new ArrayList<>();
    private final BespeakAdapter adapter = new BespeakAdapter();
    private final LinearLayoutManager layoutManager;
    private OnSwitchRvBespeakListener onSwitchRvBespeakListener;
    private boolean isPlay;
    private int currentIndex;

    private final Runnable playRunnable = new Runnable() {
        @Override
        public void run() {
            smoothScrollToPosition(++currentIndex);
            postDelayed(this, PLAY_DELAY);
        }
    };

    public BespeakRecyclerView(Context context) {
        this(context, null);
    }

    public BespeakRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        setLayoutManager(layoutManager);
        new PagerSnapHelper().attachToRecyclerView(this);
        setAdapter(adapter);
    }

    public void isShowIndicatorPlay(boolean isPlay) {
        this.isPlay = isPlay;
        startPlay();
    }

    /**
     * Shows the cards of datas. The banner keeps its place when only the cards' contents change.
     */
    public void setBespeakData(List datas) {
        boolean sizeChanged = datas.size() != this.datas.size();
        this.datas.clear();
        this.datas.addAll(datas);
        adapter.notifyDataSetChanged();
        if (sizeChanged) {
            currentIndex = this.datas.size() > 1 ? this.datas.size() * (LOOP / 2) : 0;
            scrollToPosition(currentIndex);
        }
        startPlay();
    }

    public void setOnSwitchRvBespeakListener(OnSwitchRvBespeakListener onSwitchRvBespeakListener) {
        this.onSwitchRvBespeakListener = onSwitchRvBespeakListener;
        adapter.notifyDataSetChanged();
    }

    private void startPlay() {
        removeCallbacks(playRunnable);
        if (isPlay && datas.size() > 1 && isAttachedToWindow()) {
            postDelayed(playRunnable, PLAY_DELAY);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            removeCallbacks(playRunnable);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            startPlay();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE) {
            // The snapped card, after a swipe or a turn.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position != NO_POSITION) {
                currentIndex = position;
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startPlay();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(playRunnable);
        super.onDetachedFromWindow();
    }

    private class BespeakAdapter extends Adapter<ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bespeak_banner, parent, false);
            return new ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            if (onSwitchRvBespeakListener != null) {
                onSwitchRvBespeakListener.switchBanner(position, holder.itemView);
            }
        }

        @Override
        public int getItemCount() {
            return datas.size() > 1 ? datas.size() * LOOP : datas.size();
        }
    }

    public interface OnSwitchRvBespeakListener {
        /**
         * Fills the card view for loop position position.
         */
        void switchBanner(int position, View view);
    }
}
