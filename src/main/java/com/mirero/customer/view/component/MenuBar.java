/*
 * Three-item menu bar that tracks the selected item. On each selection it restores the old item's
 * background, highlights the new one and passes the item's tag to the listener as an integer
 * position. Taps and the `click…Item` methods follow the same steps, so the listener must be set
 * before either can happen. A stored `type` of 2 hides the second item.
 */
package com.mirero.customer.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.mirero.customer.R;
import com.mirero.customer.utils.DataStorage;

public class MenuBar extends LinearLayout {
    private MenuItem firstItem;
    private MenuItem secondItm;
    private MenuItem thirdItem;
    private MenuBarListener listener;

    /**
     * Item highlighted now; starts as the first item, and each selection swaps it.
     */
    private MenuItem currItem;

    public MenuBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.menu_bar, this, true);
        firstItem = this.findViewById(R.id.firstItem);
        secondItm = this.findViewById(R.id.secondItm);
        thirdItem = this.findViewById(R.id.thirdItem);

        this.currItem = firstItem;

        this.firstItem.setOnClickListener(itemClicklistener);
        this.secondItm.setOnClickListener(itemClicklistener);
        this.thirdItem.setOnClickListener(itemClicklistener);

        // Reads the stored `"type"` value; only 2 hides the second item, and other values leave
        // all three shown.
        int type = DataStorage.getInstance().getInt(context, "type");
        if (type == 2)
            secondItm.setVisibility(GONE);
    }

    public void setListener(MenuBarListener listener) {
        this.listener = listener;
    }

    /**
     * One handler shared by all three items; it tells them apart by the clicked view.
     */
    private OnClickListener itemClicklistener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            currItem.setOnUpBg();

            currItem = (MenuItem) view;
            currItem.setOnClickBg();
            // Each item's tag must be a numeric string; for example, tag `"2"` gives position 2.
            int position = Integer.valueOf((String) view.getTag());
            listener.onMenuItemClick(position);
        }
    };

    /**
     * Selects an item from code with the same background swap and listener call as a tap.
     */
    public void clickFistItem() {
        currItem.setOnUpBg();
        currItem = this.firstItem;
        currItem.setOnClickBg();
        int position = Integer.valueOf((String) currItem.getTag());
        listener.onMenuItemClick(position);
    }

    public void clickSecondItem() {
        currItem.setOnUpBg();
        currItem = this.secondItm;
        currItem.setOnClickBg();
        int position = Integer.valueOf((String) currItem.getTag());
        listener.onMenuItemClick(position);
    }

    public void clickThirdItem() {
        currItem.setOnUpBg();
        currItem = this.thirdItem;
        currItem.setOnClickBg();
        int position = Integer.valueOf((String) currItem.getTag());
        listener.onMenuItemClick(position);
    }

    public interface MenuBarListener {
        public void onMenuItemClick(int position);
    }
}
