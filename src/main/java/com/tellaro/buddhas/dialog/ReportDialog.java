/*
 * Lets the user report a dynamic post by picking one of five fixed reasons, which is sent to the
 * server at once. The caller should pass the post id and a music-window status through
 * setReporteData first, because the item click and dismiss read those fields. A pick highlights
 * only that reason, shows a loading animation and posts userid, token, post id and reason.
 * onUpdateResult then hides the animation and either clears the selection and closes or just shows
 * the message. dismiss is overridden so the music window follows the stored status whichever way
 * the dialog closes.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.MusicUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.WrapListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ReportDialog extends Dialog {
    AnimationDrawable animationDrawable = null;
	Context mContext = null;
	App appDefault = null;
	WrapListView listView = null;//ListView布局
	TextView cancelText = null;
	List<ReportObject> reportlist = null;
	ReportAdapter mAdapter = null;
	FrameLayout loadFrame = null;
	ImageView loadImage = null;
    /**
     * Stays -1 until setReporteData, so a report sent before that carries -1 as faxian_dynamic_id.
     */
    int dynamic_id = -1;
    /**
     * Any other value, including the default -1, leaves the music window untouched on dismiss.
     */
    int statuType = -1;//0-恢复 1-隐藏

    public ReportDialog(Context context) {
        this(context, 0);
    }

	/**
	 * Unlike the public theme constructor, this one does not hide the music window, does not
	 * stretch the window to full size and does not turn off closing by outside touch.
	 */
	protected ReportDialog(Context context, boolean cancelable,OnCancelListener cancelListener) {
		super(context, R.style.dialogStyle);
		setContentView(R.layout.dialog_report);
		animationDrawable = (AnimationDrawable)context.getResources().getDrawable(R.drawable.ic_loading);
		mContext = context;
		appDefault = App.getApplication();
		intialize(context);
	}

	public ReportDialog(Context context, int theme) {
		// Uses the bottom dialog style and hides the music window while the dialog is up; dismiss
		// shows it again only when statuType is 0.
		super(context, R.style.dialogStyleBottom);

		setCanceledOnTouchOutside(false);
		setContentView(R.layout.dialog_report);

        animationDrawable = (AnimationDrawable)context.getResources().getDrawable(R.drawable.ic_loading);
        mContext = context;
        appDefault = App.getApplication();
        //隐藏音乐窗口
        MusicUtils.getIntance().hideWin();

		WindowManager.LayoutParams wl = getWindow().getAttributes();
		wl.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
		wl.height = android.view.WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(wl);

		intialize(context);
	}
	
	private void intialize(Context context) {
		FrameLayout rootFrame = (FrameLayout) findViewById(R.id.rootFrame);
		// A tap on the root frame closes through the overridden dismiss, so the music-window
		// status still applies.
		rootFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReportDialog.this.dismiss();
			}
		});
		listView = (WrapListView) findViewById(R.id.listView);
		cancelText = (TextView) findViewById(R.id.cancelText);
		loadFrame = (FrameLayout) findViewById(R.id.loadFrame);
		loadImage = (ImageView) findViewById(R.id.loadImage);

		// Each label is both the text shown in the list and the content sent to the server.
		reportlist = new ArrayList<>();
		reportlist.add(new ReportObject("广告欺骗"));
        reportlist.add(new ReportObject("骚扰谩骂"));
		reportlist.add(new ReportObject("反动政治"));
		reportlist.add(new ReportObject("淫秽色情"));
		reportlist.add(new ReportObject("其他内容"));

		cancelText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                AppUtils.onUmengEvent(mContext,
                        "buddhist_exchange_report",
                        "title",
                        "取消");
				ReportDialog.this.dismiss();
			}
		});
		mAdapter = new ReportAdapter(LayoutInflater.from(mContext),reportlist);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ReportObject reportObj = reportlist.get(position);
                AppUtils.onUmengEvent(context,
                        "buddhist_exchange_report",
                        "title",
                        reportObj.valuesMsg);
				// Only the tapped entry ends up selected, and the request starts right away with
				// no separate confirm step.
				for(ReportObject obj : reportlist){
					obj.selected = (obj == reportObj);
				}
				mAdapter.updateListAdapter(reportlist);
                setReportData(reportObj.valuesMsg, dynamic_id);
			}
		});
	}

	class ReportAdapter extends BaseAdapter {
		LayoutInflater inflater = null;
		List<ReportObject> datalist = null;

		public ReportAdapter(LayoutInflater inflater,List<ReportObject> list){
			this.inflater = inflater;
			this.datalist = list;
		}

		public void updateListAdapter(List<ReportObject> list){
			this.datalist = list;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return datalist.size();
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
			// Recycled rows are reused as they are, so text and selected state are reset on every
			// call to keep another entry's highlight from lingering.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.item_report_view,null);
			}
			TextView reportText = (TextView)convertView.findViewById(R.id.reportText);
			ReportObject reportObj = datalist.get(position);
			reportText.setText(reportObj.valuesMsg);
			reportText.setSelected(reportObj.selected);
			return convertView;
		}
	}

    /**
     * 设置举报的动态及关闭后音乐窗口状态
     */
    public void setReporteData(int dynamic_id, int type){
        this.dynamic_id = dynamic_id;
        this.statuType = type;
    }
    /**
     * The cancel text, the root frame and a successful report all close through here.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if(statuType == 0){
            MusicUtils.getIntance().showWin();
        }else if(statuType == 1){
            MusicUtils.getIntance().hideWin();
        }
    }

    /**
	 * 动态举报
	 */
	public void setReportData(String content,int dynamic_id) {
        // Without a network the tap only shows a toast; the new selection stays highlighted and no
        // loading frame appears.
        if (!RegHelper.isNetwork(mContext)) {
            Toast.makeText(mContext, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
		loadImage.setImageDrawable(animationDrawable);
		loadFrame.setVisibility(View.VISIBLE);
		animationDrawable.start();
		
		JSONObject object = new JSONObject();
		//uid
        UserData userData = appDefault.getUserData();
		try {
            // With no logged-in user, userid and token are sent as empty strings rather than being
            // left out.
            object.put("userid", (userData == null ? "" : userData.getUserid()));
            object.put("token", (userData == null ? "" : userData.getToken()));
			object.put("faxian_dynamic_id", dynamic_id);
			object.put("content", content);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Success and failure both end in onUpdateResult, failure with a null result, so the
		// loading frame is hidden again either way.
		HttpRequest.getInstance().executePost(true,"/api.php?c=FaxianDynamic&a=reportDynamic", object, new OnHttpResultListener() {
			@Override
			public void onHttpSuccess(int volleyCode, String msg, String result) {
				onUpdateResult(volleyCode, msg, result);
			}
			@Override
			public void onHttpFail(int volleyCode, String msg){
				onUpdateResult(volleyCode, msg,null);
			}
		});
	}

	public void onUpdateResult(int code, String msg,String result) {
		loadImage.setImageDrawable(null);
		loadFrame.setVisibility(View.GONE);
		// Code 0 clears the selections and closes the dialog. Any other code keeps the dialog and
		// its selection so another reason can be picked. Both paths toast the server message.
		if(code == 0){
			for(ReportObject obj : reportlist){
				obj.selected = false;
			}
			mAdapter.updateListAdapter(reportlist);
            dismiss();
			Toast.makeText(mContext,msg, Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(mContext,msg, Toast.LENGTH_SHORT).show();
		}
	}

	class ReportObject {
		String valuesMsg;
		boolean selected;

		public ReportObject(String text) {
			valuesMsg = text;
			selected = false;
		}
	}
}
