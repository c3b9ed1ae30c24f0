/*
 * Shows a page titled "抄写记录" whose grid lists a fixed set of 100 text cells, the numbers 0 to 99.
 * onCreate sets the layout, status bar and back button, then builds the list locally and hands it
 * to ItemAdapter, with no network request. The adapter recycles cell views and writes each item's
 * string into the cell's wordsText.
 */
package com.tellaro.buddhas.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class RepairScriptingRecordPage extends BaseActivity {

    LinearLayout dataLayout = null;
    ImageView dataImage = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;
    LoadingDialog loadDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.repair_scripting_record_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
        loadDialog = new LoadingDialog(this);

        ((ImageView)findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView)findViewById(R.id.appTitle)).setText("抄写记录");

        GridView gridView = (GridView)findViewById(R.id.gridView);
        dataLayout = (LinearLayout)findViewById(R.id.dataLayout);
        dataImage = (ImageView)findViewById(R.id.dataImage);
        dataText = (TextView)findViewById(R.id.dataText);
        networkLayout = (LinearLayout)findViewById(R.id.networkLayout);
        networkBttn = (TextView)findViewById(R.id.networkBttn);

        // The list is built in place: i + "" turns 0…99 into the strings "0" to "99", 100 entries
        // in all.
        List<String> datalist = new ArrayList<String>();
        for(int i=0; i<100; i++)
            datalist.add(i + "");
        gridView.setAdapter(new ItemAdapter(LayoutInflater.from(this), datalist));
    }

    class ItemAdapter extends BaseAdapter {
        LayoutInflater inflater;
        List<String> datalist;

        public ItemAdapter(LayoutInflater inflater, List<String> datalist) {
            this.inflater = inflater;
            this.datalist = datalist;
        }

        public void updateAdapterData(List<String> datalist) {
            this.datalist = datalist;
            this.notifyDataSetChanged();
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
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // A new cell is inflated only when none is recycled; there is no holder, so wordsText
            // is looked up again on every bind.
            if(view == null)
                view = inflater.inflate(R.layout.item_scripting_words, null);
            TextView wordsText = (TextView)view.findViewById(R.id.wordsText);
            // For example, position 5 shows "5", because each item's text equals its index.
            wordsText.setText(datalist.get(position));
            return view;
        }
    }
}
