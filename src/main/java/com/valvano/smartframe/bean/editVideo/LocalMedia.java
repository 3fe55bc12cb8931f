package com.valvano.smartframe.bean.editVideo;

import java.io.Serializable;

/**
 * A picked media file: path is the original file, compressPath the processed copy to send.
 */
public class LocalMedia implements Serializable {

    private String path;
    /**
     * Null until set; PictureEditAudioActivity sets it to the copy in the video temp folder.
     */
    private String compressPath;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getCompressPath() {
        return compressPath;
    }

    public void setCompressPath(String compressPath) {
        this.compressPath = compressPath;
    }
}
