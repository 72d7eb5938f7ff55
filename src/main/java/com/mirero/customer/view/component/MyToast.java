/*
 * Builds a centered toast with a custom layout, showing the given text for a long or short time.
 */
package com.mirero.customer.view.component;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mirero.customer.R;

public class MyToast {
    public static Toast makeText(Activity context, String text, int duration) {
        View view = context.getLayoutInflater().inflate(R.layout.toast, null);

        // The toast is tied to the application context, while the layout is inflated from the
        // activity.
        Toast toast = new Toast(context.getApplicationContext());
        toast.setView(view);

        // Anything other than LENGTH_LONG falls back to LENGTH_SHORT
        duration = duration == Toast.LENGTH_LONG ? duration : Toast.LENGTH_SHORT;
        toast.setDuration(duration);
        // Centered on screen, with zero x and y offset.
        toast.setGravity(Gravity.CENTER, 0, 0);

        TextView textView = view.findViewById(R.id.toast_text);
        textView.setText(text);

        return toast;
    }
}
