package com.valvano.smartframe.view.photoview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that zooms with a pinch and pans with a drag. The image is first
 * fitted to the view (FIT_CENTER, or CENTER_INSIDE when that scale type is set); the user's zoom
 * and pan are kept on top of that fit, also across a change of drawable or size, and the image is
 * kept from leaving a gap at an edge it could cover.
 */
public class PhotoView extends ImageView {
    /**
     * Bounds of the pinch zoom relative to the fitted size: 1 is just fitted, 3 is three times
     * that.
     */
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 3f;
    private static final long ZOOM_DURATION = 200;

    private ScaleType mScaleType;
    /**
     * mBaseMatrix fits the drawable to the view, and mSuppMatrix holds the user's zoom and pan.
     */
    private Matrix mBaseMatrix;
    private Matrix mSuppMatrix;
    private final Matrix mDrawMatrix = new Matrix();
    private final RectF mDisplayRect = new RectF();
    private final float[] mValues = new float[9];
    private boolean mZoomable = true;
    private OnMatrixChangedListener mMatrixChangeListener;
    private ValueAnimator mZoomAnimator;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The type may already be set, because ImageView's constructor calls the setScaleType
        // override for an XML scaleType.
        if (mScaleType == null) {
            mScaleType = ScaleType.FIT_CENTER;
        }
        // The real scale type is MATRIX. The requested type, kept in mScaleType, only shapes the
        // base fit.
        super.setScaleType(ScaleType.MATRIX);
        mBaseMatrix = new Matrix();
        mSuppMatrix = new Matrix();
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                if (Float.isNaN(factor) || Float.isInfinite(factor)) {
                    return false;
                }
                // Clamps the total zoom, then scales by the ratio needed to reach it. At 2.5 with
                // factor 1.5 the target is 3, so the step is 1.2.
                float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, getScale() * factor));
                mSuppMatrix.postScale(target / getScale(), target / getScale(), detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // While a pinch is in progress only the scale step moves the image.
                if (mScaleDetector.isInProgress()) {
                    return false;
                }
                // distanceX and distanceY are the previous position minus the current one, hence
                // the negation to follow the finger.
                mSuppMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                // Let a parent such as a ViewPager take a horizontal drag once the image's edge
                // has reached the side of the view.
                RectF rect = getDisplayRect();
                ViewParent parent = getParent();
                // distanceX < 0 is a drag to the right, handed to the parent once the left edge is
                // at or inside the view.
                if (parent != null && rect != null && e2.getPointerCount() == 1
                        && ((distanceX < 0 && rect.left >= 0) || (distanceX > 0 && rect.right <= getWidth()))) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                return true;
            }
        });
        update();
    }

    public void setZoomable(boolean zoomable) {
        mZoomable = zoomable;
    }

    public void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
        mMatrixChangeListener = listener;
    }

    /** The zoom on top of the fitted image, 1 meaning just fitted. */
    public float getScale() {
        // mSuppMatrix only gets uniform scales and translations, so the x scale is the whole zoom.
        mSuppMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    /**
     * Zooms to scale times the fitted size around the focal point (view coordinates). Works
     * before the image or the layout exists: the zoom is then applied once they do.
     */
    public void setScale(float scale, final float focalX, final float focalY, boolean animate) {
        // Stops a running zoom so two animations never scale the matrix at once.
        if (mZoomAnimator != null) {
            mZoomAnimator.cancel();
        }
        if (!animate) {
            // Scales by the ratio to the current zoom. setScale(2) at zoom 1.5 scales by 4/3.
            float factor = scale / getScale();
            mSuppMatrix.postScale(factor, factor, focalX, focalY);
            applyMatrix();
            return;
        }
        mZoomAnimator = ValueAnimator.ofFloat(getScale(), scale);
        mZoomAnimator.setDuration(ZOOM_DURATION);
        mZoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame scales by the ratio of the animated value to the current zoom, so the
                // steps compound to the target.
                float factor = (Float) animation.getAnimatedValue() / getScale();
                mSuppMatrix.postScale(factor, factor, focalX, focalY);
                applyMatrix();
            }
        });
        mZoomAnimator.start();
    }

    /** The displayed image's bounds in view coordinates, or null without an image. */
    public RectF getDisplayRect() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return null;
        }
        // The returned rect is reused on every call, so copy it to keep it.
        mDisplayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        getDrawMatrix().mapRect(mDisplayRect);
        return mDisplayRect;
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        mScaleType = scaleType;
        update();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new drawable gets a new fit while mSuppMatrix is kept.
        update();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        update();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mZoomable || getDrawable() == null) {
            // Not zoomable or no image: plain ImageView handling with no gestures.
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (mZoomAnimator != null) {
                mZoomAnimator.cancel();
            }
            if (getParent() != null) {
                // Keeps a parent such as ViewPager from taking the gesture. onScroll hands it back
                // at an edge.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        // The scale detector goes first so its isInProgress is current when onScroll reads it.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    /** Recomputes the fit of the current drawable in the view. */
    private void update() {
        if (mSuppMatrix == null) {
            return; // called by ImageView's constructor, before this class is set up
        }
        Drawable d = getDrawable();
        int viewW = getWidth();
        int viewH = getHeight();
        // Reset first, so with no image or no size the base is identity.
        mBaseMatrix.reset();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && viewW > 0 && viewH > 0) {
            float dw = d.getIntrinsicWidth();
            float dh = d.getIntrinsicHeight();
            // A 2000x1000 image in a 1000x1000 view gets scale 0.5 and is moved by (0, 250) to
            // centre it.
            float scale = Math.min(viewW / dw, viewH / dh);
            if (mScaleType == ScaleType.CENTER_INSIDE) {
                // CENTER_INSIDE never enlarges an image smaller than the view.
                scale = Math.min(1f, scale);
            }
            mBaseMatrix.postScale(scale, scale);
            mBaseMatrix.postTranslate((viewW - dw * scale) / 2f, (viewH - dh * scale) / 2f);
        }
        applyMatrix();
    }

    private Matrix getDrawMatrix() {
        // Base first, then supp, so zoom focal points and pans are in view coordinates.
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        return mDrawMatrix;
    }

    /** Keeps the image against the view's edges, shows it and tells the listener. */
    private void applyMatrix() {
        RectF rect = getDisplayRect();
        if (rect != null && getWidth() > 0 && getHeight() > 0) {
            // The correction goes into mSuppMatrix, so it stays with the user's pan.
            mSuppMatrix.postTranslate(edgeOffset(rect.left, rect.right, getWidth()),
                    edgeOffset(rect.top, rect.bottom, getHeight()));
        }
        setImageMatrix(getDrawMatrix());
        // Read again after the correction, so the listener gets the final bounds.
        rect = getDisplayRect();
        if (mMatrixChangeListener != null && rect != null) {
            mMatrixChangeListener.onMatrixChanged(rect);
        }
    }

    /** How far to move [start, end] so it is centred when shorter than size, else covers it. */
    private static float edgeOffset(float start, float end, int size) {
        float length = end - start;
        if (length <= size) {
            // A 600-wide image in 1000 starting at 100 moves by (1000 - 600) / 2 - 100 = 100.
            return (size - length) / 2f - start;
        }
        // The image is longer than the view, so a gap at the start or end is closed.
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }
}
