/*
 * Sends the app's HTTP requests with the Apache HttpClient. The GET helpers report success, return
 * the body as text, decode it as a full-size or downsampled bitmap, or save it under
 * Utils.IMG_DIR. The POST helpers send form or JSON bodies. Every request builds a fresh client
 * from getHttpClient, so calls share no connection or cookie state. GET helpers loop on
 * RETRY_TIME, accept only status 200 and fall back to null, "" or false. POST helpers return the
 * body whatever the status, and "server_err" on any exception. All calls are synchronous and block
 * the calling thread.
 */
package com.valvano.smartframe.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.valvano.smartframe.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class ApiClient {
	private static final String TAG = "ApiClient";
	/**
	 * Number of attempts in each GET helper. With the value 1 each loop body runs once: after a
	 * failure retry becomes 1, and 1 < 1 is false, so the one-second pause is never reached.
	 */
	private static final int RETRY_TIME = 1;
	public static final String ASC = "ascend";
	public static final String DESC = "descend";
	public static final String UTF_8 = "UTF-8";

	/**
	 * Builds a new client per request with a 10 s connect timeout, a 10 s read-inactivity timeout,
	 * a 4 KB socket buffer and a fixed User-Agent. Redirects are off, so a 3xx reply comes back as
	 * its own status, and callers that require 200 count it as failure.
	 */
	private static HttpClient getHttpClient()
    {
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		HttpConnectionParams.setSocketBufferSize(httpParams, 4096);
		HttpClientParams.setRedirecting(httpParams, false);
		HttpProtocolParams.setUserAgent(httpParams, "Hoyee/Android-1.0");
		return new DefaultHttpClient(httpParams);
	}

	private HttpGet getHttpGet(String url) 
	{
		return new HttpGet(url);
	}

	/**
	 * Appends mapParams to url through urlWithParam and sends a GET, returning true only for
	 * status 200. The declared encoding exception comes from URLEncoder, and UTF-8 is always
	 * supported.
	 */
	public boolean actionWithParam(String url, Map<String, String> mapParams) throws UnsupportedEncodingException 
	{
		return actionHttpGet(urlWithParam(url, mapParams));
	}

	private boolean actionHttpGet(String url) 
	{
		boolean success=false;
		try {
			HttpResponse response = getHttpClient().execute(getHttpGet(url));
			int status = response.getStatusLine().getStatusCode();

			if (status == HttpStatus.SC_OK) 
			{
				success=true;
				// The body is read only to consume the entity; its text is discarded.
				EntityUtils.toString(response.getEntity());
			}
		}catch (IOException e) {
			e.printStackTrace();
		}
		catch (Throwable e) {
		}

		// Any failure, including a non-IO throwable swallowed above, leaves success false.
		return success;
	}
	
	public File downloadImage(String url,DownloadStateListener listener) 
	{
		int lastIndex = url.lastIndexOf("/");
		String fileName = url.substring(lastIndex+1, url.length());
		File imgDir = new File(Utils.IMG_DIR);
		if (!imgDir.exists()) {
			imgDir.mkdirs();
		}
		File file = new File(imgDir, fileName);
		FileOutputStream outputStream = null;
		try {
			// The stream is opened once, before the attempt loop, and the finally block closes it
			// after the first attempt.
			outputStream = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		InputStream inputStream = null;
		long totalLength = 0;
		byte[] buffer = new byte[1024*4];
		int retry = 0;
		do {
			try {
				int readLen = 0;
				long downloadedBytes = 0;
				HttpResponse response = getHttpClient().execute(getHttpGet(url));
				int status = response.getStatusLine().getStatusCode();
				if (status == HttpStatus.SC_OK) {
					inputStream = response.getEntity().getContent();
					totalLength = response.getEntity().getContentLength();
					while ((readLen = inputStream.read(buffer)) > 0) {
						outputStream.write(buffer, 0, readLen);
						outputStream.flush();
						// Progress is computed before this chunk is counted, so it trails by one
						// read. For 8192 bytes read in two 4096-byte chunks, the listener sees 0
						// and then 50. With no content length (-1) it stays 0.
						int progress = totalLength > 0 ? (int) ((downloadedBytes * 100) / totalLength) : 0;
						downloadedBytes += readLen;
						if (listener != null) {
							listener.updateProgress(progress);
						}
					}
					// no length given (chunked): the file is what arrived
					if (totalLength < 0) {
						totalLength = downloadedBytes;
					}
					// downloaded: no further attempt, the length check below decides
					retry = RETRY_TIME;
				} else {
					// On a non-200 status the loop exits with retry still 0, so the length check
					// below is skipped and null is returned.
					break;
				}
			} catch (IOException e) {
				e.printStackTrace();
				// With RETRY_TIME at 1 this ends the loop, and the result then rests on the length
				// check below.
				retry++;
				if (retry < RETRY_TIME) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
					}
				}
			} finally {
				try {
					if (inputStream != null) {
						inputStream.close();
					}
					if (outputStream != null)
						outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} while (retry < RETRY_TIME);
		if (retry >= RETRY_TIME) {
			// For chunked replies, totalLength was set to the byte count read, so this compares
			// the file with what arrived. For a stated length, a short read leaves the sizes
			// unequal and the file is deleted.
			if (file.length() == totalLength) {
				return file;
			} else {
				if (file.exists()) {
					file.delete();
				}
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Fetches url and decodes the body at full size. Returns null on a non-200 status, on an
	 * IOException, or when BitmapFactory cannot decode the data. try-with-resources closes the
	 * content stream after decoding.
	 */
	public Bitmap getHttpResponseAsBitMap(String url) 
	{
		Log.e("ApiClient", "=========请求的url="+url);
		HttpEntity entity = null;
		int retry = 0;
		do 
		{
			try {
				HttpResponse response = getHttpClient().execute(getHttpGet(url));
				int status = response.getStatusLine().getStatusCode();

				if (status == HttpStatus.SC_OK) 
				{
					entity = response.getEntity();
					try (InputStream content = entity.getContent()) {
						return BitmapFactory.decodeStream(content);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			retry++;
			if (retry < RETRY_TIME) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		} while (retry < RETRY_TIME);

		return null;
	}


	/**
	 * Returns the body text for status 200. It returns "" for any other status or an IOException,
	 * so an empty body and a failure look the same to the caller.
	 */
	public String getHttpResponse(String url) 
	{
		int retry = 0;
		do 
		{
			try {
				HttpResponse response = getHttpClient().execute(getHttpGet(url));
				int status = response.getStatusLine().getStatusCode();

				if (status == HttpStatus.SC_OK) 
				{
					return EntityUtils.toString(response.getEntity());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			retry++;
			if (retry < RETRY_TIME) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		} while (retry < RETRY_TIME);

		return "";
	}

	private String urlWithParam(String url, Map<String, String> mapParams) throws UnsupportedEncodingException 
	{
		StringBuilder paramBuffer = new StringBuilder();
		for (Map.Entry<String, String> entry : mapParams.entrySet()) 
		{
			paramBuffer.append(entry.getKey()).append("=");
			paramBuffer.append(URLEncoder.encode(entry.getValue(), UTF_8));
			paramBuffer.append("&");
		}
		if (paramBuffer.length() > 0) 
		{
			paramBuffer.deleteCharAt(paramBuffer.length() - 1);
		}
        // A url containing "do?" is taken to already carry a query, so the parameters join it with
        // '&'.
        if (url.contains("do?")) 
		{
			url = url + "&" + paramBuffer.toString();
		}else {
			url = url + "?" + paramBuffer.toString();
		}
		return url;
	}

	public Bitmap getFileAsBitMapComprasse(String url)
	{
		return getHttpResponseAsBitMapComprasses(url);
	}

	/**
	 * Follows the same flow as getHttpResponseAsBitMap, but decodes through
	 * decodeSampledBitmapFromStream.
	 */
	private Bitmap getHttpResponseAsBitMapComprasses(String url) 
	{
		HttpEntity entity = null;
		int retry = 0;
		
		do {
			try 
			{
				HttpResponse response = getHttpClient().execute(getHttpGet(url));
				int status = response.getStatusLine().getStatusCode();
				if (status == HttpStatus.SC_OK)
				{
					entity = response.getEntity();
					try (InputStream content = entity.getContent()) {
						return decodeSampledBitmapFromStream(content);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			retry++;
			if (retry < RETRY_TIME) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		} while (retry < RETRY_TIME);

		return null;
	}
	
	
	/**
	 * Decodes with inSampleSize 4, so each dimension is a quarter of the source and the pixel
	 * count a sixteenth; a 4000x3000 image yields about 1000x750. The stream is read once and not
	 * closed here, because the caller owns it.
	 */
	public Bitmap decodeSampledBitmapFromStream(InputStream is) 
	{
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inSampleSize = 4;
		return BitmapFactory.decodeStream(is, null, options);
	}

	/**
	 * post 发送json字符串进行请求
	 */
	public String doPostWithJsonParam(String url, String jsonparam) {
		// Sends jsonparam as the raw UTF-8 body with Content-Type application/json. The body is
		// returned whatever the status code. Any exception, including a malformed url, yields
		// "server_err", the same text as Logic.SERVER_ERR.
		Log.e("ApiClient", "----------doPost,url=" + url + ",param=" + jsonparam);

		String result = "";
		try {
			HttpPost httpPost = new HttpPost(url);
			StringEntity entity = new StringEntity(jsonparam, ApiClient.UTF_8);
			entity.setContentType("application/json");
			httpPost.setEntity(entity);
			HttpResponse httpRsp = ApiClient.getHttpClient().execute(httpPost);
			result = EntityUtils.toString(httpRsp.getEntity(), ApiClient.UTF_8);
		}catch (Exception e) {
			e.printStackTrace();
			result = "server_err";
		}
		Log.e("ApiClient", "---------doPost()-->result=" + result);
		return result;
	}


	 /**
	 * post 请求
	 */
	public String doPost(String url, Map<String ,Object> paramMap) 
	{
		// only the keys are logged, the values may hold passwords
		 Log.e("ApiClient", "----------doPost,url=" + url + ",paramKeys="+ paramMap.keySet());

		// Form-encodes paramMap through postForm and returns the UTF-8 body for any status.
		// Exceptions give "server_err", which callers can compare with Logic.SERVER_ERR.
		String result = "";
		try 
		{
			HttpPost httpPost = postForm(url, paramMap);
			HttpResponse httpRsp = getHttpClient().execute(httpPost);
			result = EntityUtils.toString(httpRsp.getEntity(), UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			result = "server_err";
		}
		 Log.e("ApiClient", "---------doPost()-->result=" + result);

		return result;
	}

	/**
	 * Each value becomes text through String.valueOf, so a null value is sent as "null" and
	 * numbers as their decimal text. UTF-8 is always supported by Java, so the catch is not
	 * expected to run; if it did, the request would go out without a body.
	 */
	private static HttpPost postForm(String url, Map<String, Object> params) {

		HttpPost httpPost = new HttpPost(url);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();

		Set<String> keySet = params.keySet();
		for (String key : keySet) {
			nvps.add(new BasicNameValuePair(key, String.valueOf(params.get(key))));
		}
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return httpPost;
	}

	/**
	 * 下载图片回调方法
	 */
	public static interface DownloadStateListener 
	{
		/**
		 * Receives an integer percentage from downloadImage after each chunk, on the downloading
		 * thread.
		 */
		public void updateProgress(int progress);
	}
}
