/*
 * Contract for a view that follows a ViewPager's pages; it is itself a page-change listener and
 * accepts another listener.
 */
package com.briveno.mobile.appstore.custom;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
    void setViewPager(ViewPager view);
    void setViewPager(ViewPager view, int initialPosition);
    void setCurrentItem(int item);
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
