/*
 * Shared base for the app's screens. Subclasses override the hook methods and the base calls them
 * in a fixed order: setMainLayout comes first in onCreate so the toolbar can be found, and
 * applyColors runs in onPostCreate, after the subclass's own onCreate has built its views. The
 * base also registers receivers that hear only this app's broadcasts. It builds and handles the
 * options menu that jumps between the screens named in two resource arrays, and each menu item's
 * id carries its index into the class-name array.
 */
package com.evvono.quran.Yoruba.translation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the screen's layout through setMainLayout, makes its
 * Toolbar (R.id.toolbar) the action bar with the screen's title and, where hasNavigationUp says
 * so, the up arrow. Once the screen has built its views, applyColors gets the theme's colours.
 * The options menu offers the other screens listed in R.array.activity_000_classes.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen shows ads for the ad network it names. Only a real network would;
     * this app's screens name "none", and the app carries no ad SDK.
     */
    public static class AdsPolicy {
        public boolean isEnabled(Context context, String adNetwork) {
            // Enabled for any non-empty name other than "none", compared ignoring case; for
            // example "NONE", null and "" all give false.
            return adNetwork != null && adNetwork.length() > 0 && !"none".equalsIgnoreCase(adNetwork);
        }
    }

    protected boolean shouldShowAds() { return false; }

    /**
     * Every screen shows the up arrow unless it overrides this; onCreate passes the value to
     * setDisplayHomeAsUpEnabled, and onOptionsItemSelected finishes the screen when the arrow is
     * tapped.
     */
    protected boolean hasNavigationUp() { return true; }

    /** True for audio screens; they set the music stream for the volume keys themselves. */
    protected boolean isAudioActivity() { return false; }

    /** The screens the menu offers, as class names relative to the app's package. */
    public String[] getClassNames() {
        // The array is read fresh on every call. Both the menu builder and the click handler index
        // it, so the order of its entries fixes the menu item ids.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** The kind of screen, such as "Radio". */
    protected String getScreenName() { return ""; }

    /** The title shown in the toolbar; empty keeps the activity's label. */
    protected String getActivityTitle() { return ""; }

    /** Sets the screen's content view. */
    protected void setMainLayout() { }

    /**
     * Colours the screen's controls. Both screens read -1 (Color.WHITE) as "leave the background"
     * and "take the toolbar theme's text colour".
     */
    protected void applyColors(int controlsColor, int controlsTextColor) { }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come first, because the toolbar lookup below can find R.id.toolbar only in the
        // content view that this call sets.
        setMainLayout();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // With no toolbar in the layout, the theme's own action bar, if it has one, is left in
        // place.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        String title = getActivityTitle();
        if (title != null && title.length() > 0) {
            setTitle(title);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // This is reached only when an action bar exists, either from the toolbar above or
            // from the theme.
            actionBar.setDisplayHomeAsUpEnabled(hasNavigationUp());
        }
    }

    /**
     * The screens build their controls in their own onCreate (the radio inflates them from a
     * ViewStub), so the theme's colours are applied once that has run. The text colour is left
     * at -1: each screen resolves the toolbar theme's text colour itself.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A theme without colorPrimary gives the -1 default, so the screens then leave their
        // background as it is.
        applyColors(getThemeColor(R.attr.colorPrimary, -1), -1);
    }

    private int getThemeColor(int attr, int defaultColor) {
        // The attribute is resolved against the activity's theme. The TypedArray must be recycled,
        // which the finally block does even after getColor has returned.
        TypedArray a = obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }

    /**
     * The screens' receivers hear this app's broadcasts only. Android 13 added the export flag,
     * and NOT_EXPORTED keeps broadcasts from other apps out.
     */
    protected void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The three-argument overload with the export flag is used on Android 13 and later; older
        // versions get the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /**
     * Adds an item for each listed screen other than this one. Audio screens put their own
     * playback items first, so there the screen items go after them.
     */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu, boolean audioMenu) {
        String[] classNames = getClassNames();
        String[] titles = getResources().getStringArray(R.array.activity_000_titles);
        // Entries in the array are relative to this class's package; an entry X becomes
        // <package>.X.
        String prefix = AndromoActivity.class.getPackage().getName() + ".";
        for (int i = 0; i < classNames.length; i++) {
            // The screen that is showing leaves itself out. Only its item is skipped, so ids stay
            // based on i and still point at the same array entry.
            if (!getClass().getName().equals(prefix + classNames[i])) {
                // When the titles array is shorter than classNames, the missing title falls back
                // to the class name.
                String title = i < titles.length ? titles[i] : classNames[i];
                // For example, entry 2 gets order CATEGORY_SECONDARY + 2 on an audio screen, which
                // places it after the items in the lower categories; on any other screen its order
                // is plain 2.
                int order = audioMenu ? Menu.CATEGORY_SECONDARY + i : i;
                // The id Menu.FIRST + i is the value that onOptionsItemSelected turns back into
                // the array index.
                menu.add(R.id.activity_000_menu, Menu.FIRST + i, order, title);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen rather than starting another one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getGroupId() == R.id.activity_000_menu) {
            String[] classNames = getClassNames();
            // This reverses the id built in createOptionsMenu. The bounds check drops ids that do
            // not fit the array as it is read now.
            int index = item.getItemId() - Menu.FIRST;
            if (index >= 0 && index < classNames.length) {
                Intent intent = new Intent();
                intent.setClassName(this,
                    AndromoActivity.class.getPackage().getName() + "." + classNames[index]);
                // CLEAR_TOP with SINGLE_TOP reuses an instance of the target that is already on
                // the back stack and closes the screens above it, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                return true;
            }
        }
        // Other items, and indexes outside the array, go to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
