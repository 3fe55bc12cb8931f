/*
 * Holds shared constants: two preview flag values, the selection result extra key, media type
 * codes for all, image and video, and two further integer codes.
 */
package com.valvano.smartframe.util;

/**
 * 功能：全局配置参数
 */
public class PictureConfig {
	/* 设置预览状态值. */
	public static final int CLOSE_PREVIEW_FLAG = 2770;
	public static final int PREVIEW_DATA_FLAG = 2771;

	/* 选择结果参数 */
	public static final String EXTRA_RESULT_SELECTION = "extra_result_media";

	public static final int TYPE_ALL = 0;
	public static final int TYPE_IMAGE = 1;
	public static final int TYPE_VIDEO = 2;

	public static final int UPDATE_FLAG = 2774;

	public static final int CROP_VIDEO = 2775;
}
