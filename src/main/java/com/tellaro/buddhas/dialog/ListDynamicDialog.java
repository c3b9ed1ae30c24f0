/*
 * Shows a full-screen dialog that lists SelectObject entries in a ListView and reports the tapped
 * entry to an OnItemSelectListener. setDataList creates the inner ListAdapter over a list shared
 * with this dialog, and show creates it too if no adapter exists yet. A row click goes to
 * setOnclick, which rewrites every entry's isSelect flag, refreshes the adapter and, only when a
 * listener is set, reports the entry and dismisses. The save button defers to the listener given
 * to setSaveButton, or dismisses when there is none.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tellaro.buddhas.R;

import java.util.List;

public class ListDynamicDialog extends Dialog
{
	/**
	 * Stays null until setDataList runs, and setOnclick dereferences it, so rows exist only after
	 * a list has been supplied.
	 */
	ListAdapter mAdapter = null;
	/**
	 * Same list object the caller passed in; setOnclick writes isSelect on these very elements, so
	 * the caller's objects carry the selection afterwards.
	 */
	List<SelectObject> datalist = null;
	
	TextView closeText = null;
	TextView saveText = null;
	ListView listList = null;
	OnItemSelectListener mListener = null;
	LinearLayout container = null;
	
	DialogInterface.OnClickListener plistener;
	DialogInterface.OnClickListener nlistener;
	
	/* 选择回调接口 */
	public interface OnItemSelectListener
	{
		public void onItemSelect(SelectObject data);
	}
	
	public ListDynamicDialog(Context context)
	{
		this(context, 0);
	}
	
	public ListDynamicDialog(Context context, int theme)
	{
		super(context, R.style.dialogStyle);
		intialize(context);
	}
	
	protected ListDynamicDialog(Context context, boolean cancelable, OnCancelListener cancelListener)
	{
		super(context, R.style.dialogStyle);
		intialize(context);
	}

	/**
	 * setContentView must come before the findViewById lookups, and the window is widened to
	 * MATCH_PARENT both ways so the layout fills the screen.
	 */
	private void intialize(final Context context)
	{
		// Tapping outside does nothing, so closeText and saveText are the on-screen ways to leave.
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.dialog_dymnamic_list);

		WindowManager.LayoutParams mLayoutParams = this.getWindow().getAttributes();
		mLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		mLayoutParams.height= WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(mLayoutParams);

		closeText = (TextView) findViewById(R.id.closeText);
		saveText = (TextView) findViewById(R.id.saveText);
		container= (LinearLayout) findViewById(R.id.container);
		listList = (ListView) findViewById(R.id.listList);

		saveText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With a save listener the dialog stays open unless that listener dismisses it;
				// the listener gets this dialog and the value 0.
				if(plistener != null){
					plistener.onClick(ListDynamicDialog.this, 0);
				}else{
					dismiss();
				}
			}
		});
		closeText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
	}
	
	@Override
	public void show()
	{
		if (mAdapter == null && datalist != null)
		{
			mAdapter = new ListAdapter(getLayoutInflater(), datalist);
			listList.setAdapter(mAdapter);
		}
		super.show();
	}
	
	public void setTitle(String text)
	{
		TextView listTitle = (TextView) findViewById(R.id.listTitle);
		listTitle.setText(text);
	}
	
	/**
	 * Keeps one adapter for the dialog's life: the first call creates and attaches it, later calls
	 * swap in the new list and notify the ListView to redraw.
	 */
	public void setDataList(List<SelectObject> datalist)
	{
		this.datalist = datalist;
		if (mAdapter != null)
		{
			mAdapter.updateList(datalist);
		}
		else
		{
			mAdapter = new ListAdapter(getLayoutInflater(), datalist);
			listList.setAdapter(mAdapter);
		}
	}
	
	public void setOnItemSelectListener(OnItemSelectListener listener)
	{
		this.mListener = listener;
	}
	
	public void setSaveButton(OnClickListener listener){
		plistener = listener;
	}

	public int getDefaultLayoutGravity()
	{
		return Gravity.BOTTOM;
	}
	
	/**
	 * Multiplies by scaledDensity, which includes the user's font-scale setting; e.g. 16 sp at a
	 * scaledDensity of 3.0 gives 48 px.
	 */
	public float spToPixel(float sp)
	{
		float scale = getContext().getResources().getDisplayMetrics().scaledDensity;
		float px = sp * scale;
		return px;
	}
	
	/**
	 * Compares references, not content, so two distinct entries with equal text are never both
	 * marked; with no listener the dialog stays open showing the new highlight.
	 */
	private void setOnclick(SelectObject object)
	{
		for (SelectObject data : datalist)
			data.isSelect = data == object;

		mAdapter.updateList(datalist);
		if (mListener != null)
		{
			mListener.onItemSelect(object);
			this.dismiss();
		}
	}
	
	/**
	 * Holds its own reference to the list, replaced through updateList; getItem returns null and
	 * getItemId 0 for every position, so rows are bound only via datalist.get in getView.
	 */
	class ListAdapter extends BaseAdapter
	{
		LayoutInflater inflater = null;
		List<SelectObject> datalist = null;
		
		public ListAdapter(LayoutInflater layout, List<SelectObject> list)
		{
			this.inflater = layout;
			this.datalist = list;
		}
		
		public void updateList(List<SelectObject> datalist)
		{
			this.datalist = datalist;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount()
		{
			return datalist.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}
		
		@Override
		public long getItemId(int position)
		{
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled rows are reused; text, size, selected state and click listener are all
			// reset below, so a reused row shows only its new item.
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.item_dialog_listbank, null);
			}

			TextView itemText = (TextView) convertView.findViewById(R.id.itemText);
			final SelectObject data = datalist.get(position);
			itemText.setText(data.content);
			// Font size steps down as labels get longer: 0–5 characters 16 sp, 6–10 15 sp, 11–15
			// 14 sp, longer 13 sp; e.g. a 12-character label gets 14 sp.
			if(data.content.length() <=5){
				itemText.setTextSize(16f);
			}else if(data.content.length() <=10 && data.content.length() >5){
				itemText.setTextSize(15f);
			}else if(data.content.length() <=15 && data.content.length() >10){
				itemText.setTextSize(14f);
			}else{
				itemText.setTextSize(13f);
			}
			itemText.setSelected(data.isSelect);
			// The listener captures this position's data, so a recycled view always reports the
			// item it currently shows.
			convertView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					setOnclick(data);
				}
			});
			return convertView;
		}
	}

}
