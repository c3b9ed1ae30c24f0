/*
 * Popup menu that lists the title of each StatuMenu in a wrap-sized list. A click goes to the
 * caller's item-click listener with the row position. The window wraps its content, uses a
 * transparent background drawable and the AnimTools animation style.
 */
package com.tellaro.buddhas.dialog;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.tools.StatuMenu;
import com.tellaro.buddhas.widget.WrapListView;

import java.util.List;

public class PopWinMenu extends PopupWindow {

    private View mainView;
    private MenuAdapter mAdapter;
    private WrapListView menuListview;

    public PopWinMenu(Activity activity, List<StatuMenu> datalist, AdapterView.OnItemClickListener clickListener) {
        super(activity);
        mainView = LayoutInflater.from(activity).inflate(R.layout.popwin_menu, null);
        menuListview = mainView.findViewById(R.id.menuListview);
        // With a null listener the rows are shown but clicks do nothing.
        if (clickListener != null) {
            menuListview.setOnItemClickListener(clickListener);
        }
        this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A transparent background drawable means only the inflated layout is visible around the
        // list.
        this.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(android.R.color.transparent)));
        this.setContentView(mainView);
        this.setAnimationStyle(R.style.AnimTools);
        mAdapter = new MenuAdapter(LayoutInflater.from(activity), datalist);
        menuListview.setAdapter(mAdapter);
    }

    class MenuAdapter extends BaseAdapter {

        LayoutInflater mInflater = null;
        List<StatuMenu> audioList = null;

        public MenuAdapter(LayoutInflater mInflater, List<StatuMenu> audioList) {
            this.mInflater = mInflater;
            this.audioList = audioList;
        }

        /**
         * Swaps the list reference and redraws; nothing in this class calls it.
         */
        public void updateAdapter(List<StatuMenu> audioList) {
            this.audioList = audioList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return audioList.size();
        }

        @Override
        public Object getItem(int position) {
            return audioList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_popwin_menu, null);
            }
            TextView itemText = convertView.findViewById(R.id.itemText);
            View lineView = convertView.findViewById(R.id.lineView);
            // The divider is hidden on row 0 so lines appear only between items. It is set on
            // every call because convertView may be a recycled first or later row.
            lineView.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            itemText.setText(audioList.get(position).title);
            return convertView;
        }
    }
}
