/*
 * Lists local media in a grid, lets the user pick from it, and returns the choice to the caller.
 * onCreate reads the caller's limits from the intent extras. It then starts one of two
 * worker-thread MediaStore loaders: JPEG/PNG images or MP4 videos. Each loader fills datalist and
 * posts message 2 to mHandler, which binds AlbumItemAdapter on the UI thread. Image taps flip
 * ImageObject.selected and keep selectedlist in step; the "done" text returns those paths under
 * "imagelist". A video tap is checked for length and returns at once under "videoUrl" and
 * "fileType".
 */
package com.tellaro.buddhas.pages;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.AlertDialog;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.utils.RegHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picker screen that lists local images or mp4 videos in a grid and returns the chosen paths
 * through setResult(RESULT_OK, ...). fileShowType 1 shows videos; any other value, including a
 * missing extra, shows images.
 */
public class PhoneImagePage extends BaseActivity{
    /**
     * Replaced by whichever loader runs, then handed by reference to the adapter. Flipping
     * selected on an entry here shows in the grid once updateAlbumData calls notifyDataSetChanged.
     */
    List<ImageObject> datalist = null;
    /**
     * Paths in the order they were picked, used in multi-select mode. While it is non-empty, any
     * video tap is refused.
     */
    ArrayList<String> selectedlist = null;
    GridView gridView = null;
    AlbumItemAdapter mAdapter = null;

    LoadingDialog loadDialog = null;
    AlertDialog alertDialog = null;

    /**
     * Bundle.getInt gives 0 when the extra is absent. With maxSize 0 in multi mode, every tap on
     * an unselected image hits the limit check, because 0 >= 0.
     */
    int maxSize = 0;
    /**
     * When true, image taps act like radio buttons, and "done" returns a single path string
     * instead of a list.
     */
    boolean maxSingle = false;
    /**
     * When true, video taps are refused with a toast.
     */
    boolean isPic;

    int fileShowType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_image_page);
        RegHelper.setStatuBarPage(getApplication(),findViewById(R.id.statusBarView));
        loadDialog = new LoadingDialog(this);

        alertDialog = new AlertDialog(this);

        selectedlist = new ArrayList<>();

        maxSize = this.getIntent().getExtras().getInt("maxSize");
        maxSingle = this.getIntent().getExtras().getBoolean("maxSingle");
        isPic = this.getIntent().getExtras().getBoolean("isPic");

        fileShowType = getIntent().getIntExtra("fileShowType", 0);

        ((ImageView)findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView)findViewById(R.id.appTitle)).setText("选择文件");

        TextView rightText = (TextView)findViewById(R.id.appRightText);
        rightText.setVisibility(View.VISIBLE);
        rightText.setText("完成");
        gridView = findViewById(R.id.gridView);

        // Both loaders run asynchronously, so the grid has no adapter until the handler gets
        // message 2.
        if(fileShowType == 1){
            getAllVideoInfos();
        }else {
            getImages();
        }

        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scans every entry and keeps the last selected one; the tap handler leaves at
                // most one selected in this mode. If nothing is selected, setResult is never
                // called, so the caller gets the default canceled result.
                if(maxSingle){
                    ImageObject imageObject = null;
                    for(ImageObject entry : datalist){
                        if(entry.selected){
                            imageObject = entry;
                        }
                    }
                    if(imageObject != null){
                        Intent intent = new Intent();
                        intent.putExtra("imagelist", imageObject.filePath);
                        setResult(RESULT_OK, intent);
                    }
                } else {
                    // Multi mode always reports RESULT_OK, even with an empty list.
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("imagelist", selectedlist);
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes datalist directly, because the adapter draws that same list
                // in the same order.
                ImageObject imagePic = datalist.get(i);
                File file = new File(imagePic.filePath);
                // Checked again at tap time, since the file may have gone after the list was
                // loaded.
                if (!file.exists()){
                    doToast("选择的视频或图片地址错误,也可能是这种方式定制神机取不到！");
                    return;
                }

                UserData userData = ((App)getApplication()).getUserData();
                // 图片选择
                if(imagePic.fileType == 1){
                    // Entries are matched by path, so only entries with the tapped path end up
                    // selected and all others are cleared.
                    if(maxSingle){
                        for(ImageObject entry : datalist){
                            entry.selected = entry.filePath.equals(imagePic.filePath);
                        }
                        mAdapter.updateAlbumData(datalist);
                    } else {
                        // The limit applies only when adding; deselecting always works. Example:
                        // maxSize 6 with 6 picked: tapping a new image shows the dialog, while
                        // tapping a picked one drops the count to 5.
                        if(selectedlist.size() >= maxSize && !imagePic.selected){
                            alertDialog.setMessage("只能上传六张图片");
                            alertDialog.show();
                            return;
                        }
                        ImageObject imageObject = null;
                        // Flips every entry whose path matches; imageObject ends as the last
                        // match, and selectedlist is updated once from its new state.
                        for(ImageObject entry : datalist){
                            if(entry.filePath.equals(imagePic.filePath)){
                                entry.selected = !entry.selected;
                                imageObject = entry;
                            }
                        }
                        if(imageObject != null){
                            if(imageObject.selected){
                                selectedlist.add(imageObject.filePath);
                            } else {
                                selectedlist.remove(imageObject.filePath);
                            }
                        }
                        mAdapter.updateAlbumData(datalist);
                    }
                }
                // fileType is either 1 or 2, so at most one of the two branches runs per tap.
                if(imagePic.fileType == 2){
                    // Stops a video from being mixed with images, whether images were requested
                    // (isPic) or are already picked.
                    if(isPic == true || selectedlist.size() > 0){
                        doToast("图片和视频不能同时选择");
                        return;
                    }

                    // Durations are in milliseconds. User types 11 or 10 accept 5000 to 60999.
                    // Everyone else, including a null userData, gets 5000 to 15999. Example: a
                    // 15500 ms clip passes the second range, while a 16000 ms clip is too long.
                    if (userData != null && (userData.getUsertype() == 11 || userData.getUsertype() == 10)){
                        if (imagePic.duration >= 61000){
                            doToast("视频时间过长");
                            return;
                        }else if (imagePic.duration < 5000){
                            doToast("视频时间过短");
                            return;
                        }else {//长度在5s到1分钟内
                            // A valid video ends the screen immediately, without the "done"
                            // button.
                            Intent intent = new Intent();
                            intent.putExtra("videoUrl", imagePic.filePath);
                            intent.putExtra("fileType", imagePic.fileType);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }else {
                        if (imagePic.duration >= 16000){
                            doToast("视频时间过长");
                            return;
                        }else if (imagePic.duration < 5000){
                            doToast("视频时间过短");
                            return;
                        }else {//长度在5s到15s内
                            Intent intent = new Intent();
                            intent.putExtra("videoUrl", imagePic.filePath);
                            intent.putExtra("fileType", imagePic.fileType);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs on the UI thread. If storage is not mounted, it returns before starting the worker, so
     * the handler never fires and no adapter is set.
     */
    private void getImages() {
        datalist = new ArrayList<ImageObject>();
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, "暂无外部存储", Toast.LENGTH_SHORT).show();
            return;
        }
        loadDialog.setLoadingMsg("图片获取中");
        loadDialog.show();
        // The query runs off the UI thread. Rows come oldest first, because the sort on
        // DATE_MODIFIED has no desc.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                ContentResolver mContentResolver = getContentResolver();
                String[] selectionArgs = new String[]{"image/jpeg", "image/png"};
                // A null projection returns every column, including DATA, which is read below.
                Cursor mCursor = mContentResolver.query(mImageUri, null, MediaStore.Images.Media.MIME_TYPE + "=? or "
                        + MediaStore.Images.Media.MIME_TYPE + "=?", selectionArgs, MediaStore.Images.Media.DATE_MODIFIED);
                // Message 2 is still sent, so the loading dialog closes and an empty grid is
                // bound.
                if (null == mCursor) {
                    mHandler.sendEmptyMessage(2);
                    return;
                }
                while(mCursor.moveToNext()) {
                    String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    String parentName = new File(path).getParentFile().getName();
                    File file = new File(path);
                    // Skips paths that no longer exist and files of 10 bytes or less.
                    if(file.exists() && file.length() > 10){
                        datalist.add(new ImageObject(path));
                    }
                }
                mCursor.close();
                mHandler.sendEmptyMessage(2);
            }
        }).start();
    }

    /**
     * Created while the activity is being built on the main thread, so handleMessage runs on the
     * UI thread and may touch views. Each message 2 builds a new adapter over the current
     * datalist.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 2){
                loadDialog.dismiss();
                mAdapter = new AlbumItemAdapter(LayoutInflater.from(PhoneImagePage.this), datalist);
                gridView.setAdapter(mAdapter);
            }
        }
    };

    private static final int RESULT_IMAGE_OK = 2;
    // 以下为视频的获取


    /**
     * 此方法说明：获取视频的详细信息
     */
    private void getAllVideoInfos() {
        // Unlike getImages, there is no mount check and no loading dialog before the worker
        // starts.
        datalist = new ArrayList<ImageObject>();
        //Cursor实现
        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri mVideoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                String[] mediaColumns = new String[] {MediaStore.Video.Media._ID,MediaStore.Video.Media.DATA,
                                MediaStore.Video.Media.DURATION,MediaStore.Video.Media.SIZE,
                                MediaStore.Video.Media.DISPLAY_NAME,MediaStore.Video.Media.DATE_MODIFIED};
                ContentResolver mContentResolver = getContentResolver();
                String[] selectionArgs = new String[]{"video/mp4"};
                // Newest first, the reverse of the image order.
                Cursor cursor = mContentResolver.query(mVideoUri, mediaColumns, MediaStore.Video.Media.MIME_TYPE + "=?", selectionArgs, "date_modified desc");
                if (null == cursor) {
                    mHandler.sendEmptyMessage(2);
                    return;
                }
                while (cursor.moveToNext()) {
                    int _ID     = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    String _DATA  = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    int DURATION  = cursor.getInt (cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                    long SIZE      = (cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE))) / 1024;
                    String _DISPLAY_NAME = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                    long   DATE_MODIFIED = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED));

                    File file = new File(path);
                    // Only files that exist and last longer than 1000 ms are kept; a clip of
                    // exactly 1000 ms is dropped.
                    if(file.exists() && DURATION > 1000){
                        datalist.add(new ImageObject(path, DURATION));
                    }
                }
                cursor.close();
                mHandler.sendEmptyMessage(2);
            }
        }).start();
    }

    /**
     * Holds the same list object as datalist, so selection changes need only updateAlbumData to
     * redraw.
     */
    class AlbumItemAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private List<ImageObject> imagelist;

        public AlbumItemAdapter(LayoutInflater mInflater, List<ImageObject> imagelist){
            this.mInflater = mInflater;
            this.imagelist = imagelist;
        }
        public void updateAlbumData(List<ImageObject> imagelist){
            this.imagelist = imagelist;
            notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            return imagelist.size();
        }

        @Override
        public Object getItem(int position) {
            return imagelist.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id; the rows carry no stable key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder = null;
            // Holder pattern: child views are looked up once per inflated cell and reused through
            // the view's tag.
            if(convertView == null){
                convertView = mInflater.inflate(R.layout.item_phone_album_image, null);
                convertView.setTag(holder = new Holder());
                holder.albumImage = (ImageView)convertView.findViewById(R.id.albumImage);
                holder.selectImage = (ImageView)convertView.findViewById(R.id.selectImage);
                holder.statuImage = (ImageView)convertView.findViewById(R.id.statuImage);
                holder.timeText = (TextView) convertView.findViewById(R.id.timeText);
                // The cell height equals the grid width divided by the column count, which makes
                // cells square. Example: a 1080 px grid with 4 columns gives 270 px rows.
                convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        gridView.getMeasuredWidth() / gridView.getNumColumns()));
            } else {
                holder = (Holder) convertView.getTag();
            }

            ImageObject albumModel = imagelist.get(position);
            TCUtils.showSquarepicWithUrl(PhoneImagePage.this, holder.albumImage, "file://" + albumModel.filePath, R.drawable.tencent_video_base_picture);
            holder.selectImage.setSelected(albumModel.selected);
            // The selection marker shows only for images; the status icon and time label show only
            // for videos.
            holder.selectImage.setVisibility(albumModel.fileType == 1 ? View.VISIBLE : View.GONE);

            holder.statuImage.setVisibility(albumModel.fileType == 2 ? View.VISIBLE : View.GONE);
            holder.timeText.setVisibility(albumModel.fileType == 2 ? View.VISIBLE : View.GONE);
            if(albumModel.fileType == 2){
                // Integer division turns milliseconds into whole seconds, so 15500 ms is shown as
                // 15 seconds.
                holder.timeText.setText(TCUtils.formatAutoHMSTime(albumModel.duration/1000));
            }
            return convertView;
        }

        class Holder{
            ImageView albumImage;
            ImageView selectImage;
            ImageView statuImage;
            TextView timeText;
        }
    }



    /**
     * The path-only constructor makes an image (fileType 1, duration 0). The two-argument
     * constructor makes a video (fileType 2). Both start unselected.
     */
    class ImageObject {
        String filePath;
        int  fileType; // 1 图片 2 视频
        boolean selected;
        int duration;

        public ImageObject(String filePath){
            this.filePath = filePath;
            this.fileType = 1;
            this.selected = false;
        }
        public ImageObject(String filePath, int duration){
            this.filePath = filePath;
            this.duration = duration;
            this.fileType = 2;
            this.selected = false;
        }
    }
}
