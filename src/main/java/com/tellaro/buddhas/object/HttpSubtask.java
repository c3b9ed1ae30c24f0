/*
 * Runs one HTTP request of a chosen kind on a worker and hands the body back to a listener through
 * a Handler. Each constructor fixes the type and its inputs and builds a TaskRunnable. When that
 * runnable runs, it dispatches on type to one of the static request methods, each of which returns
 * the body or null, pads the elapsed time, then posts the outcome to mHandler. cancle sets a flag
 * and drops the listener; the flag is checked before the request and again on the handler thread.
 * POST bodies are enriched with device fields, may be wrapped encrypted, and may be served from a
 * per-App cache.
 */
package com.tellaro.buddhas.object;

import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.tellaro.api.encrypt.GatewayUtils;
import com.tellaro.buddhas.App;
import com.tellaro.buddhas.SDKInitConfig;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.utils.StringUtils;
import com.tellaro.common.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class HttpSubtask {
	private static final String TAG = "HttpSubtask";
	/**
	 * Type codes pick the static method run calls; TYPE_POST and TYPE_BACK_NOW both go through
	 * executePost and differ only in that TYPE_BACK_NOW skips the 360 ms padding.
	 */
	static final int TYPE_GET = 1;
	static final int TYPE_POST = 2;
	static final int TYPE_FILE = 3;
	static final int TYPE_FILES = 4;
	static final int TYPE_FILE_ONE = 5;
	static final int TYPE_FILE_OTHER = 6;
	static final int TYPE_BACK_NOW = 7;

	int type;
	
	/**
	 * Used only by TYPE_FILE_OTHER, where a non-empty path is sent as the "my_photo" part.
	 */
	String filePath;
	/**
	 * Text form parts for every upload type; the upload methods iterate it, so it must be non-null
	 * for them.
	 */
	Map<String, String> fields;
	/**
	 * File paths for TYPE_FILES, TYPE_FILE_ONE and TYPE_FILE_OTHER; TYPE_FILE uses the files map
	 * instead.
	 */
	List<String> listFile;
	Map<String, File> files;

	App appDefault;
	/**
	 * Cache age limit in seconds, compared against milliseconds as interval * 1000.
	 */
	int interval;
	boolean isSafe;
	String url;
	JSONObject params;
	HttpRequest.ResultListener listener;

	/**
	 * Read on the worker at the start of run and on the handler thread before delivery.
	 */
	boolean cancled = false;
	/**
	 * No constructor assigns this; it must be set before the runnable runs, since run posts
	 * through it in every path that gets past the cancel check.
	 */
	Handler mHandler;
	
	/**
	 * Static, so one switch controls URL, parameter and body logging for all instances.
	 */
	static boolean isHttpLog = true;

	TaskRunnable runnable;

	class TaskRunnable implements Runnable {

		@Override
		public void run() {
			// A task cancelled before it starts sends no request and posts nothing, so the
			// listener gets no callback at all.
			if (cancled) {
				return;
			}

			long start_time = System.currentTimeMillis();
			String response = null;
			// A type outside the seven codes leaves response null, which ends in the error
			// callback.
			switch (type) {
			case TYPE_GET:
				response = executeGet(url);
				break;

			case TYPE_POST:
				response = executePost(appDefault, interval, url, isSafe, params);
				break;
			case TYPE_FILE:
				response = upload_file(url, fields, files);
				break;
			case TYPE_FILES:
				response = upload_files(url, fields, listFile);
				break;
			case TYPE_FILE_ONE:
				response = upload_file(url, fields, listFile);
				break;
			case TYPE_FILE_OTHER:
				response = upload_files_other(url, fields, listFile, filePath);
				break;
			case TYPE_BACK_NOW:
				response = executePost(appDefault, interval, url, isSafe, params);
				break;
			}
			
            // Every type but TYPE_BACK_NOW is padded to at least 360 ms; a call that took
            // 100 ms waits 260 ms more. An interrupt only cuts the wait short.
            if (type != TYPE_BACK_NOW) {
                // 最快360ms返回结果
                long end_time = System.currentTimeMillis() - start_time;
                if (end_time < 360) {
                    try {
                        Thread.sleep(360 - end_time);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

			// Copied into a final local so the posted Runnable can read it.
			final String result = response;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// The field is read once so the null check and the call use the same reference
					// even if cancle clears the field meanwhile.
					HttpRequest.ResultListener listenerTmp = listener;
					if (listenerTmp != null && !cancled) {
						// Null covers exceptions, non-200 POST and upload replies, and unknown
						// types; all map to the one fixed error message.
						if (result != null) {
							listenerTmp.onRightResult(RegHelper.removeBOM(result));
						} else {

							listenerTmp.onErrorResult("连接服务器失败");
						}

						// Clearing the listener after delivery means each task reports at most
						// once.
						listener = null;
					}
				}
			});
		}

	}

	/**
	 * A request already in flight still runs to completion; only its delivery is suppressed by the
	 * flag and the null listener.
	 */
	public void cancle() {
		cancled = true;
		listener = null;
	}

	/**
	 * Constructor for GET, POST and TYPE_BACK_NOW; a non-null appDefault enables the response
	 * cache in executePost.
	 */
	HttpSubtask(int type, final App appDefault, int interval, String url, boolean isSafe, JSONObject params, HttpRequest.ResultListener listener) {
		this.type = type;
		this.appDefault = appDefault;
		this.interval = interval;
		this.isSafe = isSafe;
		this.url = url;
		this.params = params;
		this.listener = listener;

		runnable = new TaskRunnable();
	}

	/**
	 * Same types without an App: appDefault stays null and interval 0, so executePost skips the
	 * cache check and the save.
	 */
	HttpSubtask(int type, String url, boolean isSafe, JSONObject params, HttpRequest.ResultListener listener) {
		this.type = type;
		this.isSafe = isSafe;
		this.url = url;
		this.params = params;
		this.listener = listener;

		runnable = new TaskRunnable();
	}

	/**
	 * TYPE_FILE, routed to the Map-of-File overload of upload_file.
	 */
	HttpSubtask(String url, Map<String, String> fields, Map<String, File> files, HttpRequest.ResultListener listener) {
		this.type = TYPE_FILE;
		this.url = url;
		this.fields = fields;
		this.files = files;
		this.listener = listener;

		runnable = new TaskRunnable();
	}

	/**
	 * isMulti true gives TYPE_FILES, where every file is indexed; false gives TYPE_FILE_ONE, which
	 * names a lone file "download" and indexes only when there are several.
	 */
	HttpSubtask(boolean isMulti, String url, Map<String, String> fields, List<String> listFile, HttpRequest.ResultListener listener) {
		this.type = isMulti ? TYPE_FILES : TYPE_FILE_ONE;
		this.url = url;
		this.fields = fields;
		this.listFile = listFile;
		this.listener = listener;

		runnable = new TaskRunnable();
	}

	/**
	 * TYPE_FILE_OTHER: form fields, indexed files and an optional extra photo path.
	 */
	HttpSubtask(String url, Map<String, String> fields, List<String> listFile, String filePath, HttpRequest.ResultListener listener) {
		this.type = TYPE_FILE_OTHER;
		this.url = url;
		this.fields = fields;
		this.listFile = listFile;
		this.filePath = filePath;
		this.listener = listener;

		runnable = new TaskRunnable();
	}

	/**
	 * On 200 the body comes from the input stream, otherwise from the error stream, and either is
	 * returned; so a non-200 GET body reaches onRightResult, and null comes back only when an
	 * exception is thrown.
	 */
	public static String executeGet(String url_str) {

		if (isHttpLog) {
			LogUtils.e(TAG, "executeGet url: " + url_str);
		}

		HttpURLConnection conn = null;
		String response = null;
		try {
			// Connect timeout 30 s, read timeout 40 s.
			conn = (HttpURLConnection) new URL(url_str).openConnection();
			conn.setConnectTimeout(30000); // 连接超时
			conn.setReadTimeout(40000); // 读取超时
			conn.connect();
			int res_code = conn.getResponseCode();
			String body;
			if (res_code == 200) { // 正常处理流程

				InputStream is = conn.getInputStream();
				body = StringUtils.stringFromStream(is);

				is.close();
				if (isHttpLog) {
					LogUtils.e(TAG, "executeGet url: " + url_str + "\n http response: " + body);
				}
			} else {

				InputStream is = conn.getErrorStream();
				body = StringUtils.stringFromStream(is);

				is.close();
				if (isHttpLog) {
					LogUtils.e(TAG, "executeGet url: " + url_str + "\n http response: " + body);
				}
			}
			response = body;

		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e(TAG, "executeGet http Exception: " + e.toString());
		}

		// Placed after the try so the connection is released on both the success and the exception
		// path.
		if (conn != null) {
			conn.disconnect();
		}
		return response;
	}

	/**
	 * The caller's params object is changed in place: five fields are added, and the same enriched
	 * object serves as the cache key and, when isSafe is false, as the request body.
	 */
	public static String executePost(App appDefault, int interval, String url, boolean isSafe, JSONObject params) {

		JSONObject safeParams = new JSONObject();
		try {
			// A null params becomes an empty object, so the request still carries the five added
			// fields.
			if (params == null) {
				params = new JSONObject();
			}

			// app版本
			params.put("version", App.getVersionName());
			// 标记来自何方
			params.put("tagfrom", "android");
			// 标记某一实例
			params.put("uuid", SDKInitConfig.getInstance().getDeviceUuid());
			// phonetype
			params.put("phonetype", 2);
			// sysversion 系统版本号
			params.put("sysversion", Build.VERSION.RELEASE);
			// isSafe 是否安全加密
			safeParams.put("safejson", GatewayUtils.jsonEncryption(params.toString()));

			// The encrypted wrapper is built in every case; with isSafe false it is replaced, so
			// the body is either {"safejson": ...} or the enriched params. If any step throws
			// first, safeParams keeps its state at that point, for example still empty, and that
			// is sent.
			if (!isSafe) {
				safeParams = params;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A cache hit needs the stored key to equal url + params text and the stored time to be
		// within interval seconds; with interval 60, data saved 45 s ago is returned with no
		// network call, data saved 61 s ago is fetched again.
		if (appDefault != null) { // 有app,读取缓存数据
			if (appDefault.getHttpSubtaskUrl(url, params).equals(url + params)
					&& System.currentTimeMillis() - appDefault.getHttpSubtaskTimes(url, params) <= interval * 1000) {

				return appDefault.getHttpSubtaskResponse(url, params);
			}
		}

		if (isHttpLog) {
			LogUtils.e(TAG, "executePost url: " + url + "\nisSafe: " + isSafe + " " + "params: " + safeParams);
		}

		DefaultHttpClient httpClient = null;
		String response = null;
		try {
			httpClient = new DefaultHttpClient();
			// Connect timeout 30 s and socket timeout 40 s, both in milliseconds.
			httpClient.getParams().setParameter("http.connection.timeout", 30000);
			httpClient.getParams().setParameter("http.socket.timeout", 40000);
			HttpPost httpRequest = new HttpPost(url);
			httpRequest.addHeader("Content-Type", "application/json");
			httpRequest.addHeader("charset", "UTF-8");

			if (safeParams != null) {
				StringEntity reqEntity = new StringEntity(safeParams.toString(), "UTF-8");
				httpRequest.setEntity(reqEntity);
			}

			// Any exception from here on skips the rest and leaves response null.
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			int res_code = httpResponse.getStatusLine().getStatusCode();
			if (res_code == 200) { // 正常处理流程

				InputStream is = httpResponse.getEntity().getContent();
				String string = StringUtils.stringFromStream(is);
				is.close();
				// An encrypted reply must be a JSON object whose "safejson" string decrypts to the
				// body; a reply that does not parse throws and yields null.
				if (isSafe) {
					JSONObject response_json = new JSONObject(string);
					string = GatewayUtils.jsonDecrypt((String) response_json.get("safejson"));
				}
				if (appDefault != null) {
					// Only 200 replies are cached, stored after decryption with the current time.
					appDefault.saveHttpSubtaskData(url, params, System.currentTimeMillis(), string);
				}
				if (isHttpLog) {
					LogUtils.e(TAG, "executePost url: " + url + "\n" + "http response: " + string);
				}
				response = string;
			} else {
				// A non-200 body is read and logged but response stays null.
				InputStream is = httpResponse.getEntity().getContent();
				String string = StringUtils.stringFromStream(is);
				is.close();

				if (isHttpLog) {
					LogUtils.e(TAG, "executePost url: " + url + "\n" + "http StatusCode: " + httpResponse.getStatusLine().getStatusCode() + "\n" + "response: "
							+ string);
				}
			}

		} catch (Exception e) {
			if (isHttpLog) {
				LogUtils.e(TAG, "executePost http Exception: " + e.toString());
			}
		}

		// Shutting down the connection manager releases the client's connections after success and
		// failure alike.
		if (httpClient != null) {
			ClientConnectionManager conMan = httpClient.getConnectionManager();
			if (conMan != null) {
				conMan.shutdown();
			}
		}

		return response;
	}

	// 发起http请求
	public static String executePost(App appDefault, int interval, String url, boolean isSafe, JSONObject params, int timeoutSecond) {

		// Same flow as the five-argument executePost except the timeout and logging: timeoutSecond
		// sets both timeouts, and non-200 replies and exceptions are logged even when isHttpLog is
		// false.
		JSONObject safeParams = new JSONObject();
		try {
			if (params == null) {
				params = new JSONObject();
			}

			// app版本
			params.put("version", App.getVersionName());
			// 标记来自何方
			params.put("tagfrom", "android");
			// 标记某一实例
			params.put("uuid", SDKInitConfig.getInstance().getDeviceUuid());
			// phonetype
			params.put("phonetype", 2);
			// sysversion 系统版本号
			params.put("sysversion", Build.VERSION.RELEASE);
			// isSafe 是否安全加密
			safeParams.put("safejson", GatewayUtils.jsonEncryption(params.toString()));

			if (!isSafe) {
				safeParams = params;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (appDefault != null) { // 有app,读取缓存数据
			if (appDefault.getHttpSubtaskUrl(url, params).equals(url + params)
					&& System.currentTimeMillis() - appDefault.getHttpSubtaskTimes(url, params) <= interval * 1000) {

				return appDefault.getHttpSubtaskResponse(url, params);
			}
		}

		if (isHttpLog) {
			LogUtils.e(TAG, "executePost url: " + url + "\nisSafe: " + isSafe + " " + "params: " + safeParams);
		}

		DefaultHttpClient httpClient = null;
		String response = null;
		try {
			httpClient = new DefaultHttpClient();
			// timeoutSecond 15 gives 15000 ms for both the connect and the socket timeout.
			httpClient.getParams().setParameter("http.connection.timeout", timeoutSecond * 1000);
			httpClient.getParams().setParameter("http.socket.timeout", timeoutSecond * 1000);

			HttpPost httpRequest = new HttpPost(url);
			httpRequest.addHeader("Content-Type", "application/json");
			httpRequest.addHeader("charset", "UTF-8");

			if (safeParams != null) {
				StringEntity reqEntity = new StringEntity(safeParams.toString(), "UTF-8");
				httpRequest.setEntity(reqEntity);
			}

			HttpResponse httpResponse = httpClient.execute(httpRequest);
			int res_code = httpResponse.getStatusLine().getStatusCode();
			if (res_code == 200) { // 正常处理流程

				InputStream is = httpResponse.getEntity().getContent();
				String string = StringUtils.stringFromStream(is);
				is.close();
				if (isSafe) {
					JSONObject response_json = new JSONObject(string);
					string = GatewayUtils.jsonDecrypt((String) response_json.get("safejson"));
				}
				if (appDefault != null) {
					appDefault.saveHttpSubtaskData(url, params, System.currentTimeMillis(), string);
				}
				if (isHttpLog) {
					LogUtils.e(TAG, "executePost url: " + url + "\n" + "http response: " + string);
				}
				response = string;
			} else {
				InputStream is = httpResponse.getEntity().getContent();
				String string = StringUtils.stringFromStream(is);
				is.close();

				LogUtils.e(TAG, "executePost url: " + url + "\n" + "StatusCode: " + httpResponse.getStatusLine().getStatusCode() + "\n" + "http response: "
						+ string);
			}

		} catch (Exception e) {
			LogUtils.e(TAG, "executePost http Exception: " + e.toString());
		}

		if (httpClient != null) {
			ClientConnectionManager conMan = httpClient.getConnectionManager();
			if (conMan != null) {
				conMan.shutdown();
			}
		}

		return response;
	}

	/**
	 * 模拟HTTP 表单上传文件
	 * 
	 * @param RequestURL
	 * @param params
	 * @param files
	 */
	public static String upload_file(String RequestURL, Map<String, String> params, Map<String, File> files) {
		// Builds the multipart body by hand over HttpURLConnection: all text parts first, then one
		// part per file, then the closing delimiter.
		String result = null;

		StringBuilder sb = new StringBuilder();
		// A random UUID boundary makes a clash with field or file content unlikely.
		String BOUNDARY = UUID.randomUUID().toString(); // 边界标识 随机生成
		String PREFIX = "--";
		String LINE_END = "\r\n";
		HttpURLConnection conn = null;
		try {
			URL uri = new URL(RequestURL);
			conn = (HttpURLConnection) uri.openConnection();
			conn.setConnectTimeout(30000); // 连接超时
			conn.setReadTimeout(40000); // 读取超时
			conn.setDoInput(true); // 允许输入流
			conn.setDoOutput(true); // 允许输出流
			conn.setUseCaches(false); // 不允许使用缓存
			conn.setRequestMethod("POST"); // 请求方式
			conn.setRequestProperty("connection", "keep-alive");
			conn.setRequestProperty("Charsert", "UTF-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + BOUNDARY);

			// params must not be null; a null map throws inside the try and the method returns
			// null.
			for (Map.Entry<String, String> entry : params.entrySet()) {
				sb.append(PREFIX).append(BOUNDARY).append(LINE_END);
				sb.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END);
				sb.append("Content-Type: text/plain; charset=" + "UTF-8" + LINE_END);
				sb.append(LINE_END);
				sb.append(entry.getValue()).append(LINE_END);
			}

			// 首先组拼文本类型的参数
			OutputStream outStream = conn.getOutputStream();
			byte[] bytevv = sb.toString().getBytes();
			outStream.write(bytevv);
			outStream.flush();
			if (files != null) {
				for (Map.Entry<String, File> entry : files.entrySet()) {
					sb = new StringBuilder();

					sb.append(PREFIX).append(BOUNDARY).append(LINE_END);
					// Every file goes under the same field name "uploadedfile"; the map keys are
					// not sent, only each File's name as filename.
					sb.append("Content-Disposition: form-data; name=\"uploadedfile\"; filename=\"").append(entry.getValue().getName() + "\"" + LINE_END);
					sb.append("Content-Type: application/octet-stream; charset=" + "UTF-8" + LINE_END);
					sb.append(LINE_END);
					byte[] bytess = sb.toString().getBytes();

					outStream.write(bytess);
					outStream.flush();

					InputStream is = new FileInputStream(entry.getValue());
					try {
						byte[] buffer = new byte[1024];
						int len = 0;
						// The file is copied in 1024-byte chunks; the finally closes it even if a
						// write fails.
						while ((len = is.read(buffer)) != -1) {
							outStream.write(buffer, 0, len);
							outStream.flush();
						}
					} finally {
						is.close();
					}

					// CRLF ends the file part before the next boundary line.
					byte[] endss = ("\r\n").getBytes();
					outStream.write(endss);
					outStream.flush();
				}
			}
			// 请求结束标志
			byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
			outStream.write(end_data);
			outStream.flush();

			// 得到响应码
			int res = conn.getResponseCode();
			InputStream in = conn.getInputStream();
			InputStreamReader isReader = new InputStreamReader(in, "UTF-8");
			BufferedReader bufReader = new BufferedReader(isReader);
			String line = null;
			String data = "";
			// Only a 200 body is kept, and readLine drops line breaks, so a reply "a\nb" comes
			// back as "ab"; any other status returns null.
			if (res == 200) {
				while ((line = bufReader.readLine()) != null)
					data += line;
				result = data;
			}

			outStream.close();

		} catch (Exception e) {
			e.printStackTrace();

		}
		if (conn != null) {
			conn.disconnect();
		}
		return result;
	}

	/**
	 * One path is sent as part "download"; three paths become download[0], download[1],
	 * download[2]; an empty list takes the indexed branch and adds no file part.
	 */
	public static String upload_file(String url, Map<String, String> fields, List<String> listFile) {
		String response = null;
		DefaultHttpClient httpClient = null;
		try {
			httpClient = new DefaultHttpClient();
			HttpPost httpRequest = null;
			httpClient.getParams().setParameter("http.protocol.content-charset", Charset.forName("UTF-8"));
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 30000); // 连接超时
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 40000); // 读取超时
			httpRequest = new HttpPost(url);
			httpRequest.addHeader("charset", "UTF-8");
			MultipartEntity reqEntity = new MultipartEntity();

			// fields must be non-null; a null map throws inside the try, which swallows it, and
			// null is returned.
			for (Map.Entry<String, String> entry : fields.entrySet()) {
				reqEntity.addPart(entry.getKey(), new StringBody(entry.getValue(), Charset.forName("UTF-8")));
			}

			if (listFile.size() == 1) {
				for (String string : listFile) {
					FileBody bin = new FileBody(new File(string));
					reqEntity.addPart("download", bin);
				}
			} else {
				int i = 0;
				for (String string : listFile) {
					FileBody bin2 = new FileBody(new File(string));
					reqEntity.addPart("download" + "[" + i + "]", bin2);
					i++;
				}
			}

			httpRequest.setEntity(reqEntity);

			HttpResponse httpResponse = httpClient.execute(httpRequest);
			int res_code = httpResponse.getStatusLine().getStatusCode();
			if (res_code == 200) { // 正常处理流程

				InputStream is = httpResponse.getEntity().getContent();
				String str = StringUtils.stringFromStream(is);
				is.close();
				response = str;
			}
		} catch (Exception e) {
		}
		if (httpClient != null) {
			ClientConnectionManager conMan = httpClient.getConnectionManager();
			if (conMan != null) {
				conMan.shutdown();
			}
		}
		return response;
	}

	/**
	 * Always indexes file parts, so even a single path is sent as download[0].
	 */
	public static String upload_files(String url, Map<String, String> fields, List<String> listFile) {
		String response = null;
		DefaultHttpClient httpClient = null;
		try {
			httpClient = new DefaultHttpClient();
			HttpPost httpRequest = null;
			httpClient.getParams().setParameter("http.protocol.content-charset", Charset.forName("UTF-8"));
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 30000); // 连接超时
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 40000); // 读取超时
			httpRequest = new HttpPost(url);
			httpRequest.addHeader("charset", "UTF-8");
			MultipartEntity reqEntity = new MultipartEntity();

			for (Map.Entry<String, String> entry : fields.entrySet()) {
				reqEntity.addPart(entry.getKey(), new StringBody(entry.getValue(), Charset.forName("UTF-8")));
			}

			int i = 0;
			for (String string : listFile) {
				FileBody bin2 = new FileBody(new File(string));
				reqEntity.addPart("download" + "[" + i + "]", bin2);
				i++;
			}

			httpRequest.setEntity(reqEntity);
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			int res_code = httpResponse.getStatusLine().getStatusCode();
			if (res_code == 200) { // 正常处理流程

				InputStream is = httpResponse.getEntity().getContent();
				String str = StringUtils.stringFromStream(is);
				is.close();
				response = str;
			} else {
				// A non-200 body is drained and dropped; the method returns null.
				InputStream is = httpResponse.getEntity().getContent();
				StringUtils.stringFromStream(is);
				is.close();
			}
		} catch (Exception e) {
		}

		if (httpClient != null) {
			ClientConnectionManager conMan = httpClient.getConnectionManager();
			if (conMan != null) {
				conMan.shutdown();
			}
		}
		return response;
	}

	/**
	 * Adds an optional "my_photo" part, then names the files download0, download1 and so on
	 * without brackets.
	 */
	public static String upload_files_other(String url, Map<String, String> fields, List<String> listFile, String filepath) {
		String response = null;
		DefaultHttpClient httpClient = null;
		try {
			httpClient = new DefaultHttpClient();
			HttpPost httpRequest = null;
			httpClient.getParams().setParameter("http.protocol.content-charset", Charset.forName("UTF-8"));
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 30000); // 连接超时
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 40000); // 读取超时
			httpRequest = new HttpPost(url);
			httpRequest.addHeader("charset", "UTF-8");
			MultipartEntity reqEntity = new MultipartEntity();

			for (Map.Entry<String, String> entry : fields.entrySet()) {
				reqEntity.addPart(entry.getKey(), new StringBody(entry.getValue(), Charset.forName("UTF-8")));
			}

			// A null or empty filepath leaves out the "my_photo" part.
			if (null != filepath && !TextUtils.isEmpty(filepath)) {
				FileBody binload = new FileBody(new File(filepath));
				reqEntity.addPart("my_photo", binload);
			}

			int i = 0;
			for (String string : listFile) {
				FileBody bin2 = new FileBody(new File(string));
				reqEntity.addPart("download" + i, bin2);
				i++;
			}

			httpRequest.setEntity(reqEntity);
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			int res_code = httpResponse.getStatusLine().getStatusCode();
			if (res_code == 200) { // 正常处理流程

				InputStream is = httpResponse.getEntity().getContent();
				String str = StringUtils.stringFromStream(is);
				// Both branches log the reply text regardless of isHttpLog.
				LogUtils.e(TAG, "Files http result:" + str);
				is.close();
				response = str;
			} else {
				InputStream is = httpResponse.getEntity().getContent();
				String str = StringUtils.stringFromStream(is);
				is.close();
				LogUtils.e(TAG, "Files http result:" + str);
			}
		} catch (Exception e) {
		}

		if (httpClient != null) {
			ClientConnectionManager conMan = httpClient.getConnectionManager();
			if (conMan != null) {
				conMan.shutdown();
			}
		}

		return response;
	}

}
