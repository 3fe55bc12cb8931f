/*
 * Describes one client request of kind ACTION and turns it into UTF-8 text: a "REQ:ACTION" line,
 * one "Key:Value" line per set field, and an empty line that ends the message. Callers fill the
 * fields through a constructor or directly, then call writeToStream. That method reuses the
 * caller's StringBuffer as scratch space, puts the message on the shared request queue and writes
 * the bytes. castActionMsg lets code holding a BaseMsg reach these fields without a cast.
 */
package com.valvano.smartframe.innernet.client;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

/**
* The ashared request sent to server.
*/
class ActionMsg extends BaseMsg {
    public String   mFileName;
    public String   mType;
    public String   mAction;
    public String   mValue;
    public String   mExtra;
    public long     mFileLen;

    public String   mHost;
    public String   mDesc;
    public String   mUserId;
    public String   mUserName;
    public long     mUploadTime;

    /**
     * Both scales default to 0.0f, and writeToStream sends any value of zero or more, so they are
     * left out only when set negative.
     */
    public float mTranslateScaleX;
    public float mTranslateScaleY;

    public long mCreateTime;

    /**
     * Leaves every field null or zero, so no optional line is written until a field is set;
     * subclasses use it and assign only what they need.
     */
    public ActionMsg() {
    }

    public ActionMsg(String fileName, String type, String action, String value,
            String extra, long fileLen, String host) {
        mFileName = fileName;
        mType = type;
        mAction = action;
        mValue = value;
        mExtra = extra;
        mFileLen = fileLen;
        mHost = host;
    }

    public ActionMsg(String fileName, String type, String action, String value,
            String extra, long fileLen, String host,
            String desc, String userId, String userName, long uploadTime) {

        mFileName = fileName;
        mType = type;
        mAction = action;
        mValue = value;
        mExtra = extra;
        mFileLen = fileLen;
        mHost = host;

        mDesc = desc;
        mUserId = userId;
        mUserName = userName;
        mUploadTime = uploadTime;
    }

    /**
     * Returns false when mFileName is null, since a non-null argument never equals null.
     */
    final boolean isSameFile(String fileName) {
        return fileName.equals(mFileName);
    }

    @Override
    public String getFileName() {
        return mFileName;
    }

    @Override
    public boolean writeToStream(OutputStream os, final StringBuffer content, byte[] buffer,
            LinkedList<BaseMsg> reqQue) throws IOException {

        // Clears text left in the shared buffer by an earlier message.
        content.setLength(0);
        content.append("REQ:ACTION").append('\n');

        if (mType != null) {
            content.append(TYPE).append(":");
            content.append(mType);
            content.append('\n');
        }

        // SeqId is written on every message, unlike the optional fields around it.
        content.append("SeqId").append(":");
        content.append(mSeqId);
        content.append('\n');

        if (mFileName != null) {
            content.append("FileName:");
            content.append(mFileName);
            content.append('\n');
        }

        if (mHost != null) {
            content.append("Host:");
            content.append(mHost);
            content.append('\n');
        }

        // Zero or negative lengths are left out, so a length of 0 is never sent.
        if (mFileLen > 0) {
            content.append("FileLen:");
            content.append(mFileLen);
            content.append('\n');
        }


        if (mAction != null) {
            content.append("Action:");
            content.append(mAction);
            content.append('\n');
        }

        if (mValue != null) {
            content.append("Value:");
            content.append(mValue);
            content.append('\n');
        }

        if (mExtra != null) {
            content.append("Extra");
            content.append(":");
            content.append(mExtra);
            content.append('\n');
        }

        if (mDesc != null) {
            content.append("Desc");
            content.append(":");
            content.append(mDesc);
            content.append('\n');
        }

        if (mUserId != null) {
            content.append("UserId");
            content.append(":");
            content.append(mUserId);
            content.append('\n');
        }

        if (mUserName != null) {
            content.append("UserName");
            content.append(":");
            content.append(mUserName);
            content.append('\n');
        }

        // Zero means unset for both timestamps; for example, mUploadTime 0 writes no UploadTime
        // line.
        if (mUploadTime != 0) {
            content.append("UploadTime:");
            content.append(mUploadTime);
            content.append('\n');
        }

        if (mTranslateScaleX >= 0.0f) {
            content.append("translateScaleX:");
            content.append(mTranslateScaleX);
            content.append('\n');
        }

        if (mTranslateScaleY >= 0.0f) {
            content.append("translateScaleY:");
            content.append(mTranslateScaleY);
            content.append('\n');
        }

        if (mCreateTime != 0) {
            content.append("create_time:");
            content.append(mCreateTime);
            content.append('\n');
        }

        // The empty line ends the header. For example, with only type "Music" set and seq id 5,
        // the text is
        // "REQ:ACTION\nType:Music\nSeqId:5\ntranslateScaleX:0.0\ntranslateScaleY:0.0\n\n".
        content.append('\n');
        String output = content.toString();
        // The message is queued under the queue's lock before its bytes are written, so it is
        // already in reqQue when the server can first answer it.
        synchronized (reqQue) {
            reqQue.add(this);
        }
        os.write(output.getBytes("UTF-8"));

        // Always true, because the whole request goes out in one call.
        return true;
    }

    @Override
    public String toString() {
        return "ActionMsg{" +
                "mFileName='" + mFileName + '\'' +
                ", mType='" + mType + '\'' +
                ", mAction='" + mAction + '\'' +
                ", mValue='" + mValue + '\'' +
                ", mExtra='" + mExtra + '\'' +
                ", mFileLen=" + mFileLen +
                ", mHost='" + mHost + '\'' +
                ", mDesc='" + mDesc + '\'' +
                ", mUserId='" + mUserId + '\'' +
                ", mUserName='" + mUserName + '\'' +
                ", mUploadTime=" + mUploadTime +
                ", mTranslateScaleX=" + mTranslateScaleX +
                ", mTranslateScaleY=" + mTranslateScaleY +
                '}';
    }

    @Override
    ActionMsg castActionMsg() {
        return this;
    }
}
