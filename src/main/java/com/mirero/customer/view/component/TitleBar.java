/*
 * Title bar that shows a text title or a logo, plus optional left and right buttons that can each
 * show an image or text. Each button setter finds its views again, switches which slot is visible
 * and installs a click handler. The handler reads the registered listener at click time, so
 * `registerListener` may come before or after setup. The `…With…` methods post the same setters to
 * the UI thread so they can be called from background threads.
 */
package com.mirero.customer.view.component;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirero.customer.R;
import com.mirero.customer.utils.TitleBarListener;

public class TitleBar extends RelativeLayout {
    /**
     * Kept for the `runOnUiThread` calls in the `…With…` methods, so it must be an `Activity`.
     */
    private Context context;

    private RelativeLayout leftBtn;
    private RelativeLayout rightBtn;
    private TitleBarListener listener;

    public static final int LEFT_BTN_TYPE_NULL = 0;
    public static final int LEFT_BTN_TYPE_BACK = 1;

    public static final int RIGHT_BTN_TYPE_NULL = 0;
    public static final int RIGHT_BTN_TYPE_ADD = 1;
    public static final int RIGHT_BTN_TYPE_CLEAN = 2;
    public static final int RIGHT_BTN_TYPE_MOVIE_CHANGE = 3;
    public static final int RIGHT_BTN_TYPE_DONE = 4;
    public static final int RIGHT_BTN_TYPE_TRACK_MAP = 5;

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.title_bar, this, true);
    }

    /**
     * Replaces any earlier listener; with none set, button taps are ignored.
     */
    public void registerListener(TitleBarListener listener) {
        this.listener = listener;
    }

    /**
     * When `hasLogo` is true, `text` is ignored. Neither branch hides the element the other one
     * shows.
     */
    public void setTitle(String text, boolean hasLogo) {
        if (hasLogo) {
            ImageView logo = findViewById(R.id.titleLogo);
            logo.setVisibility(VISIBLE);
        } else {
            TextView title = findViewById(R.id.titleTxt1);
            title.setText(text);
            title.setVisibility(VISIBLE);
        }
    }

    /**
     * Image variant: the text slot is made `INVISIBLE` rather than `GONE`, so it still takes up
     * layout space.
     */
    public void setLeftBtn(int imgId) {
        leftBtn = findViewById(R.id.leftBtn);

        TextView textBtn = findViewById(R.id.leftTextBtn);
        ImageView imageBtn = findViewById(R.id.leftImgBtn);
        imageBtn.setImageResource(imgId);

        leftBtn.setVisibility(VISIBLE);
        textBtn.setVisibility(INVISIBLE);
        imageBtn.setVisibility(VISIBLE);

        // A later call to either `setLeftBtn` replaces this handler, so each call keeps a single
        // handler.
        leftBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onLeftBtnClick();
            }
        });
    }

    /**
     * Text variant of the left button, the mirror of the image version.
     */
    public void setLeftBtn(String text) {
        leftBtn = findViewById(R.id.leftBtn);

        TextView textBtn = findViewById(R.id.leftTextBtn);
        ImageView imageBtn = findViewById(R.id.leftImgBtn);
        leftBtn.setVisibility(VISIBLE);
        textBtn.setVisibility(VISIBLE);
        imageBtn.setVisibility(INVISIBLE);
        textBtn.setText(text);

        leftBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onLeftBtnClick();
            }
        });
    }

    /**
     * Text variant of the right button; unlike the image variant, it does not toggle a selected
     * state.
     */
    public void setRightBtn(String text) {
        rightBtn = findViewById(R.id.rightBtn);

        TextView textBtn = findViewById(R.id.rightTextBtn);
        ImageView imageBtn = findViewById(R.id.rightImgBtn);

        rightBtn.setVisibility(VISIBLE);
        textBtn.setVisibility(VISIBLE);
        imageBtn.setVisibility(INVISIBLE);
        textBtn.setText(text);

        rightBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onRightBtnClick();
            }
        });
    }

    /**
     * Image variant of the right button; each tap flips the image's selected state before
     * notifying the listener.
     */
    public void setRightBtn(int imgId) {
        rightBtn = findViewById(R.id.rightBtn);

        TextView textBtn = findViewById(R.id.rightTextBtn);
        final ImageView imageBtn = findViewById(R.id.rightImgBtn);
        imageBtn.setImageResource(imgId);

        rightBtn.setVisibility(VISIBLE);
        textBtn.setVisibility(INVISIBLE);
        imageBtn.setVisibility(VISIBLE);

        rightBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selected state flips even when no listener is registered, so the image can
                // change without anything else happening.
                imageBtn.setSelected(!imageBtn.isSelected());
                if (listener != null)
                    listener.onRightBtnClick();
            }
        });
    }

    public void show() {
        this.setVisibility(VISIBLE);
    }

    /**
     * `GONE` lets the surrounding layout take back the bar's space.
     */
    public void hide() {
        this.setVisibility(GONE);
    }

    /**
     * UI-thread version of the text branch of `setTitle`; it does not touch the logo.
     */
    public void setTitleWithText(final String title) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView tite = findViewById(R.id.titleTxt1);
                tite.setText(title);
                tite.setVisibility(VISIBLE);
            }
        });
    }

    /**
     * Posts `setRightBtn(String)` to the UI thread; `setLeftBtnWithText` and
     * `setRightBtnWithImage` below do the same for their setters.
     */
    public void setRightBtnWithText(final String text) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setRightBtn(text);
            }
        });
    }

    public void setLeftBtnWithText(final String text) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setLeftBtn(text);
            }
        });
    }

    public void setRightBtnWithImage(final int imgId) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setRightBtn(imgId);
            }
        });
    }
}
