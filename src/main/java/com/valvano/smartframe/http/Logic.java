/*
 * Keeps one shared instance that pairs an ApiClient with the first Context given, and exposes the
 * server's frame bind and unbind calls. Each call builds a form parameter map, posts it to a fixed
 * URL with ApiClient.doPost and returns the raw response text. That text is "server_err" when the
 * request fails.
 */
package com.valvano.smartframe.http;

import android.content.Context;
import android.util.Log;

import com.blankj.utilcode.util.DeviceUtils;
import com.valvano.smartframe.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class Logic {

    private static final String TAG = "Logic";
    private static Logic mInstance = null;
    private ApiClient client;
    private Context con;
    private ObjectMapper objectMapper;


    private Logic(Context con) {
        super();
        this.con = con;
        this.client = new ApiClient();
        Logic.mInstance = this;
        objectMapper = new ObjectMapper();
    }

    /**
     * The constructor stores itself in mInstance, so the first call creates the instance and later
     * calls return it, ignoring their con argument.
     */
    public static Logic getInstance(Context con) {
        if (Logic.mInstance == null) {
            new Logic(con);
        }
        return Logic.mInstance;
    }

    public Context getContext() {
        return this.con;
    }

    public static final String SERVER_ERR = "server_err";
    public static Object bitLock = new Object();
    public static Object insLock = new Object();

    /**
     * Posts frameID and pwd together with this device's Android ID, and Utils.DEVICE_NAME as
     * username. Returns the server text, or "server_err" from doPost on failure.
     */
    public String bindFrame(String frameID, String userName, String pwd) {
        String result = "";
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("frameID", frameID);
        paramMap.put("pwd", pwd);
        paramMap.put("device_id", DeviceUtils.getAndroidID());
        paramMap.put("username", Utils.DEVICE_NAME);
        try {
            String url = "http://s.frame-cloud.example/index.php?g=home&m=Bll&a=bindFrame";
            result = client.doPost(url, paramMap);
            Log.e(TAG, "~~~~result=" + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Identifies the device to the server by its Android ID, sent under the key UserId.
     */
    public String unBindFrame(String frameID) {
        String result = "";
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("frameID", frameID);
        paramMap.put("UserId", DeviceUtils.getAndroidID());
        try {
            String url = "http://s.frame-cloud.example/index.php?g=home&m=Bll&a=unBind";
            result = client.doPost(url, paramMap);
            Log.e(TAG, "~~~~result=" + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private int DownLoadSize = 5;
    public final static List<String> downloadMaps = new ArrayList<String>();
    private static Object downloadLock = new Object();


}
