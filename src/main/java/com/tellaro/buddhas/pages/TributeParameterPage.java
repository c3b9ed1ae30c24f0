/*
 * Shows a month calendar and the offering goods set for the selected day. getCanlenData posts the
 * shown year-month to the gongpinDaySet API. onCanlenResult reads a default goods array and
 * per-day "dayset" entries into datalist, marks those days on MonthDateView, and fills
 * tributeObjectList for the selected day, falling back to the defaults. Tapping a date repeats
 * that lookup locally without a request. The month arrows reload the calendar. The underlined link
 * opens TributeParameterGoodsPage for the selected day, and a RESULT_OK with isChange reloads the
 * month. canlenRequestSeq drops replies from loads that a newer load has replaced.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.MonthDateView;
import com.tellaro.buddhas.widget.WrapListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TributeParameterPage extends BaseActivity{
    public ImageView loadImage;
    public WrapListView mListView;
    public ScrollView mScrollView;
    public MonthDateView monthDateView;
    public TextView monthText, txtSetTirbuteGoods;
    LoadingDialog loadDialog;
    public View oldMonth, newMonth;
    public ReceiveAdapter adapter;
    /**
     * The "gongpin" array from the last successful response, used for any day without its own
     * entry; it may be null, which shows an empty list.
     */
    private JSONArray default_tribute;
    /**
     * Request code that onActivityResult matches to recognize a return from
     * TributeParameterGoodsPage.
     */
    final int SET_TRIBUTE_GOODS = 1101;
    /**
     * Counts calendar loads, so that only the latest one is applied.
     */
    private int canlenRequestSeq = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tribute_parameter_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
        this.initView();
    }

    public void initView(){
        loadDialog = new LoadingDialog(this);
        ((TextView)findViewById(R.id.appTitle)).setText("特殊日供品设置");
        mScrollView = (ScrollView) findViewById(R.id.mScrollView);
        mListView = (WrapListView) findViewById(R.id.mListView);
        monthDateView = (MonthDateView) findViewById(R.id.monthDateView);
        oldMonth = findViewById(R.id.oldMonth);
        monthText = (TextView) findViewById(R.id.monthText);
        newMonth = findViewById(R.id.newMonth);
        loadImage = (ImageView) findViewById(R.id.loadImage);
        txtSetTirbuteGoods = (TextView) findViewById(R.id.txtSetTirbuteGoods);
        View back = findViewById(R.id.appBack);
        // MonthDateView writes the shown month into monthText itself.
        monthDateView.setTextView(monthText);
        back.setOnClickListener(onClickListener);
        oldMonth.setOnClickListener(onClickListener);
        newMonth.setOnClickListener(onClickListener);
        txtSetTirbuteGoods.setOnClickListener(onClickListener);
        txtSetTirbuteGoods.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        txtSetTirbuteGoods.getPaint().setAntiAlias(true);
        // The adapter keeps this same list object; setTirbuteTime fills it in place, so a redraw
        // is all the adapter needs.
        tributeObjectList = new ArrayList<>();
        adapter = new ReceiveAdapter(this,tributeObjectList);
        mListView.setAdapter(adapter);
        monthDateView.setOnMonthDateListener(new MonthDateView.OnMonthDateListener() {
            @Override
            public void onClickOnMonth(int monthDays, int firstDays) {
            }

            @Override
            public void onClickOnDate(int year,int month,int day) {
                // Matches by day of month only; year and month are not compared, so the entries
                // must belong to the shown month. Before the first load datalist is empty, so the
                // defaults are used.
                for(DaySet daySet : datalist){
                    if(daySet.festival_day == day){
                        setTirbuteTime(daySet.gongpin);
                        return;
                    }
                }
                setTirbuteTime(default_tribute);
            }
        });
        // The first load sends an empty festivalDate.
        this.getCanlenData("");
    }

    public void setTirbuteTime(JSONArray jsonArray){
        try{
            tributeObjectList.clear();
            // A null array simply leaves the list empty.
            for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                int size_id = RegHelper.getJSONInt(object,"size_id");
                int gongpin_id = RegHelper.getJSONInt(object,"gongpin_id");
                String name = RegHelper.getJSONString(object,"name");
                String price = RegHelper.getJSONString(object,"price");
                tributeObjectList.add(new TributeObject(size_id,gongpin_id,name,price));
            }
            if(adapter!=null)
                adapter.notifyDataSetChanged();
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only when the goods page saved successfully and reported a change.
        if(resultCode == Activity.RESULT_OK && requestCode == SET_TRIBUTE_GOODS && data!=null) {
            boolean isChange = data.getBooleanExtra("isChange", false);
            if (isChange) {
                mScrollView.scrollTo(0, 0);
                // Reloads the month currently shown, not the one first loaded.
                getCanlenData(monthDateView.getYearMonth());
            }
        }
    }

    public void getCanlenData(String festivalDate){
        // When offline it only shows a toast, and any calendar marks cleared by the month arrows
        // stay cleared.
        if(!RegHelper.isNetwork(this)){
            doToast(R.string.no_network);
            return;
        }
        AnimationDrawable mAn = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(mAn);
        loadImage.setVisibility(View.VISIBLE);
        mAn.start();
        JSONObject param = new JSONObject();
        App app = (App) getApplication();
        UserData userData = app.getUserData();
        try{
            param.put("userid", userData == null ? "" : userData.getUserid());
            param.put("token", userData != null ?  userData.getToken() : "");
            param.put("festivalDate",festivalDate);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Each load gets the next number, and only the reply whose number is still current is
        // applied. For example, tapping next month twice starts loads 2 and 3; if reply 2 arrives
        // after load 3 started, it is ignored. Superseded requests are not cancelled, only their
        // replies are dropped.
        final int seq = ++canlenRequestSeq;
        HttpRequest.getInstance().executePost(false, "/api.php?c=Faxian&a=gongpinDaySet",
                param, new OnHttpResultListener() {
                    @Override
                    public void onHttpSuccess(int resultCode, String resultMsg, String resultData) {
                        if (seq != canlenRequestSeq)
                            return;
                        onCanlenResult(resultCode, resultMsg, resultData);
                    }

                    @Override
                    public void onHttpFail(int resultCode, String resultMsg) {
                        if (seq != canlenRequestSeq)
                            return;
                        onCanlenResult(resultCode, resultMsg, null);
                    }
                });
    }

    /**
     * Per-day settings of the last loaded month; cleared on every reply, even a failed one, so an
     * old month's entries are never matched.
     */
    List<DaySet> datalist = new ArrayList<>();
    public void onCanlenResult(int resultCode, String resultMsg, String resultData){
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);
        datalist.clear();
        if(resultCode == 0){
            try{
                if(!TextUtils.isEmpty(resultData)) {
                    JSONObject object = new JSONObject(resultData);
                    default_tribute = object.optJSONArray("gongpin");
                    // The "dayset" text is read through RegHelper and parsed as its own array.
                    JSONArray jsonArray = new JSONArray(RegHelper.getJSONArrayText(object,"dayset"));
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        int id = RegHelper.getJSONInt(jsonObject,"id");
                        int daydate = RegHelper.getJSONInt(jsonObject,"daydate");
                        int festival_day = RegHelper.getJSONInt(jsonObject,"festival_day");
                        JSONArray gongpin = jsonObject.optJSONArray("gongpin");
                        datalist.add(new DaySet(id,daydate,festival_day,gongpin));
                    }
                    // Picks the goods for the day already selected in the calendar, using the same
                    // day-number match as onClickOnDate.
                    boolean isExist = false;
                    for(DaySet daySet : datalist){
                        if(daySet.festival_day != monthDateView.getmSelDay())
                            continue;
                        isExist = true;
                        setTirbuteTime(daySet.gongpin);
                        break;
                    }
                    if(!isExist){
                        setTirbuteTime(default_tribute);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                resultCode = -1;
                // The error message follows the same rule as the goods page: a null resultData
                // gives network_exception, otherwise json_exception.
                resultMsg = getResources().getString(resultData == null ? R.string.network_exception : R.string.json_exception);
            }
        }
        if(resultCode == 0){
            if(tributeObjectList.size()>0)
                adapter.notifyDataSetChanged();
            // The day numbers of all loaded entries become the marked days on the calendar.
            List<Integer> haselist=new ArrayList<>();
            for(DaySet daySet : datalist) {
                haselist.add(daySet.festival_day);
            }
            monthDateView.setDaysHasThingList(haselist);
            mScrollView.scrollTo(0,0);
        }else{
            doToast(resultMsg);
        }
    }

    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.appBack:{
                    finish();
                }break;
                case R.id.newMonth:{
                    monthDateView.onRightClick();
                    // Clears the old month's marks before loading, so they do not appear on the
                    // new month while it loads.
                    monthDateView.setDaysHasThingList(null);
                    getCanlenData(monthDateView.getYearMonth());
                }break;
                case R.id.oldMonth:{
                    monthDateView.onLeftClick();
                    monthDateView.setDaysHasThingList(null);
                    getCanlenData(monthDateView.getYearMonth());
                }break;
                case R.id.txtSetTirbuteGoods:{
                    Intent intent= new Intent(TributeParameterPage.this,TributeParameterGoodsPage.class);
                    // Passes the selected date as MonthDateView formats it; the goods page sends
                    // it back as "daydate" in both of its requests.
                    intent.putExtra("daydate",monthDateView.getYearMonthDay());
                    startActivityForResult(intent,SET_TRIBUTE_GOODS);
                }break;
            }
        }
    };

    List<TributeObject> tributeObjectList = null;
    class ReceiveAdapter extends BaseAdapter {
        Context context = null;
        List<TributeObject> datalist = null;

        public ReceiveAdapter(Context context,List<TributeObject> datalist){
            this.context = context;
            this.datalist = datalist;
        }

        /**
         * Replaces the list reference and redraws; the page itself only changes tributeObjectList
         * in place.
         */
        public void updateListData(List<TributeObject> datalist) {
            this.datalist = datalist;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list shows zero rows.
            return datalist == null ? 0 :datalist.size();
        }

        @Override
        public Object getItem(int position) {
            return datalist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh = null;
            // A recycled row reuses the ViewHolder stored in its tag.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.item_tribute_parameter,null);
                vh.txtTributeName = (TextView)convertView.findViewById(R.id.txtTributeName);
                convertView.setTag(vh);
            }else{
                vh = ((ViewHolder)convertView.getTag());
            }
            TributeObject tributeObject = datalist.get(position);
            vh.txtTributeName.setText(tributeObject.name);
            return convertView;
        }

        class ViewHolder
        {
            TextView txtTributeName;
        }
    }

    /**
     * One day's setting from "dayset"; this page reads only festival_day and gongpin.
     */
    class DaySet{
        int id;
        int daydate;
        int festival_day;
        JSONArray gongpin;
        public DaySet(int id,int daydate,int festival_day,JSONArray gongpin){
            this.id = id;
            this.daydate = daydate;
            this.festival_day = festival_day;
            this.gongpin = gongpin;
        }
    }

    /**
     * One offering shown for the selected day; the list row displays only the name.
     */
    class TributeObject{
        int size_id;
        int gongpin_id;
        String name;
        String price;
        public TributeObject(int size_id,int gongpin_id,String name,String price){
            this.size_id = size_id;
            this.gongpin_id = gongpin_id;
            this.name = name;
            this.price = price;
        }
    }
}
