/*
 * RecyclerView decoration for a linear list that reserves space for a divider before each item
 * after the first and draws the theme's list divider there. It also adds extra padding at the
 * start of the first content item and at the end of the last. getItemOffsets sizes the gaps and
 * onDraw paints the dividers into them. Both ask shouldDrawDivider, so a view holder can switch
 * its own divider on or off. Vertical lists put dividers above items, horizontal ones to their
 * left.
 */
package com.evvono.quran.Yoruba.translation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * The theme's android:listDivider drawable; its intrinsic size sets the divider thickness.
     */
    private Drawable divider;
    private int orientation;

    /**
     * Used for holders that do not implement DividerVisibilityProvider; it starts false.
     */
    private boolean showDividers;

    /**
     * True: position 0 is a header, so the top padding goes to position 1.
     */
    private boolean includeHeader;

    /**
     * Space added before each shown divider, on top of the divider's own size; read from
     * R.dimen.material_padding.
     */
    private int dividerPadding;
    /**
     * Extra space before the first content item and after the last one; it starts equal to
     * dividerPadding.
     */
    private int paddingOffset;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final TypedArray attributes = context.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.listDivider });
        divider = attributes.getDrawable(0);
        attributes.recycle();

        // Only LinearLayoutManager orientations are accepted; any other value throws.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;

        includeHeader = true;

        dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        paddingOffset = dividerPadding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int top = 0, bottom = 0;

        final int position = parent.getChildLayoutPosition(view);

        if (position == (includeHeader ? 1 : 0)) {
            top = paddingOffset;
        }
        else if (position == parent.getAdapter().getItemCount() - 1) {
            bottom = paddingOffset;
        }

        // Position 0 never gets divider space, whether it is a header or the first item.
        if (position > 0 && shouldDrawDivider(view, parent)) {
            if (orientation == LinearLayoutManager.VERTICAL) {
                top += dividerPadding;
                outRect.set(0, top + divider.getIntrinsicHeight(), 0, bottom);
            }
            else {
                top += dividerPadding;
                outRect.set(top + divider.getIntrinsicWidth(), 0, bottom, 0);
            }
        }
        else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, top, 0, bottom);
            }
            else {
                outRect.set(top, 0, bottom, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();

            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if ( shouldDrawDivider(child, parent) ) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The divider ends at the child's leading edge, inside the reserved offset.
                    // Adding translation, rounded with +0.5f, makes it follow item animations.
                    final int bottom = child.getTop() - params.topMargin +
                            (int) (child.getTranslationY() + 0.5f);
                    // The divider sits flush against the child; the dividerPadding reserved in
                    // getItemOffsets lies above it.
                    final int top = bottom - dividerHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(canvas);
                }
            }
        }
        else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();

            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if ( shouldDrawDivider(child, parent) ) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Same placement as the vertical branch, but to the left of the child and
                    // following its horizontal translation.
                    final int right = child.getLeft() - params.leftMargin +
                            (int) (child.getTranslationX() + 0.5f);
                    final int left = right - dividerHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(canvas);
                }
            }
        }
    }

    /**
     * Lets a view holder decide whether its divider is drawn; otherwise the default applies.
     */
    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        final RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof DividerVisibilityProvider) {
            return ((DividerVisibilityProvider) holder).isDividerVisible();
        }
        else {
            return showDividers;
        }
    }

    /**
     * Implemented by view holders that choose, item by item, whether their divider is shown.
     */
    public interface DividerVisibilityProvider {
        boolean isDividerVisible();
    }
}
