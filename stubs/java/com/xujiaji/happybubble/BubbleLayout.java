// Stand-in for HappyBubble's BubbleLayout (com.xujiaji.happybubble), which no registry serves.
package com.xujiaji.happybubble;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.FrameLayout;

/**
 * Holds its content on a rounded bubble with a drop shadow and, below it, a "look": a triangle
 * pointing down (at the view the bubble is shown above). Padding keeps the content clear of the
 * shadow and the look.
 */
public class BubbleLayout extends FrameLayout {
    /**
     * In this stub the look always points down from the bottom centre, where the library's setLook
     * and setLookPosition can put it on any side.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mRect = new RectF();
    private int mBubbleColor = Color.WHITE;
    private int mShadowColor = Color.GRAY;
    private int mShadowX;
    private int mShadowY;
    private int mShadowRadius;
    private int mBubbleRadius;
    private int mLookLength;
    private int mLookWidth;

    public BubbleLayout(Context context) {
        super(context);
        setWillNotDraw(false);
        // Shadow layers are only drawn in software.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        mShadowY = Util.dpToPx(context, 1);
        mShadowRadius = Util.dpToPx(context, 3);
        mBubbleRadius = Util.dpToPx(context, 8);
        mLookLength = Util.dpToPx(context, 10);
        mLookWidth = Util.dpToPx(context, 16);
        initPadding();
    }

    public void setBubbleColor(int color) {
        mBubbleColor = color;
        invalidate();
    }

    public void setShadowColor(int color) {
        mShadowColor = color;
        invalidate();
    }

    public void setShadowX(int shadowX) {
        mShadowX = shadowX;
        initPadding();
    }

    public void setShadowY(int shadowY) {
        mShadowY = shadowY;
        initPadding();
    }

    public void setShadowRadius(int shadowRadius) {
        mShadowRadius = shadowRadius;
        initPadding();
    }

    public void setBubbleRadius(int bubbleRadius) {
        mBubbleRadius = bubbleRadius;
        invalidate();
    }

    public void setLookLength(int lookLength) {
        mLookLength = lookLength;
        initPadding();
    }

    public void setLookWidth(int lookWidth) {
        mLookWidth = lookWidth;
        invalidate();
    }

    /** Sets the padding from the shadow and look sizes. */
    public void initPadding() {
        setPadding(mShadowRadius, mShadowRadius, mShadowRadius + mShadowX,
                mShadowRadius + mShadowY + mLookLength);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float bottom = getHeight() - mShadowRadius - mShadowY - mLookLength;
        mRect.set(mShadowRadius, mShadowRadius, getWidth() - mShadowRadius - mShadowX, bottom);
        mPath.reset();
        mPath.addRoundRect(mRect, mBubbleRadius, mBubbleRadius, Path.Direction.CW);
        if (mLookLength > 0 && mLookWidth > 0) {
            float cx = mRect.centerX();
            mPath.moveTo(cx + mLookWidth / 2f, bottom);
            mPath.lineTo(cx, bottom + mLookLength);
            mPath.lineTo(cx - mLookWidth / 2f, bottom);
            mPath.close();
        }
        mPaint.setColor(mBubbleColor);
        mPaint.setShadowLayer(mShadowRadius, mShadowX, mShadowY, mShadowColor);
        canvas.drawPath(mPath, mPaint);
    }
}
