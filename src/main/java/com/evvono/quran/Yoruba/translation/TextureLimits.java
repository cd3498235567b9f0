/*
 * Process-wide store for the hardware canvas's largest bitmap size; volatile so a size written
 * while drawing is seen by readers on other threads.
 */
package com.evvono.quran.Yoruba.translation;

/**
 * The largest bitmap a hardware canvas takes, as MaxTextureSizeView and
 * MaxTextureSizeLinearLayout record it on their first hardware-accelerated draw. Zero until then.
 */
public final class TextureLimits {
    public static volatile int maxWidth;
    public static volatile int maxHeight;

    private TextureLimits() {
    }
}
