/*
 * Shows one saved diary entry passed in through the intent; nothing is fetched from the network.
 * onCreate reads the xid, uid, content and addtime extras, the same keys RepairDiaryAddPage puts
 * in its result, and fills the time and content labels. The edit button only shows a toast.
 */
package com.tellaro.buddhas.pages;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.utils.RegHelper;

public class RepairDiaryDetailsPage extends BaseActivity {
	private static final int BUND_NEXT = 0x2;
	TextView timesText = null;
	TextView contentText = null;
	ImageView loadImage = null;
	LinearLayout dataLayout = null;
	TextView dataText = null;
	LinearLayout networkLayout = null;
	TextView networkBttn = null;
	View vOpenRairDiary = null;
	TextView openText = null;
	Button editBttn=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.repair_diary_details_page);
		RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
		
		// Missing int extras default to 0.
		int xid = this.getIntent().getIntExtra("xid", 0);
		int uid = this.getIntent().getIntExtra("uid", 0);
		// Missing string extras come back null, and TextView.setText shows null as empty text.
		String content = this.getIntent().getStringExtra("content");
		String addtime = this.getIntent().getStringExtra("addtime");
		
		//返回按钮
		ImageView appBack=(ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//标题
		TextView appTitle=(TextView)findViewById(R.id.appTitle);
		appTitle.setText("心得详情");
		
		//赋值
		timesText = (TextView) findViewById(R.id.timesText);
		contentText = (TextView) findViewById(R.id.contentText);
		loadImage = (ImageView) findViewById(R.id.loadImage);
		dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
		dataText = (TextView) findViewById(R.id.dataText);
		networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
		networkBttn = (TextView) findViewById(R.id.networkBttn);
		vOpenRairDiary = findViewById(R.id.vOpenRairDiary);
		openText = (TextView) findViewById(R.id.openText);
		editBttn = (Button) findViewById(R.id.editBttn);
		
		
		//加载数据
		timesText.setText(addtime);
		contentText.setText(content);
		
		//编辑按钮，目前只提示
		editBttn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doToast("跳转编辑页");
			}
		});
		
	}
	
}
