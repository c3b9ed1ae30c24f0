/*
 * Shows a grid of text cells under a tip saying a cell can be long-pressed to correct it, with a
 * commit control that moves on to the next page. onCreate sets up the status bar, back button,
 * title and tip, then fills the grid through the inner ItemAdapter with the 100 strings "0"
 * through "99". A long press on any cell opens RepairScriptingModifyPage, and the commit text
 * opens RepairBackPage with htype and rtype both set to 2.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.utils.RegHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 维修经文 - 等待回向
 */
public class RepairScriptingWaitPage extends BaseActivity {

    LinearLayout dataLayout= null;
    ImageView dataImage= null;
    TextView dataText= null;

    LinearLayout networkLayout= null;
    TextView networkBttn= null;
    LoadingDialog loadDialog= null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.repair_scripting_wait_page);
        RegHelper.setStatuBarPage(RepairScriptingWaitPage.this, findViewById(R.id.statusBarView));
        loadDialog= new LoadingDialog(RepairScriptingWaitPage.this);

        ((ImageView)findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView)findViewById(R.id.appTitle)).setText("等待回向");

        ((TextView)findViewById(R.id.msgText)).setText(Html.fromHtml("<font color='#8c4d39'>操作提示：</font>如个别经文书写错误，请长按文字进行修改！"));

        GridView gridView= (GridView)findViewById(R.id.gridView);
        TextView commitText= (TextView)findViewById(R.id.commitText);

        dataLayout= (LinearLayout)findViewById(R.id.dataLayout);
        dataImage= (ImageView)findViewById(R.id.dataImage);
        dataText= (TextView)findViewById(R.id.dataText);

        networkLayout= (LinearLayout)findViewById(R.id.networkLayout);
        networkBttn= (TextView)findViewById(R.id.networkBttn);

        // Each cell shows its own index as text, so the list is "0", "1", ... "99" and the grid
        // has exactly 100 cells.
        List<String> itemlist= new ArrayList<String>();
        for (int i= 0; i < 100; i++){
            itemlist.add(""+ i);
        }

        ItemAdapter itemAdapter= new ItemAdapter(LayoutInflater.from(RepairScriptingWaitPage.this), itemlist);
        gridView.setAdapter(itemAdapter);
        // Only a long press is handled; the grid has no plain item-click listener.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // The intent carries no extras, so the modify page is not told which position was
                // pressed.
                Intent intent= new Intent(RepairScriptingWaitPage.this, RepairScriptingModifyPage.class);
                RepairScriptingWaitPage.this.startActivity(intent);

                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        commitText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent= new Intent(RepairScriptingWaitPage.this, RepairBackPage.class);
                intent.putExtra("htype", 2);
                intent.putExtra("rtype", 2);
                RepairScriptingWaitPage.this.startActivity(intent);
            }
        });

    }

    /**
     * Backs the grid with a list of strings, one cell per entry, each cell showing its string in
     * wordsText.
     */
    class ItemAdapter extends BaseAdapter {

        LayoutInflater inflater= null;
        List<String> datalist= null;

        public ItemAdapter(LayoutInflater inflater, List<String> datalist) {
            this.inflater= inflater;
            this.datalist= datalist;
        }

        /**
         * Swaps in a new list reference and calls notifyDataSetChanged so the grid queries
         * getCount and getView again with the new data.
         */
        public void updateAdapterData(List<String> adapterData) {
            this.datalist= adapterData;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // The list must not be null, because the grid calls this as soon as the adapter is
            // set.
            return datalist.size();
        }

        @Override
        public Object getItem(int i) {
            return datalist.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is simply the position, so ids follow the list order.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled cell view is reused and only its text is reset; a new one is inflated
            // only when the grid has none to give back.
            if (view == null) {
                view= inflater.inflate(R.layout.item_scripting_words, null);
            }

            TextView wordsText= (TextView)view.findViewById(R.id.wordsText);
            wordsText.setText(datalist.get(i));

            return view;
        }
    }

}
