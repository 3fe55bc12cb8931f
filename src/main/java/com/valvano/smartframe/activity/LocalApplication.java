/*
 * Application subclass that enables multidex, starts xUtils, and builds one shared Jackson
 * ObjectMapper that ignores unknown JSON properties; debug builds also start logcat capture.
 */
package com.valvano.smartframe.activity;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.blankj.utilcode.util.AppUtils;
import com.valvano.smartframe.util.LogcatHelper;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.xutils.x;

public class LocalApplication extends Application {

    private static ObjectMapper objectMapper;
    private Boolean isDebug;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing here, before onCreate, makes classes from the secondary dex files loadable
        // from the start.
        MultiDex.install(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        x.Ext.init(this);


        objectMapper = new ObjectMapper();
        // JSON fields with no matching bean property are skipped instead of failing
        // deserialization.
        objectMapper.getDeserializationConfig().set(
                DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
                false);

        if (isDebug()) {
            LogcatHelper.getInstance(LocalApplication.this).start();
        }
    }

    public static ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    private boolean isDebug() {
        // A null Boolean means not yet checked; the debug flag is looked up once and then reused.
        if (isDebug == null) {
            isDebug = AppUtils.isAppDebug();
        }
        return isDebug;
    }
}
