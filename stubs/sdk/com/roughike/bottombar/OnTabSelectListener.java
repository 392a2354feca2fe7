package com.roughike.bottombar;

import android.support.annotation.IdRes;

/**
 * Stand-in for BottomBar's (com.roughike:bottom-bar) tab listener, which the Maven registry does not serve.
 */
public interface OnTabSelectListener {
    void onTabSelected(@IdRes int tabId);
}
