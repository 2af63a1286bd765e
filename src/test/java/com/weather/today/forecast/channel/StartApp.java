/*
 * Launches the app the way the launcher would and reads back what is on screen, both as a run of
 * its own and as helpers for the other tests. launch follows the launch intent, clicks through the
 * first-run screen and pumps the looper until weatherShown holds. weatherShown and printText both
 * rely on one rule: the pager's page on screen is the child whose left edge equals the pager's
 * scroll offset.
 */
package com.weather.today.forecast.channel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bisoft.live.weather.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubs.StubServers;

/**
 * The README's start command: starts the stand-in servers, launches the app as the launcher would,
 * lets it run until the first place's weather shows, prints the screen's visible text and writes a
 * screenshot to the file named by -Dstart.screenshot (default target/start-screen.png).
 * Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The finally block stops the servers even if launching, drawing or writing throws.
        StubServers.start();
        try {
            Activity main = launch();
            View root = main.getWindow().getDecorView();
            System.out.println("---- visible text ----");
            printText(root);
            File out = new File(System.getProperty("start.screenshot", "target/start-screen.png"));
            // The parent is taken from the absolute path because a bare file name has no parent,
            // and getParentFile would then return null.
            out.getAbsoluteFile().getParentFile().mkdirs();
            // The bitmap takes the decor view's laid-out size, set by the w411dp-h820dp
            // qualifiers. The NATIVE graphics mode is what lets draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream stream = new FileOutputStream(out)) {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("---- screenshot: " + out.getAbsolutePath() + " ----");
        } finally {
            StubServers.stop();
        }
    }

    /**
     * Starts the launcher activity, presses Done on the first-run settings, starts the activity it
     * opens and runs the main looper until the first page shows a temperature (at most 20 s).
     */
    static Activity launch() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class is read from the manifest's launch intent rather than named, so the run starts
        // whatever activity the manifest declares as launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity first = Robolectric.buildActivity(launcher, launch).setup().get();
        View done = first.findViewById(R.id.tvDone);
        // When the first screen has no Done view, nothing is clicked. If no activity was started
        // either, next is null and the following line throws.
        if (done != null) {
            done.performClick();
        }
        Intent next = shadowOf(first).getNextStartedActivity();
        Class<? extends Activity> mainClass = Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(mainClass, next).setup();
        Activity main = controller.get();
        // Waits 20 s of wall-clock time. The activity is returned even if the weather never shows,
        // and the caller makes the check.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && !weatherShown(main)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
        return main;
    }

    /**
     * Both INVISIBLE and GONE count as hidden. The activity must have both the splash view and the
     * pager, or this throws NullPointerException.
     */
    static boolean weatherShown(Activity main) {
        View splash = main.findViewById(R.id.rl_splash);
        TextView temperature = visibleTemperature(main.findViewById(R.id.pager));
        return splash.getVisibility() != View.VISIBLE && temperature != null
                && temperature.getText().length() > 0;
    }

    static TextView visibleTemperature(View pager) {
        if (pager instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) pager;
            for (int i = 0; i < group.getChildCount(); i++) {
                View page = group.getChildAt(i);
                // A ViewPager lays its pages side by side and scrolls itself, so only the page in
                // view has its left edge at scrollX. Pages kept off screen for swiping fail this
                // test, and null comes back if nothing matches or pager is not a ViewGroup.
                if (page.getLeft() == pager.getScrollX()) {
                    return page.findViewById(R.id.tvTemperature);
                }
            }
        }
        return null;
    }

    static void printText(View view) {
        // A hidden view is skipped together with its whole subtree, including children that are
        // visible themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews with empty text print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Of the pager's pages only the one on screen.
                if (!(view instanceof ViewPager) || group.getChildAt(i).getLeft() == view.getScrollX()) {
                    printText(group.getChildAt(i));
                }
            }
        }
    }
}
