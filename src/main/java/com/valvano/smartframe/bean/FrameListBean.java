package com.valvano.smartframe.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Both accessors use the field directly, so getFrameInfo returns null until Gson or setFrameInfo
 * fills it.
 */
public class FrameListBean extends BaseBean {

    private List<FrameInfo> frameInfo;

    public List<FrameInfo> getFrameInfo() {
        return frameInfo;
    }

    /**
     * This setter takes only an ArrayList, while the getter returns a List.
     */
    public void setFrameInfo(ArrayList<FrameInfo> frameInfo) {
        this.frameInfo = frameInfo;
    }
}
