/*
 * Supplies a fixed two-page pager: position 0 gets a new order-tracking fragment and position 1 a
 * new order-history fragment. A fresh instance is built on every call.
 */
package com.taldemex.usims.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.taldemex.usims.OrderHistoryFragment;
import com.taldemex.usims.OrderTrackFragment;

public class SimOrderViewpagerAdapter extends FragmentStateAdapter {

    public SimOrderViewpagerAdapter(FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @Override
    public Fragment createFragment(int position) {
        // Return a NEW fragment instance in createFragment(int)
        if (position == 0) {
            return new OrderTrackFragment();
        }

        if (position == 1) {
            return new OrderHistoryFragment();

        }


        // Any other position falls back to a tracking page, so the method never returns null.
        return new OrderTrackFragment();

    }

    @Override
    public int getItemCount() {
        // Show 2 total pages.
        return 2;
    }


}
