/*
 * Callers fill the list with addData and clearData and notify the adapter themselves. Each bind
 * colours its row by comparing the row's position with currentChapter, and a tap stores the tapped
 * position there and redraws all rows.
 */
package com.tellaro.buddhas.tools;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tellaro.buddhas.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader's chapter list. The chapter being read is shown in the highlight colour; a tap hands
 * the chapter to the listener and makes it the current one.
 */
public class ASChapterAdapter extends RecyclerView.Adapter<ASChapterAdapter.ChapterHolder> {

    public interface OnItemClickListener {
        void onItemClick(ASChapter chapter);
    }

    private final Activity activity;
    private final List<ASChapter> chapters = new ArrayList<>();
    /**
     * A list index, not a paragraph position; 0 highlights the first row, and an index outside the
     * list highlights none.
     */
    private int currentChapter = 0;
    private OnItemClickListener onItemClickListener;

    public ASChapterAdapter(Activity activity) {
        this.activity = activity;
    }

    static class ChapterHolder extends RecyclerView.ViewHolder {
        final TextView nameText;

        ChapterHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.chapterName);
        }
    }

    /**
     * Appends; the caller notifies.
     */
    public void addData(List<ASChapter> list) {
        chapters.addAll(list);
    }

    public void clearData() {
        chapters.clear();
    }

    public void setCurrentChapter(int position) {
        currentChapter = position;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public ChapterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_as_chapter, parent, false);
        return new ChapterHolder(view);
    }

    @Override
    public void onBindViewHolder(final ChapterHolder holder, int position) {
        final ASChapter chapter = chapters.get(position);
        holder.nameText.setText(chapter.getChapterName());
        // Both colours are set explicitly so that a recycled row which was highlighted loses its
        // highlight.
        holder.nameText.setTextColor(activity.getResources().getColor(
                position == currentChapter ? R.color.as_chapter_current : R.color.as_chapter_text));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time because the position bound earlier may be out
                // of date; a row that is being removed gives -1, which highlights nothing.
                currentChapter = holder.getAdapterPosition();
                // Redrawing every row clears the old highlight as well as drawing the new one.
                notifyDataSetChanged();
                if (onItemClickListener != null) {
                    // The listener is told only after the highlight has moved, and not at all when
                    // none is set.
                    onItemClickListener.onItemClick(chapter);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return chapters.size();
    }
}
