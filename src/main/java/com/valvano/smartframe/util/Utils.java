/*
 * Static helpers and shared state for the app: storage paths and the device name built when the
 * class loads, a network check, JSON building, file-name parsing, download-state queries, cached
 * preferences access and property-file reading. init must run before showToast, which does nothing
 * until a context is set. The ObjectMapper, the Toast and the SharedPreferences are each created
 * on first use and then reused, so later calls share one instance.
 */
package com.valvano.smartframe.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.blankj.utilcode.util.DeviceUtils;
import com.valvano.smartframe.fliescan.FileInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

public class Utils {
    public final static boolean DEBUG = true;

    private static final String TAG = "Utils";
    /**
     * Set only by init; showToast reads it and returns early while it is null.
     */
    public static Context sContext;
    public static final String CUSTOMER = "FRAMECO";
    public static final String APP_NAME = "SmartFrame";
    /**
     * Built once when the class loads from the external storage root; APK_DIR and IMG_DIR add a
     * subfolder, giving root/SmartFrame/apk and root/SmartFrame/imgs.
     */
    public static String EXTERNAL_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + APP_NAME;
    public static String APK_DIR = EXTERNAL_DIR + File.separator + "apk";
    public static String IMG_DIR = EXTERNAL_DIR + File.separator + "imgs";
    public static final String BASE_URL = "http://s.frame-server.example";
    /**
     * Built once when the class loads; only the manufacturer part is upper-cased.
     */
    public static final String DEVICE_NAME =
            DeviceUtils.getManufacturer().toUpperCase() + " - " + DeviceUtils.getModel();
    //jackson 对象
    public static ObjectMapper objectMapper;
    /**
     * A single Toast is reused, so a new message replaces the text of the shown one instead of
     * queuing another.
     */
    public static Toast mToast;

    public static void init(Context context) {
        sContext = context;
    }

    /**
     * True only when the context is non-null, there is an active network and it reports itself
     * available; every other case returns false.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * final fixes only the reference; the list itself is shared and can be changed by any caller.
     */
    public static final List<FileInfo> IMG_INFOS = new ArrayList<FileInfo>();

    /**
     * Consecutive list-type codes from 0 (LIST_ALL) to 7 (LIST_AIR).
     */
    public static final int LIST_ALL = 0;
    public static final int LIST_IMAGE = LIST_ALL + 1;
    public static final int LIST_VIDEO = LIST_IMAGE + 1;
    public static final int LIST_AUDIO = LIST_VIDEO + 1;
    public static final int LIST_APK = LIST_AUDIO + 1;
    public static final int LIST_DOCUMENT = LIST_APK + 1;
    public static final int LIST_APP = LIST_DOCUMENT + 1;
    public static final int LIST_AIR = LIST_APP + 1;

    public static final String KEY_PROMTION_DATA = "key_promition_data";


    /**
     * Gives 1003, 1004, 1005 and 1006, then STOP is ERR + 2, so it is 1008 and 1007 is skipped.
     */
    public static final int DOWNLOAD_START = 1003;
    public static final int DOWNLOAD_ING = DOWNLOAD_START + 1;
    public static final int DOWNLOAD_COMPLETE = DOWNLOAD_ING + 1;
    public static final int DOWNLOAD_ERR = DOWNLOAD_COMPLETE + 1;
    public static final int DOWNLOAD_STOP = DOWNLOAD_ERR + 2;

    /**
     * -1 matches no state constant, so isDowning, isEnd and isStop all return false until it
     * changes.
     */
    private static int sDownloadState = -1;

    public static void showToast(String text) {
        if (sContext == null) {
            return;
        }
        if (mToast == null) {
            mToast = Toast.makeText(sContext, null, Toast.LENGTH_SHORT);
        }
        mToast.setText(text);
        mToast.show();
    }

    /**
     * Each value is turned into text with String.valueOf, so {"n": 1} becomes {"n":"1"} and a null
     * value becomes the string "null"; a null or empty map gives "{}".
     */
    public static String createJsonObj(Map<String, Object> dataMap) {
        if (null == dataMap || dataMap.size() == 0) {
            return "{}";
        }
        if (objectMapper == null) {
            objectMapper = new ObjectMapper();
        }
        ObjectNode objectNode = objectMapper.createObjectNode();

        for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
            objectNode.put(entry.getKey(), String.valueOf(entry.getValue()));
        }

        return objectNode.toString();
    }

    /**
     * Takes the text after the last dot, lower-cased: "photo.JPG" gives "jpg". With no dot, or a
     * dot only at index 0 as in ".hidden", it returns "*".
     */
    public static String getPostfix(String url) {
        int index = url.lastIndexOf(".");
        if (index > 0) {
            return url.substring(index + 1, url.length()).toLowerCase(Locale.ENGLISH);
        } else {
            return "*";
        }
    }

    /**
     * Keeps everything before the last dot, directory included: "a/photo.jpg" gives "a/photo";
     * returns "*" in the same cases as getPostfix.
     */
    public static String getMainName(String url) {
        int index = url.lastIndexOf(".");
        if (index > 0) {
            return url.substring(0, index);
        } else {
            return "*";
        }
    }

    /**
     * With no slash, lastIndexOf gives -1, so the whole string is returned; a path ending in "/"
     * gives "".
     */
    public static String getFileNameBypath(String path) {
        int index = path.lastIndexOf("/");
        return path.substring(index + 1);
    }

    public static boolean isDowning() {
        return sDownloadState == DOWNLOAD_ING;
    }

    public static boolean isEnd() {
        return sDownloadState == DOWNLOAD_COMPLETE;
    }

    public static boolean isStop() {
        return sDownloadState == DOWNLOAD_STOP;
    }

    private static boolean isChecking;

    public static boolean isChecking() {
        return isChecking;
    }

    /**
     * Loaded from the first context passed to any get or save method and then reused by all of
     * them.
     */
    private static SharedPreferences sp_config;

    public static final String SP_CONFIG = "sp_config";

    public static boolean getBooleanSp(Context context, String key, boolean defValue) {
        if (null == sp_config) {
            sp_config = context.getSharedPreferences(SP_CONFIG, Context.MODE_PRIVATE);
        }
        return sp_config.getBoolean(key, defValue);
    }

    public static void saveBooleanSp(Context context, String key, boolean value) {
        if (null == sp_config) {
            sp_config = context.getSharedPreferences(SP_CONFIG, Context.MODE_PRIVATE);
        }
        // commit writes to disk synchronously and blocks the calling thread until the write
        // finishes.
        sp_config.edit().putBoolean(key, value).commit();
    }

    public static String getStringSp(Context context, String key) {
        if (null == sp_config) {
            sp_config = context.getSharedPreferences(SP_CONFIG, Context.MODE_PRIVATE);
        }
        // A missing key yields "" here and 0 from the int and long getters.
        return sp_config.getString(key, "");
    }

    public static void saveStringSp(Context context, String key, String value) {
        if (null == sp_config) {
            sp_config = context.getSharedPreferences(SP_CONFIG, Context.MODE_PRIVATE);
        }
        sp_config.edit().putString(key, value).commit();
    }

    public static int getIntSp(Context context, String key) {
        if (null == sp_config) {
            sp_config = context.getSharedPreferences(SP_CONFIG, Context.MODE_PRIVATE);
        }
        return sp_config.getInt(key, 0);
    }

    public static void saveIntSp(Context context, String key, int value) {
        if (null == sp_config) {
            sp_config = context.getSharedPreferences(SP_CONFIG, Context.MODE_PRIVATE);
        }
        sp_config.edit().putInt(key, value).commit();
    }

    public static long getLongSp(Context context, String key) {
        if (null == sp_config) {
            sp_config = context.getSharedPreferences(SP_CONFIG, Context.MODE_PRIVATE);
        }
        return sp_config.getLong(key, 0L);
    }

    public static void saveLongSp(Context context, String key, long value) {
        if (null == sp_config) {
            sp_config = context.getSharedPreferences(SP_CONFIG, Context.MODE_PRIVATE);
        }
        sp_config.edit().putLong(key, value).commit();
    }

    /**
     * The context is not used; the folder is created when missing and the path is returned with a
     * trailing slash.
     */
    public static String getTempDir(Context context) {
        String tempDir = Environment.getExternalStorageDirectory().toString() + "/Icozy/.temp/";
        File dirFile = new File(tempDir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        return tempDir;
    }

    /**
     * Returns the Settings.Secure ANDROID_ID string for this device.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns "" when the file is missing or loading fails; a key absent from a loaded file gives
     * null from getProperty.
     */
    public static String readProperty(String filePath, String key) {
        Log.e(TAG, "~~~~~~~~~~~~filePath=" + filePath + ",exsit="
                + new File(filePath).exists() + ",key=" + key);
        Properties kv = new Properties();
        try {
            if (!new File(filePath).exists()) {
                return "";
            }
            // try-with-resources closes the stream even when load throws.
            try (InputStream is = new BufferedInputStream(new FileInputStream(filePath))) {
                kv.load(is);
            }
            return kv.getProperty(key);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return "";

    }

    /**
     * A non-null bundle means the activity is being recreated from saved state, and only then is
     * it finished.
     */
    public static void destroyActivity(Bundle savedInstanceState, Activity activity){
        if (null != savedInstanceState){
            activity.finish();
        }
    }
}
