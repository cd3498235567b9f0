package com.evvono.quran.Yoruba.translation;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

// CONTRACT STUB: owner replaces it with the real class and keeps every member below.
public abstract class AndromoActivity extends AppCompatActivity {
    public static class AdsPolicy {
        public boolean isEnabled(Context context, String adNetwork) { return false; }
    }

    protected boolean shouldShowAds() { return false; }
    protected boolean hasNavigationUp() { return true; }
    protected boolean isAudioActivity() { return false; }
    public String[] getClassNames() { return new String[0]; }
    protected String getScreenName() { return ""; }
    protected String getActivityTitle() { return ""; }
    protected void setMainLayout() { }
    protected void applyColors(int controlsColor, int controlsTextColor) { }
    protected void setToolbarTitle(int titleResId) { }
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu, boolean audioMenu) { return true; }
}
