/*
 * Runs as a started Android service that binds and unbinds frames through Logic and sends queued
 * photo and video uploads to frames, first over the local network and otherwise by HTTP POST.
 * Commands arrive as intent extras in onStartCommand. An upload command fills the static queues,
 * maps each target frame id to its list in mUploadMap, and starts a UDP scan through AShareClient.
 * MyAShareCallback connects to frames that are still pending and uploads their files one at a
 * time, and each report pushes back a 10-second timer on mHandler. When that timer fires, it
 * either scans again or merges the remaining frames' lists into one HTTP upload per file, sent by
 * uploadByXutils. Progress, single success, failure and completion are reported as broadcasts
 * built from the ACTION_ and EXTRA_/KEY_ constants.
 */
package com.valvano.smartframe.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.valvano.ezfun2.R;
import com.valvano.smartframe.bean.FrameInfo;
import com.valvano.smartframe.fliescan.FileMediaType;
import com.valvano.smartframe.http.Logic;
import com.valvano.smartframe.http.ThreadPoolUtil;
import com.valvano.smartframe.innernet.client.AShareCallback;
import com.valvano.smartframe.innernet.client.AShareClient;
import com.valvano.smartframe.innernet.client.AShareRequest;
import com.valvano.smartframe.innernet.client.ServerState;
import com.valvano.smartframe.innernet.client.StreamServer;
import com.valvano.smartframe.upload.HttpException;
import com.valvano.smartframe.upload.HttpRequest;
import com.valvano.smartframe.upload.HttpUtils;
import com.valvano.smartframe.upload.RequestCallBack;
import com.valvano.smartframe.upload.RequestCallBackHandler;
import com.valvano.smartframe.upload.RequestParams;
import com.valvano.smartframe.upload.ResponseInfo;
import com.valvano.smartframe.upload.UploadBean;
import com.valvano.smartframe.util.BitmapUtils;
import com.valvano.smartframe.util.NetUtil;
import com.valvano.smartframe.util.ScanUtil;
import com.valvano.smartframe.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class MainService extends Service {
	
	private static final String TAG = "MainService";
	
	//绑定相框成功后的返回值
	public static final String BIND_FRAME_SUCCESS = "{\"result\":100}";
	
	//绑定失败的相框错误码
	public static final int ERROE_CODE_FRAME_NOT_EXIST = 103;

	//action，广播相关
	public static final String ACTION_SEARCH_FRAME = "action_serach_frame";
	public static final String ACTION_START_UPLOAD = "action_start_upload";
	public static final String ACTION_UPLOAD_FAIL = "action_upload_fail";
	public static final String ACTION_UPDATE_UPLOAD_PERCENT = "action_update_upload_percent";
	public static final String ACTION_UPLOAD_SINGLE_SUCCESS = "action_upload_single_success";
	public static final String ACTION_UPLOAD_ALL_COMPELETE = "action_upload_all_complete";
	public static final String ACTION_UPDATE_FRAME = "action_update_frame";
	public static final String ACTION_HAS_NEW_VERSION = "action_has_new_version";
	public static final String ACTION_RESULT_CHECK_VERSION = "action_result_check_version";

	// 广播中携带的信息
	public static final String EXTRA_FLAG = "extra_flag";
	public static final String EXTRA_UPLOAD_FILE = "extra_upload_file";
	public static final String EXTRA_UPLOAD_PERCENT = "extra_upload_percent";
	public static final String EXTRA_CHECK_VERSION_RESULE = "extra_check_verion_result";
	public static final String EXTRA_ERROR_CODE = "extra_errorCode";
	public static final String EXTRA_FILE_NAME = "extra_fileName";
	public static final String KEY_CHECK_NUM = "check_num";
	public static final String KEY_UPLOAD_SIZE = "key_upload_size";
	public static final String KEY_UPLOAD_POSITION = "key_upload_position";
	public static final String KEY_IS_INTERNET = "key_is_internet";
	public static final String KEY_UPLOAD_FINE_ARRAY = "upload_file_array";

	//cmd需要的数据信息
	public static final String CMD = "cmd";
	/**
	 * Values read from the CMD extra in onStartCommand; an intent without that extra yields -1 and
	 * falls into the default branch.
	 */
	public static final int CMD_UPLOAD_PHOTO = 4;
	public static final int CMD_CONNTINUE_UPLOAD = 7;
	public static final int CMD_CANCEL_CURRENT_UPLOAD = 5;
	public static final int CMD_DEL_FRAME = 1;
	public static final int CMD_ADD_FRAME = 2;
	public static final String KEY_UPLOAD_LIST = "uplaod_list";
	public static final String KEY_FRAME_ID = "frame_id";
	public static final String KEY_FRAME_NAME = "frame_name";
	public static final String KEY_BIND_PWD = "bind_pwd";

	//绑定相框返回值
	public static final int RESULT_BIND_FRAME = 1001;
	
	//消息
	private static final int MSG_SERVER_STATE = 100;
	// 内网上传任务的超时时间；单位：毫秒
	private static final long NEXT_UPLOAD_TASK_TIMER = 10000;
	// 获取服务器状态轮询时间
	private static final int SERVER_STATE_TIMER = 3000;
	
	/**
	 * When this timer message fires, mHandler either rescans for frames or falls back to HTTP
	 * upload, depending on needSearchFrame.
	 */
	private static final int MSG_NEXT_UPLOAD_TASK = 201;
	/**
	 * Path of the file most recently taken off UPLOAD_CACHE, or "" when none; getWaitUploadList
	 * shows it first, and a dropped connection puts it back at the head of the queue.
	 */
	private static String CURRENT_UPLOAD_FILE;
	/**
	 * Built once when the class loads, from the external storage root.
	 */
	public static final String UPDATE_SAVE_PATH = Environment
			.getExternalStorageDirectory() + "/EZFun2.apk";
	// 相框列表
	public static ArrayList<FrameInfo> LIST_FRAME = new ArrayList<FrameInfo>();
	// 选中发送的Frame
	public static ArrayList<String> LIST_SEND_FRAME = new ArrayList<String>();
	// 用于存储需要上传的文件
	private static final ArrayList<UploadBean> UPLOAD_CACHE = new ArrayList<UploadBean>();
	/**
	 * Full list from the last upload command. Unlike UPLOAD_CACHE it is not drained as files are
	 * sent, so it gives the 1-based position and total in start broadcasts and supplies the
	 * metadata in reBuildUploadData.
	 */
	private static final ArrayList<UploadBean> UPLOAD_ORINGL_CACHE = new ArrayList<UploadBean>();


	/**
	 * One HttpUtils instance serves every internet upload; the handle of the latest send is kept
	 * in uploadHanler.
	 */
	HttpUtils http = new HttpUtils();
	private String UPDATE_URL;
	/**
	 * Frame id reported in start-upload broadcasts; it is set on a TCP connect and by
	 * reBuildUploadData to the frame with the longest pending list.
	 */
	private String currentFrameId;
	protected boolean isManul;
	private Logic mLogic;
	private AShareClient mASClient;
	private MyAShareCallback mCallback = new MyAShareCallback();
	/**
	 * These statics mirror the bean last taken by getNextUploadBean, so a CLOSED or REMOVED event
	 * can rebuild the file that was in flight.
	 */
	private static String desc;
	private static String userId;
	private static float translateScaleX;
	private static float translateScaleY;
	private static String userName;
	private static long uploadTime;
	private static long createTime;
	/**
	 * Maps each frame id still waiting for files to its upload list, in insertion order. A frame's
	 * entry is removed once it connects over the local network, and whatever is left goes to the
	 * HTTP fallback.
	 */
	private LinkedHashMap<String, ArrayList<UploadBean>> mUploadMap = new LinkedHashMap<String, ArrayList<UploadBean>>();
	/**
	 * True once an upload goes through uploadByXutils, false for local-network uploads; sent as
	 * KEY_IS_INTERNET in start broadcasts.
	 */
	private boolean sendThrouthInternet = false;
	/**
	 * Decides what the timeout does: true means rescan once and clear the flag, false means fall
	 * back to HTTP. It is set true on each TCP connect.
	 */
	private boolean needSearchFrame = true;
	private NetUtil netUtil;

	/**
	 * Used only by sync() to run a shell command.
	 */
	private Runtime runtime = Runtime.getRuntime();
	/**
	 * Merges the pending per-frame lists into one bean per file that names every frame wanting it.
	 * For example, {A:[f1,f2], B:[f1]} picks A as the longest list and sets currentFrameId to A,
	 * giving f1 for "A,B" and f2 for "A". Only files in the longest list are considered, and the
	 * output follows UPLOAD_ORINGL_CACHE order, carrying its metadata. Returns null when the map
	 * is empty or every list is empty.
	 */
	public ArrayList<UploadBean> reBuildUploadData() {
		ArrayList<UploadBean> max_upload = null;
		int max = 0;
		Iterator iter = mUploadMap.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			ArrayList<UploadBean> val = mUploadMap.get(key);
			// Strict > keeps the first key in insertion order on a tie, and an empty list is never
			// chosen, so max_upload stays null if all lists are empty.
			if (val.size() > max) {
				max = val.size();
				max_upload = val;
				currentFrameId = key;
			}
		}
		Log.e("MainService", "-------YYYYYY----- 做最多元素的集合=" + max_upload);
		if (max_upload == null)
			return null;
		// 对上传数据重新构造
		HashMap<String, ArrayList<String>> targetFileFrameMap = new HashMap<String, ArrayList<String>>();
		// 构造 uploadFile 对应的多个 frame
		for (UploadBean bean : max_upload) {
			String uploadFile = bean.getUploadFile();
			ArrayList<String> frameList = new ArrayList<String>();
			// A frame id is added once per matching bean, so a file listed twice in one frame's
			// list repeats that frame in the joined string.
			Iterator it = mUploadMap.keySet().iterator();
			while (it.hasNext()) {
				String frameId = (String) it.next();
				ArrayList<UploadBean> beans = mUploadMap.get(frameId);
				for (UploadBean upload : beans) {
					if (uploadFile.equals(upload.getUploadFile())) {
						frameList.add(frameId);
					}
				}
			}
			// HashMap loses the file order; the loop over UPLOAD_ORINGL_CACHE below puts it back.
			targetFileFrameMap.put(uploadFile, frameList);
		}
		Log.e("MainService", "+++__++_++_++_++, 修改后的上传数据targetFileFrameMap="
				+ targetFileFrameMap);
		Log.e("MainService",
				" -----XXXXXX------探测服务器失败, 剩余相框执行外网上传....修改前的上传列表="
						+ mUploadMap);
		ArrayList<UploadBean> newUploadList = new ArrayList<UploadBean>();
		Iterator<String> iterator = targetFileFrameMap.keySet().iterator();
		while (iterator.hasNext()) {
			String uploadFile = iterator.next();
			ArrayList<String> frameList = targetFileFrameMap.get(uploadFile);
			StringBuilder frameBuilder = new StringBuilder();
			for (String frame : frameList) {
				frameBuilder.append(",").append(frame);
			}
			// Each id is prefixed with a comma, so one leading comma is dropped, e.g. ",A,B"
			// becomes "A,B". The list is never empty, because the frame owning max_upload always
			// matches.
			if (frameBuilder.toString().startsWith(","))
				frameBuilder.deleteCharAt(0);
			// Description, user, times and scales here are placeholders that the copy loop below
			// overwrites for every bean it keeps.
			UploadBean u = new UploadBean(frameBuilder.toString(),
					uploadFile, "", DeviceUtils.getAndroidID(), Utils.DEVICE_NAME,System.currentTimeMillis(),0.5f, 0.5f, System.currentTimeMillis());
			newUploadList.add(u);
		}
		ArrayList<UploadBean> need_upload = new ArrayList<UploadBean>();
		// Beans whose file is not in the original list are dropped. A file listed twice in the
		// original list adds the same bean object twice.
		for (UploadBean cache : UPLOAD_ORINGL_CACHE) {
			String uploadFile = cache.getUploadFile();
			for (UploadBean bean : newUploadList) {
				if (uploadFile.equals(bean.getUploadFile())) {
					bean.setDesc(cache.getDesc());
					bean.setUserId(cache.getUserId());
					bean.setUserName(cache.getUserName());
					bean.setUploadTime(cache.getUploadTime());
					bean.setTranslateScaleX(cache.getTranslateScaleX());
					bean.setTranslateScaleY(cache.getTranslateScaleY());
					bean.setCreateTime(cache.getCreateTime());
					need_upload.add(bean);
				}
			}
		}
		return need_upload;
	}
	@Override
	public void onCreate() {
		super.onCreate();


		// Gets the Logic singleton, starts UDP discovery with the callback registered, and starts
		// StreamServer before any command arrives.
		mLogic = Logic.getInstance(MainService.this);
		mASClient = AShareClient.getInstance();
		mASClient.startupUdp(getApplicationContext());
		mASClient.registerCallback(mCallback);


		StreamServer.instance().start();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent carries no command, so only the superclass result is returned.
		if (intent == null)
			return super.onStartCommand(intent, flags, startId);
		int cmd = intent.getIntExtra(MainService.CMD, -1);
		Log.e(TAG, "~~~~~ 收到命令, cmd=" + cmd);
		switch (cmd) {
		case CMD_DEL_FRAME:
			// 删除相框
			final String frameId = intent.getStringExtra(KEY_FRAME_ID);
			// Unbinding runs on the pool thread; its result is only logged.
			ThreadPoolUtil.execute(new Runnable() {
				@Override
				public void run() {
					String result = mLogic.unBindFrame(frameId);
					LogUtils.e("删除相框, result: " + result);
				}
			});
			break;
		case CMD_ADD_FRAME:
			final String id = intent.getStringExtra(KEY_FRAME_ID);
			final String name = intent.getStringExtra(KEY_FRAME_NAME);
			final String pwd = intent.getStringExtra(KEY_BIND_PWD);
			// The bind result is posted to mHandler as RESULT_BIND_FRAME, so the toast and the
			// frame-update broadcast run on the main thread.
			ThreadPoolUtil.execute(new Runnable() {
				@Override
				public void run() {
					String result = mLogic.bindFrame(id, name, pwd);
					Message msg = Message.obtain();
					msg.what = RESULT_BIND_FRAME;
					msg.obj = result;
					mHandler.sendMessage(msg);
				}
			});
			break;
		case CMD_UPLOAD_PHOTO:
			// Expects the KEY_UPLOAD_LIST extra to hold a serializable ArrayList of UploadBean.
			sendThrouthInternet = false;// 表示通过内网
			// 上传照片
			@SuppressWarnings("unchecked")
			ArrayList<UploadBean> uploadList = (ArrayList<UploadBean>) intent
					.getExtras().getSerializable(KEY_UPLOAD_LIST);
			Log.e(TAG, "~~~~~~ 收到上传请求,uploadList=" + uploadList);
			// Starting false means the first timeout falls back to HTTP instead of rescanning,
			// unless a frame connects first.
			needSearchFrame = false;//不需要在探测服务器了
			// Cleared so getWaitUploadList shows no stale current file for the new batch.
			CURRENT_UPLOAD_FILE = "";
			synchronized (UPLOAD_ORINGL_CACHE) {
				UPLOAD_ORINGL_CACHE.clear();
				UPLOAD_ORINGL_CACHE
						.addAll(uploadList);
			}
			// 启动 StreamServer
			StreamServer.instance().start();

			if (uploadList.size() > 0) {
				LIST_SEND_FRAME.clear();
				// Target frames come from the first bean's comma-separated id, e.g. "A,B" gives
				// [A, B], and the same list is used for all beans.
				String[] frames = uploadList.get(0).getFrameID().split(",");
				LIST_SEND_FRAME.addAll(Arrays.asList(frames));
				addUploadFile(uploadList);
				if (NetworkUtils.isWifiConnected()) {
					sendSearchFrameBroadcast ();// 发送搜索相框的广播
				}
				// Stored in selectframeData for readStringArrayFromFile.
				writeStringArrayToFile(LIST_SEND_FRAME);
				mUploadMap.clear();
				for (String item : LIST_SEND_FRAME) {
					// Every frame maps to the same list instance; removing one key on connect
					// leaves the others' lists intact.
					mUploadMap.put(item, uploadList);// 存储相框列表对应的上传列表
				}
			}
			// Without Wi-Fi no scan is made, and a 0 ms timer sends the batch straight to the HTTP
			// fallback through mHandler.
			if (NetworkUtils.isWifiConnected()) {
				checkInnerNetFrame();
			} else {
				needSearchFrame = false;
				resetNextUploadTask(0);
			}
			break;
		case CMD_CANCEL_CURRENT_UPLOAD:
			// 取消当前的上传
			clearUploadCache();
			stopCurrentUpload();
			break;
		case CMD_CONNTINUE_UPLOAD:
			// 继续上传
			ArrayList<UploadBean> currentList = new ArrayList<UploadBean>();
			currentList.addAll(UPLOAD_CACHE);// 取出缓存中的任务
			Iterator<String> iterator = LIST_SEND_FRAME.iterator();
			while (iterator.hasNext()) {
				mUploadMap.put(iterator.next(), currentList);
			}
			Log.e(TAG, "继续上传...mUploadMap=" + mUploadMap);
			sendSearchFrameBroadcast (); // 发送
			checkInnerNetFrame();
			break;
		default:
			break;
		}
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Broadcasts the boolean under EXTRA_CHECK_VERSION_RESULE.
	 */
	protected void sendCheckVersionResultMsg(boolean resultMsg) {
		Intent intent = new Intent(ACTION_RESULT_CHECK_VERSION);
		intent.putExtra(EXTRA_CHECK_VERSION_RESULE, resultMsg);
		sendBroadcast(intent);
	}

	/**
	 * One step of the HTTP chain, called again after each success; an empty queue ends the batch
	 * with a completion broadcast and clears all caches.
	 */
	private void performUpload() {
		UploadBean bean = getNextUploadBean();
		if (bean == null) {
			sendUploadAllCompleteBroadcast();
			clearUploadCache();
		} else {
			uploadByXutils(bean);
		}
	}

	/**
	 * 把相框ID数组，填充到集合里面
	 */
	private ArrayList<String> framArray2List(String[] frameArray) {
		ArrayList<String> list = new ArrayList<String>();
		list.addAll(Arrays.asList(frameArray));
		return list;
	}

	/**
	 * 检测内网相框
	 */
	private void checkInnerNetFrame() {
		// The timer is armed before scanning, so a scan that finds nothing still reaches the
		// timeout branch after 10 s. UDP is closed and restarted before the scan.
		resetNextUploadTask(NEXT_UPLOAD_TASK_TIMER);// 设置上传内网任务时间为10秒,10秒搜索不到就利用外网上传
		mASClient.closeUdp();
		if (!mASClient.isUdpStartNow()) {
			mASClient.unregisterCallback(mCallback);
			mASClient.registerCallback(mCallback);
			mASClient.startupUdp(getApplicationContext());
		}
		mASClient.scan();
	}

	/**
	 * 当全部上传完成之后，发送广播
	 */
	private void sendUploadAllCompleteBroadcast() {
		Log.e(TAG, "@@@@@@@  发送全部完成的广播...");
		Intent intent = new Intent(ACTION_UPLOAD_ALL_COMPELETE);
		sendBroadcast(intent);
	}

	/**
	 * 上传失败发送广播
	 */
	private void sendUploadFailBroadcast(String fileName) {
		// Cancelling the timer means a failure neither rescans nor falls back on its own; the
		// queue waits for CMD_CONNTINUE_UPLOAD.
		mHandler.removeMessages(MSG_NEXT_UPLOAD_TASK);// 上传异常就停止重新执行队列中的上传任务
		Intent intent = new Intent(ACTION_UPLOAD_FAIL);
		intent.putExtra(EXTRA_FILE_NAME, fileName);
		sendBroadcast(intent);
	}

	/**
	 * 发送单个文件完成的广播
	 */
	private void sendUploadSingleSuccessBroadcast(String fileName) {
		Intent intent = new Intent(ACTION_UPLOAD_SINGLE_SUCCESS);
		intent.putExtra(EXTRA_FILE_NAME, fileName);
		sendBroadcast(intent);
	}

	/**
	 * 获取缓存中待上传的文件列表
	 */
	public static ArrayList<String> getWaitUploadList() {
		// Copies file paths under the lock. The current file is put first because
		// getNextUploadBean has already removed it from the queue.
		ArrayList<String> list = new ArrayList<String>();
		synchronized (UPLOAD_CACHE) {
			Log.e(TAG, "{}{}{}{}{}getWaitUploadList(), upload_cache= "
					+ UPLOAD_CACHE);
			for (UploadBean bean : UPLOAD_CACHE) {
				list.add(bean.getUploadFile());
			}
		}
		if (!TextUtils.isEmpty(CURRENT_UPLOAD_FILE)) {
			list.add(0, CURRENT_UPLOAD_FILE);
		}
		return list;
	}

	/**
	 * 将待上传的集合添加到缓存
	 */
	private void addUploadFile(ArrayList<UploadBean> uploadList) {
		Log.e(TAG, "?????????? uploadBeans="
				+ uploadList);
		// Replaces the queue contents instead of appending to them.
		synchronized (UPLOAD_CACHE) {
			UPLOAD_CACHE.clear();
			UPLOAD_CACHE.addAll(uploadList);
			Log.e(TAG, "======== uploadBeans="
					+ uploadList + ",cache=" + UPLOAD_CACHE);
		}
	}

	/**
	 * 取出下一个需要上传的文件
	 */
	private UploadBean getNextUploadBean() {
		// Removes the queue head under the lock and copies its fields into the statics. On an
		// empty queue these become "", the current time and 0.5 scales.
		UploadBean bean = null;
		synchronized (UPLOAD_CACHE) {
			if (UPLOAD_CACHE.size() > 0) {
				bean = UPLOAD_CACHE.remove(0);
			}
		}
		CURRENT_UPLOAD_FILE = (bean == null) ? "" : bean.getUploadFile();
		desc = bean == null ? "" : bean.getDesc();
		userId = bean == null ? "" : bean.getUserId();
		userName = bean == null ? "" : bean.getUserName();
		uploadTime = bean == null ? System.currentTimeMillis() : bean.getUploadTime();
		translateScaleX = bean == null ? 0.5f : bean.getTranslateScaleX();
		translateScaleY = bean == null ? 0.5f : bean.getTranslateScaleY();
		createTime = bean == null ? System.currentTimeMillis() : bean.getCreateTime();
		return bean;
	}

	/**
	 * Empties both queues and the frame map, so a later timeout finds nothing to send.
	 */
	private void clearUploadCache() {
		synchronized (UPLOAD_CACHE) {
			UPLOAD_CACHE.clear();
		}
		synchronized (UPLOAD_ORINGL_CACHE) {
			UPLOAD_ORINGL_CACHE.clear();
		}
		mUploadMap.clear();
	}

	public static int getOriglUploadFileSize() {
		// Read without locking UPLOAD_ORINGL_CACHE.
		return UPLOAD_ORINGL_CACHE.size();
	}

	private void sendUpdateFrameBroadcast(boolean result) {
		Intent intent = new Intent();
		intent.setAction(ACTION_UPDATE_FRAME);
		intent.putExtra(EXTRA_FLAG, result);
		sendBroadcast(intent);
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<FrameInfo> readObjectFromFile(Context context) {
		File file = new File(context.getFilesDir() + "/frameData");
		ArrayList<FrameInfo> data = new ArrayList<FrameInfo>();
		Log.e(TAG, " ~~~read path  " + file.getAbsolutePath());
		try (FileInputStream fis = new FileInputStream(file);
				ObjectInputStream ois = new ObjectInputStream(fis)) {
			data = (ArrayList<FrameInfo>) ois.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.e(TAG, "~~读取到的data=" + data);
		return data;
	}

	/**
	 * Serialises the whole list, replacing the file's previous contents.
	 */
	public void writeObjectToFile(ArrayList<FrameInfo> data) {
		File file = new File(getApplicationContext().getFilesDir()
				+ "/frameData");
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try (FileOutputStream fos = new FileOutputStream(file);
				ObjectOutputStream oos = new ObjectOutputStream(fos)) {
			oos.writeObject(data);
			oos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.e(TAG, "~~~~ 写数据writeObjectToFile完成...data=" + data);
	}

	@SuppressWarnings("unchecked")
	public ArrayList<String> readStringArrayFromFile() {
		File file = new File(getApplicationContext().getFilesDir()
				+ "/selectframeData");
		ArrayList<String> data = new ArrayList<String>();
		Log.e(TAG, " ~~~read path  " + file.getAbsolutePath());
		try (FileInputStream fis = new FileInputStream(file);
				ObjectInputStream ois = new ObjectInputStream(fis)) {
			data = (ArrayList<String>) ois.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.e(TAG, "~~读取到的data=" + data);
		ArrayList<String> invalidList = new ArrayList<String>();
		for (String id : data) {
			boolean isExist = false;
			for (FrameInfo frame : LIST_FRAME) {
				if (frame.getId().equals(id)) {
					isExist = true;
					break;
				}
			}
			if (!isExist)
				invalidList.add(id);
		}
		if (invalidList.size() > 0) {
			data.removeAll(invalidList);
			writeStringArrayToFile(data);
		}
		return data;
	}

	/**
	 * Serialises the id list over the previous contents of selectframeData.
	 */
	public void writeStringArrayToFile(ArrayList<String> data) {
		File file = new File(getApplicationContext().getFilesDir()
				+ "/selectframeData");
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try (FileOutputStream fos = new FileOutputStream(file);
				ObjectOutputStream oos = new ObjectOutputStream(fos)) {
			oos.writeObject(data);
			oos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.e(TAG, "~~~~ writeStringArrayToFile 写数据完成...data=" + data);
	}

	/**
	 * Handle of the latest HTTP send, stopped by stopCurrentUpload.
	 */
	RequestCallBackHandler uploadHanler;
	/**
	 * 利用xutils外网上传
	 */
	private void uploadByXutils(final UploadBean uploadbean) {
		sendThrouthInternet = true;
		final String realFileName = uploadbean.getUploadFile();
		String uploadFileName = realFileName;
		final String frameID = uploadbean.getFrameID();
		//如果文件是图片, 压缩处理
		if (FileMediaType.getMediaType(realFileName) == ScanUtil.LIST_IMAGE){
			if (FileUtils.getFileLength(realFileName) >= 200 * 1024) {
				File file = new File(Utils.getTempDir(getApplicationContext()), Utils.getFileNameBypath(realFileName));
				uploadFileName = file.getAbsolutePath();
				try {
					BitmapUtils.ratioAndGenThumb(realFileName, uploadFileName, 1024, 1024, false);
					LogUtils.e("上传文件长度: " + FileUtils.getSize(realFileName) + "压缩后: " + FileUtils.getSize(uploadFileName));
				} catch (IOException e) {
					e.printStackTrace();
					// 压缩失败则上传原文件
					uploadFileName = realFileName;
				}
			}
		}
		RequestParams params = new RequestParams();
		params.addBodyParameter("frameID", frameID);
		params.addHeader("Connection","close");
		params.addBodyParameter("device_id", uploadbean.getUserId());
		params.addBodyParameter("uploadFile", new File(uploadFileName));
		params.addBodyParameter("Desc", uploadbean.getDesc());
		params.addBodyParameter("UserId", uploadbean.getUserId());
		params.addBodyParameter("UserName", uploadbean.getUserName());
		params.addBodyParameter("UploadTime", String.valueOf(uploadbean.getUploadTime()));
		params.addBodyParameter("translateScaleX", String.valueOf(uploadbean.getTranslateScaleX()));
		params.addBodyParameter("translateScaleY", String.valueOf(uploadbean.getTranslateScaleY()));
		params.addBodyParameter("create_time", String.valueOf(uploadbean.getCreateTime()));

		Log.e(TAG, "~~~~~~~需要上传的文件=url=http://upload.example/index.php?g=home&m=Bll&a=upload"
				+ ",file="
				+ uploadFileName + ",frameID=" + frameID);

		// Success calls performUpload for the next file; a failure puts this bean back at the
		// queue head and stops.
		uploadHanler = http.send(HttpRequest.HttpMethod.POST,"http://upload.example/index.php?g=home&m=Bll&a=upload",
				params, new RequestCallBack<String>() {
					@Override
					public void onStart() {
						Log.e(TAG, "====上传开始,frameId=" + frameID
								+ ",filename=" + realFileName);
						sendStartUploadBroadCast(currentFrameId, uploadbean.getUploadFile());
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
						if (isUploading) {
							// Integer percent, e.g. current 512 of total 2048 gives 25.
							long percent = current * 100 / total;
							Log.e(TAG, "-----正在上传:" + percent + "%" + "frameId="
									+ frameID + ",filename=" + realFileName);
							// 显示进度信息
							sendUpdateUploadPercentBroadcast(realFileName,
									(int) percent);
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;
						Log.e(TAG, "-------上传成功,frameId=" + frameID
								+ ",filename=" + realFileName + ",返回值=" + result);

						// Only a body exactly equal to BIND_FRAME_SUCCESS counts as success; any
						// other body is handled like a failure.
						if (MainService.BIND_FRAME_SUCCESS.equals(result)) {
							Log.e(TAG, "-----0----- 上传完成.....");
							MainService.this.sendUploadSingleSuccessBroadcast(realFileName);
							performUpload();// 开始下一个上传
						} else {
							Log.e(TAG, "-----0----- 上传失败.....");
							// Put back at the head so CMD_CONNTINUE_UPLOAD retries this file
							// first.
							UPLOAD_CACHE.add(0, uploadbean);
							sendUploadFailBroadcast(realFileName);
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Log.e(TAG, "------上传失败+msg=" + msg);
						UPLOAD_CACHE.add(0, uploadbean);
						sendUploadFailBroadcast(realFileName);
					}
				});
	}

	/**
	 * 发送广播，开始上传
	 */
	private void sendStartUploadBroadCast(String frameId,
			String uploadFile) {
		Intent intent = new Intent(ACTION_START_UPLOAD);
		int currentUploadPosition = getCurrentUploadPosition(uploadFile);
		int originalFileCount = getOriglUploadFileSize();
		intent.putExtra(KEY_UPLOAD_POSITION, currentUploadPosition);
		intent.putExtra(KEY_UPLOAD_SIZE, originalFileCount);
		intent.putExtra(KEY_FRAME_ID, frameId);
		intent.putExtra(KEY_IS_INTERNET, sendThrouthInternet);
		sendBroadcast(intent);
	}

	/**
	 * 发送搜索的广播
	 */
	private void sendSearchFrameBroadcast () {
		Log.e(TAG, "@@@@@@@@@-2 发送搜素服务器的广播....");
		Intent intent = new Intent(ACTION_SEARCH_FRAME);
		sendBroadcast(intent);
	}

	/**
	 * 获取当前上传原始文件的位置
	 */
	private int getCurrentUploadPosition(String uploadFile) {
		// E.g. original list [a, b, c] and file b gives 2; a file not in the list gives 1.
		for (int i = 0; i < UPLOAD_ORINGL_CACHE.size(); i++) {
			UploadBean bean = UPLOAD_ORINGL_CACHE.get(i);
			if (bean.getUploadFile().equals(uploadFile)) {
				return i + 1;
			}
		}
		return 1;
	}

	/**
	 * 停止当前上传
	 */
	private void stopCurrentUpload() {
		// Shuts down the client, cancels both timers, clears the queues, stops StreamServer and
		// stops any HTTP send in progress.
		mASClient.unregisterCallback(mCallback);
		mASClient.shutdown();
		mHandler.removeMessages(MSG_NEXT_UPLOAD_TASK);// 停止网络检测
		mHandler.removeMessages(MSG_SERVER_STATE);
		clearUploadCache();
		StreamServer.instance().exit();
		if (uploadHanler != null) {
			uploadHanler.stop();
		}
		Log.e(TAG, "+++++_____+++++stopCurrentUpload()");
	}

	@Override
	public void onDestroy() {
		mASClient.unregisterCallback(mCallback);
		mASClient.shutdown();
		StreamServer.instance().exit();
		super.onDestroy();
		// After normal teardown the whole app process is ended.
		android.os.Process.killProcess(android.os.Process.myPid());
	}


	/**
	 * Receives discovery, connection, progress and state events from AShareClient and moves the
	 * local-network uploads forward.
	 */
	private class MyAShareCallback extends AShareCallback {

		@Override
		public void onServerChanged(String id, int state) {
			Log.d(TAG, "  state  =    " + state);
			if (state == AShareCallback.DETECTED) {
				// udp找到服务器
				Log.e(TAG, "-----  发现udp 服务器, id=" + id + ", server="
						+ mASClient.getServerById(id));

				// Connects only to frames that still have a pending list, closing UDP before
				// connecting.
				if (mUploadMap.containsKey(id)) {// //如果包含就连接相框开始上传
					mASClient.closeUdp();

					AShareClient.ServiceProp prop = mASClient.getServerById(id);
					mASClient.tryConnectService(prop);
				}
			} else if(state == AShareCallback.CONNECTED) {
				
				// Once a frame has connected, the next timeout rescans for the remaining frames
				// instead of falling back to HTTP.
				needSearchFrame = true;

				currentFrameId = id;
				startGetServerState ();
				Log.e(TAG, " TCP 连接成功, id=" + id
						+ ", 可以发送上传图片的消息了  、、、、、、、、、、、、、、、、、、、、、、、、、、、、、");
				// Taking the frame's list out of the map keeps a later fallback from sending it
				// again; a null list means the frame was already served.
				ArrayList<UploadBean> list = mUploadMap.remove(id);
				if (list == null) {
					return;
				}
				addUploadFile(list);
				performUploadByInnerNet();
			} else if (state == AShareCallback.CLOSED || state == AShareCallback.REMOVED) {
				// A dropped link stops state polling and rebuilds the in-flight file from the
				// statics, addressed to this frame, at the queue head. The failure broadcast then
				// cancels the timeout.
				stopGetServerState();

				UploadBean bean = new UploadBean();
				bean.setUploadFile(CURRENT_UPLOAD_FILE);
				bean.setFrameID(id);
				bean.setDesc(desc);
				bean.setUploadTime(uploadTime);
				bean.setUserId(userId);
				bean.setUserName(userName);
				bean.setTranslateScaleX(translateScaleX);
				bean.setTranslateScaleY(translateScaleY);
				bean.setCreateTime(createTime);

				UPLOAD_CACHE.add(0, bean);// 将当前文件放回上传列表头部，以备下次接着上传
				Log.e(TAG, bean.toString());
				sendUploadFailBroadcast("");
				Log.d(TAG, " serverState "+state);
			}
		}

		@Override
		public void onUploadReport(AShareRequest req) {
			// Each progress report and each state reply keeps the 10 s timeout from firing while
			// the frame responds.
			resetNextUploadTask(NEXT_UPLOAD_TASK_TIMER);// 重置上传任务超时
			handleUploadReport(req);
		}

		@Override
		public void onServerState(ServerState state) {
			resetNextUploadTask(NEXT_UPLOAD_TASK_TIMER);// 重置上传任务超时
		}

	}
	/**
	 * Created when the service is constructed on the main thread, so every message here runs on
	 * the main thread.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_NEXT_UPLOAD_TASK:
				if (needSearchFrame) {
					Log.e(TAG, " =======XXXXXX======开始执行服务器探测.....");
					needSearchFrame = false;
					checkInnerNetFrame();
				} else {
					// Returns without action when no frame is pending, for example after a full
					// completion or a cancel.
					if (mUploadMap.size() == 0) {
						return false;
					}
					ArrayList<UploadBean> need_upload = reBuildUploadData();
					if(need_upload == null){
						return false;
					}
					// The map is cleared before the queue is refilled, so later timeouts find
					// nothing left to send.
					mUploadMap.clear();
					addUploadFile(need_upload);
					performUpload();
					Log.e(TAG, " -----XXXXXX------探测服务器失败, 剩余相框执行外网上传....修改后的上传列表="
							+ need_upload);
				}
				break;
			case MSG_SERVER_STATE:
				Log.d(TAG, " getServState  ");
				//查询服务状态
				mASClient.getServState();
				//再次发送探测
				mHandler.removeMessages(MSG_SERVER_STATE);
				// Re-arms itself every 3000 ms until stopGetServerState removes it; the replies
				// reset the upload timeout.
				mHandler.sendEmptyMessageDelayed(MSG_SERVER_STATE, SERVER_STATE_TIMER);
				break;
			case RESULT_BIND_FRAME:

				String result = (String) msg.obj;
				boolean flag = false;
				// "server_err" and the success JSON get their own toasts; any other result,
				// including null, counts as a bind failure.
				if ("server_err".equals(result)) {
					Utils.showToast(getString(R.string.server_err));
				} else if ("{\"result\":100}".equals(result)) {
					Utils.showToast(getString(R.string.bind_succuss));
					flag = true;
				} else {
					Utils.showToast(getString(R.string.bind_faile));
				}
				sendUpdateFrameBroadcast(flag);
				break;
			default:
				break;
			}
			return false;
		}
	});


	/**
	 * 处理上传结果
	 */
	private void handleUploadReport(AShareRequest req) {
		// Acts only on "Upload" reports. State 1 is start, 2 is progress, 3 is one file done and 4
		// is failure; a missing State gives -1 and is ignored.
		int state = req.getInt("State", -1);
		int percent = req.getInt("Percent", -1);
		String fileName = req.getString("FileName", "");
		String extraAction = req.getString("ExtraAction");
		if ("Upload".equals(extraAction)) {
			if (state == 1) {
				Log.e(TAG, "&&&&&&  文件开始上传, 修改进度框信息...");
				sendStartUploadBroadCast(currentFrameId, fileName);// 通知UI更新信息
			} else if (state == 2) {
				sendUpdateUploadPercentBroadcast(fileName, percent);
			} else if (state == 3) {
				Log.e(TAG, "  upload complete " + fileName);
				sendUploadSingleSuccessBroadcast(fileName);
				// With no files left for this frame, polling and the client are stopped. If other
				// frames remain, the 0 ms timer runs with needSearchFrame true, which rescans for
				// them.
				if (UPLOAD_CACHE.size() > 0) {
					performUploadByInnerNet();
				} else {
					stopGetServerState();
					mASClient.shutdown();


					if (mUploadMap.size() > 0) {
						resetNextUploadTask(0);
					} else {
						sendUploadAllCompleteBroadcast();
						mHandler.removeMessages(MSG_NEXT_UPLOAD_TASK);// 全部完成，取消下一个上传任务
						Log.e(TAG, "********** 全部上传完成, 需要关闭socket....");
					}
				}
			} else if (state == 4) {
				Log.e(TAG, ")))))))))))))))))))))))))))))  发送失败....state=" + state);
				sendUploadFailBroadcast(fileName);
			}
		}
	}

	/**
	 * 更新上传百分比进度
	 */
	private void sendUpdateUploadPercentBroadcast(String uploadFile,
			int percent) {
		Intent intent = new Intent(ACTION_UPDATE_UPLOAD_PERCENT);
		intent.putExtra(EXTRA_UPLOAD_FILE, uploadFile);
		intent.putExtra(EXTRA_UPLOAD_PERCENT, percent);
		sendBroadcast(intent);
	}

	/**
	 * 连接上服务器后，就可以利用回调函数，向服务器发送信息
	 */
	private void performUploadByInnerNet() {

		// Files whose media type is an image are sent as "Photo" and all others as "Video".
		UploadBean bean = getNextUploadBean();
		if (bean != null) {
			// 图片按Photo上传，其余按Video上传
			mASClient.uploadFile(bean.getUploadFile(), FileMediaType.getMediaType(bean.getUploadFile())
					== ScanUtil.LIST_IMAGE ? "Photo" : "Video", "Upload", bean.getDesc(), bean.getUserName(),
					bean.getUserId(), bean.getTranslateScaleX(),
					bean.getTranslateScaleY(), bean.getUploadTime(), bean.getCreateTime());
			sendThrouthInternet = false;// 表示通过内网
			Log.e(TAG, "@@@@@@  需要上传的文件: uploadBean=" + bean);
		}
	}


	/**
	 * 重新设置上传数据
	 */
	private void resetNextUploadTask(long timer) {
		// At most one timeout is pending; a 0 timer runs it on the handler's next turn.
		mHandler.removeMessages(MSG_NEXT_UPLOAD_TASK);
		mHandler.sendEmptyMessageDelayed(MSG_NEXT_UPLOAD_TASK, timer);
	}


	/**
	 * 开始获取服务器状态
	 */
	private void startGetServerState () {
		// First poll is 3 s after connecting.
		mHandler.removeMessages(MSG_SERVER_STATE);
		mHandler.sendEmptyMessageDelayed(MSG_SERVER_STATE, SERVER_STATE_TIMER);
	}

	/**
	 * 关闭获取服务器状态
	 */
	private void stopGetServerState () {
		mHandler.removeMessages(MSG_SERVER_STATE);
	}


	/**
	 * Runs the shell "sync" command and waits for it, logging only on exit code 0; any exception
	 * is printed.
	 */
	private void sync(){
		try {
			int result = runtime.exec("sync").waitFor();
			if(result==0){
				Log.e(TAG, "###### sync 同步成功......");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
