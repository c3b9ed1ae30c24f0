/*
 * Fills one page of a gift picker grid from a list of GiftChildData. Each cell shows the icon,
 * name, price or count, corner mark and a circular download loader. Clicking a cell first notifies
 * the OnGridItemListener. If an is_online 2 animation file has no local path, the click then
 * downloads the .svga files for both orientations through DLManager into the app's "gift"
 * directory. downloadingStickers allows one download per file name at a time. A finished download
 * writes its local path into the item and into the App's stored gift list. UIHandler redraws the
 * grid on progress or finish and shows a toast on failure.
 */
package com.tellaro.buddhas.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.aigestudio.downloader.bizs.DLManager;
import cn.aigestudio.downloader.interfaces.SimpleDListener;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.utils.PictureUtil;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.CircleProgressView;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GiftGridAdapter extends BaseAdapter {
	/**
	 * Message codes that the download callbacks send to UIHandler.
	 */
	public static final int FINISH_TO_DOWNLOAD = 0;// 下载完成
	public static final int FAILED_TO_DOWNLOAD = 1;// 下载失败
	public static final int NETWORK_ERROR = 2;// 网络异常
	public static final int ERROR_REPEAT_URL = 3;// 重复的下载地址
	public static final int LOADER_PROGRESS = 4;


	private List<GiftChildData> datalist;
	private Context context;
	private App appDefault;
	/**
	 * The item shown at grid position p is datalist[page*count + p], and pageSize is how many
	 * cells this page shows.
	 */
	private int page,count,pageSize;
	private int screenMode;
	/**
	 * Keys are the .svga file names of downloads in progress and values are their URLs. An entry
	 * lives from just before dlStart until onStop, onFinish or onError removes it.
	 */
	private Map<String ,String> downloadingStickers =  new ConcurrentHashMap<String, String>();
	public OnGridItemListener onGridItemListener;

	public void setOnGridItemListener(OnGridItemListener onGridItemListener) {
		this.onGridItemListener = onGridItemListener;
	}

	public GiftGridAdapter(Context context,App appDefault, List<GiftChildData> datalist,int page,
						   int count,int pageSize,int screenMode) {
		this.context = context;
		this.appDefault = appDefault;
		this.datalist = datalist;
		this.page = page;
		this.count = count;
		this.pageSize = pageSize;
		this.screenMode = screenMode;

	}

	/**
	 * Replaces the whole list; the same page offset is applied to the new list on the redraw.
	 */
	public void updateGiftData(List<GiftChildData> datalist){
		this.datalist = datalist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Returns pageSize whatever the list size is, so datalist must hold at least page*count +
		// pageSize items or getView throws IndexOutOfBoundsException.
		return this.pageSize;
	}

	@Override
	public Object getItem(int position) {
		// Example: page 2, count 8 and position 3 read datalist index 19.
		return this.datalist.get(page*count+position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		View view = null;
		// A new view inflates the landscape layout when screenMode is 1 and stores its lookups in
		// a ViewHolder tag, so a recycled view skips findViewById.
		if(convertView == null){
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(screenMode == 1 ? R.layout.item_gift_image_lands : R.layout.item_gift_image,null);
			holder.giftFrame = (FrameLayout) view.findViewById(R.id.giftFrame);
			holder.giftImage = (ImageView) view.findViewById(R.id.giftImage);
			holder.txtGiftNum = (TextView)view.findViewById(R.id.txtGiftNum);
			holder.multipleImage = (ImageView) view.findViewById(R.id.multipleImage);
			holder.nameText = (TextView) view.findViewById(R.id.nameText);
			holder.saleText = (TextView) view.findViewById(R.id.saleText);
			holder.loaderFrame = (FrameLayout) view.findViewById(R.id.loaderFrame);
			holder.loaderProgress = (CircleProgressView) view.findViewById(R.id.loaderProgress);

			view.setTag(holder);
		}else {
			view = convertView;
			holder = (ViewHolder)view.getTag();
		}

		GiftChildData data = this.datalist.get(page*count+position);
		TCUtils.showSquarepicWithUrl(context, holder.giftImage, data.face, R.drawable.item_base_transparent);
		holder.giftFrame.setSelected(data.giftSelect);
		// getItemMark returns 0 when there is no mark, which hides the image.
		holder.multipleImage.setVisibility(getItemMark(data) > 0 ? View.VISIBLE : View.GONE);
		if (getItemMark(data) > 0) {
			holder.multipleImage.setImageResource(getItemMark(data));
		}
		holder.loaderProgress.setProgress(data.loader_progress);
		// Example: progress 0 hides the loader (not started), 45 shows it, and 100 hides it
		// (done).
		holder.loaderFrame.setVisibility(data.loader_progress > 0 && data.loader_progress < 100 ? View.VISIBLE : View.GONE);

		holder.nameText.setText(data.name);

		// giftType 1 cells show the count badge and end time and move the mark to the bottom
		// right; other cells show the price only when it is above 0.
		if(data.giftType == 1){
			holder.txtGiftNum.setVisibility(View.VISIBLE);
			holder.txtGiftNum.setText(data.gitfNums+"");
			holder.saleText.setText(data.gitfEndTime);
			((FrameLayout.LayoutParams)holder.multipleImage.getLayoutParams()).gravity = Gravity.BOTTOM|Gravity.RIGHT;
		}else {
			holder.saleText.setText(data.price > 0 ? data.price+"福币" : "");
			holder.txtGiftNum.setVisibility(View.GONE);
			holder.txtGiftNum.setText("");
			((FrameLayout.LayoutParams)holder.multipleImage.getLayoutParams()).gravity = Gravity.RIGHT;
		}
		// Every bind attaches a new listener, and with it a new UIHandler, carrying this cell's
		// data and loader overlay.
		view.setOnClickListener(new GiftItemClickListener(data,position,holder.loaderFrame));

		return view;
	}

	private int getItemMark(GiftChildData stickerData) {
		// corner_mark 2 maps to the multiple icon, 1 maps to the dynamic icon, and any other value
		// maps to 0, meaning no mark.
		return stickerData.corner_mark == 2 ? R.drawable.ic_gift_multiple : stickerData.corner_mark == 1 ? R.drawable.ic_gift_dynamic : 0;
	}

	private void loadingStart(String fileName, String url) {
		downloadingStickers.put(fileName, url);
	}

	private void loadingEnd(String fileName) {
		downloadingStickers.remove(fileName);
	}

	public boolean isLoading(String fileName) {
		return downloadingStickers.containsKey(fileName);
	}

	private void startDownloadGift(final int screenMode, final Handler handler,
								   final GiftChildData childData, final GiftThirdData thirdData, final boolean loaderProgress){
		// screenMode 1 picks animate_file_h and other modes pick animate_file. A non-null
		// thirdData supplies its own URL and type in place of the gift's.
		String animate_file =  screenMode == 1 ? thirdData == null ? childData.animate_file_h : thirdData.animate_file_h :
				thirdData == null ? childData.animate_file : thirdData.animate_file;
		String animate_type =  thirdData == null ? childData.animate_type : thirdData.animate_type;
		// The name depends only on type and URL, so a second request for the same file gets the
		// same key and returns at the isLoading check below.
		final String fileName = animate_type + RegHelper.md5_string(animate_file)+".svga";
		String giftPath = PictureUtil.getExternalFilesDir(context, "gift");

		if (isLoading(fileName)) {
			return;
		}

		// The name is marked before dlStart, so a repeat click while the download runs is ignored.
		loadingStart(fileName,animate_file);
		DLManager.getInstance(context).dlStart(animate_file, giftPath, fileName, new SimpleDListener(){

			@Override
			public void onPrepare() {

			}

			@Override
			public void onStart(String fileName, String realUrl, int fileLength) {
			}

			@Override
			public void onProgress(int progress) {
				// Only the call flagged loaderProgress moves the bar, and it never moves backward.
				// With 40 stored, a report of 30 keeps 40 and a report of 55 sets 55.
				if (loaderProgress) {
					childData.loader_progress = progress < childData.loader_progress ? childData.loader_progress : progress;
				}
				// Sent by every download, flagged or not, so any progress redraws the grid.
				Message msg = new Message();
				msg.what = LOADER_PROGRESS;
				handler.sendMessage(msg);
			}

			@Override
			public void onStop(int i) {
				loadingEnd(fileName);
				handler.sendEmptyMessage(FAILED_TO_DOWNLOAD);

			}

			@Override
			public void onFinish(File file) {
				// Stores the path on this adapter's item. For a liansong entry, the path goes on
				// every entry in childData.liansonglist with the same liansong_id.
				if (thirdData == null) {
					if (screenMode == 1) {
						childData.animate_file_h_path = file.getAbsolutePath();
					}else {
						childData.animate_file_path = file.getAbsolutePath();
					}
				}else {
					for(GiftThirdData gtl: childData.liansonglist){
						if(gtl.liansong_id == thirdData.liansong_id){
							if (screenMode == 1) {
								gtl.animate_file_h_path = file.getAbsolutePath();
							}else {
								gtl.animate_file_path = file.getAbsolutePath();
							}
						}

					}
				}

				// Writes the same path into the App's stored gift list, matching gifts by id and
				// entries by liansong_id. It then saves that list under the current version data
				// so the path is kept.
				List<GiftGroupData> giftListData = appDefault.getGiftListData();
				for (GiftGroupData groupData : giftListData) {
					for (GiftChildData gifatChildData : groupData.childlist) {
						if (gifatChildData.id == childData.id) {
							if (thirdData == null) {
								if (screenMode == 1) {
									gifatChildData.animate_file_h_path = file.getAbsolutePath();
								}else {
									gifatChildData.animate_file_path = file.getAbsolutePath();
								}
							}else {
								for(GiftThirdData gtl: gifatChildData.liansonglist){
									if(gtl.liansong_id == thirdData.liansong_id){
										if (screenMode == 1) {
											gtl.animate_file_h_path = file.getAbsolutePath();
										}else {
											gtl.animate_file_path = file.getAbsolutePath();
										}
									}

								}
							}
						}
					}

				}
				appDefault.saveGiftListData(appDefault.getGiftVersionData(), giftListData);

				loadingEnd(fileName);

				Message msg = new Message();
				msg.what = FINISH_TO_DOWNLOAD;
				msg.obj = childData;
				handler.sendMessage(msg);

			}

			// codes 0 and 138 are reported as network errors, 101 is ignored
			@Override
			public void onError(int errorCode,String errorMessage) {
				// The file name is released before reporting, so a later click can start this file
				// again.
				loadingEnd(fileName);

				switch (errorCode) {
					case 0:
					case 138:
						handler.sendEmptyMessage(NETWORK_ERROR);
						break;
					case 101:
						break;
					case 103:
					default:
						handler.sendEmptyMessage(FAILED_TO_DOWNLOAD);
						break;
				}

			}


		});
	}

	public interface OnGridItemListener {
		void onGridItemClick(GiftChildData gitfChild);
	}

	/**
	 * Returns the text after the last '/', so "a/b/c.svga" gives "c.svga".
	 */
	private String getFileName(String url) {
		String[] parts = url.split("/");
		return parts[parts.length - 1];
	}


	/**
	 * Caches a cell's child views so a recycled view needs no new lookups.
	 */
	public class ViewHolder {
		public FrameLayout giftFrame;
		public ImageView giftImage;
		public FrameLayout loaderFrame;
		public CircleProgressView loaderProgress;
		public ImageView multipleImage;
		public TextView txtGiftNum;
		public TextView nameText;
		public TextView saleText;
	}

	/**
	 * Bound to one cell. Its UIHandler is created on the thread running getView, so download
	 * messages are handled on that thread.
	 */
	private class GiftItemClickListener implements View.OnClickListener {
		private final Handler handler = new UIHandler();
		private final GiftChildData data;
		private final int position;
		private FrameLayout loaderFrame;

		public GiftItemClickListener(GiftChildData data, int position, FrameLayout loaderFrame) {
			this.data = data;
			this.position = position;
			this.loaderFrame = loaderFrame;
		}

		public void onClick(View view) {

			// The outer listener is told of every click, before any download decision is made.
			if (onGridItemListener != null) {
				onGridItemListener.onGridItemClick(data);

			}
			if (this.data.corner_mark == 2) {
				// any entry still to fetch shows the loader
				boolean loaderProgress = false;
				for (GiftThirdData giftThird : data.liansonglist) {
					loaderProgress |= giftThird.is_online == 2
							&& (TextUtils.isEmpty(giftThird.animate_file_path)  || TextUtils.isEmpty(giftThird.animate_file_h_path));
				}
				loaderFrame.setVisibility(loaderProgress ? View.VISIBLE : View.GONE);
			}else {
				// A plain gift needs both orientation files. With is_online 2, either path being
				// empty shows the loader.
				loaderFrame.setVisibility((data.is_online == 2 && (TextUtils.isEmpty(this.data.animate_file_path) || TextUtils.isEmpty(this.data.animate_file_h_path))) ?
						View.VISIBLE : View.GONE);
			}

			// The visibility just set doubles as the download decision: visible means a file is
			// missing.
			if (loaderFrame.getVisibility() == View.VISIBLE) {
				if (!RegHelper.isNetwork(context)) {
					Toast.makeText(context, "Network error onClick", Toast.LENGTH_LONG).show();
					return;
				}
				// Each is_online 2 entry gets a portrait and a landscape download, and only the
				// first such entry's landscape download drives the bar. Example: entries with
				// is_online 2, 1 and 2 start four downloads, and only the first entry's landscape
				// download updates loader_progress.
				if(this.data.corner_mark == 2){
					boolean loaderProgress = true;
					for(GiftThirdData gtl: this.data.liansonglist){
						if(gtl.is_online == 2){
							startDownloadGift(0, handler, data, gtl, false);
							startDownloadGift(1, handler, data, gtl, loaderProgress);
							loaderProgress = false;
						}

					}
				}else {
					if(this.data.is_online == 2){
						// The portrait download runs without progress, and the landscape download
						// updates loader_progress.
						startDownloadGift(0, handler, data, null, false);
						startDownloadGift(1, handler, data, null, true);
					}

				}
			}

		}

		private class UIHandler extends Handler {
			public void handleMessage(Message message) {
				super.handleMessage(message);
				// Finish and progress redraw the grid, and the other codes show a toast.
				if (message.what == FINISH_TO_DOWNLOAD) {
					notifyDataSetChanged();
				} else if (message.what == FAILED_TO_DOWNLOAD) {
					Toast.makeText(context, "failed to download sticker", Toast.LENGTH_LONG).show();
					return;
				} else if (message.what == NETWORK_ERROR) {
					Toast.makeText(context, "Network error", Toast.LENGTH_LONG).show();
					return;
				} else if (message.what == ERROR_REPEAT_URL) {
					Toast.makeText(context, "重复的下载地址", Toast.LENGTH_LONG).show();
					return;
				}else if (message.what == LOADER_PROGRESS) {
					notifyDataSetChanged();
				}
			}
		}
	}

}
