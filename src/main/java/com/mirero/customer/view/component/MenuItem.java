/*
 * Each of the two methods sets the background color and the selected flag together and touches no
 * other item. Switching the selection therefore means calling setOnClickBg on the new item and
 * setOnUpBg on each of the others.
 */
package com.mirero.customer.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.mirero.customer.R;

/**
 * One item of MenuBar, declared in its layout with android:tag "0", "1" or "2". The selected item
 * gets the highlight background and its children the selected state, so icon and text selectors
 * follow it.
 */
public class MenuItem extends LinearLayout {

    public MenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Highlighted: the selected item
    public void setOnClickBg() {
        setBackgroundColor(getResources().getColor(R.color.menu_item_selected_bg));
        setSelected(true);
    }

    // Back to normal
    public void setOnUpBg() {
        setBackgroundColor(getResources().getColor(R.color.menu_item_normal_bg));
        setSelected(false);
    }
}
