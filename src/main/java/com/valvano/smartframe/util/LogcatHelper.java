/*
 * A lazily created single instance starts at most one daemon thread. That thread runs logcat for
 * the current process id and appends its output to logcat.txt in the app's files folder until the
 * stream ends or an IOException stops it.
 */
package com.valvano.smartframe.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies this process's logcat output into a file under the app's files folder (debug builds).
 */
public class LogcatHelper {
    private static final String TAG = "LogcatHelper";
    private static LogcatHelper sInstance;
    /**
     * Fixed by the context passed to the first getInstance; contexts passed to later calls are
     * ignored.
     */
    private final File mLogFile;
    private Thread mDumper;

    private LogcatHelper(Context context) {
        mLogFile = new File(context.getFilesDir(), "logcat.txt");
    }

    public static synchronized LogcatHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LogcatHelper(context);
        }
        return sInstance;
    }

    public synchronized void start() {
        // A second start does nothing, even after the thread has ended, since mDumper is never
        // cleared.
        if (mDumper != null) {
            return;
        }
        mDumper = new Thread(new Runnable() {
            @Override
            public void run() {
                String cmd = "logcat -v time --pid=" + android.os.Process.myPid();
                try (InputStream in = Runtime.getRuntime().exec(cmd).getInputStream();
                     OutputStream out = new FileOutputStream(mLogFile, true)) {
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "logcat dump failed", e);
                }
            }
        }, TAG);
        // Daemon, so this thread alone does not keep the process's JVM from exiting.
        mDumper.setDaemon(true);
        mDumper.start();
    }
}
