/*
 * Probe view that records the hardware canvas's largest bitmap width and height into TextureLimits
 * on its first draw, then removes itself from its parent.
 */
package com.evvono.quran.Yoruba.translation;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class MaxTextureSizeView extends View {
    public MaxTextureSizeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A plain View would skip onDraw without this, and the probe would never run.
        setWillNotDraw(false);
    }

    public MaxTextureSizeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Software canvases record nothing, so TextureLimits keeps its earlier values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (canvas.isHardwareAccelerated()) {
                TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
                TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
            }
        }
        ((ViewGroup) getParent()).removeView(this);
        // Drawing is turned off as well as the view removed, so the probe runs once.
        setWillNotDraw(true);
    }
}
