package com.sytalix.circularviewpager.library;

import android.support.v4.view.ViewPager;

/**
 * Page listener for a pager whose adapter adds a fake copy of the last item at 0 and of the first
 * item at count - 1 (BaseCircularViewPagerAdapter): when the pager settles on a fake page it jumps,
 * without animation, to the real page showing the same item.
 */
public class CircularViewPagerHandler implements ViewPager.OnPageChangeListener {
    private final ViewPager mViewPager;
    private int mCurrentPosition;

    public CircularViewPagerHandler(final ViewPager viewPager) {
        mViewPager = viewPager;
        mCurrentPosition = viewPager.getCurrentItem();
        // A fresh pager stands on the leading fake page: start on the first real item instead.
        if (mCurrentPosition == 0 && viewPager.getAdapter() != null && viewPager.getAdapter().getCount() > 2) {
            mCurrentPosition = 1;
            viewPager.setCurrentItem(1, false);
        }
    }

    @Override
    public void onPageSelected(final int position) {
        // Only recorded here; the jump waits for IDLE so a swipe or settle animation is never cut
        // short.
        mCurrentPosition = position;
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            jumpFromFakePage();
        }
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
    }

    private void jumpFromFakePage() {
        final int count = mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
        // Below three pages there is no fake page to jump from.
        if (count < 3) return;
        if (mCurrentPosition == 0) {
            // With count 5 (fake, A, B, C, fake), page 0 shows C and jumps to 3, while page 4
            // shows A and jumps to 1. Passing false hides the swap.
            mViewPager.setCurrentItem(count - 2, false);
        } else if (mCurrentPosition == count - 1) {
            mViewPager.setCurrentItem(1, false);
        }
    }
}
