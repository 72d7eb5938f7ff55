/*
 * A single static list, shared by every caller, records the screens in creation order. The finish
 * methods pick their entries under the list's lock, remove them, and only then call finish on
 * them. The index-based calls and getCurrentActivity first prune stale entries for screens that
 * are finishing or destroyed, so their indices count live screens only.
 */
package com.mirero.customer.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's screens in the order they were created; index 0 is the root. Pages change it from the
 * WebView bridge thread too, so every change holds the list's lock. Screens that finished on their
 * own (for example through a plain back press) stay listed until a call here meets them; such
 * finished entries are dropped first and never counted.
 */
public class CacheActivity {

    /**
     * Public, so code that iterates it from outside has to hold the list's own lock, as
     * Collections.synchronizedList requires.
     */
    public static List<Activity> activityList = Collections.synchronizedList(new ArrayList<Activity>());

    public static void addActivity(Activity activity) {
        activityList.add(activity);
    }

    /**
     * Finishes every listed screen and empties the list, before a new root screen takes over.
     */
    public static void finishActivity() {
        List<Activity> toFinish;
        synchronized (activityList) {
            toFinish = new ArrayList<Activity>(activityList);
            // Stale entries need no pruning here, because finishAll skips screens that are already
            // finishing.
            activityList.clear();
        }
        finishAll(toFinish);
    }

    /**
     * A negative index closes that many screens from the top, so -1 closes the current one; 0 does
     * nothing.
     */
    public static void finishActivityByIndex(int index) {
        List<Activity> toFinish = new ArrayList<Activity>();
        synchronized (activityList) {
            removeFinished();
            // For example, index -2 with five live screens removes the top two. A positive index
            // makes count negative, so nothing closes. Integer.MIN_VALUE negates to itself and
            // also closes nothing.
            int count = Math.min(-index, activityList.size());
            for (int i = 0; i < count; i++) {
                // Taken from the top, so the newest screen is finished first.
                toFinish.add(activityList.remove(activityList.size() - 1));
            }
        }
        finishAll(toFinish);
    }

    /**
     * Closes every screen above the given position and keeps positions 0 to index.
     */
    public static void finishActivityToIndex(int index) {
        List<Activity> toFinish = new ArrayList<Activity>();
        synchronized (activityList) {
            removeFinished();
            // For example, index 1 with four live screens removes positions 3 and 2 and keeps 0
            // and 1. Index -1 removes them all.
            while (activityList.size() > index + 1) {
                toFinish.add(activityList.remove(activityList.size() - 1));
            }
        }
        finishAll(toFinish);
    }

    /**
     * Removes the screen from the list and finishes it unless it is finishing already. Null is
     * ignored.
     */
    public static void finishSingleActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        // The synchronized list locks this single removal itself.
        activityList.remove(activity);
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }

    /**
     * The topmost screen that is still running, or null when there is none.
     */
    public static Activity getCurrentActivity() {
        synchronized (activityList) {
            removeFinished();
            // Pruning first means a screen that is already finishing is never returned as current.
            return activityList.isEmpty() ? null : activityList.get(activityList.size() - 1);
        }
    }

    // Caller holds the lock.
    private static void removeFinished() {
        // Walking from the end keeps the indices of entries not yet visited valid while items are
        // removed.
        for (int i = activityList.size() - 1; i >= 0; i--) {
            Activity activity = activityList.get(i);
            if (activity.isFinishing() || activity.isDestroyed()) {
                activityList.remove(i);
            }
        }
    }

    // Runs outside the lock, so a screen's own callbacks may call back in here.
    private static void finishAll(List<Activity> activities) {
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
