/*
 * Lets the user toggle entries of a list parsed from the "famai" JSON extra and shown in a grid.
 * On save it either posts the selected ids to the profile endpoint (when inheritType is 1) or
 * returns the selected titles and ids to the calling activity. A grid tap flips an entry's
 * selected flag and sets isChanged. The back arrow and the back key both go through setFinish,
 * which may show a save dialog whose save button re-runs the save text's click handler. A server
 * post ends in onUpdateResult, which either stores the returned percent and finishes with a
 * result, or shows a toast; on status 2 it also clears the cached user and opens the login page.
 * The adapter reads the same list object that the activity changes.
 */
package com.tellaro.buddhas.pages;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.InheritDialog;
import com.tellaro.buddhas.dialog.InheritObject;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.utils.RegHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetupFamaiPage extends BaseActivity
{
	private final static int REQUEST_LOGIN = 1;
	
	TextView conservationText = null;
	GridView gridView = null;
	ImageView loadImage = null;
	LinearLayout dataLayout = null;
	ImageView dataImage = null;
	TextView dataText = null;
	LinearLayout networkLayout = null;
	TextView networkBttn = null;
	
	LoadingDialog loadDialog = null;
	/**
	 * Entries are kept in the order of the JSON array; only a selected value of 1 counts as
	 * selected anywhere in this page.
	 */
	List<InheritObject> datalist = null;
	InheritAdapter mAdapter = null;
	
	/**
	 * Holds the JSON array text from the intent; each element is read for id, title and selected.
	 */
	String famai = "";
	/**
	 * Stays -1 until it is read from the extras; the value 1 sends the selection to the server
	 * instead of back to the caller.
	 */
	int inheritType = -1;
	InheritDialog inheritDialog = null;
	/**
	 * Any grid tap sets this to true, even when a second tap restores the original selection, so
	 * setFinish will still ask.
	 */
	boolean isChanged = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.inherit_page);
        RegHelper.setStatuBarPage(SetupFamaiPage.this, findViewById(R.id.statusBarView));
        
        loadDialog = new LoadingDialog(SetupFamaiPage.this);
        datalist = new ArrayList<InheritObject>();
        inheritDialog = new InheritDialog(SetupFamaiPage.this);
        
        // The launching intent must carry extras; getExtras() returns null otherwise, and this
        // line throws.
        famai = getIntent().getExtras().getString("famai");
        inheritType = getIntent().getExtras().getInt("inheritType");
        
        ImageView appBack = (ImageView)this.findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener()
        {		
			@Override
			public void onClick(View v)
			{
				setFinish();
			}
		});
        TextView appTitle = (TextView)this.findViewById(R.id.appTitle);
        appTitle.setText("法脉编辑");
        
        conservationText = (TextView)this.findViewById(R.id.appRightText);
        conservationText.setVisibility(View.VISIBLE);
        conservationText.setTextColor(getResources().getColor(R.color.font_high_black));
        conservationText.setText("保存");
        
        gridView = (GridView)this.findViewById(R.id.gridView);
        loadImage = (ImageView)this.findViewById(R.id.loadImage);
        dataLayout = (LinearLayout)this.findViewById(R.id.dataLayout);
        dataImage = (ImageView)this.findViewById(R.id.dataImage);
        dataText = (TextView)this.findViewById(R.id.dataText);
        networkLayout = (LinearLayout)this.findViewById(R.id.networkLayout);
        networkBttn = (TextView)this.findViewById(R.id.networkBttn);
        
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				InheritObject object = datalist.get(position);
				
				// The comparison is by reference, so only the tapped entry flips: 1 becomes 0, and
				// 0 or any other value becomes 1.
				for(InheritObject temp : datalist)
				{
					if(object == temp)
					{
						int status = temp.selected;
						int should = 1;
						if(status == 1)
							should = 0;
						else
							should = 1;
						
						temp.selected = should;
					}
				}
				isChanged = true;
				// The adapter already holds this same list, so this call mainly triggers
				// notifyDataSetChanged to redraw the toggled cell.
				mAdapter.updateListData(datalist);
			}
		});
        
        conservationText.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View arg0)
			{
				boolean selected = false;
				for(InheritObject object : datalist)
				{
					int status = object.selected;
					if(status == 1)
					{
						selected = true;
						break;
					}
				}
				
				//inheritType为1时需要提交到服务器
				if(inheritType == 1)
				{
					updateUseInfo();
				}
				//其他情况则直接return给上一个activity就好
				else
				{
					JSONArray array = new JSONArray();
					StringBuffer title = new StringBuffer();
					StringBuffer ids = new StringBuffer();
					
					// Each selected entry appends its value followed by a comma. For example, "A"
					// with id 3 and "B" with id 7 give "A,B," and "3,7,". With nothing selected,
					// both extras are empty strings.
					for(int i=0; i<datalist.size(); i++)
					{
						InheritObject obj = datalist.get(i);
						
						if(obj.selected == 1)
						{
							title.append(obj.title + ",");
							ids.append(obj.id + ",");
						}
					}
					
					String inherit = title.toString();
					String ids_ = ids.toString();
					
					Intent intent = new Intent();
					intent.putExtra("inherit_array", inherit);
					intent.putExtra("inherit_array_id", ids_);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
        
        try
		{
			// An unparsable string leaves the list empty. If an element is not an object, parsing
			// stops there, and the entries already added stay in the list.
			JSONArray jsonArray = new JSONArray(famai);
			for(int i=0; i<jsonArray.length(); i++)
			{
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				int id = RegHelper.getJSONInt(jsonObject, "id");
				String title = RegHelper.getJSONString(jsonObject, "title");
				int selected = RegHelper.getJSONInt(jsonObject, "selected");
				InheritObject inherit = new InheritObject(id, title, selected);
				datalist.add(inherit);
			}
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}
        
        // On a fresh activity mAdapter is still null, so the adapter is created here and attached
        // to the grid.
        if(mAdapter != null)
        {
        	mAdapter.updateListData(datalist);
        }
        else
        {
        	mAdapter = new InheritAdapter(this, datalist);
        	gridView.setAdapter(mAdapter);
        }
    }
    
    /**
     * Leaves at once when nothing is selected, when the save text is in the selected state, or
     * when no tap has changed the selection; otherwise it asks whether to save. Cancel finishes
     * without saving. Save does what the save text does: it posts to the server when inheritType
     * is 1, and otherwise returns the selection to the caller.
     */
    public void setFinish()
    {
    	InheritObject object = null;
    	for(InheritObject temp : datalist)
		{
			if(temp.selected == 1)
			{
				object = temp;
				break;
			}
		}

		if(object == null || conservationText.isSelected() || !isChanged)
		{
			finish();
		}
		else
		{
			inheritDialog.setMessage("是否保存当前选项");
			inheritDialog.setNegativeClick("取消", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					SetupFamaiPage.this.finish();
				}
			});
			inheritDialog.setPositiveClick("保存", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// performClick runs the save text's listener, so the dialog and the save text
					// share one save path, including the inheritType check.
					conservationText.performClick();
				}
			});
			inheritDialog.show();
		}
    }
    
	/**
	 * Returns with a toast when offline, before the loading dialog appears. Otherwise it posts
	 * userid, token and the selected ids joined with a trailing comma (for example "3,7,"). With
	 * no cached user, userid and token are sent as empty strings.
	 */
	public void updateUseInfo()
	{
		if(!RegHelper.isNetwork(SetupFamaiPage.this))
		{
			doToast(R.string.no_network);
			return;
		}
		
		loadDialog.setLoadingMsg("提交中...");
		loadDialog.show();
		
		JSONObject params = new JSONObject();
		final App app = (App)getApplication();
		UserData userData = app.getUserData();
		
		StringBuffer ids = new StringBuffer();
		for(int i=0; i<datalist.size(); i++)
		{
			InheritObject obj = datalist.get(i);
			
			if(obj.selected == 1)
			{
				ids.append(obj.id + ",");
			}
		}
		// This local variable shadows the field, which still holds the original JSON text.
		String famai = ids.toString();
		
		try
		{
			params.put("userid", userData == null ? "" : userData.getUserid());
			params.put("token", userData == null ? "" : userData.getToken());
			params.put("famai", famai);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		HttpRequest.getInstance().executePost(false, "/api.php?c=User&a=modifyProfile", params, new OnHttpResultListener()
		{	
			@Override
			public void onHttpSuccess(int status, String statusmsg, String json)
			{
				// Both callbacks go to onUpdateResult; the failure callback passes null json.
				onUpdateResult(status, statusmsg, json, app);
			}
			
			@Override
			public void onHttpFail(int status, String statusmsg)
			{
				onUpdateResult(status, statusmsg, null, app);
			}
		});
	}
	
	/**
	 * Status 0 is success. An empty reply body keeps percent at 0. A parse failure rewrites the
	 * status to -1 with a resource message, so the failure branch shows a toast and the page stays
	 * open.
	 */
	public void onUpdateResult(int status, String statusmsg, String json, App app)
	{
		loadDialog.dismiss();
		
		int percent = 0;
		if(status == 0)
		{
			try
			{
				if(!TextUtils.isEmpty(json))
				{
					JSONObject jsonObject = new JSONObject(json);
					percent = RegHelper.getJSONInt(jsonObject, "percent");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				statusmsg = getResources().getString(json == null ? R.string.network_exception : R.string.json_exception);
				status = -1;
			}
		}
		
		if(status == 0)
		{
			UserData userData = app.getUserData();
			if(userData != null)
			{
				userData.setInfoPercent(percent);
			}
			// When no user is cached, updateUserData is called with null.
			app.updateUserData(userData);
			
			isChanged = true;
			
			Intent intent = new Intent();
			// The caller gets only the flag "inherit", not the selection itself.
			intent.putExtra("inherit", true);
			setResult(RESULT_OK, intent);
			finish();
		}
		else
		{
			// Status 2 clears the cached user and starts LoginPage while this page stays open
			// underneath, and the toast still shows. Any other non-zero status only shows the
			// toast.
			if(status == 2)
			{
				app.setUserData(null);
				Intent loginPage = new Intent(this, LoginPage.class);
				startActivity(loginPage);
			}
			
			doToast(statusmsg);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first down event of the back key is routed to setFinish; repeats from a held
		// key fall through to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			setFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Grid adapter over the activity's list. Because it keeps a reference to that list, toggles
	 * made in the activity show up after notifyDataSetChanged.
	 */
	class InheritAdapter extends BaseAdapter
	{
		Context context = null;
		List<InheritObject> datalist = null;
		
		public InheritAdapter(Context context, List<InheritObject> datalist)
		{
			this.context = context;
			this.datalist = datalist;
		}
		
		public void updateListData(List<InheritObject> datalist)
		{
			this.datalist = datalist;
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return datalist == null ? 0 : datalist.size();
		}

		@Override
		public Object getItem(int position)
		{
			return datalist.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
			// A row view is inflated only when no recycled view is given; its ViewHolder is stored
			// in the tag so reused views skip findViewById.
			if(convertView == null)
			{
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_inherit_page, null);
				holder.inheritLinear = (LinearLayout)convertView.findViewById(R.id.inheritLinear);
				holder.inheritText = (TextView)convertView.findViewById(R.id.inheritText);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			
			InheritObject object = datalist.get(position);
			// The selected value drives both the row's selected state and the text colour; only 1
			// counts, so 0 or any other value draws the unselected colour.
			holder.inheritLinear.setSelected((object.selected == 1) ? true : false);
			holder.inheritText.setText(object.title);
			holder.inheritText.setTextColor((object.selected == 1) ? getResources().getColor(R.color.font_base_white) : getResources().getColor(R.color.colore2ac5b));
			return convertView;
		}
		
		class ViewHolder
		{
			LinearLayout inheritLinear;
			TextView inheritText;
		}
	}
}
