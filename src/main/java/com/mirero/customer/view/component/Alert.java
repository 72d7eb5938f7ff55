/*
 * Every public method wraps its work in a Runnable for runOnUiThread, and the constructor's
 * Runnable is the one that builds the Dialog and looks up the title view, the message view and the
 * two-button row. Because posted Runnables run in order, setters called after construction from
 * the same thread always find those fields filled. setMessage(title, message) and the three button
 * setters are thin routes to setTitle, setMessage and setButton.
 */
package com.mirero.customer.view.component;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.mirero.customer.R;

/**
 * Modal alert with an optional title, a message and either one centred button or a left/right
 * pair. It shows itself as soon as it is built; there is no show(). Buttons only call their
 * listener, which dismisses the alert itself, and the back key does not close it.
 *
 * Pages build alerts from the WebView bridge thread, so the dialog is created and changed only on
 * the UI thread: every call is posted there, in call order (it runs at once when made on the UI
 * thread). It holds its Dialog rather than being one: a Dialog built on the bridge thread would
 * do its dismiss work on that thread. The context must be an Activity.
 */
public class Alert {
    private Activity activity;
    private Dialog dialog;
    private TextView titleView;
    private TextView messageView;
    private View twoButtons;

    public Alert(Context context) {
        // A context that is not an Activity fails this cast at once, before anything is posted.
        this.activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.alert);
                Window window = dialog.getWindow();
                if (window != null) {
                    // The layout draws its own rounded panel.
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                // Not being cancelable also keeps a touch outside the panel from closing the
                // alert, so only a dismiss call ends it.
                dialog.setCancelable(false);
                titleView = dialog.findViewById(R.id.alert_title);
                messageView = dialog.findViewById(R.id.alert_message);
                twoButtons = dialog.findViewById(R.id.alert_two_buttons);
                // A finishing activity can no longer show a window.
                if (!activity.isFinishing()) {
                    dialog.show();
                }
            }
        });
    }

    /**
     * A null or empty title hides the title line.
     */
    public void setTitle(final String title) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                titleView.setText(title);
                // The text is set even when the line is hidden, so a null title also clears any
                // earlier text.
                titleView.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
            }
        });
    }

    public void setMessage(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageView.setText(message);
            }
        });
    }

    /**
     * Sets the title too; a null title hides it.
     */
    public void setMessage(String title, String message) {
        setTitle(title);
        setMessage(message);
    }

    /**
     * The single centred button.
     */
    public void setPositiveButton(String text, View.OnClickListener listener) {
        setButton(R.id.alert_positive_btn, text, listener);
    }

    /**
     * The left one of the pair: the cancel side.
     */
    public void setLeftButton(String text, View.OnClickListener listener) {
        setButton(R.id.alert_left_btn, text, listener);
    }

    /**
     * The right one of the pair: the OK side.
     */
    public void setRightButton(String text, View.OnClickListener listener) {
        setButton(R.id.alert_right_btn, text, listener);
    }

    // The button is shown only once it is set, and its row with it.
    private void setButton(final int buttonId, final String text, final View.OnClickListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the left and right buttons reveal the pair's row; the positive button
                // leaves that row as it is.
                if (buttonId != R.id.alert_positive_btn) {
                    twoButtons.setVisibility(View.VISIBLE);
                }
                Button button = dialog.findViewById(buttonId);
                button.setText(text);
                // Each call replaces the earlier text and listener, so a button set twice answers
                // only the second listener.
                button.setOnClickListener(listener);
                button.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Closes the alert. Further calls do nothing.
     */
    public void dismiss() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // isShowing is false for a dialog that was never shown because its activity was
                // finishing, so that case does nothing too.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }
}
