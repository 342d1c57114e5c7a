/*
 * Finds the manifest's launcher activity, registers the service binders, and builds that activity
 * through setup(). If -Dscreen names an entry, it clicks that dashboard row and builds the
 * activity the click started in its place. It then drains the main looper for about two seconds,
 * lays the decor view out at 480x800, draws it into a bitmap and writes a PNG.
 */
package com.elmezo.Baqarasudaysibedon;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The start command (README): launches the app under Robolectric the way a user opens it, from
 * the manifest's MAIN/LAUNCHER activity, optionally taps the screen named by -Dscreen, and saves
 * a PNG of the window shown as target/start.png. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** As the system does, the screens' binds to the playback and cache services reach their own binders. */
    private static void bindServices() {
        ServiceRunner runner = new ServiceRunner();
        runner.bind(AudioService.class, "com.elmezo.Baqarasudaysibedon.audio.action.START");
        runner.bind(AudioCacheService.class, "com.elmezo.Baqarasudaysibedon.AudioCache.action.START");
    }

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.elmezo.Baqarasudaysibedon");
        // Takes the first matching activity, so this throws if the manifest declares no
        // MAIN/LAUNCHER activity for the package.
        String launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0).activityInfo.name;
        // Must come before buildActivity: setup() runs onCreate through onResume, where screens
        // bind to these services.
        bindServices();
        Activity shown = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class),
                launch).setup().get();
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            ListView list = (ListView) shown.findViewById(R.id.dashboard_list);
            // The row is found by the name's index in activity_000_classes, so the list rows must
            // follow that array's order; an unknown name gives -1.
            int position = Arrays.asList(shown.getResources().getStringArray(R.array.activity_000_classes)).indexOf(screen);
            // No row view is passed, and the position doubles as the item id.
            list.performItemClick(null, position, position);
            Intent next = shadowOf(shown).getNextStartedActivity();
            assertNotNull(next);
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        // A screen may fill itself from a background thread (the podcast's feed): give it a moment.
        for (int i = 0; i < 20; i++) {
            // Twenty rounds of 100 ms give background work about two seconds; each idle() runs
            // whatever it posted to the main thread.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = shown.getWindow().getDecorView();
        // EXACTLY specs force the window to 480x800, matching the bitmap below.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        // The path is relative, so target/ is created under the working directory.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + shown.getClass().getSimpleName() + "; window saved as " + png.getAbsolutePath());
    }
}
