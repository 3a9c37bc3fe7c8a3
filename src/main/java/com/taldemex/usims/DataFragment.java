package com.taldemex.usims;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.taldemex.usims.Object.DataPlan;
import com.taldemex.usims.adapter.ActiveDataViewpagerAdapter;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.store.DataStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The data tab. It shows the plan catalogue in three tabs (countries, regions, top destinations)
 * and, when the argument "isUserLoggedIn" is true, the user's current plans above it, two per page.
 */
public class DataFragment extends BaseFragment implements ResponseListener {

    ViewPager2 dataPager;
    TabLayout tabLayout;
    ViewPager2 activeDataPager;
    LinearLayout currentPlansLayout;
    DataStore dataStore;
    ArrayList<DataPlan> currentPlans = new ArrayList<>();
    /**
     * Read from the arguments in onCreateView. Without them the current plans are never requested
     * or shown.
     */
    boolean isUserLoggedIn = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.data_fragment, container, false);

        if (getArguments() != null) {
            isUserLoggedIn = getArguments().getBoolean("isUserLoggedIn", false);
        }

        currentPlansLayout = view.findViewById(R.id.current_plans);
        activeDataPager = view.findViewById(R.id.activeDataPager);
        tabLayout = view.findViewById(R.id.tablayout);
        dataPager = view.findViewById(R.id.dataPager);

        // The catalogue pages live in this fragment's child fragment manager; a new page object is
        // made for each position, as FragmentStateAdapter requires.
        dataPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                if (position == 1) {
                    return new RegionDataFragment();
                }
                if (position == 2) {
                    return new TopDestinationFragment();
                }
                return new CountryDataFragment();
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // Titles by position, in the same order as createFragment. Adding a page means changing
        // both methods and getItemCount.
        new TabLayoutMediator(tabLayout, dataPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                if (position == 0) {
                    tab.setText("Countries");
                }
                if (position == 1) {
                    tab.setText("Regions");
                }
                if (position == 2) {
                    tab.setText("Top destinations");
                }
            }
        }).attach();

        // showCurrentPlans first draws the plans this fragment still holds from an earlier view,
        // before the request answers.
        dataStore = new DataStore(this, getContext());
        showCurrentPlans();
        if (isUserLoggedIn) {
            dataStore.getCurrentPlans(Constants.getAllCurrentPlans, "", true);
        }
        return view;
    }

    /**
     * Forgets the current plans held by this fragment. Landing calls it before the fragment is
     * added, so it touches no view.
     */
    public void clearData() {
        // A new list rather than clear(), so a list already handed to an adapter is left as it
        // was.
        currentPlans = new ArrayList<>();
    }

    /**
     * Reloads the catalogue pages that exist and the current plans.
     */
    public void onRefresh() {
        if (getView() == null) {
            return;
        }
        // Only pages that already exist and have a view are refreshed.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof SwipeRefreshLayout.OnRefreshListener && fragment.getView() != null) {
                // A failing page stops neither the other pages nor the plan reload.
                try {
                    ((SwipeRefreshLayout.OnRefreshListener) fragment).onRefresh();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        refreshDataPlan();
    }

    /**
     * Redraws the current plans from what this fragment holds.
     */
    public void refreshUi() {
        if (getView() == null) {
            return;
        }
        showCurrentPlans();
    }

    /**
     * Reloads the current plans of a logged-in user. The socket calls it from its own thread, so
     * the request is sent from the main thread.
     */
    public void refreshDataPlan() {
        // The login, view and store checks run when the post executes, because the view may be
        // gone by then.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isUserLoggedIn && getView() != null && dataStore != null) {
                    dataStore.getCurrentPlans(Constants.getAllCurrentPlans, "", true);
                }
            }
        });
    }

    /**
     * Shows the current plans two per page, or hides the section when there are none.
     */
    private void showCurrentPlans() {
        // Hides the section for a guest as well as for an empty list.
        if (!isUserLoggedIn || currentPlans.isEmpty()) {
            currentPlansLayout.setVisibility(View.GONE);
            return;
        }
        // A new adapter each time, because FragmentStateAdapter keeps the pages it already made.
        ActiveDataViewpagerAdapter adapter = new ActiveDataViewpagerAdapter(getActivity());
        adapter.setActiveData(currentPlans);
        // Two plans per page, rounded up: 1 plan gives 1 page, 3 give 2, 4 give 2.
        adapter.setItemCount((currentPlans.size() + 1) / 2);
        activeDataPager.setAdapter(adapter);
        currentPlansLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void responseReady(int requestId, boolean success, String message, List<Object> list) {
        // Answers to other request ids are ignored.
        if (requestId == Constants.getAllCurrentPlans) {
            if (success) {
                // The store hands out its own cached list, so the plans are copied.
                ArrayList<DataPlan> plans = new ArrayList<>();
                if (list != null) {
                    for (Object object : list) {
                        if (object instanceof DataPlan) {
                            plans.add((DataPlan) object);
                        }
                    }
                }
                // A failed request keeps the previous plans.
                currentPlans = plans;
            } else {
                Log.d("currentplans", "" + message);
            }
            // The answer can arrive after the view is destroyed. The list is then kept and drawn
            // in the next onCreateView.
            if (getView() != null) {
                showCurrentPlans();
            }
        }
    }

    /**
     * Only responseReady is used for the plans request.
     */
    @Override
    public void stringReady(int requestId, boolean success, String message, String result) {

    }

    @Override
    public void authError(int requestId) {

    }
}
