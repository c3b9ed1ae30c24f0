/*
 * Loads the temple's tributes and their sizes from the server and lists them by name. Tapping a
 * row hands that tribute's popup text, ids and sizes to a single OfferingsUnitDialog, and the
 * dialog's submit callback is what sets the result and closes the page. getTributeData shows the
 * loading animation and posts the request. onTributeResult, reached from both the success and the
 * failure callback, parses the reply, swaps in the new list and refreshes the adapter. A row's 表法
 * link opens the tribute's linkurl in a WebViewPage.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.OfferingsUnitDialog;
import com.tellaro.buddhas.dialog.SelectObject;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.utils.RegHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**********************************************************************
 * 更换供品: the tributes of the temple "temple_id", as the offering page lists them. Picking a
 * tribute's size returns request_ok and its size id ("id") to the form that opened this page.
 **********************************************************************/
public class ChangedTributePage extends BaseActivity {
    ListView listView = null;
    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;

    /**
     * One dialog serves every row; each tap refills its title, button text and sizes before
     * showing it.
     */
    OfferingsUnitDialog offerDialog = null;
    /**
     * Replaced whole after each successful load rather than edited in place; the adapter reads
     * this field, so the swap is followed by notifyDataSetChanged.
     */
    List<ItemObject> tributelist = new ArrayList<>();
    /**
     * Stays 0 when the extra is missing and is sent in the request as it is.
     */
    int temple_id = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.changed_tribute_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        temple_id = getIntent().getIntExtra("temple_id", 0);
        offerDialog = new OfferingsUnitDialog(this);

        findViewById(R.id.appBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.appTitle)).setText("更换供品");

        listView = (ListView) findViewById(R.id.listView);
        loadImage = (ImageView) findViewById(R.id.loadImage);
        dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
        dataText = (TextView) findViewById(R.id.dataText);
        networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
        findViewById(R.id.networkBttn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTributeData();
            }
        });

        // obj is the size picked in the dialog; only its id goes back, while templeId and
        // gongpin_id are not returned.
        offerDialog.setOnSubmitListener(new OfferingsUnitDialog.OnSubmitListener() {
            @Override
            public void onSubmit(int templeId, int gongpin_id, SelectObject obj) {
                Intent intent = new Intent();
                intent.putExtra("request_ok", true);
                intent.putExtra("id", obj.id);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        listView.setAdapter(new ItemAdapter());
        getTributeData();
    }

    private void getTributeData() {
        // With no network the retry panel shows and no request is made; networkBttn calls this
        // method again.
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        if (!RegHelper.isNetwork(this)) {
            return;
        }
        // ic_loading must be a frame animation for this cast to hold.
        AnimationDrawable animation = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(animation);
        loadImage.setVisibility(View.VISIBLE);
        animation.start();

        JSONObject params = new JSONObject();
        UserData userData = ((App) getApplication()).getUserData();
        try {
            // A user who is not logged in sends an empty userid and token, and the server's reply
            // decides what follows.
            params.put("userid", userData == null ? "" : userData.getUserid());
            params.put("token", userData == null ? "" : userData.getToken());
            params.put("temple_id", temple_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(true, "/api.php?c=Faxian&a=gongyangOne", params, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String msg, String data) {
                onTributeResult(code, msg, data);
            }

            @Override
            public void onHttpFail(int code, String msg) {
                onTributeResult(code, msg, null);
            }
        });
    }

    /**
     * On failure result is null and code carries the failure code, so both cases share the
     * handling below.
     */
    public void onTributeResult(int code, String msg, String result) {
        // The reply can arrive after the page is closing; its views are then left alone.
        if (isFinishing()) {
            return;
        }
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);

        // The list is built aside, so a parse error leaves the shown list as it was.
        List<ItemObject> list = new ArrayList<>();
        if (code == 0) {
            try {
                // The reply is read as
                // {"gongpin":[{"gongpin_id","name","linkurl","popup","sizes":[{"size_id","numsdays","price"}]}]}.
                JSONArray array = new JSONArray(RegHelper.getJSONArrayText(new JSONObject(result), "gongpin"));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    JSONArray sizeArray = new JSONArray(RegHelper.getJSONArrayText(obj, "sizes"));
                    List<SelectObject> sizelist = new ArrayList<>();
                    for (int j = 0; j < sizeArray.length(); j++) {
                        JSONObject sizeObj = sizeArray.optJSONObject(j);
                        // Each SelectObject holds a size_id, numsdays as its label and a price.
                        sizelist.add(new SelectObject(RegHelper.getJSONInt(sizeObj, "size_id"),
                                RegHelper.getJSONString(sizeObj, "numsdays"), RegHelper.getJSONInt(sizeObj, "price")));
                    }
                    list.add(new ItemObject(RegHelper.getJSONInt(obj, "gongpin_id"), RegHelper.getJSONString(obj, "name"),
                            RegHelper.getJSONString(obj, "linkurl"), RegHelper.getJSONString(obj, "popup"), sizelist));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A parse failure turns into code -1 so the error branch toasts it: a null result
                // gives the network message, any other result the JSON message.
                code = -1;
                msg = getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
            }
        }
        if (code == 0) {
            tributelist = list;
            // The empty panel shows only when a load succeeds with no tributes; a failed load
            // leaves the panel as it was.
            dataLayout.setVisibility(tributelist.size() > 0 ? View.GONE : View.VISIBLE);
            dataText.setText("暂无供品");
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
        } else {
            // Code 2: the login has run out.
            if (code == 2) {
                ((App) getApplication()).setUserData(null);
                // Code 2 clears the stored user and opens the login page; this page stays open
                // beneath it.
                startActivity(new Intent(this, LoginPage.class));
            }
            doToast(msg);
        }
    }

    /**
     * One tribute as parsed from the reply, with the sizes its dialog offers.
     */
    class ItemObject {
        int gongpin_id;
        String name;
        String linkurl;
        String popup;
        List<SelectObject> sizes;

        public ItemObject(int gongpin_id, String name, String linkurl, String popup, List<SelectObject> sizes) {
            this.gongpin_id = gongpin_id;
            this.name = name;
            this.linkurl = linkurl;
            this.popup = popup;
            this.sizes = sizes;
        }
    }

    class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return tributelist.size();
        }

        @Override
        public Object getItem(int position) {
            return tributelist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are recycled, so both click listeners are set again every time and a reused
                // row acts on its new tribute.
                convertView = LayoutInflater.from(ChangedTributePage.this).inflate(R.layout.item_support_sambo, null);
            }
            final ItemObject data = tributelist.get(position);
            ((TextView) convertView.findViewById(R.id.nameText)).setText(data.name);
            convertView.findViewById(R.id.tributeLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tribute's popup text becomes the dialog title, and the button is
                    // relabelled for changing rather than offering.
                    offerDialog.setOfferingsTitle(data.popup);
                    offerDialog.setOfferingsButton("确认更换");
                    offerDialog.setDataList(temple_id, data.gongpin_id, data.sizes);
                    offerDialog.show();
                }
            });
            convertView.findViewById(R.id.tableText).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ChangedTributePage.this, WebViewPage.class);
                    // WebViewPage is given the tribute id, the title 表法 and the tribute's linkurl.
                    intent.putExtra("id", data.gongpin_id);
                    intent.putExtra("title", "表法");
                    intent.putExtra("url", data.linkurl);
                    startActivity(intent);
                }
            });
            return convertView;
        }
    }
}
