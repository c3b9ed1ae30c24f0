/*
 * Saves an image from a URL into the app's images save folder and makes it visible to the device
 * gallery. savePicture has Glide download the URL to a cache file, then hands that file to
 * savaFileToSD. savaFileToSD copies it to a path named after the uppercase hex MD5 of the URL plus
 * ".png", shows a toast, inserts the image into MediaStore and broadcasts a media-scan intent.
 * Build instances with the Context constructor, because the download, the toasts and the gallery
 * steps all use context.
 */
package com.tellaro.buddhas.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.MessageDigest;

public class GlideFileHelper {
	private Context context;
	public GlideFileHelper() {

	}
	public GlideFileHelper(Context context) {
		this.context = context;
	}
	/**
	 * 指定图片URL下载图片文件
	 * @param url
	 */
	public void savePicture(final String url) { 
		// The download runs asynchronously, so this method returns before the file is saved. Any
		// exception from the copy is only printed inside the callback.
		Glide.with(context)
				.load(url)
				.downloadOnly(new SimpleTarget<File>() {
					@Override
					public void onResourceReady(File resource, Transition<? super File> transition) {
						try {
							savaFileToSD(url, resource);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}
	/***
	 * 保存文件到本地
	 * @param url
	 * @param sourceFile
	 * @throws Exception
	 */
	public void savaFileToSD(String url, File sourceFile) throws Exception {
		// When external storage is not mounted, nothing is written and only a toast is shown; no
		// exception is thrown.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			//以URL的MD5作为文件名
			String filename = PictureUtil.getSaveFilePath("images", md5_string(url)+".png");
			// The same URL always gives the same file name, so saving it again overwrites the
			// earlier copy.
			FileInputStream fis = new FileInputStream(sourceFile);
			try {
				FileOutputStream fos = new FileOutputStream(filename);
				try {
					// Copies in 1024-byte chunks and prints the running byte total after each
					// chunk. The nested finally blocks close the output stream first, then the
					// input, even when a read or write fails.
					byte[] buffer = new byte[1024];
					int len = 0;
					int total = 0;
					while ((len=fis.read(buffer)) != -1) {
						total+=len;
						System.out.println(total);
						fos.write(buffer, 0, len);
					}
				} finally {
					fos.close();
				}
			} finally {
				fis.close();
			}
			// The toast appears before the gallery insert and scan, so it is shown even if
			// insertImage then fails.
			Toast.makeText(context, "图片已成功保存到" + filename, Toast.LENGTH_SHORT).show();
			try {
				MediaStore.Images.Media.insertImage(context.getContentResolver(), filename, md5_string(url)+".png", null);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filename)));
		} else {
			Toast.makeText(context, "SD卡不存在或者不可读写", Toast.LENGTH_SHORT).show();	
		}
	}
	/**
	 * 使用MD5算法对内容进行摘要运算，返回十六进制结果
	 * @param content
	 * @return
	 */
	private String md5_string(String content) {
		// Returns an empty string if the digest throws. getBytes uses the platform default
		// charset, so the name depends on that encoding for non-ASCII URLs.
		String ret = "";
		try {
			MessageDigest mdigest = MessageDigest.getInstance("MD5");
			mdigest.update(content.getBytes());
			ret = toHexString(mdigest.digest());

		} catch (Exception e) {

		}
		return ret;

	}
	final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
			'9', 'A', 'B', 'C', 'D', 'E', 'F' };
	/**
	 * Turns each byte into two uppercase hex digits, high nibble first. For example, byte -1
	 * (0xFF) masked with 0xF0 and shifted right by 4 gives 15, and the low nibble also gives 15,
	 * so the result is "FF". A 16-byte MD5 digest becomes 32 characters.
	 */
	private String toHexString (byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for ( int i = 0; i < b.length; i++) {
			sb.append(HEX_DIGITS[(b[i] & 0xF0) >>> 4]);
			sb.append(HEX_DIGITS[b[i] & 0xF]);
		}
		return sb.toString();
	}
}
