/*
 * Glide module that makes decoded bitmaps prefer ARGB_8888, four bytes per pixel with full alpha,
 * and registers no extra components.
 */
package com.evvono.quran.Yoruba.translation;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Change the default preferred bitmap config used by Glide.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
