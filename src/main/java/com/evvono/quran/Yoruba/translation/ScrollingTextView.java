/*
 * A TextView that always reports itself focused and never processes a loss of view or window
 * focus, so TextView behaviour tied to focus, such as marquee scrolling, keeps running when focus
 * moves elsewhere.
 */
package com.evvono.quran.Yoruba.translation;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
        public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public ScrollingTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public ScrollingTextView(Context context) {
            super(context);
        }

        @Override
        protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
            // Only focus gains reach TextView; a loss is dropped.
            if (focused) {
                super.onFocusChanged(focused, direction, previouslyFocusedRect);
            }
        }

        @Override
        public void onWindowFocusChanged(boolean focused) {
            if (focused) {
                // Window focus losses are dropped in the same way.
                super.onWindowFocusChanged(focused);
            }
        }

        @Override
        public boolean isFocused() {
            // Always true, whatever the real focus state is.
            return true;
        }
}
