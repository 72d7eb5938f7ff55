/*
 * Checks the auto-login that runs at app start. Each test starts the server through serve with a
 * temporary folder, seeds the app's shared preferences, launches the app, and then waits with
 * PageBridge.until for the login outcome to appear in those preferences before asserting on them.
 */
package com.mirero.customer.utils;

import static com.mirero.customer.activity.LauncherVersionCheckTest.launch;
import static com.mirero.customer.activity.LauncherVersionCheckTest.serve;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.mirero.customer.PageBridge;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Auto-login at the start, against the server stand-in's users (stubs/server/data/users.json). */
@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The preferences file the app keeps its login state in; Robolectric gives each test a fresh,
     * empty one.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("wanda-customer-common", Context.MODE_PRIVATE);

    @Test
    public void storedCodeOfAKnownUserSignsInAndStoresTheUsersData() {
        serve(tmp, null, null, null);
        // commit writes synchronously, so the stored code and login id are in place before launch.
        prefs.edit().putString("autoLoginCode", "ALC-7F3E-2291").putString("loginId", "ann.rider@busapp.example").commit();
        launch();
        // Login finishes some time after launch, so the test waits for the isLogin key to appear.
        PageBridge.until(() -> prefs.contains("isLogin"));
        assertEquals(1, prefs.getInt("isLogin", -1));
        // The access token and user name come from the server's record for this user, while the
        // code and login id stay as seeded.
        assertEquals("at-ann-5d0c1e9b", prefs.getString("accessToken", null));
        assertEquals("ALC-7F3E-2291", prefs.getString("autoLoginCode", null));
        assertEquals("ann.rider@busapp.example", prefs.getString("loginId", null));
        assertEquals("Ann Rider", prefs.getString("username", null));
    }

    @Test
    public void codeTheServerDoesNotKnowStoresLoggedOut() {
        serve(tmp, null, null, null);
        prefs.edit().putString("accessToken", "at-kept").putString("autoLoginCode", "ALC-0000-0000").putInt("isLogin", 1).commit();
        launch();
        // An unknown code ends with isLogin set to 0; the test waits for that value because 1 was
        // seeded.
        PageBridge.until(() -> prefs.getInt("isLogin", -1) == 0);
        // The stored token is left as it was.
        assertEquals("at-kept", prefs.getString("accessToken", null));
    }
}
