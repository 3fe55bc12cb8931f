/*
 * Static helpers for type codes, name and extension splitting, readable file sizes and bitmap
 * loading. getMediaThumb picks a thumbnail source by FileInfo type. Local images go through
 * makeBitmap, which decodes the bounds first, samples with computeSampleSize and applies EXIF
 * rotation. Paths not starting with / are fetched as URLs by makeNetBitmap, videos use
 * ThumbnailUtils and audio uses MediaStore album art. Local image, video and audio results are
 * then cropped to a centered square and scaled by zoomImg.
 */
package com.valvano.smartframe.util;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.valvano.smartframe.fliescan.FileInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

/**
 * 通用文件扫描工具类
 */
public class ScanUtil {
	private static final String TAG = "ScanUtil";
	public static final String ROOT_PATH = "/";
	/**
	 * Codes compared with FileInfo.getFileType(); getMediaThumb builds a thumbnail only for
	 * LIST_IMAGE, LIST_VIDEO and LIST_AUDIO and returns null for the rest.
	 */
	public static final int LIST_ALL = 0;
	public static final int LIST_IMAGE = 1;
	public static final int LIST_VIDEO = 2;
	public static final int LIST_AUDIO = 3;
	public static final int LIST_APK = 4;
	public static final int LIST_DOCUMENT = 5;
	public static final int LIST_APP = 6;
	public static final int LIST_AIR = 7;
	public static final int LIST_IMAGE_AND_VIDEO = 8;

	public static Bitmap sNullBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);

	/**
	 * dip转为PX
	 */
	public static int dip2px(Context context, float dipValue) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to the nearest pixel: 3 dip at density 1.5 is 4.5,
		// plus 0.5 gives 5 px.
		return (int) (dipValue * density + 0.5f);
	}

	/**
	 * 获取文件后缀.
	 *
	 * @param f
	 *            文件名.
	 * @return 由于很多函数使用的后缀名不含.,在这儿先统一去掉".".
	 */
	public static String getPostfix(String f) {
		String postfix = "*";
		int nPos = f.lastIndexOf(".");
		// nPos > 0 means a name with no dot, or whose only dot is the first character, keeps "*";
		// otherwise the text after the last dot is lower-cased, so Photo.JPG gives jpg and a
		// trailing dot gives an empty string.
		if (nPos > 0) {
			postfix = f.substring(nPos + 1, f.length()).toLowerCase(Locale.ENGLISH);
		}
		return postfix;
	}

	/**
	 * Same dot rule as getPostfix: returns the text before the last dot, so a.b.txt gives a.b, and
	 * "*" when there is no dot past the first character.
	 */
	public static String getMainName(String f) {
		String mainName = "*";
		int nPos = f.lastIndexOf(".");
		if (nPos > 0) {
			mainName = f.substring(0, nPos);
		}
		return mainName;
	}

	/**
	 * 获取大小
	 *
	 * @param filePath
	 * @return
	 */
	public static String fileSizeMsg(String filePath) {
		File file = new File(filePath);
		long fileS = 0;
		String fileSizeString = "";
		// Missing paths and directories return an empty string.
		if (file.isFile()) {
			fileS = file.length();
			if (fileS >= 1073741824L) {
				float size = fileS / 1073741824.0f;
				String sizeStr = String.valueOf(size);
				int index = sizeStr.indexOf(".");
				// Padding with 000 guarantees enough characters, and cutting at index+2 keeps one
				// decimal digit by truncation: 1843 bytes is 1.7998 KB and shows as 1.7KB.
				sizeStr = (size + "000").substring(0, index + 2);
				fileSizeString = sizeStr + "GB";
			} else if (fileS >= 1048576L) {
				float size = fileS / 1048576.0f;
				String sizeStr = String.valueOf(size);
				int index = sizeStr.indexOf(".");
				sizeStr = (size + "000").substring(0, index + 2);
				fileSizeString = sizeStr + "MB";
			} else if (fileS >= 1024L) {
				float size = fileS / 1024.0f;
				String sizeStr = String.valueOf(size);
				int index = sizeStr.indexOf(".");
				sizeStr = (size + "000").substring(0, index + 2);
				fileSizeString = sizeStr + "KB";
			} else if (fileS < 1024) {
				fileSizeString = String.valueOf(fileS) + "B";
			}
		}
		return fileSizeString;
	}

	/**
	 * 获取视频、图片和音频的缩略图
	 *
	 * @param context
	 * @param info
	 * @return
	 */
	public static Bitmap getMediaThumb(Context context, FileInfo info, int mThumbWidth, int mThumbHeight) {
		String localPath = info.getFullPath();

		if (localPath == null) {
			return null;
		}

		switch (info.getFileType()) {
			case ScanUtil.LIST_IMAGE:
				// A path without a leading / is treated as a URL; the pixel budget is
				// width*height, and the downloaded bitmap is returned without cropping or exact
				// scaling.
				if (!localPath.startsWith("/")) {
					return makeNetBitmap(-1, mThumbWidth * mThumbHeight, localPath);
				} else {
					return getPhotoThumb(localPath, mThumbWidth, mThumbHeight);
				}
			case ScanUtil.LIST_VIDEO:
				// The micro video frame is cropped and scaled like an image; zoomImg passes a null
				// frame through as null.
				return zoomImg(getVideoThumb(context, localPath, MediaStore.Images.Thumbnails.MICRO_KIND), mThumbWidth, mThumbHeight, false, true);
			case ScanUtil.LIST_AUDIO:
				return getAudioThumb(context, localPath, mThumbWidth, mThumbHeight);
			default:
				break;
		}
		return null;
	}

	// 获取图片的缩略图
	public static Bitmap getPhotoThumb(String path, int width, int height) {
		return zoomImg(makeBitmap(-1, width * height, path), width, height, false, true);
	}

	/**
	 * 获取视频的缩略图
	 *
	 * @param context
	 * @param filePath
	 * @param kind
	 * @return
	 */
	public static Bitmap getVideoThumb(Context context, String filePath, int kind) {
		Bitmap bitmap = null;
		// On releases before API 8, and when thumbnail creation throws, null is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			try {
				bitmap = ThumbnailUtils.createVideoThumbnail(filePath, kind);
			} catch (Exception e) {
				return null;
			}
		}
		return bitmap;
	}

	/**
	 * 从系统数据库MediaStore中获取视频缩略图
	 *
	 * @param context
	 * @param path
	 * @param kind
	 * @return
	 */
	public static Bitmap getVideoThumbFromDB(Context context, String path, int kind) {
		Bitmap bitmap = null;

		Cursor cursor = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// Finds the row whose DATA column equals the path and reads its _ID; when nothing
			// matches, null is returned before any thumbnail request.
			cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Video.Media._ID }, MediaStore.Video.Media.DATA + "=?", new String[] { path }, null);
			if (cursor == null || cursor.getCount() == 0) {
				return null;
			}
			cursor.moveToFirst();
			String videoId = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media._ID));
			if (videoId == null) {
				return null;
			}
			long id = Long.parseLong(videoId);
			// Decoded as ARGB_8888 without dithering through the options above; an exception is
			// logged and leaves the result null.
			bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id, kind, options);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}
		return bitmap;
	}

	/**
	 * 获取专辑封面图
	 *
	 * @param context
	 * @param path
	 * @param width
	 * @param height
	 * @return
	 */
	public static Bitmap getAudioThumb(Context context, String path, int width, int height) {
		Bitmap bitmap = getAudioThumbFromDB(context, path);
		Log.e(TAG, "-------22------> bitmap : " + bitmap + ",path=" + path);
		if (bitmap != null) {
			bitmap = zoomImg(bitmap, width, height, false, true);
		}
		return bitmap;
	}

	/**
	 * 从系统数据库MediaStore中获取专辑封面图
	 *
	 * @param context
	 * @param path
	 * @return
	 */
	public static Bitmap getAudioThumbFromDB(Context context, String path) {
		Bitmap bitmap = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.DATA + "=?", new String[] { path }, null);
			// Stays -1 when no audio row matches, and only positive ids are looked up.
			int albumId = -1;
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				albumId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
			}
			if (cursor != null) {
				// Closed here and set to null so the finally block does not close it a second
				// time.
				cursor.close();
				cursor = null;
			}
			if (albumId > 0) {
				// Album art is read from the albumart content URI with the album id appended; an
				// exception such as a missing entry is swallowed and null is returned.
				Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
				try (InputStream in = context.getContentResolver().openInputStream(uri)) {
					bitmap = BitmapFactory.decodeStream(in);
				}
			}
		} catch (Exception ex) {

		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {

				}
			}
		}
		return bitmap;
	}

	/**
	 * 按指定大小缩放图片
	 *
	 * @param src
	 *            :原图片
	 * @param width
	 *            :缩放后的新宽度
	 * @param height
	 *            :缩放后的新高度
	 * @param filter
	 *            :是否抗锯齿（未使用）
	 * @param isRecycle
	 *            :是否回收原图（未使用）
	 * @return
	 */
	public static Bitmap zoomImg(Bitmap src, int width, int height, boolean filter, boolean isRecycle) {

		if (src == null)
			return null;

		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();

		//先按最小边进行缩放(按长边缩放会导致图片不够清晰)
		float scale = srcWidth < srcHeight ? width / (float) srcWidth : height / (float) srcHeight;

		// The output is always a square whose side is width for portrait sources and height
		// otherwise: a 400x300 source with a 100x100 target gets scale 100/300 and x = 50, and its
		// 300x300 center crop becomes about 100x100.
		int x = 0, y = 0;
		if (srcWidth < srcHeight) {
			//按以最小边等比例缩放后截取图片中间正方形部分
			y = (srcHeight - srcWidth) / 2;
			srcHeight = srcWidth;
		} else {
			//按以最小边等比例缩放后截取图片中间正方形部分
			x = (srcWidth - srcHeight) / 2;
			srcWidth = srcHeight;
		}

		// 新建一个Matrix传入缩放值，进行缩放
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);

		// 生成中间正方形部分缩放后的缩略图
		return Bitmap.createBitmap(src, x, y, srcWidth, srcHeight, matrix, true);

	}

	/**
	 * Rounds the initial estimate up to a power of two when it is at most 8, so 5 becomes 8, and
	 * above 8 up to a multiple of 8, so 35 becomes 40.
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);

		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}

		return roundedSize;
	}

	private static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;

		// Example: 4000x3000 with maxNumOfPixels 10000 gives ceil(sqrt(1200)) = 35. -1 disables
		// either bound.
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		// minSideLength is applied to both dimensions.
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

		// If the side limit would downsample less than the pixel budget requires, the budget value
		// is returned.
		if (upperBound < lowerBound) {
			return lowerBound;
		}

		// With both limits at -1 no sampling is done; with only a pixel budget the result is
		// lowerBound, otherwise the side-based upperBound.
		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}

	public static Bitmap makeBitmap(int minSideLength, int maxNumOfPixels, String path) {
		Bitmap bitmap = null;

		Matrix matrix = new Matrix();
		// Paths not starting with / are fetched as URLs; a null path continues to decodeFile.
		if (path != null && !path.startsWith("/")) {
			return makeNetBitmap(minSideLength, maxNumOfPixels, path);
		}

		try {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first pass fills only outWidth and outHeight, so the sample size is chosen
				// before any pixels are allocated; -1 dimensions mean the file could not be
				// decoded.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
					return null;
				}
				options.inSampleSize = computeSampleSize(options, minSideLength, maxNumOfPixels);
				options.inJustDecodeBounds = false;

				options.inDither = false;
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				bitmap = BitmapFactory.decodeFile(path, options);

				ExifInterface exif = null;
				int degree = 0;
				try {
					exif = new ExifInterface(path);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (exif != null) {
					// 读取图片中相机方向信息
					int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
					switch (ori) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						degree = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						degree = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						degree = 270;
						break;
					}
				}
				// Only EXIF rotations of 90, 180 and 270 set a degree; mirrored and other
				// orientations leave the image unrotated.
				if (degree != 0) {
					// 旋转图片
					matrix.postRotate(degree);
				}
				if (options.outWidth > 0 && options.outHeight > 0)
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, options.outWidth, options.outHeight, matrix, true);
				else
					return null;
			} catch (OutOfMemoryError ex) {
				Log.e(TAG, "Got oom exception ", ex);
				return null;
			}
		} catch (Throwable t) {
			throw t;
		}

		return bitmap;
	}

	/**
	 * Opens the URL twice: the first stream is decoded for bounds only, the second with the
	 * computed inSampleSize in RGB_565; an exception is logged, and the result stays null unless
	 * the second decode already finished.
	 */
	public static Bitmap makeNetBitmap(int minSideLength, int maxNumOfPixels, String path) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inDither = true;
			options.inPreferredConfig = Bitmap.Config.RGB_565;

			URL url = new URL(path);
			InputStream is = url.openStream();

			BitmapFactory.decodeStream(is, null, options);

			is.close();

			options.inSampleSize = computeSampleSize(options, minSideLength, maxNumOfPixels);
			options.inJustDecodeBounds = false;
			is = url.openStream();

			bitmap = BitmapFactory.decodeStream(is, null, options);
			is.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * Returns the installed versionName, or unknown if the package lookup fails.
	 */
	public static String getPackageVersion(Context context) {

		String version = "unknown";
		try {

			PackageInfo packageInfo = null;
			PackageManager packageManager = context.getPackageManager();
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "getPackageVersion Error", e);
		}
		return version;
	}

	/**
	 * Synchronized on the class, so calls run one at a time. Either input null gives null;
	 * otherwise the result has bg's size in ARGB_8888 with fg centered, so a 50x30 fg on a 200x200
	 * bg is drawn at (75, 85).
	 */
	public synchronized static Bitmap composeBitmap(Bitmap bg, Bitmap fg, boolean recycle) {
		if (bg == null) {
			return null;
		}

		if (fg == null) {
			return null;
		}

		Bitmap tmp = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(tmp);
		canvas.drawBitmap(bg, 0, 0, null);

		// 默认在中间
		canvas.drawBitmap(fg, (bg.getWidth() - fg.getWidth()) / 2, (bg.getHeight() - fg.getHeight()) / 2, null);
		canvas.save();
		canvas.restore();

		// With recycle, bg is recycled after composing (fg never is); callers must not use it again.
		if (recycle && bg != null && !bg.isRecycled() && bg != tmp) {
			bg.recycle();
		}

		return tmp;
	}

	public static Bitmap getFullSizeImageByPath(String filePath) {
		// Decodes at full resolution with no sampling or EXIF rotation, unlike makeBitmap.
		return BitmapFactory.decodeFile(filePath);
	}
}
