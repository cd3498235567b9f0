/*
 * main runs the single start method through JUnitCore and exits with its status. start opens the
 * local server and service host before the activity exists, so its fetches and binds find them. It
 * then pumps the services, lays the window out at 1080x1920, prints what it shows and draws it.
 * The server stays open until the activity has been torn down.
 */
package com.evvono.quran.Yoruba.translation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric (README): launches the manifest's launcher activity, runs the
 * services it starts and binds with their real classes, serves the placeholder URLs locally,
 * prints the screen's title and list rows and saves a screenshot. Not a test: surefire skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static void main(String[] args) {
        // Runs under RobolectricTestRunner as a test run would; traces go to stderr and the exit
        // code is 0 only when the run succeeded, for scripts.
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // try-with-resources closes the server after the run even when a step throws.
        try (LocalServer server = WebData.serveAll(new LocalServer())) {
            ServiceHost host = new ServiceHost(app).bindable(AudioService.class, AudioCacheService.class);

            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            // Takes the first launcher activity the manifest resolves; get(0) throws when there is
            // none.
            ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, PackageManager.MATCH_ALL).get(0);
            Class<? extends AppCompatActivity> cls =
                    Class.forName(launcher.activityInfo.name).asSubclass(AppCompatActivity.class);
            ActivityController<? extends AppCompatActivity> controller = Robolectric.buildActivity(cls).setup();
            AppCompatActivity activity = controller.get();
            // Up to 20 rounds, 50 ms apart, ending as soon as a pump reports no work done, so the
            // services get about a second at most.
            for (int i = 0; i < 20 && host.pump() > 0; i++) {
                Thread.sleep(50);
            }
            // Delivers what the services posted back to the main thread, such as connection
            // callbacks and broadcasts.
            shadowOf(Looper.getMainLooper()).idle();

            View root = activity.getWindow().getDecorView();
            // Lays the window out at the same fixed size as the bitmap below, so the list has
            // laid-out rows to print and the drawing fills the image.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);

            System.out.println("Screen: " + activity.getSupportActionBar().getTitle());
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            // Only the rows the list has laid out are children, so this prints the visible rows,
            // not the whole adapter.
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("  row " + (i + 1) + ": " + texts(list.getChildAt(i)));
            }

            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target", "radio.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getPath());
            // Tears the activity down while the server and services are still up.
            controller.pause().stop().destroy();
        }
    }

    /**
     * Collects a view's visible text depth-first: a TextView that is hidden or empty yields "", a
     * group joins its children's non-empty texts with " | ", and any other view yields "". A row
     * with a title "A" and a hidden subtitle prints as "A".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return view.getVisibility() == View.VISIBLE && text.length() > 0 ? text.toString() : "";
        }
        StringBuilder line = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = texts(group.getChildAt(i));
                if (!text.isEmpty()) {
                    line.append(line.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return line.toString();
    }
}
