/*
 * Loads one page of data from the server using a category id and an attribute, and shows it as a
 * list with a header. The header holds a large banner and a horizontal gallery of small banners,
 * and each list row is a category. Every load goes through the refresh layout: its refresh
 * listener calls getFigureData, which posts the request. The response is handled under syncObject
 * by onFigureResult, which refills the shared lists in place, rebuilds the header and updates the
 * row adapter. A receiver registered in initViews can start a refresh from a broadcast, and
 * onDestroy unregisters it and disposes any pending request.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.ScrollAbleFragment;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.RecyclerGallery;
import com.tellaro.buddhas.widget.twink.RefreshListenerAdapter;
import com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout;
import com.tellaro.buddhas.widget.twink.footer.LoadingView;
import com.tellaro.buddhas.widget.twink.header.LoadingHView;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 修行大师
 *
 */

public class FragmentFigure extends ScrollAbleFragment
{
	/**
	 * Argument key written by the one-argument factory and read back into mPosition by
	 * initVariables.
	 */
	private static final String ARG_POSITION = "position";
	private int mPosition;
	
    /**
     * Sent as the "cateid" and "attribute" request parameters in getFigureData. Both are 0 when
     * the fragment was built without them, because Bundle.getInt returns 0 for a missing key.
     */
    private int cateid;
    private int attribute;
    
    /**
     * Stores only the position, so initVariables reads cateid and attribute as 0 for a fragment
     * created here.
     */
    public static FragmentFigure newInstance(int position){
        FragmentFigure f = new FragmentFigure();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    BaseBroadcastReceiver mReceiver = null;
    
    Activity baseActivity = null;
    App appDefault = null;
    /**
     * Screen width in pixels, 1080 until onCreate reads the real value. Banner and gallery images
     * are sized as fractions of a 750-unit design width scaled to this.
     */
    int widthPixels = 1080;
    LayoutInflater mInflater = null;
	LoadingDialog loadDialog = null;
	
	TwinklingRefreshLayout refreshLayout = null;
	ListView listView = null;
	
	LinearLayout networkLayout = null;
	TextView networkBttn = null;

    /**
     * Created once in onCreate and refilled in place by onFigureResult. The adapters hold these
     * same list instances, so clearing and re-adding changes what they show.
     */
    List<FigureObject> datalist = null;
    FigureAdapter mAdapter = null;
    
    /**
     * Inflated on the first successful result and added to the ListView only then; later results
     * rebind the same view.
     */
    View headerView = null;
    ImageView nominateImage = null;
    RecyclerGallery recyclerGallery = null;
    List<GalleryObject> gallerylist = null;
    
    GalleryAdapter galleryAdapter;
    
	/**
	 * Lock held while replacing mDisposable and while handling a response, so starting a new
	 * request and applying an old callback do not interleave.
	 */
	Object syncObject = null;
	/**
	 * Handle of the in-flight index request. It is disposed before a new request starts and in
	 * onDestroy.
	 */
	Disposable mDisposable = null;
	
	/**
	 * Factory that stores the category id and attribute; initVariables reads them back.
	 */
	public static FragmentFigure newInstance(int cateid, int attribute){
        Bundle b = new Bundle();
        b.putInt("cateid", cateid);
        b.putInt("attribute", attribute);
        FragmentFigure f = new FragmentFigure();
        f.setArguments(b);
        return f;
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Needs the fragment to be attached, since getActivity() is dereferenced straight away.
        baseActivity = getActivity();
        appDefault = (App) baseActivity.getApplication();
        widthPixels = baseActivity.getResources().getDisplayMetrics().widthPixels;
        mInflater = LayoutInflater.from(baseActivity);
        
        syncObject = new Object();
        
        // Both lists exist before any refresh can run, so getFigureData and the adapters never see
        // them as null.
        gallerylist = new ArrayList<GalleryObject>();
        datalist = new ArrayList<FigureObject>();
        loadDialog = new LoadingDialog(baseActivity);
    }
	
	@Override
	public void initVariables(Bundle bundle) {
		mPosition = bundle.getInt(ARG_POSITION);
		
		cateid = bundle.getInt("cateid");
		attribute = bundle.getInt("attribute");
	}

	/**
     * 返回需要智能隐藏的View, 这里代表的是ListView
     * @return ListView
     */
    @Override
    public View getScrollableView() {
        return listView;
    }

	@Override
	protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_figure, null);
		
		refreshLayout = (TwinklingRefreshLayout) view.findViewById(R.id.refreshLayout);
		listView = (ListView) view.findViewById(R.id.listView);
		
		networkLayout = (LinearLayout) view.findViewById(R.id.networkLayout);
		networkBttn = (TextView) view.findViewById(R.id.networkBttn);
		
        //注册本地通知广播
        mReceiver = new BaseBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(App.MESSAGE_UDERDATA_FRAGMENT_DATA);
        baseActivity.registerReceiver(mReceiver, filter);
		
		// The only place a fetch starts: initData, the retry button and the broadcast receiver all
		// call startRefresh, which leads here.
		refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
            	getFigureData();
            }
        });

		LoadingHView headerView = new LoadingHView(baseActivity);
		refreshLayout.setHeaderView(headerView);
        refreshLayout.setFloatRefresh(false);
        LoadingView bottomView = new LoadingView(baseActivity);
        refreshLayout.setBottomView(bottomView);
        // Load-more is off because each response replaces the whole page and there is no paging.
        refreshLayout.setEnableLoadmore(false);
		
		networkBttn.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				// Retry from the offline panel reuses the pull-to-refresh path.
				refreshLayout.startRefresh();
			}
		});
		return view;
	}
	
	@Override
	protected void initData() {
		// Starts the first load through the refresh layout, the same entry the retry button and
		// receiver use.
		refreshLayout.startRefresh();
	}

	@Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the call is wrapped.
        try {
			if(baseActivity != null && mReceiver != null) {
				baseActivity.unregisterReceiver(mReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Disposing the pending request keeps its callback from running after the fragment is
		// destroyed.
		if(mDisposable != null) {
			mDisposable.dispose();
		}
    }
	
	/**
	 * Runs on every successful result. It builds and attaches the header only once, then rebinds
	 * the banner image and its click. It also creates a new gallery adapter over the given list
	 * each time.
	 */
	private void addHeaderView(final int bannerId, final int bannerFileId, final String picUrl, final List<GalleryObject> gallerylist) {
		if(headerView == null) {
			headerView = mInflater.inflate(R.layout.header_fragment_figure, null);
			
			nominateImage = (ImageView)headerView.findViewById(R.id.nominateImage);
			recyclerGallery = (RecyclerGallery)headerView.findViewById(R.id.recyclerGallery);
			
			listView.addHeaderView(headerView);
		}
		
		// Banner height is width × 320 / 750 in integer math. For example, 1080 × 320 / 750 =
		// 345600 / 750 = 460 px.
		LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, widthPixels * 320 / 750);
		nominateImage.setLayoutParams(headerParams);
		TCUtils.showSquarepicWithUrl(baseActivity, nominateImage, picUrl, R.drawable.image_default_xiuxing_banner);
		nominateImage.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				// Uses the banner id for the view-count request, while the event log and the
				// detail page get the file id.
				setBrowseItemData(bannerId);
				AppUtils.onUmengEvent(getContext(), "character_hot", "character_id", "" + bannerFileId);
				
				Intent intent = new Intent(baseActivity, DetailsFigurePage.class);
                intent.putExtra("id", bannerFileId);
				startActivity(intent);
			}
        });
		
		LinearLayoutManager layoutManager = new LinearLayoutManager(baseActivity);
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		recyclerGallery.setLayoutManager(layoutManager);
		// Hides the gallery row when there are no small banners, so an empty list leaves no blank
		// strip.
		recyclerGallery.setVisibility(gallerylist.size() > 0 ? View.VISIBLE : View.GONE);
		galleryAdapter = new GalleryAdapter(mInflater, gallerylist);
		recyclerGallery.setAdapter(galleryAdapter);
		galleryAdapter.setOnItemClickLitener(new OnItemClickLitener() {
			@Override
			public void onItemClick(View view, int position) {
				// Looks up the item in the list passed in, which is the fragment's gallerylist,
				// the list the adapter is bound to.
				GalleryObject object = gallerylist.get(position);
				AppUtils.onUmengEvent(getContext(), "character_hot", "character_id", "" + object.fileid);
				
				setBrowseItemData(object.id);
				
				Intent intent = new Intent(baseActivity, DetailsFigurePage.class);
                intent.putExtra("id", object.fileid);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Does nothing if the fragment is not attached. The offline panel is shown only when there is
	 * no data yet and no network; if rows are already loaded, they stay on screen and the panel is
	 * not touched.
	 */
	private void getFigureData()
	{
		if(this.isAdded() && getActivity() != null) {
			if(datalist.size() <= 0) {
				networkLayout.setVisibility(RegHelper.isNetwork(baseActivity) ? View.GONE : View.VISIBLE);
			}
			
			// Without a network, the refresh spinner is stopped and no request is sent.
			if(!RegHelper.isNetwork(baseActivity)) {
				refreshLayout.finishRefreshing();
				return;
			}
			
	        synchronized(syncObject) {
	            // Cancels any earlier request so only the newest response is applied.
	            if(mDisposable != null) {
	                mDisposable.dispose();
	            }
	            
	            JSONObject jsonparam = new JSONObject();
	            // JSONObject.put can throw JSONException; it is caught and the request is still
	            // sent.
	            try {
					jsonparam.put("cateid", cateid);
					jsonparam.put("attribute", attribute);
				} catch (Exception e) {
					e.printStackTrace();
				}
	            
	            mDisposable = HttpRequest.getInstance().executePost(false, "/api.php?c=Xiuxing&a=indextop", jsonparam, new OnHttpResultListener() {
	                @Override
	                public void onHttpSuccess(int statusCode, String message, String jsonObject) {
	                    // Both callbacks take the same lock as the request setup, then share one
	                    // handler. The fail path passes a null body.
	                    synchronized(syncObject) {
	                        onFigureResult(statusCode, message, jsonObject);
	                    }
	                }
	
	                @Override
	                public void onHttpFail(int statusCode, String message) {
	                    synchronized(syncObject) {
	                        onFigureResult(statusCode, message, null);
	                    }
	                }
	            });
	        }
		}
    }
	
	/**
	 * Status 0 means success and goes to parsing; 2 clears the app's user data; any other code
	 * shows message as a toast. The banner values default to "" and 0 when the response has no
	 * "big_banner" object. An empty body with status 0 leaves the lists unchanged but still
	 * rebinds the header.
	 */
	private void onFigureResult(int statusCode, String message, String jsonObject) {
		
		if(this.isAdded() && getActivity() != null) {
			String bannerPicUrl = "";
			int bannerId = 0;
			int bannerFileId = 0;
			
			if(statusCode == 0) {
			    try {
					if(!TextUtils.isEmpty(jsonObject)) {
					    JSONObject object = new JSONObject(jsonObject);
					    // These helpers return text that is parsed again below. If that text is
					    // not a JSON array, the JSONArray constructor throws and the whole
					    // response becomes an error.
					    String small_bannerJSONText = RegHelper.getJSONArrayText(object, "small_banner");
					    String categoryJSONText = RegHelper.getJSONArrayText(object, "category");
					    
					    boolean exist = RegHelper.getJSONObjectText(object, "big_banner");
					    if (exist) {
					        JSONObject big_banner = object.getJSONObject("big_banner");
					        bannerId = RegHelper.getJSONInt(big_banner, "id");
					        bannerFileId = RegHelper.getJSONInt(big_banner, "fileid");
					        bannerPicUrl = RegHelper.getJSONString(big_banner, "picurl");
					    }
					    
					    // 更新数据
					    List<GalleryObject> newGallerylist = new ArrayList<GalleryObject>();
					    List<FigureObject> newDatalist = new ArrayList<FigureObject>();
					    
					    JSONArray small_banner = new JSONArray(small_bannerJSONText);
                        for (int i = 0; i < small_banner.length(); i++) {
                            JSONObject itemJSON = small_banner.getJSONObject(i);
                            int small_bannerId = RegHelper.getJSONInt(itemJSON, "id");
                            int small_bannerFileId = RegHelper.getJSONInt(itemJSON, "fileid");
                            String small_bannerPicUrl = RegHelper.getJSONString(itemJSON, "picurl");
                            newGallerylist.add(new GalleryObject(small_bannerId, small_bannerFileId, small_bannerPicUrl));
                        }
                        
					    JSONArray category = new JSONArray(categoryJSONText);
					    for (int i = 0; i < category.length(); i++) {
					        JSONObject arrayItem = category.getJSONObject(i);
					        int itemCateId = RegHelper.getJSONInt(arrayItem, "cateid");
                            String title = RegHelper.getJSONString(arrayItem, "title");
                            String content = RegHelper.getJSONString(arrayItem, "content");
                            
                            // getJSONObject throws when the key is absent, so a category without
                            // this object makes the whole response fail.
                            JSONObject postion = arrayItem.getJSONObject("postion");
                            int id = RegHelper.getJSONInt(postion, "id");
                            int fileid = RegHelper.getJSONInt(postion, "fileid");
                            String picurl = RegHelper.getJSONString(postion, "picurl");
                            
                            PositionObject positionObject = new PositionObject(id, fileid, picurl);
                            FigureObject object2 = new FigureObject(itemCateId, title, content, positionObject);
                            newDatalist.add(object2);
                        }
					    gallerylist.clear();
					    gallerylist.addAll(newGallerylist);
					    datalist.clear();
					    datalist.addAll(newDatalist);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any parse failure becomes status -1 with a localized message, which sends it
					// to the toast branch below.
					statusCode = -1;
					message = getResources().getString((jsonObject == null) ? R.string.network_exception : R.string.json_exception);
	            }
			}
			
			// The refresh indicator is stopped on every path through this method, success or
			// failure.
			refreshLayout.finishRefreshing();
			if(statusCode == 0) {
			    addHeaderView(bannerId, bannerFileId, bannerPicUrl, gallerylist);
			    
			    // The adapter is created on the first success only. Later calls pass the same
			    // refilled list and just trigger notifyDataSetChanged.
			    if(mAdapter == null) {
	                mAdapter = new FigureAdapter(mInflater, datalist);
	                listView.setAdapter(mAdapter);
	            }
	            else {
	                mAdapter.updateAdapter(datalist);
	            }
			}
			else if(statusCode == 2) {
				// Status 2 clears the stored user data and shows no toast.
				App app = (App) baseActivity.getApplication();
				app.setUserData(null);
			}
			else {
				Toast.makeText(baseActivity, message, Toast.LENGTH_SHORT).show();
			}
		}
    }
	
	/**
	 * Row adapter over the category list. Each row shows the category's position image, title and
	 * content.
	 */
	class FigureAdapter extends BaseAdapter {
	    LayoutInflater inflater;
	    List<FigureObject> datalist;
	    
	    public FigureAdapter(LayoutInflater inflater, List<FigureObject> datalist) {
	        this.inflater = inflater;
	        this.datalist = datalist;
	    }

        /**
         * Replaces the backing list and redraws. onFigureResult passes the same instance it
         * already holds.
         */
        public void updateAdapter(List<FigureObject> datalist) {
            this.datalist = datalist;
            notifyDataSetChanged();
        }
	    
        @Override
        public int getCount() {
            return datalist.size();
        }
    
        @Override
        public Object getItem(int position) {
            return datalist.get(position);
        }
    
        @Override
        public long getItemId(int position) {
            // Row ids are plain positions, so they are not stable across refreshes.
            return position;
        }
    
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null; 
            // Recycled rows carry their ViewHolder in the tag, so findViewById runs only when a
            // row is first inflated.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag(); 
            }
            else {
                convertView = inflater.inflate(R.layout.item_fragment_figure, null);
                holder = new ViewHolder();
                
                holder.pictureImage = (ImageView) convertView.findViewById(R.id.pictureImage);
                
                holder.titleText = (TextView) convertView.findViewById(R.id.titleText);
                holder.contentText = (TextView) convertView.findViewById(R.id.contentText);
                
                convertView.setTag(holder);
            }
            
            final FigureObject data = datalist.get(position);
            
            // Loads the category's picture with a placeholder drawable shown until it arrives.
            TCUtils.showSquarepicWithUrl(baseActivity, holder.pictureImage, data.positionObject.picurl, R.drawable.image_default_audio);
            holder.titleText.setText(data.title);
            holder.contentText.setText(data.content);
            
            // 监听事件
            holder.pictureImage.setOnClickListener(new OnClickListener()
            {
    			@Override
    			public void onClick(View v)
    			{
    				// The image opens the detail page by file id, while a tap elsewhere on the row
    				// opens the category list.
    				AppUtils.onUmengEvent(getContext(), "character_hot", "character_id", "" + data.positionObject.fileid);
    				
    				Intent intent = new Intent(baseActivity, DetailsFigurePage.class);
                    intent.putExtra("id", data.positionObject.fileid);
    				startActivity(intent);
    			}
            });
            
            convertView.setOnClickListener(new OnClickListener()
            {
    			@Override
    			public void onClick(View v)
    			{
    				AppUtils.onUmengEvent(getContext(), "character_master", "title", data.title);
    				
    				// Passes the title and category id so the list page can show and query that
    				// category.
    				Intent intent = new Intent(baseActivity, ListFigurePage.class);
                    intent.putExtra("title", data.title);
                    intent.putExtra("cateid", data.cateid);
    				startActivity(intent);
    			}
            });

            return convertView;
        }
	    
        private class ViewHolder {
            ImageView pictureImage;
            
            TextView titleText;
            TextView contentText;
        }
	}
	
    /**
     * 跳转点击
     */
    public void setBrowseItemData(int id)
    {
    	if(RegHelper.isNetwork(baseActivity) == false) {
    		return;
    	}
    	
    	JSONObject jsonparam = new JSONObject();
        try {
            jsonparam.put("id", id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    	HttpRequest.getInstance().executePost(true, "/api.php?c=Xiuxing&a=positionView", jsonparam, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int statusCode, String message, String jsonObject) {
            }

            @Override
            public void onHttpFail(int statusCode, String message) {
            }
        });
    }
    
    /**
     * One small banner: id goes to the view-count request, fileid opens the detail page, picurl is
     * the thumbnail.
     */
    class GalleryObject{
        int id;
        int fileid;
        String picurl;
        
        public GalleryObject(int id, int fileid, String picurl)
        {
            this.id = id;
            this.fileid = fileid;
            this.picurl = picurl;
        }
    }

    /**
     * One list row: the category id and texts, plus the item it points to in positionObject.
     */
    class FigureObject{
        int cateid;
        String title;
        String content;
        PositionObject positionObject;
        
        public FigureObject(int cateid, String title, String content, PositionObject positionObject)
        {
            this.cateid = cateid;
            this.title = title;
            this.content = content;
            this.positionObject = positionObject;
        }
    }
    
    /**
     * Item a category row points to: fileid opens the detail page and picurl is its picture.
     */
    class PositionObject{
        int id;
        int fileid;
        String picurl;
        
        public PositionObject(int id, int fileid, String picurl)
        {
            this.id = id;
            this.fileid = fileid;
            this.picurl = picurl;
        }
    }
    
    /**
     * Horizontal gallery adapter over the small banners. Item taps are forwarded to the listener
     * set by addHeaderView.
     */
    class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder>
    {
        LayoutInflater inflater;
        List<GalleryObject> datalist;
        
        public GalleryAdapter(LayoutInflater inflater, List<GalleryObject> datalist)
        {
            this.inflater = inflater;
            this.datalist = datalist;
        }

        @Override
        public int getItemCount() {
            return datalist.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder
        {
            ImageView galleryImage;
            View lineView;
            
            public ViewHolder(View view){
                super(view);
            }
        }
        
        /**
         * Read only at bind time, so items bound before it is set get no click handler.
         */
        private OnItemClickLitener mOnItemClickLitener;
        public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener)
        {
            this.mOnItemClickLitener = mOnItemClickLitener;
        }
        
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i){
            View view = inflater.inflate(R.layout.item_gallery_figure, viewGroup, false);
            ViewHolder viewHolder = new ViewHolder(view);
            
            viewHolder.galleryImage = (ImageView)view.findViewById(R.id.galleryImage);
            viewHolder.lineView = (View)view.findViewById(R.id.lineView);
            
            // Square side is width × 172 / 750 in integer math. For example, 1080 × 172 / 750 =
            // 185760 / 750 = 247 px.
            FrameLayout.LayoutParams galleryParams = new FrameLayout.LayoutParams(widthPixels * 172 / 750, widthPixels * 172 / 750);
            viewHolder.galleryImage.setLayoutParams(galleryParams);
            
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
            // The divider is shown only before the first item.
            viewHolder.lineView.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            TCUtils.showSquarepicWithUrl(baseActivity, viewHolder.galleryImage, datalist.get(position).picurl, R.drawable.image_default_audio);
            
            if (mOnItemClickLitener != null) {
                viewHolder.itemView.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Reports the position captured at bind time. This matches the list
                        // because each refresh binds a fresh adapter over the refilled list.
                        mOnItemClickLitener.onItemClick(viewHolder.itemView, position);
                    }
                });
            }
        }
    }
    
    public interface OnItemClickLitener{
        void onItemClick(View view, int position);
    }
    
    /**
     * Starts a refresh when another screen broadcasts the update action for this page.
     */
    class BaseBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(App.MESSAGE_UDERDATA_FRAGMENT_DATA)){
                String fragmentId = intent.getStringExtra("fragmentId");
                String pageId = intent.getStringExtra("pageId");
                
                // Reacts only when both extras match these literal ids, so the same action sent
                // for other pages is ignored.
                if("FragmentFourth".equals(fragmentId) && "FourthFigure".equals(pageId)) {
                	refreshLayout.startRefresh();
                }
            }
        }
    }
}
