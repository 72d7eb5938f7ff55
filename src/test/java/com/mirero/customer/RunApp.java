/*
 * start follows the app screen by screen. After each round of looper time it takes the next
 * activity the current one started, builds it through create, start and resume, then prints and
 * saves it, until a dialog appears or 40 rounds pass. dump walks the visible view tree, printing
 * its texts and the URLs a WebView loaded, and save draws a view into a bitmap. main starts
 * StubServer on its data folder before running start through JUnit.
 */
package com.mirero.customer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirero.customer.activity.LauncherActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * The start: runs the app from its launcher under Robolectric, through its own classes, and lets its own flow go on
 * (the version check, auto-login, the main page). Prints each screen it reaches with the texts on it and saves it as a
 * PNG under target/screens. Started by `mvn -q test-compile exec:exec@start` (README), not by surefire.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    private static final File SCREENS = new File("target/screens");

    @Test
    public void start() {
        Activity activity = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        show(activity);
        Dialog shown = null;
        // At most 40 rounds, each with 250 ms of real sleep and 500 ms of looper time. The run
        // ends without failing if nothing more happens.
        for (int step = 0; step < 40; step++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // An intent with a component is an in-app screen and becomes the current activity. One
            // without a component, such as a browser view, is only printed.
            if (next != null && next.getComponent() != null) {
                try {
                    activity = Robolectric.buildActivity(
                            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                show(activity);
            } else if (next != null) {
                System.out.println("Opens " + next.getAction() + " " + next.getData());
            } else if (dialog != null && dialog != shown && dialog.isShowing()) {
                shown = dialog;
                System.out.println("Dialog:");
                dump(dialog.getWindow().getDecorView(), "  ");
                save(dialog.getWindow().getDecorView(), "dialog");
                return;
            }
            try {
                // The real sleep lets background threads, such as network calls, make progress;
                // the looper time then runs posted and delayed work.
                Thread.sleep(250);
            } catch (InterruptedException e) {
                return;
            }
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
    }

    private static void show(Activity activity) {
        System.out.println("Screen " + activity.getClass().getSimpleName() + ":");
        View root = activity.getWindow().getDecorView();
        dump(root, "  ");
        save(root, activity.getClass().getSimpleName());
    }

    private static void dump(View v, String indent) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + "\"" + ((TextView) v).getText() + "\"");
        }
        if (v instanceof android.webkit.WebView) {
            for (String url : PageBridge.loaded((android.webkit.WebView) v)) System.out.println(indent + "page loads " + url);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent);
        }
    }

    private static void save(View root, String name) {
        try {
            // A view not yet laid out has zero size, so 480 by 800 is used instead. Measuring and
            // laying out at exactly that size gives draw its bounds.
            int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            SCREENS.mkdirs();
            File file = new File(SCREENS, name + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  (saved " + file + ")");
        } catch (Exception | LinkageError e) {
            System.out.println("  (not drawn: " + e + ")");
        }
    }

    /** args[0]: the server stand-in's folder (stubs/server); it is started first with its data. */
    public static void main(String[] args) {
        // The server is started before the test so the app's first requests find it. args[0] names
        // the folder whose "data" subfolder is passed to the server.
        StubServer.start(new File(args.length > 0 ? args[0] : "stubs/server", "data"));
        Result r = new JUnitCore().run(RunApp.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        // The exit status reports the JUnit result: 0 on success and 1 on any failure.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
