/*
 * Binds TCChatEntity lines into a RecyclerView and keeps the view following the newest line.
 * Callers add to the list they passed in, then call notifyItemChanged(entity). That method decides
 * whether to follow before it refreshes: it follows when no unread label is set, or when nothing
 * is unread and the list already sits at its bottom; otherwise it raises the unread count.
 * setShowItemCount fixes the height as a whole number of 28dp lines, and the scroll listener
 * clears the unread count whenever the user reaches the bottom again.
 */
package com.tellaro.buddhas.tencent.logic;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.tencent.base.TCUtils;

import java.util.ArrayList;

/**
 * The live room's message list. Three kinds of line: a user's chat text ("name：text"), a gift
 * ("name 送出 gift xN" with the gift's picture) and a room notice (the text alone, in the notice
 * colour). New lines scroll the list to the end, unless the user has scrolled up: then they are
 * counted in the unread label, which scrolls back down when tapped.
 */
public class LPChatMsgListAdapter extends RecyclerView.Adapter<LPChatMsgListAdapter.MsgHolder> {

    /**
     * View-type values from getItemViewType; onBindViewHolder uses them to choose the line's
     * colouring and whether the gift picture shows.
     */
    public static final int KIND_TEXT = 0;
    public static final int KIND_GIFT = 1;
    public static final int KIND_NOTICE = 2;

    public interface ItemOnClickListener {
        void onItemClick(TCChatEntity entity);
    }

    private final Context mContext;
    private final RecyclerView mRecyclerView;
    /**
     * The caller's own list, held by reference: the caller adds and trims entries and the adapter
     * only reads them, so each change must be followed by notifyItemChanged or another notify
     * call.
     */
    private final ArrayList<TCChatEntity> mList;
    private ItemOnClickListener mItemOnClickListener;
    private TextView mTxtUnRead;
    /**
     * Counts lines that arrived while the user was scrolled up; clearUnRead resets it to 0 when
     * the list reaches its end or the label is tapped.
     */
    private int mUnReadCount = 0;
    /** 1: lines on a bubble over the video (portrait); 0: plain lines. */
    private int mScreenMode = 1;
    /**
     * Target number of visible lines; 0 or less leaves the RecyclerView's layout height alone (see
     * applyHeight).
     */
    private int mShowItemCount = 0;

    public LPChatMsgListAdapter(Context context, RecyclerView recyclerView, ArrayList<TCChatEntity> list) {
        mContext = context;
        mRecyclerView = recyclerView;
        mList = list;
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Any scroll that lands on the last line counts as reading the new ones, so the
                // label hides.
                if (isAtEnd()) clearUnRead();
            }
        });
    }

    public void setItemOnClickListener(ItemOnClickListener listener) {
        mItemOnClickListener = listener;
    }

    public void setScreenMode(int screenMode) {
        mScreenMode = screenMode;
        notifyDataSetChanged();
    }

    public void setTxtUnReadMessage(TextView txtUnRead) {
        mTxtUnRead = txtUnRead;
        // Starts hidden; only notifyItemChanged shows it, together with the count.
        mTxtUnRead.setVisibility(View.GONE);
        mTxtUnRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToEnd();
            }
        });
    }

    /**
     * Sizes the list to show count lines (fewer while it holds fewer), and with toEnd shows the
     * newest ones.
     */
    public void setShowItemCount(int count, boolean toEnd) {
        mShowItemCount = count;
        applyHeight();
        if (toEnd) scrollToEnd();
    }

    /**
     * Call after adding entity to the list (older lines may have been trimmed).
     */
    public void notifyItemChanged(TCChatEntity entity) {
        // Read before notifyDataSetChanged so the check sees the layout from before the new line.
        // With no label set this is always true, so the else branch never touches a null label.
        // Example: with 2 already unread, follow is false even at the bottom, and the label then
        // reads 3条新消息.
        boolean follow = mTxtUnRead == null || mUnReadCount == 0 && isAtEnd();
        notifyDataSetChanged();
        // Grows the list by one line per new entry until it reaches mShowItemCount lines.
        applyHeight();
        if (follow) {
            scrollToEnd();
        } else {
            mUnReadCount++;
            mTxtUnRead.setText(mUnReadCount + "条新消息");
            mTxtUnRead.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        TCChatEntity entity = mList.get(position);
        // Types 6 and 27 both draw as gifts; any other type is a notice when the sender is null,
        // empty or exactly 通知, and a chat line otherwise.
        if (entity.getType() == 6 || entity.getType() == 27) return KIND_GIFT;
        if (TextUtils.isEmpty(entity.getSenderName()) || "通知".equals(entity.getSenderName())) return KIND_NOTICE;
        return KIND_TEXT;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @NonNull
    @Override
    public MsgHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MsgHolder(LayoutInflater.from(mContext).inflate(R.layout.item_live_chat_msg, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MsgHolder holder, int position) {
        final TCChatEntity entity = mList.get(position);
        int kind = getItemViewType(position);
        SpannableStringBuilder text = new SpannableStringBuilder();
        if (kind == KIND_NOTICE) {
            append(text, entity.getContext(), R.color.live_chat_notice);
        } else {
            append(text, entity.getSenderName(), entity.isAnchor() ? R.color.live_chat_anchor : R.color.live_chat_name);
            if (kind == KIND_GIFT) {
                append(text, " 送出 " + entity.getGiftName() + " x" + entity.getGiftNumber(), R.color.live_chat_gift);
            } else {
                append(text, "：" + entity.getContext(), R.color.live_chat_text);
            }
        }
        holder.msgText.setText(text);
        // Set on every bind because holders are recycled after screen-mode changes; 0 removes the
        // bubble.
        holder.itemView.setBackgroundResource(mScreenMode == 1 ? R.drawable.bg_live_chat_item : 0);
        if (kind == KIND_GIFT) {
            // Visibility is set in both branches so a recycled gift holder doesn't keep its
            // picture on a text line.
            holder.giftImage.setVisibility(View.VISIBLE);
            TCUtils.showSquarepicWithUrl(mContext, holder.giftImage, entity.getGiftUrl(), R.drawable.bg_live_chat_gift);
        } else {
            holder.giftImage.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener field is read at click time, so a listener set after binding still
                // applies.
                if (mItemOnClickListener != null) mItemOnClickListener.onItemClick(entity);
            }
        });
    }

    private void append(SpannableStringBuilder builder, String part, int colorRes) {
        // Turns null into an empty part, so append never gets null and the span range stays valid.
        if (part == null) part = "";
        int start = builder.length();
        builder.append(part);
        // The span covers just the characters appended; EXCLUSIVE_EXCLUSIVE keeps it from
        // spreading onto later parts.
        builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, colorRes)), start, builder.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private boolean isAtEnd() {
        // False when no content lies below, which includes a list too short to scroll.
        return !mRecyclerView.canScrollVertically(1);
    }

    private void scrollToEnd() {
        if (getItemCount() > 0) mRecyclerView.scrollToPosition(getItemCount() - 1);
        // Clears the unread state even for an empty list, so the label never stays up after a jump
        // to the end.
        clearUnRead();
    }

    private void clearUnRead() {
        mUnReadCount = 0;
        if (mTxtUnRead != null) mTxtUnRead.setVisibility(View.GONE);
    }

    private void applyHeight() {
        if (mShowItemCount <= 0) return;
        // Each line takes 28dp. Example at density 3: 28dp is 84px; a count of 5 with 3 items
        // gives 252px, and with 0 items max(1, …) keeps one line's 84px.
        int lineHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, mContext.getResources().getDisplayMetrics());
        ViewGroup.LayoutParams lp = mRecyclerView.getLayoutParams();
        // A view without a parent may have no layout params yet; the height is then left
        // unchanged.
        if (lp == null) return;
        lp.height = lineHeight * Math.max(1, Math.min(mShowItemCount, getItemCount()));
        mRecyclerView.setLayoutParams(lp);
    }

    static class MsgHolder extends RecyclerView.ViewHolder {
        final TextView msgText;
        final ImageView giftImage;

        MsgHolder(View itemView) {
            super(itemView);
            msgText = itemView.findViewById(R.id.chatMsgText);
            giftImage = itemView.findViewById(R.id.chatGiftImage);
        }
    }
}
