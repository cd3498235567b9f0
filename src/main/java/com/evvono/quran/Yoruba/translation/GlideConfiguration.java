package com.evvono.quran.Yoruba.translation;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Sets one option on the builder it is given.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a {

    @Override
    public final void a(f_2 builder) {
        // Change the default preferred bitmap config used by Glide.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
