/*
 * Converts dp to pixels for the dialog classes by calling ScanUtil.dip2px.
 */
package com.valvano.smartframe.view.dialog;

import android.content.Context;

import com.valvano.smartframe.util.ScanUtil;

public class Utils {

    public static int dp2px(Context context, float dipValue) {
        return ScanUtil.dip2px(context, dipValue);
    }
}
