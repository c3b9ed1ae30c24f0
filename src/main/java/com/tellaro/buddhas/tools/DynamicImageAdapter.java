/*
 * Feeds a grid with the pictures of one DynamicGroupObject. getCount and getView read pic_list
 * from the held group. Each bind sizes the tile from the screen width taken once in the
 * constructor and loads the picture URL through TCUtils. Taps are passed, with the group and
 * position, to an OnConvertViewListener. updateImageData swaps in a new group and asks the view to
 * redraw.
 */
package com.tellaro.buddhas.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.tencent.base.TCUtils;

public class DynamicImageAdapter extends BaseAdapter {

    Context mContext;
    DynamicGroupObject groupData;
    /**
     * Holds 1080 only until the constructor replaces it with the device width in pixels from
     * display metrics.
     */
    int widthPixels = 1080;
    public DynamicImageAdapter(Context context, DynamicGroupObject object) {
        mContext = context;
        groupData = object;
        widthPixels = mContext.getResources().getDisplayMetrics().widthPixels;
    }

    public void updateImageData(DynamicGroupObject object) {
        groupData = object;
        notifyDataSetChanged();
    }

    OnConvertViewListener convertViewListener = null;
    public void setOnConvertViewListener(OnConvertViewListener listener) {
        convertViewListener = listener;
    }
    public interface OnConvertViewListener {
        public void onConvertView(DynamicGroupObject groupData, int position);
    }

    @Override
    public int getCount() {
        // Requires a non-null pic_list, and the count is its size.
        return groupData.pic_list.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Child views are found once per inflated row and cached in its tag, so a recycled row
        // skips the lookups.
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_dynamic_image, null);
            holder = new ViewHolder();
            holder.selectImage = (ImageView) convertView.findViewById(R.id.selectImage);
            holder.videoIcon = (ImageView) convertView.findViewById(R.id.videoIcon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Set on every bind, as a recycled view may come from a group of another size. Sizes are
        // multiplied before dividing to keep integer precision. At 1080 px wide, a single picture
        // gets 668x501 px, and otherwise each tile is 331x331 px.
        convertView.setLayoutParams(groupData.pic_list.size()==1?new AbsListView.LayoutParams(widthPixels*464/750, widthPixels*348/750):new AbsListView.LayoutParams(widthPixels*230/750, widthPixels*230/750));

        // Position indexes pic_list directly, and the drawable is the placeholder passed to
        // TCUtils.
        TCUtils.showSquarepicWithUrl(mContext, holder.selectImage, groupData.pic_list.get(position), R.drawable.tencent_video_base_picture);

        // Set on every bind, so a recycled tile reports the group and position it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (convertViewListener != null) {
                    convertViewListener.onConvertView(groupData, position);
                }
            }
        });
        return convertView;
    }

    public class ViewHolder {
        public ImageView selectImage;
        public ImageView videoIcon;
    }
}
