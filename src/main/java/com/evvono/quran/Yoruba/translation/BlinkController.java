package com.evvono.quran.Yoruba.translation;

// CONTRACT STUB: owner replaces it with the real class and keeps every member below.
public class BlinkController {
    public BlinkController(Runnable toggle) { }
    public void start() { }
    public void stop() { }
}
