// Stand-in for HappyBubble's BubbleDialog (com.xujiaji.happybubble), which no registry serves.
package com.xujiaji.happybubble;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * A dialog showing its content view in a BubbleLayout placed beside the clicked view; a touch
 * outside it closes it.
 */
public class BubbleDialog extends Dialog {
    /**
     * The library's Position also has LEFT, RIGHT and BOTTOM, while this stub only places the
     * bubble above.
     */
    public enum Position {
        /** Centred above the clicked view. */
        TOP
    }

    private BubbleLayout mBubbleLayout;
    private View mContentView;
    private View mClickedView;
    private Position mPosition = Position.TOP;
    private int mOffsetY;

    public BubbleDialog(Context context) {
        // A floating, untitled, undimmed window on a transparent background, with no minimum width.
        super(context, android.R.style.Theme_Panel);
        setCanceledOnTouchOutside(true);
    }

    protected void setBubbleContentView(View contentView) {
        mContentView = contentView;
    }

    public BubbleDialog setPosition(Position position) {
        mPosition = position;
        return this;
    }

    /** Moves the bubble this many pixels further from the clicked view. */
    public BubbleDialog setOffsetY(int offsetY) {
        mOffsetY = offsetY;
        return this;
    }

    public BubbleDialog setClickedView(View clickedView) {
        mClickedView = clickedView;
        return this;
    }

    public BubbleDialog setBubbleLayout(BubbleLayout bubbleLayout) {
        mBubbleLayout = bubbleLayout;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBubbleLayout.addView(mContentView);
        setContentView(mBubbleLayout);
        Window window = getWindow();

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        mBubbleLayout.measure(
                View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST));
        int[] location = new int[2];
        mClickedView.getLocationOnScreen(location);
        // The window's y counts from below the status bar.
        Rect frame = new Rect();
        mClickedView.getWindowVisibleDisplayFrame(frame);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        switch (mPosition) {
            case TOP:
                lp.x = location[0] + (mClickedView.getWidth() - mBubbleLayout.getMeasuredWidth()) / 2;
                lp.y = location[1] - frame.top - mBubbleLayout.getMeasuredHeight() - mOffsetY;
                break;
        }
        window.setAttributes(lp);
    }
}
