/*
 * Serializable holder for one file path and its horizontal and vertical crop offsets. Both offsets
 * start at 0.5f each and change only through the setters. equals and hashCode use the path and
 * both offsets, so two beans with the same path but different offsets are different keys in a set
 * or map.
 */
package com.valvano.smartframe.bean;

import java.io.Serializable;

/**
 * Holds a file path plus two scale factors that default to 0.5f each (the centre); a crop
 * position set in the preview replaces them through the setters.
 */
public class FileBean implements Serializable {

    private String uploadFile;
    private float translateScaleX = 0.5f;
    private float translateScaleY = 0.5f;


    public FileBean() {
    }

    /**
     * Only the path is set here; both offsets keep their 0.5f field defaults.
     */
    public FileBean(String uploadFile) {

        this.uploadFile = uploadFile;
    }


    public String getUploadFile() {
        return uploadFile;
    }

    public void setUploadFile(String uploadFile) {
        this.uploadFile = uploadFile;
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FileBean fileBean = (FileBean) o;

        // Float.compare tells 0.0f and -0.0f apart and treats NaN as equal to NaN, so the offsets
        // are compared bit-wise rather than with ==.
        if (Float.compare(fileBean.translateScaleX, translateScaleX) != 0) return false;
        if (Float.compare(fileBean.translateScaleY, translateScaleY) != 0) return false;
        // A null path equals only another null path.
        return uploadFile != null ? uploadFile.equals(fileBean.uploadFile) : fileBean.uploadFile == null;
    }

    @Override
    public int hashCode() {
        int result = uploadFile != null ? uploadFile.hashCode() : 0;
        // A zero offset adds 0; any other adds its IEEE bits, e.g. the 0.5f default adds
        // Float.floatToIntBits(0.5f) = 0x3F000000 after the running result is multiplied by 31.
        result = 31 * result + (translateScaleX != +0.0f ? Float.floatToIntBits(translateScaleX) : 0);
        result = 31 * result + (translateScaleY != +0.0f ? Float.floatToIntBits(translateScaleY) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "FileBean{" +
                "uploadFile='" + uploadFile + '\'' +
                ", translateScaleX=" + translateScaleX +
                ", translateScaleY=" + translateScaleY +
                '}';
    }
}
