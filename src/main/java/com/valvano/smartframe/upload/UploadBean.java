/*
 * Serializable holder for one file to send and its metadata: target frame ids, file path,
 * description, sender id and name, two timestamps and two translate scale values. It has a
 * no-argument constructor and an all-fields constructor whose parameters follow the field order,
 * plus a getter and setter for each field, and toString lists every field for logging.
 */
package com.valvano.smartframe.upload;

import java.io.Serializable;

/**
 * One file to send: frameID holds the target frame ids joined by ",".
 */
public class UploadBean implements Serializable {

    /**
     * Several frames in one string, e.g. "f1,f2" for two frames; a single id has no comma.
     */
    private String frameID;
    private String uploadFile;
    private String desc;
    private String userId;
    private String userName;
    private long uploadTime;
    /**
     * Stored as given; nothing here checks their range.
     */
    private float translateScaleX;
    private float translateScaleY;
    private long createTime;

    /**
     * Leaves the strings null and the numbers 0 until the setters are called.
     */
    public UploadBean() {
    }

    /**
     * Argument order matters: uploadTime and createTime are both longs and the two scales are both
     * floats, so swapping either pair still compiles.
     */
    public UploadBean(String frameID, String uploadFile, String desc, String userId,
            String userName, long uploadTime, float translateScaleX, float translateScaleY,
            long createTime) {
        this.frameID = frameID;
        this.uploadFile = uploadFile;
        this.desc = desc;
        this.userId = userId;
        this.userName = userName;
        this.uploadTime = uploadTime;
        this.translateScaleX = translateScaleX;
        this.translateScaleY = translateScaleY;
        this.createTime = createTime;
    }

    public String getFrameID() {
        return frameID;
    }

    public void setFrameID(String frameID) {
        this.frameID = frameID;
    }

    public String getUploadFile() {
        return uploadFile;
    }

    public void setUploadFile(String uploadFile) {
        this.uploadFile = uploadFile;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(long uploadTime) {
        this.uploadTime = uploadTime;
    }

    public float getTranslateScaleX() {
        return translateScaleX;
    }

    public void setTranslateScaleX(float translateScaleX) {
        this.translateScaleX = translateScaleX;
    }

    public float getTranslateScaleY() {
        return translateScaleY;
    }

    public void setTranslateScaleY(float translateScaleY) {
        this.translateScaleY = translateScaleY;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    @Override
    public String toString() {
        // Strings are wrapped in single quotes and numbers printed bare; a null string field shows
        // as 'null'.
        return "UploadBean{frameID='" + frameID + "', uploadFile='" + uploadFile + "', desc='" + desc
                + "', userId='" + userId + "', userName='" + userName + "', uploadTime=" + uploadTime
                + ", translateScaleX=" + translateScaleX + ", translateScaleY=" + translateScaleY
                + ", createTime=" + createTime + "}";
    }
}
