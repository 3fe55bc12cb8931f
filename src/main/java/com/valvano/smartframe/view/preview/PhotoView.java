/*
 * Adds nothing to the photoview PhotoView; the constructors forward their arguments so preview
 * layouts can use this package's class name.
 */
package com.valvano.smartframe.view.preview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The zoomable image of a preview page.
 */
public class PhotoView extends com.valvano.smartframe.view.photoview.PhotoView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
