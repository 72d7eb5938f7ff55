/*
 * Tests the launcher's version check against StubServer. serve copies stubs/server/data,
 * optionally edits version.properties, and serves the copy. Each test then launches
 * LauncherActivity and checks one of three outcomes: no update leads on to MainActivity after a
 * delay, an optional update shows OK and Skip, and a forced update shows only OK. Dialog buttons
 * are found by walking the dialog's visible views for a TextView with the label. serve and launch
 * are public static so other tests can reuse them.
 */
package com.mirero.customer.activity;

import com.mirero.customer.PageBridge;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import stubserver.StubServer;

/** The start, against the server stand-in: the version check's three answers. */
@RunWith(RobolectricTestRunner.class)
public class LauncherVersionCheckTest {
    /**
     * A fresh folder per test; serve creates a "data" folder in it, and TemporaryFolder refuses an
     * existing name, so serve runs at most once per test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void noNewerVersionOpensTheMainPageAfterTheDelay() {
        // Null file serves the data unedited.
        serve(tmp, null, null, null);
        LauncherActivity launcher = launch();
        // Waits until the startup request has stored accessToken. From there, nothing has started
        // after 1000 ms but MainActivity has after 1500 ms, so the delay ends between the two.
        PageBridge.until(() -> launcher.getSharedPreferences("wanda-customer-common", 0).contains("accessToken"));
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(launcher).getNextStartedActivity());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void optionalUpdateOffersOkAndSkipAndSkipGoesOn() {
        // Raises the served currentVersion from 1.4.0 to 1.5.0, above the 1.4.0 the splash shows
        // as the app's own version.
        serve(tmp, "version.properties", "currentVersion=1.4.0", "currentVersion=1.5.0");
        LauncherActivity launcher = launch();
        Dialog alert = waitForDialog();
        assertNotNull(button(alert, "OK"));
        button(alert, "Skip").performClick();
        ShadowLooper.idleMainLooper();
        // The first idle runs the work posted by the click; the second moves the clock 1500 ms to
        // pass the start delay.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertFalse(alert.isShowing());
        assertEquals(MainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forcedUpdateOffersOnlyOkWhichOpensTheDownloadAndFinishes() {
        // minimumVersion 1.5.0 is above the app's 1.4.0, which the test expects to turn the update
        // into a forced one with no Skip.
        serve(tmp, "version.properties", "currentVersion=1.4.0\nminimumVersion=1.2.0", "currentVersion=1.5.0\nminimumVersion=1.5.0");
        LauncherActivity launcher = launch();
        Dialog alert = waitForDialog();
        assertNull(button(alert, "Skip"));
        button(alert, "OK").performClick();
        Intent download = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://www.busapp.example/download/busapp-android.apk", download.getDataString());
        assertTrue(launcher.isFinishing());
    }

    /** Copies stubs/server/data to a temporary folder, replaces text in one of its files (if any) and serves that folder. */
    public static File serve(TemporaryFolder tmp, String file, String from, String to) {
        try {
            // A relative path, resolved against the working directory of the test JVM.
            Path src = new File("stubs/server/data").toPath();
            Path data = tmp.newFolder("data").toPath();
            try (Stream<Path> files = Files.list(src)) {
                // Files.list is not recursive: only top-level entries are copied, and a subfolder
                // would arrive empty.
                for (Path f : (Iterable<Path>) files::iterator) {
                    Files.copy(f, data.resolve(f.getFileName()));
                }
            }
            if (file != null) {
                Path edited = data.resolve(file);
                String text = new String(Files.readAllBytes(edited), StandardCharsets.UTF_8);
                // Fails with the searched text as the message when the file lacks it; replace then
                // changes every occurrence, not just the first.
                assertTrue(from, text.contains(from));
                Files.write(edited, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
            }
            StubServer.start(data.toFile());
            return data.toFile();
        } catch (Exception e) {
            // Checked I/O errors become an AssertionError, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    /** The launcher as the launcher icon starts it. */
    public static LauncherActivity launch() {
        return Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }
    private static Dialog waitForDialog() {
        // Waits for a dialog that is showing, not merely created.
        PageBridge.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The shown view of the dialog whose text is the given one, or null. */
    private static View button(Dialog dialog, String text) {
        return find(dialog.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        // A hidden view is skipped with all its children, so a hidden Skip counts as absent, which
        // the forced-update test relies on.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares characters, so a styled (Spanned) label still matches the plain
        // string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Depth-first in child order; the first match wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The user leaves the app while the update alert shows and comes back to it. */
    @Test
    public void updateAlertIsStillShownWhenTheUserComesBack() {
        serve(tmp, "version.properties", "currentVersion=1.4.0", "currentVersion=1.5.0");
        org.robolectric.android.controller.ActivityController<LauncherActivity> launcher =
                Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Dialog alert = waitForDialog();
        // The lifecycle of leaving and returning. The same Dialog object must still be showing
        // afterwards, not a new one.
        launcher.pause().stop().restart().start().resume();
        assertTrue(alert.isShowing());
        button(alert, "Skip").performClick();
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(), shadowOf(launcher.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
