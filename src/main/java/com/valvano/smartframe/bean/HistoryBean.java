/*
 * Holds one history entry: a list of frame identifiers, a list of picture paths, a text mark and a
 * long date. It also carries an expand flag that starts false and is flipped by setExpand.
 */
package com.valvano.smartframe.bean;

import java.util.List;

public class HistoryBean {
    private String mark;
    private long date;
    private List<String> mPicList;
    private List<String> mFrameList;
    private boolean isExpand = false;

    /**
     * The first argument is the frame list and the second the picture list; both lists are stored
     * as given.
     */
    public HistoryBean(List<String> frameList,List<String> data, String mark, long date) {
        this.mFrameList = frameList;
        this.mPicList = data;
        this.mark = mark;
        this.date = date;
    }

    public List<String> getPicList() {
        return mPicList;
    }

    public void setPicList(List<String> mPicList) {
        this.mPicList = mPicList;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public List<String> getFrameList() {
        return mFrameList;
    }

    public void setFrameList(List<String> mFrameList) {
        this.mFrameList = mFrameList;
    }

    /**
     * Takes no argument and toggles the flag: calling it twice restores the original state.
     */
    public void setExpand(){
        this.isExpand = !this.isExpand;
    }

    public boolean isExpand() {
        return isExpand;
    }
}
