/*
 * Shows a city picker made of a header, which holds the current location and a grid of hot cities,
 * above an alphabetical city list with a letter side bar. Both city lists are read from the App
 * object in onCreate. Tapping any entry goes through setOnItemClick, which broadcasts the choice
 * and closes the page. Location permission is handled with EasyPermissions, and each location
 * result is stored back into App for the header's click handler to read. addHeaderView must run
 * before LocationTask and setAdapter, because the location code writes to header views created
 * there.
 */
package com.tellaro.buddhas.pages;

import android.Manifest;
import android.content.Intent;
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
import com.tellaro.buddhas.tencent.logic.TCLocationHelper;
import com.tellaro.buddhas.tools.CityObject;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.SideBarView;
import com.tellaro.buddhas.widget.WrapGridView;
import com.tellaro.common.LogUtils;

import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class BuddhismAreaPage extends BaseActivity implements TCLocationHelper.OnLocationListener, EasyPermissions.PermissionCallbacks {

    private static final int RC_LOCATION_PERM = 123;

    ListView listview = null;

    ImageView loadImage = null;

    LinearLayout dataLayout = null;
    TextView dataText = null;

    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    ItemAdapter mAdapter = null;
    HotAdapter hotAdapter = null;

    App appDefault = null;

    int city_cid = 0;

    View headerView = null;
    LinearLayout locationLayout = null;
    ImageView locationImage = null;
    TextView locationText = null, locallText = null;
    LinearLayout itemLayout = null;
    WrapGridView cityGridview = null;

    /**
     * Sends the chosen cid and name as extras of a "BUDDHISM_AREA_CITY" broadcast, then finishes,
     * so any pick ends the page. The location and "all" entries pass cid 0.
     */
    private void setOnItemClick(int cid, String cityName) {
        Intent CityTideIntent = new Intent("BUDDHISM_AREA_CITY");
        CityTideIntent.putExtra("city_cid", cid);
        CityTideIntent.putExtra("city_name", cityName);
        sendBroadcast(CityTideIntent);
        finish();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buddhism_area_page);

        RegHelper.setStatuBarPage(BuddhismAreaPage.this, findViewById(R.id.statusBarView));

        appDefault = (App) getApplication();

        ((ImageView)findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView)findViewById(R.id.appTitle)).setText("选择城市");

        listview = (ListView) findViewById(R.id.listview);
        SideBarView sidebar = (SideBarView) findViewById(R.id.sidebar);

        loadImage = (ImageView) findViewById(R.id.loadImage);
        dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
        dataText = (TextView) findViewById(R.id.dataText);

        networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
        networkBttn = (TextView) findViewById(R.id.networkBttn);

        // Maps a touched letter to the first list row with that letter. ListView positions count
        // header rows too, so with one header a city at adapter index 5 is selected as row 6. A
        // result of -1 means no city has that letter, and the list stays where it is.
        sidebar.setOnTouchSelectListener(new SideBarView.OnTouchSelectListener() {
            public void onTouchListener(String str) {
                // mAdapter is only assigned further down in onCreate, but touch events can only
                // arrive after onCreate returns, so it is set by then.
                int position = mAdapter.getPositionForSection(str.charAt(0));
                if (position != -1) {
                    listview.setSelection(position + listview.getHeaderViewsCount());
                }
            }
        });

        App app = (App) getApplication();
        List<CityObject> datalist = app.getCityListData();
        // Called before LocationTask and setAdapter: LocationTask and onLocationChanged use
        // locationImage and locationText, which only exist once the header has been inflated, and
        // the header is added before the adapter is set.
        addHeaderView(app.getCityHotListData());

        city_cid = appDefault.getSelectCityCidData();

        LocationTask();

        mAdapter = new ItemAdapter(getLayoutInflater(), datalist);
        listview.setAdapter(mAdapter);
    }

    /**
     * With permission, this starts a lookup through TCLocationHelper, whose result arrives in
     * onLocationChanged; a false return shows the prompt text without the icon. Without
     * permission, it asks for it, and a grant re-enters this method through the annotation.
     */
    @AfterPermissionGranted(RC_LOCATION_PERM)
    public void LocationTask() {
        // Have permission, do the thing!
        if (hasLocationPermission()) {
            if(!TCLocationHelper.getMyLocation(BuddhismAreaPage.this, "开启定位\n可获得当前城市", this)) {
                locationImage.setVisibility(View.GONE);
                locationText.setText("未开启定位,点击开启");
            }
        } else {
            // Ask for one permission
            EasyPermissions.requestPermissions(BuddhismAreaPage.this, "开启定位\n可获得当前城市",
                    RC_LOCATION_PERM, Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    private boolean hasLocationPermission() {
        return EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        LogUtils.d("laoc", "onPermissionsDenied:" + requestCode + ":" + perms.size());
        // The settings dialog opens only for a permanent denial. On return from settings,
        // onActivityResult receives DEFAULT_SETTINGS_REQ_CODE.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this)
                    .setTitle("权限")
                    .setRationale("定位权限被拒绝，去开通")
                    .setNegativeButton("取消")
                    .setPositiveButton("确认")
                    .build()
                    .show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The permission is checked again because the user may come back from settings without
        // granting it.
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            if (hasLocationPermission()) {
                if(!TCLocationHelper.getMyLocation(BuddhismAreaPage.this, "开启定位\n可获得当前城市", this)) {
                    locationImage.setVisibility(View.GONE);
                    locationText.setText("未开启定位,点击开启");
                }
            }
        }
    }

    /**
     * The header is inflated and added only on the first call; later calls only reset its click
     * listeners and the hot-city adapter.
     */
    private void addHeaderView(List<CityObject> cityHotListData) {

        if (headerView == null) {
            headerView = LayoutInflater.from(BuddhismAreaPage.this).inflate(R.layout.header_buddhism_area, null);
            locationLayout = (LinearLayout) headerView.findViewById(R.id.locationLayout);
            locationImage = (ImageView) headerView.findViewById(R.id.locationImage);
            locationText = (TextView) headerView.findViewById(R.id.locationText);
            locallText = (TextView) headerView.findViewById(R.id.locallText);
            itemLayout = (LinearLayout) headerView.findViewById(R.id.itemLayout);
            cityGridview = (WrapGridView) headerView.findViewById(R.id.cityGridview);

            listview.addHeaderView(headerView);
        }

        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String city = locationText.getText().toString().trim();
                // A stored latitude above 0.0 counts as a known location, and the header text is
                // sent as the city, or "全部" if the prompt text is showing. Otherwise the lookup is
                // retried when permission exists; without permission the stored location is reset
                // to 0.0, 0.0.
                if (appDefault.getLatitudeData() > 0.0) {
                    setOnItemClick(0, city.equals("未开启定位,点击开启") ? "全部":city);
                } else {
                    if(TCLocationHelper.checkLocationPermission(BuddhismAreaPage.this)) {
                        if(!TCLocationHelper.getMyLocation(BuddhismAreaPage.this, "开启定位\n可获得当前城市", BuddhismAreaPage.this)) {
                            locationImage.setVisibility(View.GONE);
                            locationText.setText("未开启定位,点击开启");
                        }
                    }else {
                        appDefault.setLocationData(0.0, 0.0);
                    }
                }
            }
        });

        locallText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOnItemClick(0, "全部");
            }
        });

        // Hides the whole hot-city section when the list is empty, leaving only the location row
        // above the alphabetical list.
        itemLayout.setVisibility(cityHotListData.size() > 0 ? View.VISIBLE:View.GONE);
        hotAdapter = new HotAdapter(getLayoutInflater(), cityHotListData);
        cityGridview.setAdapter(hotAdapter);
    }

    @Override
    public void onLocationChanged(int error, double latitude,
                                  double longitude, String address) {
        // Coordinates are stored even when error is non-zero, so a failed lookup also overwrites
        // App's location, which the header click checks through getLatitudeData.
        appDefault.setLocationData(latitude, longitude);

        // An error of 0 means success: the address is shown with the icon. Any other value shows
        // the prompt text, which the header click treats as no city.
        if (error == 0) {
            locationImage.setVisibility(View.VISIBLE);
            locationText.setText(address);
        }else{
            locationImage.setVisibility(View.GONE);
            locationText.setText("未开启定位,点击开启");
        }
    }

    /**
     * Backs the hot-city grid in the header, with one cell per CityObject; tapping a cell selects
     * that city's cid and name.
     */
    class HotAdapter extends BaseAdapter {

        LayoutInflater inflater = null;
        List<CityObject> datalist = null;

        public HotAdapter(LayoutInflater inflater, List<CityObject> data) {
            this.inflater = inflater;
            this.datalist = data;
        }

        public void updateListData(List<CityObject> data) {
            this.datalist = data;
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The ViewHolder keeps the child views found when a cell is first inflated, so
            // recycled cells skip findViewById.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_buddhism_search_hot, null);
                holder.itemImage = (ImageView)convertView.findViewById(R.id.itemImage);
                holder.itemText = (TextView) convertView.findViewById(R.id.itemText);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final CityObject data = datalist.get(position);
            holder.itemText.setText(data.name);

            // The listener is set on every bind, because a recycled cell would otherwise still
            // send the city it showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setOnItemClick(data.cid, data.name);
                }
            });

            return convertView;
        }

        class ViewHolder {
            ImageView itemImage;
            TextView itemText;
        }
    }

    /**
     * Backs the alphabetical list. Letter headers and getPositionForSection only group correctly
     * if datalist is ordered by firstChar, since each row is compared only with the row before it.
     */
    class ItemAdapter extends BaseAdapter {

        LayoutInflater inflater = null;
        List<CityObject> datalist = null;

        public ItemAdapter(LayoutInflater inflater, List<CityObject> data) {
            this.inflater = inflater;
            this.datalist = data;
        }

        public void updateListData(List<CityObject> data) {
            this.datalist = data;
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_buddhism_area, null);
            }

            // There is no holder here, so both views are looked up on every bind.
            TextView positionText = (TextView) convertView.findViewById(R.id.titleChar);
            TextView citytext = (TextView) convertView.findViewById(R.id.itemText);

            final CityObject data = datalist.get(position);

            citytext.setText(data.name);

            // Show the letter header only at the first city of each letter group
            if (position == 0) {
                positionText.setVisibility(View.VISIBLE);
            } else {
                CityObject pData = datalist.get(position - 1);
                // Visibility is set in both branches because a recycled row may carry the state of
                // the row it showed before.
                positionText.setVisibility(data.firstChar.equals(pData.firstChar) ? View.GONE : View.VISIBLE);
            }

            positionText.setText(data.firstChar);

            citytext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setOnItemClick(data.cid, data.name);
                }
            });

            return convertView;
        }

        /**
         * Scans the list from the top and returns the first index whose firstChar, uppercased with
         * the US locale, equals section. The result is -1 if no row matches or the list is empty.
         * For example, a firstChar of "b" becomes 'B' and matches the side bar letter B.
         */
        private int getPositionForSection(int section) {
            for (int i = 0; i < getCount(); i++) {
                String sortStr = datalist.get(i).firstChar;
                char firstChar = sortStr.toUpperCase(Locale.US).charAt(0);
                if (firstChar == section) {
                    return i;
                }
            }
            return -1;
        }
    }
}
