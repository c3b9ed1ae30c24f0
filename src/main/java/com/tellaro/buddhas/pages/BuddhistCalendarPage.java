/*
 * Shows a swipeable month calendar whose pages are filled with festival entries from the
 * calendarMonth endpoint. On create, getCanlderDefaultData posts with an empty festivalDate, and
 * onDefaultResult parses the reply and builds a MonthObject list from one month before the reply's
 * month through December; it then installs CanlendarPage. Each instantiated page appends its
 * MonthDateView to pagerlist, and its carousel ViewPager is stored as a tag on that view.
 * Selecting a page looks up pagerlist and monthslist by position and calls getBuddhaData;
 * onCanlenResult stores the month's entries and refreshes the day marks and the carousel through
 * setItemFestival. A status code of 2 from either request clears the user data and opens
 * LoginPage.
 */
package com.tellaro.buddhas.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.MonthDateView;
import com.tellaro.buddhas.widget.ZoomOutPageTransformer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuddhistCalendarPage extends BaseActivity {
	FrameLayout calendarFrame=null;
	ViewPager calendarViewpager=null;
	ImageView loadImage=null;
	/**
	 * Month pages built in onDefaultResult; positions here are the pager positions used by
	 * onPageSelected.
	 */
	List<MonthObject> monthslist=null;
	CanlendarPage calendarAdapter=null;
	/**
	 * Entries from the first request; attached only to the month whose key equals the first
	 * entry's festival_date.
	 */
	List<DaysThingObject> datdefaultlist=null;
	/**
	 * Latest single-month result; replaced on every page-change response.
	 */
	List<DaysThingObject> datitemlist=null;
	/**
	 * Date views appended in the order CanlendarPage instantiates pages, and emptied whenever a
	 * new CanlendarPage is constructed.
	 */
	List<MonthDateView> pagerlist=new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buddhist_calendar_page);
		RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
		((ImageView) findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		((TextView) findViewById(R.id.appTitle)).	setText("查阅佛历");

		calendarFrame=(FrameLayout)findViewById(R.id.calendarFrame);
		calendarViewpager=(ViewPager)findViewById(R.id.calendarViewpager);
		calendarViewpager.setPageTransformer(true, new ZoomOutPageTransformer());
		calendarViewpager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.border_margin));
		// Every touch on the surrounding frame is forwarded to the pager, so swipes outside the
		// pager's own bounds still turn pages.
		calendarFrame.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return calendarViewpager.dispatchTouchEvent(motionEvent);
			}
		});
		loadImage=(ImageView)findViewById(R.id.loadImage);

		//当滑动ViewPager时
		calendarViewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Each selection sends a fresh request for that month, even if it was loaded
				// before; both lists must already be filled.
				MonthDateView dateView = pagerlist.get(position);
				getBuddhaData(monthslist.get(position), dateView);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		getCanlderDefaultData();
	}

	//加载默认数据
	public void getCanlderDefaultData(){
		// Without a network it shows a toast and returns before the spinner starts, so no pages
		// are built.
		if (!RegHelper.isNetwork(this)){
			doToast(R.string.no_network);
			return;
		}
		AnimationDrawable drawable=(AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
		loadImage.setImageDrawable(drawable);
		loadImage.setVisibility(View.VISIBLE);
		drawable.start();
		JSONObject jsonObject=new JSONObject();
		UserData userData=((App)getApplication()).getUserData();
		try{
			// A logged-in user sends a numeric id, otherwise an empty string; if Integer.valueOf
			// throws, the fields after it are not added.
			jsonObject.put("userid", userData==null?"":Integer.valueOf(userData.getUserid()));
			jsonObject.put("token", userData==null?"":userData.getToken());
			// An empty festivalDate lets the server choose the month; the first returned
			// festival_date then decides which month is current.
			jsonObject.put("festivalDate", "");
		}catch (Exception e){
			e.printStackTrace();
		}
		// Success and failure both go to onDefaultResult; failure passes null data and the raw
		// result as the message.
		HttpRequest.getInstance().executePost(false, "/api.php?c=Acalendar&a=calendarMonth", jsonObject, new OnHttpResultListener() {
			@Override
			public void onHttpSuccess(int statuscode, String message, String data) {
				onDefaultResult(statuscode, message, data);
			}

			@Override
			public void onHttpFail(int httpcode, String result) {
				onDefaultResult(httpcode, result, null);
			}
		});
	}

	//加载默认数据结果
	public void onDefaultResult(int httpcode, String message, String data){
		// The spinner is cleared first, whatever the outcome.
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);

		monthslist=new ArrayList<>();
		datdefaultlist=new ArrayList<>();
		// Code 0 means success; a parse exception turns it into -1 with a json_exception message
		// when data was present, so the failure branch below runs.
		if (httpcode==0){
			try {
				if (!TextUtils.isEmpty(data)){
					JSONArray jsonArray=new JSONArray(data);
					for (int i=0; i<jsonArray.length(); i++){
						JSONObject jsonObject=jsonArray.getJSONObject(i);
						int aid=RegHelper.getJSONInt(jsonObject, "aid");
						String festival=RegHelper.getJSONString(jsonObject, "festival");
						int bid=RegHelper.getJSONInt(jsonObject, "bid");
						String buddha=RegHelper.getJSONString(jsonObject, "buddha");
						String coverpath=RegHelper.getJSONString(jsonObject, "coverpath");
						String festival_time=RegHelper.getJSONString(jsonObject, "festival_time");
						String festival_date=RegHelper.getJSONString(jsonObject, "festival_date");
						int festival_day=RegHelper.getJSONInt(jsonObject, "festival_day");
						String content=RegHelper.getJSONString(jsonObject, "content");
						int isConsecrate=RegHelper.getJSONInt(jsonObject, "isConsecrate");
						datdefaultlist.add(new DaysThingObject(aid, festival, bid, buddha, coverpath, festival_time, festival_date, festival_day, content, isConsecrate));
					}
				}
			}catch (Exception e){
				e.printStackTrace();
				httpcode=-1;
				message=getResources().getString(data==null?R.string.network_exception:R.string.json_exception);
			}
		}

		if (httpcode==0){
			String year="";
			String month="";
			String date="";
			String current="";
			// festival_date is treated as year followed by a two-digit month: "202405" gives year
			// "2024" and month "05".
			if (datdefaultlist.size()>0 && !TextUtils.isEmpty(datdefaultlist.get(0).festival_date)){
				current=datdefaultlist.get(0).festival_date;
				year=current.substring(0, current.length()-2);
				month=current.substring(current.length()-2, current.length());
			}else{
				// Fallback when there are no entries: today's date as "yyyy.MM", split on the dot.
				SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy.MM");
				date=simpleDateFormat.format(new Date());
				String[] strings=date.split("\\.");
				if (strings.length==2){
					year=strings[0];
					month=strings[1];
				}else {
					Calendar calendar = Calendar.getInstance();
					year = String.valueOf(calendar.get(Calendar.YEAR));//获取年
					month=String.valueOf(calendar.get(Calendar.MONTH));//获取月，月份从0开始的
				}
			}

			// "05" parses to 5 here; the padded form is rebuilt inside the loop.
			int imonth=Integer.valueOf(month);
			int currentIndex=imonth>1?1:0;
			// Start one month before the current one so that the current month lands at index 1,
			// the page selected by setCurrentItem(currentIndex). For example, month 05 builds pages 04
			// through 12. For January there is no earlier month, so the list starts at 01 at index 0.
			imonth=imonth>1?imonth-1:imonth;
			// The year stays fixed, so pages never run past December; each key is year plus padded
			// month, e.g. "2024" and 4 give "202404".
			for (int i=imonth; i<=12; i++){
				// Pads single digits: 4 becomes "04", 11 stays "11".
				month=String.format(i<10?"0%s":"%s", i);
				date=String.format("%s%s", year, month);
				// On the fallback path current is empty, so no key matches and every page starts
				// with an empty list.
				if (current.equals(date)){
					monthslist.add(new MonthObject(year, month, date, datdefaultlist));
				}
				else{
					List<DaysThingObject> item=new ArrayList<>();
					monthslist.add(new MonthObject(year, month, date, item));
				}
			}
			// A limit equal to the page count keeps every month page alive, so instantiateItem
			// runs once per page and the views in pagerlist stay attached.
			calendarViewpager.setOffscreenPageLimit(monthslist.size());
			// Constructing the adapter empties pagerlist before any page is instantiated.
			calendarAdapter=new CanlendarPage(BuddhistCalendarPage.this, monthslist);
			calendarViewpager.setAdapter(calendarAdapter);
			calendarViewpager.setCurrentItem(currentIndex);
		}else{
			//登录失效
			if (httpcode==2){
				((App)getApplication()).setUserData(null);
				startActivity(new Intent(this, LoginPage.class));
			}
			// The message is shown on every failure, including the expired-login case.
			doToast(message);
		}
	}

	//加载翻页数据
	public void getBuddhaData(final MonthObject item, final MonthDateView dateView){
		if (!RegHelper.isNetwork(this)){
			doToast(R.string.no_network);
			return;
		}
		AnimationDrawable drawable=(AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
		loadImage.setImageDrawable(drawable);
		loadImage.setVisibility(View.VISIBLE);
		drawable.start();
		JSONObject jsonObject=new JSONObject();
		UserData userData=((App)getApplication()).getUserData();
		try{
			jsonObject.put("userid", userData==null?"":Integer.valueOf(userData.getUserid()));
			jsonObject.put("token", userData==null?"":userData.getToken());
			jsonObject.put("festivalDate", item.date);
		}catch (Exception e){
			e.printStackTrace();
		}
		HttpRequest.getInstance().executePost(false, "/api.php?c=Acalendar&a=calendarMonth", jsonObject, new OnHttpResultListener() {
			@Override
			public void onHttpSuccess(int statuscode, String message, String data) {
				onCanlenResult(statuscode, message, data, item, dateView);
			}

			@Override
			public void onHttpFail(int httpcode, String result) {
				onCanlenResult(httpcode, result, null, item, dateView);
			}
		});
	}

	//加载翻页数据结果
	public void onCanlenResult(int httpcode, String message, String data, MonthObject item, MonthDateView dateView){
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);

		// Replaced before parsing, so a failed call still leaves an empty list here.
		datitemlist=new ArrayList<>();
		// Same parsing and error mapping as onDefaultResult.
		if (httpcode==0){
			try {
				if (!TextUtils.isEmpty(data)){
					JSONArray jsonArray=new JSONArray(data);
					for (int i=0; i<jsonArray.length(); i++){
						JSONObject jsonObject=jsonArray.getJSONObject(i);
						int aid=RegHelper.getJSONInt(jsonObject, "aid");
						String festival=RegHelper.getJSONString(jsonObject, "festival");
						int bid=RegHelper.getJSONInt(jsonObject, "bid");
						String buddha=RegHelper.getJSONString(jsonObject, "buddha");
						String coverpath=RegHelper.getJSONString(jsonObject, "coverpath");
						String festival_time=RegHelper.getJSONString(jsonObject, "festival_time");
						String festival_date=RegHelper.getJSONString(jsonObject, "festival_date");
						int festival_day=RegHelper.getJSONInt(jsonObject, "festival_day");
						String content=RegHelper.getJSONString(jsonObject, "content");
						int isConsecrate=RegHelper.getJSONInt(jsonObject, "isConsecrate");
						datitemlist.add(new DaysThingObject(aid, festival, bid, buddha, coverpath, festival_time, festival_date, festival_day, content, isConsecrate));
					}
				}
			}catch (Exception e){
				e.printStackTrace();
				httpcode=-1;
				message=getResources().getString(data==null?R.string.network_exception:R.string.json_exception);
			}
		}

		if (httpcode==0){
			// The list is stored on the monthslist entry with the same key, so date taps on that
			// page filter the new entries.
			for (MonthObject monthObject: monthslist){
				if (monthObject.date.equals(item.date)){
					monthObject.thinglist=datitemlist;
				}
			}
			//日历农历标识
			List<Integer> dayHasThingList=new ArrayList<>();
			// Only days above 0 are marked; 0 means the entry has no day.
			for (DaysThingObject daysThingObject: datitemlist){
				if (daysThingObject.festival_day>0){
					dayHasThingList.add(daysThingObject.festival_day);
				}
			}
			dateView.setDaysHasThingList(dayHasThingList);
			// The carousel is found through the tag set in instantiateItem; without it the day
			// marks update but the carousel does not.
			Object carousel=dateView.getTag(R.id.carouselPager);
			if (carousel instanceof ViewPager){
				item.thinglist=datitemlist;
				setItemFestival(this, item, (ViewPager)carousel, dateView);
			}
		}else{
			//登录失效
			if (httpcode==2){
				((App)getApplication()).setUserData(null);
				startActivity(new Intent(this, LoginPage.class));
			}
			doToast(message);
		}
	}

	//农历改变的数据
	private void setItemFestival(final Context context, MonthObject item, ViewPager viewPager, MonthDateView dateView){
		// A null list leaves the carousel unchanged.
		if (item.thinglist==null){
			return;
		}

		List<DaysThingObject> selItems=new ArrayList<>();
		for (DaysThingObject daysThingObject: item.thinglist){
			if (daysThingObject.festival_day==dateView.getmSelDay()){
				selItems.add(daysThingObject);
			}
		}
		// When no entry falls on the selected day, a single placeholder with a greeting and zero
		// ids fills the carousel.
		if (selItems.size()<=0){
			selItems.add(new DaysThingObject(0,
					"", 0, "阿弥陀佛 , 施主万福", "", "", "", 0, "", 0));
		}
		viewPager.setAdapter(new FestivalAdapter(context, selItems));
	}

	//日历数据模型
	class CanlendarPage extends PagerAdapter{
		Context mContext=null;
		List<MonthObject> monthlist=null;

		public CanlendarPage(Context context, List<MonthObject> thislist){
			mContext=context;
			monthlist=thislist;

			// Clearing here keeps pagerlist limited to views created by this adapter.
			pagerlist.clear();
		}

		//重新生成
		public void updateData(List<MonthObject> thislist){
			monthlist=thislist;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return monthlist.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==object;
		}

		/**
		 * The base PagerAdapter passes this call to the View overload below, which removes the
		 * page from the pager.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView((View)object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view=View.inflate(mContext, R.layout.item_buddhist_calendar, null);
			final MonthDateView dateView=(MonthDateView)view.findViewById(R.id.monthDateView);
			final TextView monthText=(TextView)view.findViewById(R.id.monthText);
			final ViewPager carouselPager=(ViewPager)view.findViewById(R.id.carouselPager);
			final MonthObject item=monthlist.get(position);
			// The label shows the yyyyMM key, e.g. "202404".
			monthText.setText(item.date);
			dateView.setTextView(monthText);
			// The tag is how onCanlenResult reaches this page's carousel later.
			dateView.setTag(R.id.carouselPager, carouselPager);
			// The month string "04" parses to 4.
			dateView.setMonthData(Integer.valueOf(item.year), Integer.valueOf(item.month));
			dateView.setOnMonthDateListener(new MonthDateView.OnMonthDateListener() {
				@Override
				public void onClickOnDate(int year, int month, int day) {
					// Date taps re-filter item.thinglist, which onCanlenResult replaces, so taps
					// after a load show that month's entries.
					setItemFestival(mContext, item, carouselPager, dateView);
				}

				@Override
				public void onClickOnMonth(int year, int month) {
				}
			});
			//日历农历标识
			List<Integer> dayHasThingList=new ArrayList<>();
			// Every MonthObject is built with a non-null list, so this loop runs on an empty list
			// for months not yet loaded.
			for (DaysThingObject daysThingObject: item.thinglist){
				if (daysThingObject.festival_day>0){
					dayHasThingList.add(daysThingObject.festival_day);
				}
			}
			dateView.setDaysHasThingList(dayHasThingList);
			//当前日历农历数据
			setItemFestival(mContext, item, carouselPager, dateView);

			// Appended in creation order, which is the order onPageSelected's position lookup
			// reads.
			pagerlist.add(dateView);
			container.addView(view);
			return view;
		}
	}

	//农历数据模型
	class FestivalAdapter extends PagerAdapter{
		Context mContext=null;
		List<DaysThingObject> festivallist=null;

		public FestivalAdapter(Context context, List<DaysThingObject> thislist){
			mContext=context;
			festivallist=thislist;
		}

		@Override
		public int getCount() {
			return festivallist.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView((View)object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view=View.inflate(mContext, R.layout.item_calendar_festival, null);
			// Added at full width and wrapped height before its children are filled.
			container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			ImageView buddhaImage=(ImageView)view.findViewById(R.id.buddhaImage);
			TextView nameText=(TextView)view.findViewById(R.id.nameText);
			TextView worshipText=(TextView)view.findViewById(R.id.worshipText);
			final DaysThingObject data=festivallist.get(position);
			// Loads the cover image from coverpath, with a default drawable shown in its place.
			TCUtils.showSquarepicWithUrl(BuddhistCalendarPage.this, buddhaImage, data.coverpath, R.drawable.third_buddhas_img);
			// For the placeholder entry this shows only the greeting, because festival is empty.
			nameText.setText(data.buddha+data.festival);
			worshipText.setVisibility(View.GONE);
			worshipText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Opens PleaseBuddhas with typeid 1 and the entry's bid as lifoid.
					Intent intent=new Intent(BuddhistCalendarPage.this, PleaseBuddhas.class);
					intent.putExtra("typeid", 1);
					intent.putExtra("lifoid", data.bid);
					startActivity(intent);
				}
			});
			return view;
		}
	}

	//每月数据模型
	class MonthObject{
		String year="";
		String month="";
		String date="";
		List<DaysThingObject> thinglist=null;
		public MonthObject(String year, String month, String date, List<DaysThingObject> thinglist){
			this.year=year;
			this.month=month;
			this.date=date;
			this.thinglist=thinglist;
		}
	}

	//农历每天数据模型
	class DaysThingObject{
		int aid=0;
		String festival="";
		int bid=0;
		String buddha="";
		String coverpath="";
		String festival_time="";
		String festival_date="";
		int festival_day=0;
		String content="";
		int isConsecrate=0;

		public DaysThingObject(int aid, String festival, int bid, String buddha,
							   String coverpath, String festival_time, String festival_date, int festival_day, String content, int isConsecrate){
			this.aid=aid;
			this.festival=festival;
			this.bid=bid;
			this.buddha=buddha;
			this.coverpath=coverpath;
			this.festival_time=festival_time;
			this.festival_date=festival_date;
			this.festival_day=festival_day;
			this.content=content;
			this.isConsecrate=isConsecrate;
		}
	}
}
