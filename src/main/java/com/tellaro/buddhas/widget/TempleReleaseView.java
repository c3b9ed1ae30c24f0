/*
 * Builds a pop-up menu of release types: a full-size mask layer, then a panel of rows built by
 * setData. showMenu makes the view visible and slides the panel up from a third of the screen
 * height below while fading it in. hideMenu runs the same animation in reverse. The public
 * isShowing flag is set by callers; this class reads it only in setData and clears it when a type
 * is tapped. Both animations hand their end to listener classes given this view.
 */
package com.tellaro.buddhas.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * Menu of release types over a dimmed screen. It holds only the dim layer until setData gives the
 * types, which then stand four to a row at the bottom. showMenu slides them up, hideMenu slides
 * them down and hides the view; tapping a type hides the menu and reports the type.
 */
public class TempleReleaseView extends FrameLayout {

    /**
     * Each cell takes one weight of this sum, so a short last row keeps cells at a quarter width.
     */
    private static final int COLUMNS = 4;

    /**
     * Set from outside; if it is true when data arrives, setData opens the menu at once.
     */
    public boolean isShowing;
    /**
     * Null until the first setData; showMenu and hideMenu both handle that.
     */
    private LinearLayout panel;
    private OnTabClickListener onTabClickListener;

    public TempleReleaseView(Context context) {
        this(context, null);
    }

    public TempleReleaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View mask = new View(context);
        // First child, so the panel added later draws over it.
        mask.setBackgroundColor(0xb3ffffff);
        addView(mask, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Hidden until showMenu.
        setVisibility(GONE);
    }

    public void setOnTabClickListener(OnTabClickListener onTabClickListener) {
        this.onTabClickListener = onTabClickListener;
    }

    /**
     * Replaces the types; the menu comes up at once when isShowing is already set.
     */
    public void setData(List<ItemObject> list) {
        // The old panel is removed so repeated calls replace the types rather than stack them.
        if (panel != null) {
            removeView(panel);
        }
        Context context = getContext();
        float density = getResources().getDisplayMetrics().density;
        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        // 100 dp of bottom padding lifts the rows off the bottom edge.
        panel.setPadding(0, 0, 0, (int) (100 * density));
        LinearLayout row = null;
        for (int i = 0; i < list.size(); i++) {
            // A new row starts at items 0, 4, 8 and so on: 6 items make rows of 4 and 2. An empty
            // list gives a panel with no rows.
            if (i % COLUMNS == 0) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setWeightSum(COLUMNS);
                panel.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            // Kept final for the click handler.
            final ItemObject item = list.get(i);
            LinearLayout cell = new LinearLayout(context);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setPadding(0, (int) (10 * density), 0, (int) (10 * density));
            ImageView image = new ImageView(context);
            int size = (int) (48 * density);
            cell.addView(image, new LinearLayout.LayoutParams(size, size));
            // Glide loads the picture from pic_url into the 48 dp square.
            Glide.with(context).load(item.pic_url).into(image);
            TextView text = new TextView(context);
            text.setText(item.name);
            text.setTextColor(0xff333333);
            text.setTextSize(13);
            text.setGravity(Gravity.CENTER);
            cell.addView(text);
            // isShowing is cleared first so a later setData does not reopen the menu, then the tap
            // reports the item's id and name with ischecked true and isDefault false.
            cell.setOnClickListener(v -> {
                isShowing = false;
                hideMenu();
                if (onTabClickListener != null) {
                    onTabClickListener.onTabClick(item.id, item.name, true, false);
                }
            });
            // Zero width with weight 1 makes each cell exactly a quarter of the row.
            row.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        // The panel sits at the bottom, over the mask.
        addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Covers a menu that was asked for before its data arrived.
        if (isShowing) {
            showMenu();
        }
    }

    public void showMenu() {
        setEnabled(true);
        setVisibility(VISIBLE);
        if (panel != null) {
            // The start point is a third of the screen height below its place, e.g. 640 px on a
            // 1920 px screen, fully transparent.
            panel.setTranslationY(getResources().getDisplayMetrics().heightPixels / 3f);
            panel.setAlpha(0f);
            // The panel returns to its place and full opacity over 250 ms.
            panel.animate().translationY(0).alpha(1f).setDuration(250)
                    .setListener(new TempleReleaseViewEndListener(this)).start();
        }
    }

    public void hideMenu() {
        // With no panel there is nothing to animate, so the view is hidden at once.
        if (panel == null) {
            setVisibility(GONE);
            return;
        }
        // Reverses showMenu over the same distance and time; visibility is not changed here.
        panel.animate().translationY(getResources().getDisplayMetrics().heightPixels / 3f).alpha(0f).setDuration(250)
                .setListener(new TempleReleaseViewHideListener(this)).start();
    }

    /**
     * A release type: its id, name and picture.
     */
    public static class ItemObject {
        public int id;
        public String name;
        public String pic_url;

        public ItemObject(int id, String name, String pic_url) {
            this.id = id;
            this.name = name;
            this.pic_url = pic_url;
        }
    }

    public interface OnItemClickLitener {
        void onItemClick(View view, int position);
    }

    public interface OnTabClickListener {
        /**
         * For a tapped cell, index is the item's id, not its position.
         */
        void onTabClick(int index, String name, boolean ischecked, boolean isDefault);
    }
}
