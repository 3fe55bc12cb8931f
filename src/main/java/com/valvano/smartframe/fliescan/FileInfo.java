/*
 * Holds one scanned file or directory as a parent path plus a name, along with optional size,
 * thumbnail, artist, duration and type values set by callers. The two full-path constructors split
 * their input at the last slash and keep the slash on the path side. The third constructor takes
 * the name and path directly. getFullPath joins path and name back together unless an explicit
 * fullPath was set. Equality and hashing use only name and path, so two entries for the same file
 * compare equal even when their other fields differ.
 */
package com.valvano.smartframe.fliescan;

import android.graphics.Bitmap;

import com.valvano.smartframe.util.ScanUtil;

import java.io.Serializable;

public class FileInfo implements Serializable {
    private String mName;
    private String path;
    private String size;
    private Bitmap thumb;
    private boolean isDirectory;
    private String fullPath;
    private String artist;
    private long duraion;
    /**
     * Records when this object was created, not the file's own time, unless setLastUpdateTime
     * replaces it.
     */
    private long lastUpdateTime = System.currentTimeMillis();
    private int fileType = 0;

    public FileInfo(String fullPath, int fileType, boolean isDirectory) {
        // path keeps the trailing slash and mName holds the rest, so path + mName rebuilds the
        // input.
        this.path = getPathFromFullPath(fullPath);
        this.mName = getNameFromFullPath(fullPath);
        this.isDirectory = isDirectory;
        this.fileType = fileType;
    }

    public FileInfo(String fullPath, int fileType, boolean isDirectory, long duration) {
        this.path = getPathFromFullPath(fullPath);
        this.mName = getNameFromFullPath(fullPath);
        this.isDirectory = isDirectory;
        this.fileType = fileType;
        this.duraion = duration;
    }

    public FileInfo(String name, String path, int type, boolean isDirectory) {
        this.mName = name;
        this.path = path;
        this.isDirectory = isDirectory;
        this.fileType = type;
    }

    /**
     * A null input yields "". For "/sdcard/a.jpg" the last slash is at index 7, giving "/sdcard/";
     * with no slash lastIndexOf is -1 and the result is "".
     */
    private String getPathFromFullPath(String fullPath) {
        if (fullPath == null) {
            return "";
        }

        return fullPath.substring(0, fullPath.lastIndexOf("/") + 1);
    }

    /**
     * For "/sdcard/a.jpg" this gives "a.jpg"; with no slash the whole string becomes the name, and
     * null gives "".
     */
    private String getNameFromFullPath(String fullPath) {
        if (fullPath == null) {
            return "";
        }

        return fullPath.substring(fullPath.lastIndexOf("/") + 1);
    }


    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    public void setDirectory(boolean isDirectory) {
        this.isDirectory = isDirectory;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setDuraion(long duraion) {
        this.duraion = duraion;
    }


    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public Bitmap getThumb() {
        return thumb;
    }

    public void setThumb(Bitmap thumb) {
        this.thumb = thumb;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public String getFullPath() {
        // A null or whitespace-only fullPath falls back to path + mName, so path "/sdcard/" and
        // name "a.jpg" give "/sdcard/a.jpg".
        if (fullPath != null && fullPath.trim().length() > 0) return fullPath;

        return path + mName;
    }

    public long getDuraion() {
        return duraion;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public String getMainName() {
        return ScanUtil.getMainName(mName);
    }

    public String getFileTypeName() {
        return ScanUtil.getPostfix(mName).toUpperCase();
    }

    public int getFileType() {
        return fileType;
    }

    @Override
    public int hashCode() {
        // Uses only mName and path, the same fields equals compares, so equal objects always get
        // equal hash codes.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mName == null) ? 0 : mName.hashCode());
        result = prime * result + ((path == null) ? 0 : path.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing getClass instead of using instanceof means a subclass instance never equals a
        // plain FileInfo.
        if (getClass() != obj.getClass())
            return false;
        FileInfo other = (FileInfo) obj;
        if (mName == null) {
            if (other.mName != null)
                return false;
        } else if (!mName.equals(other.mName))
            return false;
        if (path == null) {
            if (other.path != null)
                return false;
        } else if (!path.equals(other.path))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "FileInfo [mName=" + mName + ", path=" + path + ", size=" + size + ", fullPath=" + fullPath
                + ", artist=" + artist + ", duraion=" + duraion + ", fileType=" + fileType
                + "]";
    }


}
