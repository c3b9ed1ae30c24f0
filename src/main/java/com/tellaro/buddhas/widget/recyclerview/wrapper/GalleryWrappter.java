package com.tellaro.buddhas.widget.recyclerview.wrapper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellaro.buddhas.widget.recyclerview.base.ViewHolder;

import java.util.List;

/**
 * Adapter of a horizontal gallery that shows count items at a time (3 unless setCount), each a
 * count-th of the list's width. The item in the middle is the selected one. The caller pads the
 * data with count / 2 nulls at each end, so selection index i (0 for the first real item) is the
 * data item i + count / 2, and it is in the middle when data item i is the first one shown.
 * Selected items keep full size, the others are scaled by setScale; OnSelectedListener hears
 * each view that becomes or stops being the middle one.
 */
public abstract class GalleryWrappter<T> extends RecyclerView.Adapter<ViewHolder> {

    private final Context mContext;
    private final int mLayoutId;
    private final List<T> mDatas;
    private int count = 3;
    private float scale = 1f;
    private int currentSelected = 0;
    private OnSelectedListener onSelectedListener;
    private RecyclerView recyclerView;

    public GalleryWrappter(Context context, int layoutId, List<T> datas) {
        mContext = context;
        mLayoutId = layoutId;
        mDatas = datas;
    }

    protected abstract void convert(ViewHolder holder, T t, int position);

    public interface OnSelectedListener {
        void onSelected(View view);

        void onUnSelected(View view);
    }

    public void setOnSelectedListener(OnSelectedListener onSelectedListener) {
        this.onSelectedListener = onSelectedListener;
    }

    public void setCount(int count) {
        this.count = count;
        notifyDataSetChanged();
    }

    public void setScale(float scale) {
        this.scale = scale;
        notifyDataSetChanged();
    }

    public List<T> getDatas() {
        return mDatas;
    }

    public int getCurrentSelected() {
        return currentSelected;
    }

    public T getMiddleItem() {
        return mDatas.get(currentSelected + count / 2);
    }

    private int getRealCount() {
        return Math.max(0, mDatas.size() - count / 2 * 2);
    }

    /**
     * Scrolls so that selection index position comes to the middle.
     */
    public void smoothMovePosition(RecyclerView recyclerView, int position) {
        smoothMoveToPosition(recyclerView, position);
    }

    public void smoothMoveToPosition(RecyclerView recyclerView, int position) {
        position = Math.max(0, Math.min(position, getRealCount() - 1));
        View first = recyclerView.getChildCount() > 0 ? recyclerView.getChildAt(0) : null;
        if (first == null || first.getWidth() == 0) {
            // Not laid out yet: jump there and take it as the selection at once.
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
            setSelected(position);
            return;
        }
        int firstPosition = recyclerView.getChildAdapterPosition(first);
        int dx = (position - firstPosition) * first.getWidth() + first.getLeft();
        recyclerView.smoothScrollBy(dx, 0);
    }

    /**
     * Moves on to the next item. Returns true, without moving, when the selection is already the
     * last item.
     */
    public boolean smoothMoveToPosition(RecyclerView recyclerView) {
        if (currentSelected + 1 >= getRealCount()) {
            return true;
        }
        smoothMoveToPosition(recyclerView, currentSelected + 1);
        return false;
    }

    private void setSelected(int selected) {
        if (selected == currentSelected) {
            return;
        }
        currentSelected = selected;
        if (recyclerView == null) {
            return;
        }
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            applySelection(child, recyclerView.getChildAdapterPosition(child));
        }
    }

    private void applySelection(View view, int adapterPosition) {
        boolean selected = adapterPosition == currentSelected + count / 2;
        view.setScaleX(selected ? 1f : scale);
        view.setScaleY(selected ? 1f : scale);
        if (onSelectedListener != null) {
            if (selected) {
                onSelectedListener.onSelected(view);
            } else {
                onSelectedListener.onUnSelected(view);
            }
        }
    }

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
            if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                return;
            }
            // The child whose centre is nearest the middle of the list is the middle item.
            int middle = rv.getWidth() / 2;
            int best = RecyclerView.NO_POSITION;
            int bestDistance = Integer.MAX_VALUE;
            for (int i = 0; i < rv.getChildCount(); i++) {
                View child = rv.getChildAt(i);
                int distance = Math.abs((child.getLeft() + child.getRight()) / 2 - middle);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = rv.getChildAdapterPosition(child);
                }
            }
            if (best != RecyclerView.NO_POSITION) {
                setSelected(Math.max(0, Math.min(best - count / 2, getRealCount() - 1)));
            }
        }
    };

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        recyclerView.removeOnScrollListener(scrollListener);
        this.recyclerView = null;
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(mLayoutId, parent, false);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = itemWidth(parent);
        view.setLayoutParams(params);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (recyclerView != null) {
            holder.itemView.getLayoutParams().width = itemWidth(recyclerView);
        }
        convert(holder, mDatas.get(position), position);
        applySelection(holder.itemView, position);
    }

    /**
     * A count-th of the list's width, or of the screen's before the list has one.
     */
    private int itemWidth(View list) {
        int width = list.getWidth() > 0 ? list.getWidth() : list.getResources().getDisplayMetrics().widthPixels;
        return width / count;
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }
}
