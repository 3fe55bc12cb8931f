/*
 * Holds what every message sent to the device has in common: protocol keyword constants, a
 * process-wide sequence id, a set of state flag bits and stream helpers. Each subclass writes its
 * own header text in writeToStream and adds itself to the request queue. When an answer arrives,
 * onReply drains its body and sets GOT_REPLY. onAdded and onRemoved keep IN_OUTQUQUE in step with
 * the outgoing queue. castActionMsg and castDataMsg return null here and the object itself in the
 * matching subclass.
 */
package com.valvano.smartframe.innernet.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

/**
 * Base class of actions sent to device.
 *
 */
public abstract class BaseMsg {
    public final static String TYPE = "Type";
    public final static String TYPE_MUSIC = "Music";
    public final static String TYPE_VIDEO = "Video";
    public final static String TYPE_PHOTO = "Photo";
    public final static String TYPE_DOCUMENT = "DOCUMENT";
    public final static String TYPE_APK = "APK";
    public final static String TYPE_OTHER = "Other";
    public final static String TYPE_APPS = "Apps";
    public final static String TYPE_CUSTOM = "CUSTOM";

    public final static String ACTION_CUSTOM_OPEN_WIFI = "OpenWifi";
    public final static String ACTION_CUSTOM_ACTIVITY = "ShowActivity";


    public final static String EXTRA_VOLUME_INFO = "VolumeInfo";
    public final static String EXTRA_PLAYING_INFO = "PlayingInfo";
    public final static String EXTRA_FULL_SCREEN = "FullScreen";
    public final static String EXTRA_BEST_FIT = "BestFit";
    public final static String EXTRA_NO_SPACE = "no_space";
    public final static String EXTRA_SLIDESHOW = "Mode:Slideshow";
    public final static String EXTRA_ACTION = "ExtraAction";


    public final static String EXTRA_PLAY_POSITION = "Position";
    public final static String EXTRA_PLAY_DURATION = "Duration";
    public final static String EXTRA_PLAY_PLAYING = "Playing";

    /** 上传 **/
    public final static String ACTION_UPLOAD = "Upload";

    /** 打开文件 **/
    public final static String ACTION_OPEN_FILE = "OpenFile";

    /** 播放网络流 **/
    public final static String ACTION_PLAY_URL = "PlayURL";

    /** 打开WEB页 **/
    public final static String ACTION_OPEN_WEB_PAGE = "OpenWebPage";

    /** LastReply 传给设备最后一次通信标记**/
    public final static String ACTION_LASTREPLY = "LastReply";

    /** 获取当前播放信息 **/
    public final static String ACTION_GET_PLAYING_INFO = "GetPlayingInfo";

    /** 获取音量信息 **/
    public final static String ACTION_GET_VOLUME = "GetVolume";

    /** 调节音量 **/
    public final static String ACTION_SET_VOLUME = "SetVolume";

    /** 相册控制. UpdateMatrix.*/
    public final static String ACTION_PHOTO_MATRIX = "UpdateMatrix";

    public final static String ACTION_SHOWCACHE = "ShowCache";

    /** 视频拉伸模式. **/
    public final static String ACTION_VIDEO_SCALE_MODE = "ScaleMode";

    /** 跳转. **/
    public final static String ACTION_SEEK = "Seek";

    /** 暂停. **/
    public final static String ACTION_PAUSE = "Pause";

    /** 播放. **/
    public final static String ACTION_PLAY = "Play";

    /** 退出. **/
    public final static String ACTION_STOP = "Stop";

    /** 手动退出. **/
    public final static String ACTION_MANUL_EXIT = "ManulExit";

    /** 获取 APPS. **/
    public final static String ACTION_GET_APP_INFOS = "GetAppInfos";

    /** 服务状态. **/
    public final static String ACTION_SERV_STATE = "ServState";

    /** 打开Miracast. **/
    public final static String OPEN_MIRACAST = "openMiracast";

    /** 设置语言. **/
    public final static String ACTION_SET_LANAGUE = "Lanague";

    /** 设置时间. */
    public final static String ACTION_SET_TIME = "SetTime";

    /** 设置时区. */
    public final static String ACTION_SET_TIME_ZONE = "SetTimeZone";

    /* 添加应用:START */
    public final static String SEND = "Send";
    public final static String SEND_APP_ADD = "AppAdd";
    public final static String SEND_APP_REMOVE = "AppRemove";
    public final static String SEND_APP_REMOVEALL = "AppRemoveAll";
    public final static String SEND_APP_UPDATE = "AppUpdate";
    /* 添加应用:END */

    /* 事件:START */
    /** 事件. **/
    public final static String EVENT = "Event";
    public final static String EVENT_PLAY_PLAYING = "PlayPlaying";
    public final static String EVENT_PLAY_COMPLETION = "PlayCompletion";
    public final static String EVENT_PLAY_ERROR = "PlayError";
    public final static String EVENT_PLAY_STOP = "PlayStop";
    public final static String EVENT_PLAY_PAUSE = "PlayPause";
    public final static String EVENT_FILE_RECVIVED_CAN_OPEN = "FileRecvedCanOpen";
    public final static String EVENT_FILE_RECVIVED_CAN_NOT_OPEN = "FileRecvedCanNotOpen";
    public final static String EVENT_SERV_STATE = "ServState";
    /* 事件:END */

    public final static String DATA = "Data";

    /** Data was added to queue. */
    public final static int IN_OUTQUQUE = 0x01;
    /** Reply of data received. */
    public final static int GOT_REPLY = 0x02;
    /** Need report back status of data sent to device. */
    public final static int STATUS_REPORT = 0x04;

    /**
     * Guards sSeqId so that ids handed to different threads never repeat.
     */
    private static final Object sIdLock = new Object();
    private static int sSeqId;

    /**
     * Pre-increments, so the first id is 1. After Integer.MAX_VALUE the int wraps to negative
     * values.
     */
    static int createId() {
        synchronized (sIdLock) {
            return ++sSeqId;
        }
    }

    int     mFlags;
    /**
     * Set once at construction, so each message has a fresh id even before it is queued.
     */
    int     mSeqId = createId();

    public final int getSeqId() {
        return mSeqId;
    }

    /**
     * True only when the STATUS_REPORT bit is set; for example, mFlags 0x05 (IN_OUTQUQUE and
     * STATUS_REPORT) gives true.
     */
    public final boolean needStatusCallback() {
        return (mFlags & STATUS_REPORT) != 0;
    }

    /**
     * Writes len bytes by resending the start of buffer in pieces of at most buffer.length. For
     * example, len 10000 with a 4096-byte buffer writes 4096, 4096 and 1808 bytes, all taken from
     * whatever the buffer already holds. Zero or negative len writes nothing.
     */
    final void writeData(OutputStream os, byte[] buffer, int len) throws IOException {
        int buflen = buffer.length;
        int writeLen;

        while (len > 0) {
            writeLen = (len > buflen) ? buflen : len;
            os.write(buffer, 0, writeLen);
            len -= writeLen;
        }

    }

    /**
     * Reads and discards len bytes in buffer-sized pieces, stopping early if the stream ends.
     * Afterwards the buffer holds only the last piece read.
     */
    final void readData(InputStream is, int len, byte[] buffer) throws IOException {
        int lenRead;

        int buflen = buffer.length;
        while (len > 0) {
            lenRead = is.read(
                    buffer, 0, (len > buflen ? buflen : len));
            if (lenRead == -1) {
                break;
            }
            len -= lenRead;
        }
    }

    /**
     * Sets and clears only the IN_OUTQUQUE bit, leaving GOT_REPLY and STATUS_REPORT as they are.
     */
    void onAdded() {
        mFlags |= IN_OUTQUQUE;
    }

    void onRemoved() {
        mFlags &= ~IN_OUTQUQUE;
    }

    /**
     * Returns null unless a subclass names a file.
     */
    public String getFileName() {
        return null;
    }

    /**
     * @param reqQue mark the current request message.
     */
    abstract boolean writeToStream(OutputStream os,
            final StringBuffer content, byte[] buffer, LinkedList<BaseMsg> reqQue) throws IOException;

    /**
     * Consumes the reply body, req.contentLength bytes, so the stream is left at the start of the
     * next reply. A length of zero or less reads nothing.
     */
    public void onReply(AShareRequest req, InputStream is, byte[] buffer) throws IOException {
        readData(is, req.contentLength, buffer);
        mFlags |= GOT_REPLY;
    }

    /**
     * Lets callers pick the subtype without instanceof. It is non-null only in ActionMsg and its
     * subclasses.
     */
    ActionMsg castActionMsg() {
        return null;
    }

    /**
     * Non-null only in FileDataMsg.
     */
    FileDataMsg castDataMsg() {
        return null;
    }

}
