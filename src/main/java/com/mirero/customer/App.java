/*
 * Sets up the whole process before any activity starts. Firebase is started if no Firebase app
 * exists yet. The FirebaseAnalytics instance is then kept in a static field for static access, and
 * the Facebook SDK is initialised last.
 */
package com.mirero.customer;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Application class named in the manifest. It starts Firebase and the Facebook SDK (their init
 * providers are not in the manifest) and keeps the FirebaseAnalytics instance that the page's
 * firebaseAnalytics bridge call logs through.
 */
public class App extends Application {

    private static FirebaseAnalytics firebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();
        // Firebase is started only once per process.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this);
        }
        // Fetched only after Firebase is started, since the analytics instance needs a running
        // FirebaseApp.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // What the SDK's FacebookInitProvider would do: reads the app id and client token meta-data.
        FacebookSdk.sdkInitialize(this);
    }

    /**
     * Set in onCreate, so it is not null once the application has started.
     */
    public static FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }
}
