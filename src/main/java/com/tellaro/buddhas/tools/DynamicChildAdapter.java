/*
 * Feeds a list view with the comment rows of one DynamicGroupObject and caps how many rows show.
 * getCount compares the group's commentList size with the cap. getView fills each recycled row
 * with the avatar, role badge, name, time and an HTML-styled reply line. A delete link appears
 * only on comments whose author id matches the current user, and a click on it is passed, with the
 * comment and its group, to the OnItemDeleteListener set through setOnItemDeleteListener.
 * groupData is read on every call, so changes to commentList appear after notifyDataSetChanged.
 */
package com.tellaro.buddhas.tools;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.HeadPortraitView;

public class DynamicChildAdapter extends BaseAdapter {

    Context mContext;
    LayoutInflater inflater;
    UserData userData;
    DynamicGroupObject groupData;
    /**
     * Row cap. It is 3 until the constructor overwrites it with showSize, and zero or a negative
     * value shows every comment, as getCount shows.
     */
    int maxSize = 3;
    public DynamicChildAdapter(Context context, UserData data, int showSize, DynamicGroupObject object) {
        mContext = context;
        userData = data;
        maxSize = showSize;
        groupData = object;
        inflater = LayoutInflater.from(mContext);
    }

    /**
     * Stays null until set, and a delete click then does nothing.
     */
    OnItemDeleteListener itemDeleteListener = null;
    public void setOnItemDeleteListener(OnItemDeleteListener listener) {
        itemDeleteListener = listener;
    }
    public interface OnItemDeleteListener {
        public void onItemDelete(DynamicChildObject childObject, DynamicGroupObject groupObject);
    }

    @Override
    public int getCount() {
        if (maxSize > 0) {
            // Takes the smaller of list size and cap: 5 comments with maxSize 3 give 3 rows, and 2
            // comments give 2.
            return groupData.commentList.size()<=maxSize?groupData.commentList.size():maxSize;
        }
        return groupData.commentList.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, and because no holder is cached its child views are
        // looked up again on each bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_dynamic_comment, null);
        }

        final HeadPortraitView headPortraitView = (HeadPortraitView) convertView.findViewById(R.id.headPortraitView);
        final ImageView gradeImage = (ImageView) convertView.findViewById(R.id.gradeImage);
        final TextView nameText = (TextView) convertView.findViewById(R.id.nameText);
        final TextView deleteText = (TextView) convertView.findViewById(R.id.deleteText);
        final TextView timeText = (TextView) convertView.findViewById(R.id.timeText);
        final TextView contentText = (TextView) convertView.findViewById(R.id.contentText);

        final DynamicChildObject data = groupData.commentList.get(position);

        headPortraitView.setBackdropShow(false);
        headPortraitView.setImageCover(data.avatarLight==1);
        TCUtils.showCirclepicWithUrl(mContext, headPortraitView.userImage, data.picurl, R.drawable.head_photo_default);
        // The value from RegHelper.getMemberRole both decides visibility and is passed as the
        // drawable resource id, so only positive results show a badge.
        gradeImage.setVisibility(RegHelper.getMemberRole(data.user_identification)>0?View.VISIBLE:View.GONE);
        if (RegHelper.getMemberRole(data.user_identification)>0) {
            gradeImage.setImageResource(RegHelper.getMemberRole(data.user_identification));
        }

        nameText.setText(data.nickname);
        timeText.setText(data.create_time);

        // Builds an HTML line: a grey reply prefix when to_name is set, then the content. Both
        // user strings go through htmlEncode, so markup in them shows as text. For to_name "Li"
        // and content "hi" the result is <font color='#979797'>回复Li:</font>hi, and with no to_name
        // the font tag wraps an empty string.
        String contentStr = "";
        if (!TextUtils.isEmpty(data.to_name)) {
            contentStr += "回复"+TextUtils.htmlEncode(data.to_name)+":";
        }
        contentStr = "<font color='#979797'>"+contentStr+"</font>"+TextUtils.htmlEncode(String.valueOf(data.content));
        contentText.setText(Html.fromHtml(contentStr));

        // Null userData hides the link. Otherwise it shows only when getUserid equals the
        // comment's userid.
        deleteText.setVisibility(userData!=null && userData.getUserid()==data.userid?View.VISIBLE:View.GONE);
        // Replaced on each bind, so a recycled row reports the comment it now shows and not the
        // one it first held.
        deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemDeleteListener != null) {
                    itemDeleteListener.onItemDelete(data, groupData);
                }
            }
        });

        return convertView;
    }
}
