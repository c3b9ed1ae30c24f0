/*
 * Shows user avatars in a RecyclerView, built from a JSON array of ranking entries, and reports a
 * tap on an avatar to an OnClickRankingListener. changeDadaSource replaces the whole list with
 * RankObjects parsed from the array and refreshes every row. onBindViewHolder loads each entry's
 * picurl as a circular image, with a default head photo, and attaches the tap handler. Only picurl
 * is displayed; the other parsed fields reach the caller through the RankObject passed on a tap.
 */
package com.tellaro.buddhas.tencent.logic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.tencent.base.TCUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.ViewHolder>{
    private Context mContext;
    private List<RankObject> listMessage = null;
    /**
     * Read when a tap happens, so setting it later also affects rows that are already bound.
     */
    private OnClickRankingListener listener;

    public void setListener(OnClickRankingListener listener) {
        this.listener = listener;
    }

    public interface OnClickRankingListener
    {
        void onClickRanking(RankObject object);
    }

    public  class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView userImage;
        public ImageView rankImage;
        public ViewHolder(View v) {
            super(v);
            // Only the avatar view is looked up from item_user_list.
            userImage = v.findViewById(R.id.userImage);
        }
    }


    public UserListAdapter(Context context){
        this.mContext = context;
        listMessage = new ArrayList<>();
    }


    @Override
    public UserListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_user_list, parent, false);

        UserListAdapter.ViewHolder vh = new UserListAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(UserListAdapter.ViewHolder holder, int position) {

        RankObject item = listMessage.get(position);
        TCUtils.showCirclepicWithUrl(mContext,holder.userImage,item.picurl,R.drawable.head_photo_default);

        // A new handler is set on every bind, so a recycled view always reports the entry it
        // currently shows.
        holder.userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (listener != null)
                    listener.onClickRanking(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return listMessage == null ? 0 : listMessage.size();
    }

    /**
     * An inner, non-static class, so each instance is tied to an adapter. Its package-private
     * fields are read directly, as picurl is in onBindViewHolder.
     */
    public class RankObject {

        //排名数量
        String amount_total;
        //用户id
        String uid;
        //用户昵称
        String nickname;
        //用户头像
        String picurl;
        int userlevel;
        String all_amount_total;
        int grade;
        int gradeicon;
        int usertype;
        String guanchan_number;
        int avatarLight;

        /**
         * The argument order differs from the field order: all_amount_total comes before
         * userlevel. Callers must follow the constructor order.
         */
        public RankObject(String amount_total, String uid, String nickname, String picurl, String all_amount_total, int userlevel, int grade, int gradeicon, int usertype, String guanchan_number, int avatarLight) {
            this.amount_total = amount_total;
            this.uid = uid;
            this.nickname = nickname;
            this.picurl = picurl;
            this.all_amount_total = all_amount_total;
            this.userlevel = userlevel;
            this.grade = grade;
            this.gradeicon = gradeicon;
            this.usertype = usertype;
            this.guanchan_number = guanchan_number;
            this.avatarLight = avatarLight;
        }
    }

    /**
     * The list is cleared first. If an exception occurs partway, the list keeps the entries added
     * so far but notifyDataSetChanged is not called.
     */
    public void changeDadaSource(JSONArray userList){

        try {
            listMessage.clear();
            for (int i=0;i<userList.length();i++)
            {
                JSONObject obj = userList.optJSONObject(i);

                int grade = com.tellaro.buddhas.utils.RegHelper.getJSONInt(obj, "grade");
                int gradeicon = com.tellaro.buddhas.utils.RegHelper.getJSONInt(obj, "gradeicon");
                int avatarLight = com.tellaro.buddhas.utils.RegHelper.getJSONInt(obj, "avatarLight");
                RankObject rankObject = new UserListAdapter.RankObject(
                        com.tellaro.buddhas.utils.RegHelper.getJSONString(obj,"amount_total"),
                        com.tellaro.buddhas.utils.RegHelper.getJSONString(obj,"uid"),
                        com.tellaro.buddhas.utils.RegHelper.getJSONString(obj,"nickname"),
                        com.tellaro.buddhas.utils.RegHelper.getJSONString(obj,"picurl"),
                        com.tellaro.buddhas.utils.RegHelper.getJSONString(obj,"all_amount_total"),
                        com.tellaro.buddhas.utils.RegHelper.getJSONInt(obj,"userlevel"),
                        grade,
                        gradeicon,
                        com.tellaro.buddhas.utils.RegHelper.getJSONInt(obj,"usertype"),
                        com.tellaro.buddhas.utils.RegHelper.getJSONString(obj,"guanchan_number"),
                        avatarLight);

                listMessage.add(rankObject);

            }

            // Redraws every row, since the whole list was replaced.
            notifyDataSetChanged();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
