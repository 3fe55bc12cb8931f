package com.valvano.smartframe.view.photoview;

import android.graphics.RectF;

/**
 * Told each time a PhotoView's image moves or zooms.
 */
public interface OnMatrixChangedListener {
    /**
     * @param rect the displayed image's bounds, in the view's coordinates
     */
    void onMatrixChanged(RectF rect);
}
