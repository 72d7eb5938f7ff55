/*
 * Exercises the launcher's deep-link handling, the page bridge's analytics call and the login
 * page's Google and Facebook sign-in, with the outside services replaced by Robolectric shadows, a
 * local stub server and hand-built result intents. Launcher tests start StubServer on the stubs
 * data folder, build LauncherActivity with a browsable link and wait until it starts another
 * activity; they then read the intents it started. Login tests open the login page from the index
 * page through the openPage bridge call, trigger a sign-in from the page, feed back a result and
 * read the JavaScript the page received. LoggedEvents collects events in a static list that its
 * test clears first.
 */
package com.mirero.customer.activity;

import static com.mirero.customer.activity.HybridPageTest.app;
import static com.mirero.customer.activity.HybridPageTest.indexPage;
import static com.mirero.customer.activity.HybridPageTest.page;
import static com.mirero.customer.activity.HybridPageTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.facebook.FacebookActivity;
import com.facebook.Profile;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;
import com.mirero.customer.PageBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** Deep links into the launcher, analytics events and sign-in; the services' part is played here. */
@RunWith(RobolectricTestRunner.class)
public class SignInAndLinksTest {

    /** The launcher opened with a link a browser follows (the manifest routes it there), once the stand-in answered the version check. */
    private static LauncherActivity launch(Intent link) {
        // BROWSABLE is added so resolution matches the manifest's link filters; the assertion
        // checks that the launcher is what handles the link.
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(LauncherActivity.class.getName(), app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // Started before the activity is built, since the launcher starts nothing until its
        // version check is answered.
        StubServer.start(new File("stubs/server/data"));
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, link).setup().get();
        // Polls until the launcher has queued a started activity; peek leaves it in the queue for
        // the test to take.
        PageBridge.until(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        return launcher;
    }

    @Test
    public void busappLinkOpensTheMovieDetailWhoseResultOpensTheMainPage() {
        LauncherActivity launcher = launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("busapp://open?code=C1&categoryTitle=A-ubt-and-B%20C")));
        // The detail page is started for a result, and that result is what leads the launcher on
        // to the main page.
        Intent detail = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(ABaseActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("http://movies.example//bus_app/view/movie-detail.html", detail.getStringExtra("url"));
        // Compared as parsed JSON so key order does not matter; the expected categoryTitle shows
        // "-ubt-" in the link turned into "&" and %20 into a space.
        assertEquals(JSON.parseObject("{\"code\":\"C1\",\"categoryTitle\":\"A&B C\"}"),
                JSON.parseObject(detail.getStringExtra("param")));

        // the detail page closes (back): whatever its result, the main page follows
        shadowOf(launcher).receiveResult(detail, Activity.RESULT_CANCELED, null);
        // Even a cancelled result with no data leads to MainActivity, and the launcher then
        // finishes.
        assertEquals(MainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void appLinkOpensTheMainPageThenTheDynamicLinksTarget() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.busapp.example/promo"));
        // the link data Google Play services hands the app with a dynamic link
        SafeParcelableSerializer.serializeToIntentExtra(new DynamicLinkData("https://www.busapp.example/promo",
                "https://www.busapp.example/promo?target=ad-info", 0, 0L, null, null),
                link, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");
        // The dynamic link data travels as a serialized extra under the key Google Play services
        // uses, so the launcher reads it straight from this intent.
        LauncherActivity launcher = launch(link);
        // launch waits only for any started activity; this waits further until the queued intent
        // is the one for ABaseActivity.
        PageBridge.until(() -> ABaseActivity.class.getName().equals(
                shadowOf(launcher).peekNextStartedActivity().getComponent().getClassName()));
        Intent promotion = shadowOf(launcher).getNextStartedActivity();
        // The link's target parameter selects a page bundled in the app's assets.
        assertEquals("file:///android_asset/page/view/promotions/ad-point-gift.html", promotion.getStringExtra("url"));
        // the main page was opened under the promotions page
        assertEquals(MainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    /** Stands in for Google Analytics behind FirebaseAnalytics: keeps what the app logs. */
    @Implements(FirebaseAnalytics.class)
    public static class LoggedEvents {
        /**
         * Static because Robolectric creates a shadow per FirebaseAnalytics instance; it outlives
         * each test, so the test clears it first.
         */
        static final List<String> events = new ArrayList<>();

        @Implementation
        protected void logEvent(String name, Bundle params) {
            // Only the event name and the k parameter are kept; params is read without a null
            // check, and the test's second call shows an event without params is not logged.
            events.add(name + " k=" + params.getString("k"));
        }
    }

    @Test
    @Config(shadows = LoggedEvents.class)
    public void firebaseAnalyticsLogsEventsThatHaveParams() {
        LoggedEvents.events.clear();
        WebView page = indexPage();
        PageBridge.call(page, "firebaseAnalytics", "{\"event\":\"e\",\"params\":{\"k\":\"v\"}}");
        assertEquals(Arrays.asList("e k=v"), LoggedEvents.events);
        // No params this time, so the list must still hold the single earlier event.
        PageBridge.call(page, "firebaseAnalytics", "{\"event\":\"e\"}");
        assertEquals(1, LoggedEvents.events.size());
    }

    /** The login page as the main page opens it. */
    private static LoginActivity loginPage() {
        // Opens the login page through the index page's bridge, as the page itself would; started
        // then returns the LoginActivity that call launched.
        PageBridge.call(indexPage(), "openPage", "{\"url\":\"/view/login.html\",\"title\":\"Login\",\"leftBtnType\":1}");
        return started(LoginActivity.class);
    }

    @Test
    public void googleLoginStartsTheSignInAndAFailedResultGivesStatus1() {
        LoginActivity login = loginPage();
        PageBridge.call(page(login), "googleLogin", null);
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(SignInHubActivity.class.getName(), signIn.intent.getComponent().getClassName());

        // what the sign-in screen returns when the sign-in failed
        Intent failed = new Intent().putExtra("googleSignInStatus", new Status(CommonStatusCodes.ERROR));
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_CANCELED, failed);
        assertEquals("Global.onGoogleLoginData('{\"status\":1}')", HybridPageTest.last(page(login)));
    }

    @Test
    public void facebookLoginAsksForProfileAndEmailAndACancelTellsThePageNothing() {
        LoginActivity login = loginPage();
        PageBridge.call(page(login), "facebookLogin", null);
        ShadowActivity.IntentForResult facebook = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), facebook.intent.getComponent().getClassName());
        // The Facebook SDK passes its login request as a parcelable inside a bundle extra; reading
        // it shows which permissions and application id the app configured.
        LoginClient.Request request = facebook.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // the SDK adds "openid" to what the app asks for
        assertTrue(request.getPermissions().toString(), request.getPermissions().containsAll(Arrays.asList("public_profile", "email")));
        assertEquals("100000000000000", request.getApplicationId());

        shadowOf(login).receiveResult(facebook.intent, Activity.RESULT_CANCELED, null);
        // A cancel must produce no onFacebookLoginData call at all, so every script the page
        // received is checked.
        for (String js : PageBridge.js(page(login))) assertFalse(js, js.startsWith("Global.onFacebookLoginData"));
    }

    /** A dynamic link without a target: the launcher waits for it, then opens the main page, once. */
    @Test
    public void appLinkWithoutATargetOpensTheMainPageOnce() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.busapp.example/promo"));
        // Unlike the test above, the deep link equals the link itself, carrying no target
        // parameter.
        SafeParcelableSerializer.serializeToIntentExtra(new DynamicLinkData("https://www.busapp.example/promo",
                "https://www.busapp.example/promo", 0, 0L, null, null), link, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");
        StubServer.start(new File("stubs/server/data"));
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, link.addCategory(Intent.CATEGORY_BROWSABLE)).setup().get();
        // The main looper is advanced in 100 ms steps while polling, since the launcher's wait for
        // the link runs on timed work.
        PageBridge.until(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return shadowOf(launcher).peekNextStartedActivity() != null;
        });
        // Two more seconds pass so that a late second start would show up before the queue is
        // read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        List<String> opened = new ArrayList<>();
        // Drains every started intent; a single MainActivity means the launcher neither opened the
        // main page twice nor opened a target.
        for (Intent next; (next = shadowOf(launcher).getNextStartedActivity()) != null; ) opened.add(next.getComponent().getClassName());
        assertEquals(Arrays.asList(MainActivity.class.getName()), opened);
    }

    /** The user logs out of Facebook: the SDK clears the current profile, which the login page tracks. */
    @Test
    public void facebookLogoutAfterAProfileCameLeavesTheLoginPageRunning() {
        LoginActivity login = loginPage();
        // Setting a profile first gives the logout one to clear; idling lets the login page's
        // profile tracking see each change.
        Profile.setCurrentProfile(new Profile("100000000000001", "Ann", null, "Lee", "Ann Lee", null));
        ShadowLooper.idleMainLooper();
        LoginManager.getInstance().logOut();
        ShadowLooper.idleMainLooper();
        assertNull(Profile.getCurrentProfile());
        // The profile going to null must not close the login page.
        assertFalse(login.isFinishing());
    }
}
