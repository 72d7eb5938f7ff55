/*
 * Keeps the activity passed in and changes only that activity's window; initStatusBar reads the
 * activity's intent each time it runs.
 */
package com.mirero.customer.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Makes the status bar transparent so the screen draws under it. Screens with a title bar put
 * their own "statusBar" spacer behind it.
 */
public class SystemBarTintManager {

    private Activity activity;

    public SystemBarTintManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * The intent extra "lightBar" set to 1 asks for dark status bar icons (Android M and later),
     * for pages with a light top.
     */
    public void initStatusBar() {
        Window window = activity.getWindow();
        // A status bar color is drawn only when the window draws its system bar backgrounds and
        // the translucent flag is off, so both flags are set this way before the color.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);

        // LAYOUT_FULLSCREEN lays the content out under the status bar; LAYOUT_STABLE keeps the
        // insets the same when bars show or hide.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        boolean lightBar = activity.getIntent() != null && activity.getIntent().getIntExtra("lightBar", 0) == 1;
        if (lightBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
    }
}
