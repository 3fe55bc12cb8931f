/*
 * Serializable record for one photo frame: an identifier, a display name, a password and two
 * storage sizes. Every field has a getter and setter, and equals and hashCode cover all five, so
 * frames that differ only in free space are not equal.
 */
package com.valvano.smartframe.bean;

import java.io.Serializable;

/**
 * photoframe info
 */

public class FrameInfo implements Serializable {

    /**
     * Fixed serial version, so serialized copies still read back if compatible fields are added.
     */
    private static final long serialVersionUID = 1L;

    private String frameID;
    private String name;
    private String pwd;
    private long availableSpace;
    private long totalSpace;

    public FrameInfo() {
    }

    /**
     * Storage sizes stay 0 until setTotalSpace and setAvailableSpace are called.
     */
    public FrameInfo(String frameID, String name, String pwd) {

        this.frameID = frameID;
        this.name = name;
        this.pwd = pwd;
    }

    /**
     * pwd stays null with this constructor.
     */
    public FrameInfo(String frameID, String name) {
        this.frameID = frameID;
        this.name = name;
    }

    /**
     * The field is frameID, but the accessor pair is named getId and setId.
     */
    public String getId() {
        return frameID;
    }

    public void setId(String frameID) {
        this.frameID = frameID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public long getTotalSpace() {
        return totalSpace;
    }

    public void setTotalSpace(long totalSpace) {
        this.totalSpace = totalSpace;
    }

    public long getAvailableSpace() {
        return availableSpace;
    }

    public void setAvailableSpace(long availableSpace) {
        this.availableSpace = availableSpace;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FrameInfo that = (FrameInfo) o;

        // The cheap long comparisons run before the string comparisons; any null string equals
        // only a null in the same field.
        if (availableSpace != that.availableSpace) return false;
        if (totalSpace != that.totalSpace) return false;
        if (frameID != null ? !frameID.equals(that.frameID) : that.frameID != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return pwd != null ? pwd.equals(that.pwd) : that.pwd == null;
    }

    @Override
    public int hashCode() {
        int result = frameID != null ? frameID.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (pwd != null ? pwd.hashCode() : 0);
        // Folds the 64-bit value into 32 bits, e.g. 0x100000005 ^ 0x1 = 0x100000004, which casts
        // to 4.
        result = 31 * result + (int) (availableSpace ^ (availableSpace >>> 32));
        result = 31 * result + (int) (totalSpace ^ (totalSpace >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "FrameInfo{" +
                "id='" + frameID + '\'' +
                ", name='" + name + '\'' +
                ", pwd='" + pwd + '\'' +
                ", availableSpace=" + availableSpace +
                ", totalSpace=" + totalSpace +
                '}';
    }
}
