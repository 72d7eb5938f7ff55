/*
 * Declares two no-argument callbacks for left and right title bar button clicks.
 */
package com.mirero.customer.utils;

public interface TitleBarListener {
    void onLeftBtnClick();
    void onRightBtnClick();
}
