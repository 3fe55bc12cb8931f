/*
 * Serializable message with public fields: an int code, a position and a list of LocalMedia. Each
 * constructor sets only the fields it takes, so what and position default to 0.
 */
package com.valvano.smartframe.bean.editVideo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EventEntity implements Serializable {
    public EventEntity() {
    }
    public EventEntity(int what) {
        this.what = what;
    }
    public EventEntity(int what,int position) {
        this.what = what;
        this.position = position;
    }
    /**
     * The given list replaces the default empty one, so passing null leaves medias null.
     */
    public EventEntity(int what,List<LocalMedia> medias) {
        this.what = what;
        this.medias=medias;
    }
    public EventEntity(int what,List<LocalMedia> medias,int position) {
        this.what = what;
        this.position = position;
        this.medias=medias;
    }
    public int what,position;
    /**
     * Starts as an empty list; the no-argument and int-only constructors keep it.
     */
    public List<LocalMedia> medias = new ArrayList<>();
}
