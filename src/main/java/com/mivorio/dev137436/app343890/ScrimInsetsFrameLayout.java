/*
 * A FrameLayout that stores the system window insets it receives and paints a scrim drawable over
 * the four inset strips along its edges. The drawable comes from the layout's styled attributes.
 * Drawing stays switched off until fitSystemWindows supplies insets and a drawable is present. The
 * scrim is drawn after super.draw, so it covers children. The canvas is shifted by the scroll
 * offset so the strips stay at the view's visible edges.
 */
package com.mivorio.dev137436.app343890;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrimDrawable;
    private Rect insets;
    private Rect scrimBounds;
    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        scrimBounds = new Rect();
        initAttributes(context, attributeSet, 0);
    }

    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attributeSet, final int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        scrimBounds = new Rect();
        initAttributes(context, attributeSet, defStyleAttr);
    }

    /**
     * Uses attribute index 0 of the styleable as the scrim drawable and recycles the array;
     * without attributes the drawable stays null and nothing is painted.
     */
    private void initAttributes(Context context, AttributeSet attributeSet, int defStyleAttr) {
        final TypedArray attributes = context.obtainStyledAttributes(attributeSet,
                StyleResources.StyleableIds.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (attributes == null) {
            return;
        }
        scrimDrawable = attributes.getDrawable(0);
        attributes.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        if (insets == null || scrimDrawable == null) {
            return;
        }
        // Example: width 1080, height 1920 and insets top 63, bottom 126, left and right 0 give a
        // top strip 0..63 and a bottom strip 1794..1920. The side strips have zero width and paint
        // nothing.
        final int sc = canvas.save();
        canvas.translate(getScrollX(), getScrollY());

        scrimBounds.set(0, 0, width, insets.top);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);

        scrimBounds.set(0, height - insets.bottom, width, height);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);

        // Side strips span only between the top and bottom strips, so the corners are not painted
        // twice.
        scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);

        scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);

        canvas.restoreToCount(sc);
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        // Copies the rect so later changes by the caller do not alter the stored insets; returning
        // true consumes the insets so children do not receive them.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The callback lets the drawable invalidate this view while attached; clearing it on
            // detach drops that reference.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(final InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface InsetsCallback {
    }
}
