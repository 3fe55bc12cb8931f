/*
 * init() creates an empty dialog, and setLayoutId and setConvertListener chain before show().
 * intLayoutId and convertView forward to these two fields. Both fields are saved in
 * onSaveInstanceState and read back in onCreate, which runs before onCreateView, so a recreated
 * dialog inflates and wires the same layout.
 */
package com.valvano.smartframe.view.dialog;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A BaseNiceDialog built in place: a layout plus a ViewConvertListener that wires its views.
 */
public class NiceDialog extends BaseNiceDialog {
    private static final String LAYOUT = "layout_id";
    private static final String LISTENER = "convert_listener";

    @LayoutRes
    private int layoutId;
    private ViewConvertListener convertListener;

    public static NiceDialog init() {
        return new NiceDialog();
    }

    @Override
    public int intLayoutId() {
        return layoutId;
    }

    @Override
    public void convertView(ViewHolder holder, BaseNiceDialog dialog) {
        // Without a listener the layout is shown with its views unwired.
        if (convertListener != null) {
            convertListener.convertView(holder, dialog);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            layoutId = savedInstanceState.getInt(LAYOUT);
            // Done after super.onCreate restored the base settings and before onCreateView
            // inflates layoutId.
            convertListener = savedInstanceState.getParcelable(LISTENER);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(LAYOUT, layoutId);
        outState.putParcelable(LISTENER, convertListener);
    }

    public NiceDialog setLayoutId(@LayoutRes int layoutId) {
        this.layoutId = layoutId;
        return this;
    }

    public NiceDialog setConvertListener(ViewConvertListener convertListener) {
        this.convertListener = convertListener;
        return this;
    }
}
