/*
 * A subclass gives the layout id and convertView; onCreateView inflates the layout and passes a
 * ViewHolder over it to convertView. The setters fill plain fields, so they must be called before
 * the dialog starts, and onStart applies them to the window each time it starts.
 * onSaveInstanceState writes every field under its key, and onCreate reads them back, so a
 * recreated dialog keeps its size, position and behaviour.
 */
package com.valvano.smartframe.view.dialog;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.blankj.utilcode.util.ScreenUtils;
import com.valvano.ezfun2.R;

/**
 * A DialogFragment whose content is a layout, sized in dp: width 0 means the screen width less
 * the margin on each side, height 0 means wrap content.
 */
public abstract class BaseNiceDialog extends DialogFragment {
    /**
     * Bundle keys; each must be the same in onSaveInstanceState and onCreate, or a restored value
     * falls back to the Bundle's default.
     */
    private static final String MARGIN = "margin";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String DIM = "dim_amount";
    private static final String BOTTOM = "show_bottom";
    private static final String CANCEL = "out_cancel";
    private static final String ANIM = "anim_style";

    private int margin;
    private int width;
    private int height;
    /**
     * Defaults for a fresh dialog; on recreation the saved values replace them.
     */
    private float dimAmount = 0.5f;
    private boolean showBottom;
    private boolean outCancel = true;
    @StyleRes
    private int animStyle;

    @LayoutRes
    public abstract int intLayoutId();

    public abstract void convertView(ViewHolder holder, BaseNiceDialog dialog);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the dialog is created, which happens after onCreate.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.NiceDialogStyle);
        // Null on first creation, so values from the setters are kept.
        if (savedInstanceState != null) {
            margin = savedInstanceState.getInt(MARGIN);
            width = savedInstanceState.getInt(WIDTH);
            height = savedInstanceState.getInt(HEIGHT);
            dimAmount = savedInstanceState.getFloat(DIM);
            showBottom = savedInstanceState.getBoolean(BOTTOM);
            outCancel = savedInstanceState.getBoolean(CANCEL);
            animStyle = savedInstanceState.getInt(ANIM);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(intLayoutId(), container, false);
        convertView(ViewHolder.create(view), this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog and its window exist by onStart, so the window is set up here and not in
        // onCreate.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = dimAmount;
        // Without showBottom the gravity stays whatever the style gives.
        if (showBottom) {
            lp.gravity = Gravity.BOTTOM;
        }
        // If Utils.dp2px turns a 16 dp margin into 48 px, a 1080 px wide screen gives a 984 px
        // dialog width.
        lp.width = width == 0
                ? ScreenUtils.getScreenWidth() - 2 * Utils.dp2px(getContext(), margin)
                : Utils.dp2px(getContext(), width);
        lp.height = height == 0 ? WindowManager.LayoutParams.WRAP_CONTENT : Utils.dp2px(getContext(), height);
        // 0 keeps the window animations from the dialog's style.
        if (animStyle != 0) {
            window.setWindowAnimations(animStyle);
        }
        window.setAttributes(lp);
        getDialog().setCanceledOnTouchOutside(outCancel);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(MARGIN, margin);
        outState.putInt(WIDTH, width);
        outState.putInt(HEIGHT, height);
        outState.putFloat(DIM, dimAmount);
        outState.putBoolean(BOTTOM, showBottom);
        outState.putBoolean(CANCEL, outCancel);
        outState.putInt(ANIM, animStyle);
    }

    /** Margin on each side in dp, used when no width is set. */
    public BaseNiceDialog setMargin(int margin) {
        this.margin = margin;
        return this;
    }

    /** Width in dp. */
    public BaseNiceDialog setWidth(int width) {
        this.width = width;
        return this;
    }

    /** Height in dp. */
    public BaseNiceDialog setHeight(int height) {
        this.height = height;
        return this;
    }

    /** Darkness of the mask behind the dialog, 0 to 1. */
    public BaseNiceDialog setDimAmount(float dimAmount) {
        this.dimAmount = dimAmount;
        return this;
    }

    public BaseNiceDialog setShowBottom(boolean showBottom) {
        this.showBottom = showBottom;
        return this;
    }

    /** Whether a touch outside the dialog closes it. */
    public BaseNiceDialog setOutCancel(boolean outCancel) {
        this.outCancel = outCancel;
        return this;
    }

    public BaseNiceDialog setAnimStyle(@StyleRes int animStyle) {
        this.animStyle = animStyle;
        return this;
    }

    public BaseNiceDialog show(FragmentManager manager) {
        // The current time as tag gives each show its own fragment tag.
        super.show(manager, String.valueOf(System.currentTimeMillis()));
        return this;
    }
}
