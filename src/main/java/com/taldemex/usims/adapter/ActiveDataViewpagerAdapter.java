/*
 * Splits a DataPlan list into ViewPager2 pages of two, each page an ActiveDataFragment holding its
 * slice. The page count comes only from setItemCount, not from the list. It must not exceed half
 * the list size rounded up, because a page starting past the list end makes subList throw.
 */
package com.taldemex.usims.adapter;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.taldemex.usims.ActiveDataFragment;
import com.taldemex.usims.Object.DataPlan;

import java.util.ArrayList;

public class ActiveDataViewpagerAdapter extends FragmentStateAdapter {

    ArrayList<DataPlan> activeData = new ArrayList<>();
    public int itemCount = 0;

    public ActiveDataViewpagerAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);

    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        int from = 0;
        if (position == 0) {
            from = 0;
        } else {
            from = position * 2;
        }
        // Example: with five plans, position 2 gives from 4 and to 6, clipped to 5, so the last
        // page holds one plan.
        int to = from + 2;
        if (to > activeData.size()) {
            to = activeData.size();
        }
        Log.d("creatingfragment", position + " " + activeData.size());
        // subList returns a view backed by activeData, so the slice is copied before it goes to
        // the fragment.
        ArrayList<DataPlan> currentData = new ArrayList<>(activeData.subList(from, to));
        Log.d("dataplan", currentData.size() + " size of current" + from + " " + to);
        ActiveDataFragment activeDataFragment = new ActiveDataFragment();
        activeDataFragment.setDataPlans(currentData);
        for (DataPlan dataPlan : currentData) {
            Log.d("dataplan", dataPlan.getName() + " " + dataPlan.getRemaining());
        }
        // Return a NEW fragment instance in createFragment(int)

        return activeDataFragment;
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }


    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public void setActiveData(ArrayList<DataPlan> activeData) {
        this.activeData = activeData;
    }
}
