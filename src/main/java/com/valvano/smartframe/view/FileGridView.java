/*
 * Adds no behaviour to GridView; the constructors forward their arguments so the grid can be
 * inflated from XML, with or without a style attribute.
 */
package com.valvano.smartframe.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The photo picker's grid of files; FileListAdapter fills it.
 */
public class FileGridView extends GridView {

    public FileGridView(Context context) {
        super(context);
    }

    public FileGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FileGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
