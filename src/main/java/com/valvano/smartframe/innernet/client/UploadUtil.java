/*
 * Static registry of upload status codes with per-path maps of upload state and progress percent.
 * Callers record and delete entries by path, then ask whether a given path or any path is
 * uploading.
 */
package com.valvano.smartframe.innernet.client;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadUtil {

	private static String TAG = "UploadUtil";
	public boolean UPLOAD_MODE_TEST = false;

	/**
     *上传标记 1添加  2上传中  3上传完成  4上传出错
     */
	public static final int UPLOAD_ADDED = 1;//添加
	public static final int UPLOAD_ING = 2;//上传中
	public static final int UPLOAD_COMPLETE = 3;//上传完成
	public static final int UPLOAD_ERROR = 4;//上传出错

	
	public static final int EXTRA_ERROR_OUT_SPACE = 2;

	/**
     *在添加时的标记1可以添加  2已存在添加 3添加量超出
     */
	public static final int UPLOAD_ADD_EXIST = 2;//已存在添加
	public static final int UPLOAD_ADD_LIMIT = 3;//添加量超出
	
	/**
	 * 是否在测试模式
	 */
	public static boolean isModeTest(Context context) {
		return false;
	}
	
	/**
	 * This has the same value as UPLOAD_ADDED, so a path whose state is UPLOAD_ADDED also counts
	 * as uploading in both isUploading methods.
	 */
	public static final int UPLOAD_START = 1;
	
	private static final List<String> UPLOAD_LIST = new ArrayList<>();
	
	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 to getImgCount()-1.
	 */
	public static String getUploadPath(int index) {
		return UPLOAD_LIST.get(index);
	}
	
	public static int getImgCount() {
		return UPLOAD_LIST.size();
	}
	
	public static boolean isExist(String path) {
		return UPLOAD_LIST.contains(path);
	}
	
	public static final int UPLOAD_EXIST = 4;
	
	private static final Map<String, Integer> UPLOAD_STATE = new HashMap<>();
	
	private static String CURRENT_TYPE;
	
	//上传进度记录
	private static final Map<String, Integer> UPLOAD_PERCENT = new HashMap<>();
	
	public static void updatePercent(String path, int percent) {
		UPLOAD_PERCENT.put(path, percent);
	}
	
	/**
	 * Returns -1 for a path with no recorded percent, which no real percent of 0 to 100 can be
	 * mistaken for.
	 */
	public static int getPercent(String path) {
		if (UPLOAD_PERCENT.containsKey(path)) {
			return UPLOAD_PERCENT.get(path);
		}
		return -1;
	}
	
	/**
	 * Does nothing for a path that has no entry.
	 */
	public static void delPercent(String path) {
		if (UPLOAD_PERCENT.containsKey(path)) {
			UPLOAD_PERCENT.remove(path);
		}
	}
	
	//更新上传状态
	public static void updateUploadState(String path, int state) {
		UPLOAD_STATE.put(path, state);
	}
	
	public static void delUploadState(String path) {
		if (UPLOAD_STATE.containsKey(path)) {
			UPLOAD_STATE.remove(path);
		}
	}
	
	/**
	 * True when any path holds state 2 or 1.
	 */
	public static boolean isUploading() {
		return UPLOAD_STATE.containsValue(UPLOAD_ING) || UPLOAD_STATE.containsValue(UPLOAD_START);
	}
	
	//判断是否在上传
	public static boolean isUploading(String path) {
		int state = -1;
		if (UPLOAD_STATE.containsKey(path)) {
			state = UPLOAD_STATE.get(path);
		}
		return state == UPLOAD_ING || state == UPLOAD_START;
	}

}
