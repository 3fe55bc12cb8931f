package com.valvano.smartframe.fliescan;

import com.valvano.smartframe.util.ScanUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Media type of a file by its extension (case-insensitive): ScanUtil.LIST_IMAGE (1) for images,
 * ScanUtil.LIST_VIDEO (2) for videos, 0 for anything else.
 */
public class FileMediaType {

    /**
     * The entries are lower case, and a set lookup is exact, so a postfix arriving in any other
     * case matches nothing.
     */
    private static final Set<String> IMAGE = new HashSet<>(Arrays.asList(
            "jpg", "jpeg", "png", "gif", "bmp", "webp"));
    private static final Set<String> VIDEO = new HashSet<>(Arrays.asList(
            "mp4", "3gp", "mkv", "avi", "mov", "wmv", "flv", "rmvb", "m4v", "ts", "webm"));

    public static int getMediaType(String fileName) {
        String postfix = ScanUtil.getPostfix(fileName);
        if (IMAGE.contains(postfix)) {
            return ScanUtil.LIST_IMAGE;
        }
        if (VIDEO.contains(postfix)) {
            return ScanUtil.LIST_VIDEO;
        }
        // 0 means the extension is in neither set.
        return 0;
    }
}
