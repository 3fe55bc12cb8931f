package com.valvano.smartframe.util;

import com.blankj.utilcode.util.ConvertUtils;

public class FileSizeUtil {

    /**
     * A byte count in the largest unit (B, KB, MB, GB) that keeps it at least 1.
     */
    public static String byte2FitMemorySize(long byteNum) {
        // Unit text and decimals come from the utilcode ConvertUtils formatting.
        return ConvertUtils.byte2FitMemorySize(byteNum);
    }
}
