/*
 * Checks the custom views and helpers without a window. It draws them into bitmaps and feeds them
 * touch events. It lays lists out at fixed sizes and reads offsets and pixels back. The cases
 * cover the scrim layouts' inset bands and the recording of texture limits. They also cover
 * NestedScrollWebView's nested scrolling, ScrollingTextView's focus and
 * SelectiveDividerItemDecoration's offsets and drawing. The last checks Glide's decode format.
 * layout() forces an exact size so positions are known numbers.
 */
package com.evvono.quran.Yoruba.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void scrimPaintsTheFourInsetBandsOverTheContent() throws Exception {
        // insetForeground paints the inset bands opaque red, which the pixel checks look for.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#FFFF0000").build();
        for (Class<?> type : new Class<?>[] {ScrimInsetsFrameLayout.class,
                ScrimInsetsLinearLayout.class, ScrimInsetsRelativeLayout.class}) {
            ViewGroup scrim = (ViewGroup) type.getConstructor(Context.class, AttributeSet.class)
                    .newInstance(context, attrs);
            View content = new View(context);
            content.setBackgroundColor(Color.BLUE);
            scrim.addView(content, new ViewGroup.LayoutParams(-1, -1));
            layout(scrim, 100, 80);
            // On the 100x80 view: top band rows 0-9, bottom rows 68-79 (80 - 12), left columns
            // 0-3, right columns 94-99 (100 - 6). Each probe above sits on a band's innermost
            // pixel, and (4, 10) is the first content pixel.
            scrim.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(4, 10, 6, 12)).build());
            Bitmap bitmap = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
            scrim.draw(new Canvas(bitmap));
            String name = type.getSimpleName();
            assertEquals(name, Color.RED, bitmap.getPixel(50, 9));   // top
            assertEquals(name, Color.RED, bitmap.getPixel(50, 68));  // bottom
            assertEquals(name, Color.RED, bitmap.getPixel(3, 40));   // left
            assertEquals(name, Color.RED, bitmap.getPixel(94, 40));  // right
            assertEquals(name, Color.BLUE, bitmap.getPixel(50, 40)); // content
            assertEquals(name, Color.BLUE, bitmap.getPixel(4, 10));
        }
    }

    /** A hardware canvas as the texture views see it. */
    private static final class HardwareCanvas extends Canvas {
        /**
         * The small bitmap only backs the canvas; the overrides give a hardware canvas with limits
         * of 4096 by 2048.
         */
        HardwareCanvas() { super(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)); }
        @Override public boolean isHardwareAccelerated() { return true; }
        @Override public int getMaximumBitmapWidth() { return 4096; }
        @Override public int getMaximumBitmapHeight() { return 2048; }
    }

    @Test
    public void textureLimitsAreRecordedFromAHardwareCanvas() {
        FrameLayout parent = new FrameLayout(context);
        MaxTextureSizeView view = new MaxTextureSizeView(context, null);
        parent.addView(view);
        // The limits are static and shared, so they are reset to 0 before each view draws.
        TextureLimits.maxWidth = TextureLimits.maxHeight = 0;
        view.draw(new HardwareCanvas());
        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(2048, TextureLimits.maxHeight);
        // The view is no longer in its parent once it has recorded the limits.
        assertEquals(0, parent.getChildCount());

        TextureLimits.maxWidth = TextureLimits.maxHeight = 0;
        MaxTextureSizeLinearLayout linear = new MaxTextureSizeLinearLayout(context, null);
        linear.draw(new HardwareCanvas());
        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(2048, TextureLimits.maxHeight);
        assertTrue(linear.willNotDraw());
    }

    /** A nested-scrolling parent that takes 5 px of each upward drag before its child scrolls. */
    private static final class ScrollParent extends FrameLayout {
        final List<String> calls = new ArrayList<>();
        ScrollParent(Context context) { super(context); }
        @Override public boolean onStartNestedScroll(View child, View target, int axes) {
            calls.add("start " + axes);
            return true;
        }
        @Override public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
            // Takes 5 px of any positive dy (the finger moving up) and none of a downward drag.
            consumed[1] = dy > 0 ? 5 : 0;
            calls.add("pre " + dy);
        }
        @Override public void onNestedScroll(View target, int dxC, int dyC, int dxU, int dyU) {
            calls.add("scroll " + dyC + " " + dyU);
        }
        @Override public void onStopNestedScroll(View child) { calls.add("stop"); }
    }

    @Test
    public void verticalDragIsOfferedToTheParentBeforeAndAfterTheWebViewScrolls() {
        ScrollParent parent = new ScrollParent(context);
        NestedScrollWebView web = new NestedScrollWebView(context, null);
        parent.addView(web);
        web.scrollTo(0, 10);
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 500, 0));
        // The finger moves from 500 to 525, a dy of -25.
        web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 525, 0));
        // Back at 10, so the 20 px upward drag starts from the same offset as the first.
        web.scrollTo(0, 10);
        web.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 50, 505, 0));
        web.onTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 50, 505, 0));
        // The parent hears each drag first, then what the view could not take: scrolled to 10, a
        // drag of 25 down scrolls it to 0 (-10) and leaves -15, as NestedScrollWebView says; of a
        // drag of 20 up the parent takes 5 first and the view the other 15.
        assertEquals(Arrays.asList("start 2", "pre -25", "scroll -10 -15", "pre 20", "scroll 15 0",
                "stop"), parent.calls);
    }

    @Test
    public void scrollingTextViewReportsFocusAlways() {
        // A real activity window, so focus requests and focus reports mean something.
        Activity activity = Robolectric.setupActivity(Activity.class);
        LinearLayout root = new LinearLayout(activity);
        EditText other = new EditText(activity);
        ScrollingTextView title = new ScrollingTextView(activity);
        root.addView(other);
        root.addView(title);
        activity.setContentView(root);
        other.requestFocus();
        assertTrue(other.isFocused());
        // Reports focus even though the EditText holds it.
        assertTrue(title.isFocused());
        title.onWindowFocusChanged(false);
        assertTrue(title.isFocused());
    }

    /** Four rows; their holders ask for a divider when dividers is set. */
    private static final class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Read by each Row, the holder SelectiveDividerItemDecoration asks whether to draw a
         * divider.
         */
        final boolean dividers;
        Rows(boolean dividers) { this.dividers = dividers; }
        @Override public int getItemCount() { return 4; }
        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            View row = new View(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(40, 40));
            class Row extends RecyclerView.ViewHolder
                    implements SelectiveDividerItemDecoration.DividerVisibilityProvider {
                Row() { super(row); }
                @Override public boolean isDividerVisible() { return dividers; }
            }
            return new Row();
        }
        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
    }

    @Test
    public void decorationPadsTheEndsAndMakesRoomForDividers() {
        int pad = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        int line = context.obtainStyledAttributes(new int[] {android.R.attr.listDivider})
                .getDrawable(0).getIntrinsicHeight();
        // Position 0 is the header (never a divider); 1 the first content row, 3 the last. With
        // dividers, row 1 gets 16 + 16 + 1 = 33 as the decoration's comment gives.
        int[][] plain = {{0, pad, 0, 0}, {0, 0, 0, pad}};
        // Tops by position: the header none, row 1 the most, rows 2 and 3 pad + line each.
        // Bottoms: only the last row gets pad, in both modes.
        int[][] divided = {{0, 2 * pad + line, pad + line, pad + line}, {0, 0, 0, pad}};
        for (boolean dividers : new boolean[] {false, true}) {
            RecyclerView list = new RecyclerView(context);
            list.setLayoutManager(new LinearLayoutManager(context));
            list.setAdapter(new Rows(dividers));
            list.addItemDecoration(new SelectiveDividerItemDecoration(context, null,
                    LinearLayoutManager.VERTICAL));
            // 1000 px holds all four 40 px rows, so child i is adapter position i.
            layout(list, 100, 1000);
            int[][] offsets = new int[2][4];
            for (int i = 0; i < 4; i++) {
                View row = list.getChildAt(i);
                offsets[0][i] = list.getLayoutManager().getTopDecorationHeight(row);
                offsets[1][i] = list.getLayoutManager().getBottomDecorationHeight(row);
            }
            int[][] want = dividers ? divided : plain;
            assertEquals(Arrays.toString(want[0]), Arrays.toString(offsets[0]));
            assertEquals(Arrays.toString(want[1]), Arrays.toString(offsets[1]));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dividersAreDrawnInTheGapBeforeTheirRowsNotOverThem() {
        for (int orientation : new int[] {LinearLayoutManager.VERTICAL, LinearLayoutManager.HORIZONTAL}) {
            RecyclerView list = new RecyclerView(context);
            list.setLayoutManager(new LinearLayoutManager(context, orientation, false));
            list.setAdapter(new Rows(true));
            list.addItemDecoration(new SelectiveDividerItemDecoration(context, null, orientation));
            layout(list, 1000, 1000);
            Bitmap bitmap = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
            list.draw(new Canvas(bitmap));
            // The rows draw nothing, so only the divider colours the pixels at a row's leading edge.
            View row = list.getChildAt(2);
            boolean vertical = orientation == LinearLayoutManager.VERTICAL;
            int edge = vertical ? row.getTop() : row.getLeft();
            int before = vertical ? bitmap.getPixel(20, edge - 1) : bitmap.getPixel(edge - 1, 20);
            int on = vertical ? bitmap.getPixel(20, edge) : bitmap.getPixel(edge, 20);
            assertTrue("divider in the gap, orientation " + orientation, Color.alpha(before) != 0);
            assertEquals("row left clear, orientation " + orientation, 0, Color.alpha(on));
        }
    }

    @Test
    public void glideAppliesGlideConfigurationWhenItStarts() throws Exception {
        // Glide's decode format is private, so reflection reads it; PREFER_ARGB_8888 shows the
        // app's configuration was applied when Glide.get created the instance.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(context)));
    }
}
