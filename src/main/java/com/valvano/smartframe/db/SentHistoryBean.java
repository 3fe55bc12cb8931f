package com.valvano.smartframe.db;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * One send, as a row of table SentHistory: frameList and imgPath hold JSON arrays of the frame
 * ids and of the sent files' paths.
 */
@Entity(tableName = "SentHistory")
public class SentHistoryBean {

    /**
     * Leave id at 0 on insert and Room assigns the next row id.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;
    private String desc;
    private long time;
    /**
     * JSON array text, for example ["f1","f2"].
     */
    private String frameList;
    /**
     * JSON array of file paths in the same form as frameList.
     */
    private String imgPath;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getFrameList() {
        return frameList;
    }

    public void setFrameList(String frameList) {
        this.frameList = frameList;
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }
}
