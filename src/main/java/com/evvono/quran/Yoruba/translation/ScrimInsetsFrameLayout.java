/*
 * Frame layout that paints a drawable over the window insets it is given, as strips along its four
 * edges on top of its children. init reads the drawable from the insetForeground attribute.
 * fitSystemWindows stores the insets, turns drawing on only if there is a drawable, and asks for a
 * redraw; draw then paints the strips. The drawable is hooked to this view only while the view is
 * attached to a window.
 */
package com.evvono.quran.Yoruba.translation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(Rect)}, i.e. the area above UI chrome (status and navigation bars,
 * overlays).
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrimDrawable;

    /**
     * Reused for all four strips on every draw, so draw allocates nothing.
     */
    private Rect scrimBounds = new Rect();
    /**
     * Null until the first fitSystemWindows call; until then draw paints no scrim.
     */
    private Rect insets;

    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Reads the scrim drawable from the insetForeground attribute. Drawing stays off until insets
     * arrive.
     */
    private void init(final Context context, final AttributeSet attrs, final int defStyle) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
                defStyle, 0);
        if (attributes == null) {
            return;
        }

        scrimDrawable = attributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        attributes.recycle();
        setWillNotDraw(true);
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        // Copied so that later changes to the passed rect do not alter the stored insets.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // super is not called, so no padding is applied from the insets; returning true reports
        // them consumed, so they are not passed on to children.
        return true;
    }

    @Override
    public void draw(final Canvas canvas) {
        // Children are drawn first so the scrim lies over them.
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            // Example with a 1080 by 1920 view and insets of top 63, bottom 126, left 0 and right
            // 0: the top strip covers y 0 to 63, the bottom strip y 1794 to 1920, and the side
            // strips have zero width. Side strips span only between the top and bottom strips, so
            // the corners are painted once.
            final int sc = canvas.save();
            // Offsets by the scroll position so the strips stay on the visible edges while content
            // scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Undoes the translate so any later drawing on this canvas is not shifted.
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Lets the drawable invalidate this view when it changes or animates; the callback is
            // cleared on detach so the drawable stops referring to a detached view.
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

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface OnInsetsCallback {

    }
}
