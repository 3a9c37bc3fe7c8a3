/*
 * Shows the user's SIM orders in two tabs, order tracking and order history, on a ViewPager2 page
 * adapter. On creation it requests both order lists. If both replies come back empty, it replaces
 * itself with SimPurchaseFragment, otherwise it hides the loading view. The get button asks for
 * the SIM list: with no SIM it goes straight to purchase, otherwise a revoke warning opens, and
 * accepting it leads to purchase through onAccept. All replies pass through responseReady and are
 * ignored once the fragment is detached.
 */
package com.taldemex.usims;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.taldemex.usims.Object.Message;
import com.taldemex.usims.adapter.OrderHistoryAdapter;
import com.taldemex.usims.adapter.SimOrderViewpagerAdapter;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.helpers.SharedPrefsHelper;
import com.taldemex.usims.listener.OnFragmentResult;
import com.taldemex.usims.listener.RecyclerItemListener;
import com.taldemex.usims.store.DataStore;
import com.taldemex.usims.store.SimStore;
import com.taldemex.usims.user.UserStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own ResponseListener for SimStore and UserStore, and as the OnFragmentResult target
 * for the warning popup it opens.
 */
public class SimOrderMainFragment extends BaseFragment implements RecyclerItemListener, ResponseListener, OnFragmentResult {
    DataStore dataStore;
    OrderHistoryAdapter orderHistoryAdapter;
    MainActivity mainActivity;
    UserStore userStore;
    ViewPager2 pager;
    SimOrderViewpagerAdapter adapter;
    TabLayout tabLayout;
    ArrayList<Object> simOrders = new ArrayList<>();
    SimStore simStore;
    ConstraintLayout getbutton;
    ConstraintLayout loading;
    /**
     * Shared between the two order replies. found turns true if either list has items, and
     * orderReplies counts up to 2. Neither is ever reset, so the purchase decision is made once
     * per instance.
     */
    boolean found = false;
    int orderReplies = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sim_history_fragment, container, false);

        userStore = new UserStore(this, getContext());

        mainActivity = (MainActivity) getActivity();

        loading = view.findViewById(R.id.loading);

        getbutton = view.findViewById(R.id.get);

        pager = view.findViewById(R.id.purchasedPackagePager);
        tabLayout = view.findViewById(R.id.tablayout);


        pager = view.findViewById(R.id.purchasedPackagePager);
        adapter = new SimOrderViewpagerAdapter(getActivity());
        pager.setAdapter(adapter);
        // Titles the first two pages. A position beyond 1 would get a tab with no text.
        new TabLayoutMediator(tabLayout, pager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                if (position == 0) {
                    tab.setText("ORDER TRACK");
                }
                if (position == 1) {
                    tab.setText("ORDER HISTORY");
                }
            }
        }).attach();


        // The back arrow behaves like the system back action.
        ImageView imageView = view.findViewById(R.id.backing);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        simStore = new SimStore(this, getContext());

        // Two requests are issued, and responseReady counts both replies in orderReplies before
        // deciding between showing the orders and redirecting to purchase.
        simStore.getSimOrders(Constants.getSimOrderID, true);
        simStore.getSimOrdersHistory(Constants.getSimOrderHistoryID, true);

        // The get button fetches the SIM list, and responseReady's getSimsID branch decides
        // between the purchase screen and the revoke warning.
        getbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                simStore.getSims(Constants.getSimsID, true);
            }
        });
        return view;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }


    /**
     * Opens DataListFragment whatever the position is.
     */
    @Override
    public void onItemClick(int position) {
        DataListFragment fragment =
                new DataListFragment();
        ((MainActivity) getActivity()).addFragmentmain(
                fragment,
                "Country list fragment",
                true,
                true);
    }

    @Override
    public void responseReady(int requestId, boolean success, String error, List<Object> list) {
        // A reply that arrives after the user left this screen has no activity to act on.
        if (!isAdded()) {
            return;
        }
        if (requestId == Constants.getSimsID) {
            BaseFunction.hideKeyboard(getActivity());

            // A null or empty SIM list means there is no SIM to revoke. This order screen is
            // popped from the back stack and the purchase screen is added.
            if (list == null || list.size() <= 0) {
                SimPurchaseFragment fragment =
                        new SimPurchaseFragment();

                MainActivity activity = (MainActivity) getActivity();
                // popBackStack is asynchronous: it enqueues removal of the top back-stack entry,
                // and the purchase screen is added right after.
                getFragmentManager().popBackStack();
                activity.addFragmentmain(
                        fragment,
                        "Sim Purchase",
                        true,
                        false);
            } else {

                // An existing SIM brings up the revoke warning tagged SIM_PURCHASE_ACTIVITY_CODE.
                // Its acceptance comes back to onAccept.
                PopupWarningFragment fragment = new PopupWarningFragment();
                Message message = new Message(getResources().getString(R.string.revoke_sim_warning), "");
                fragment.setListener(this);
                fragment.setActivity_id(Constants.SIM_PURCHASE_ACTIVITY_CODE);
                fragment.setMessage(message);

                ((MainActivity) getActivity()).addFragmentpop(
                        fragment,
                        "simwarning",
                        true,
                        false);
            }
        } else if (requestId == 11111) {
            if (list != null && list.size() > 0) {
                for (Object obj : list
                ) {
                    try {

                        String sim_type = ((String) obj);

                        SharedPrefsHelper.updateSharedPrefs(getContext(), Constants.simType, sim_type);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // orderReplies counts the order replies, whether they succeed or fail. found becomes true
        // if either reply has items.
        if (requestId == Constants.getSimOrderID) {
            orderReplies++;
            if (list != null && list.size() > 0) {
                found = true;
            }
        } else if (requestId == Constants.getSimOrderHistoryID) {
            orderReplies++;
            if (list != null && list.size() > 0) {
                found = true;
            }
        }


        // Acts once both order replies are in. Example: the tracking list is empty and the history
        // list has 2 items, so orderReplies is 2 and found is true, and the loading view hides. If
        // both lists are empty or null, the purchase screen replaces this one.
        if (orderReplies == 2 && found == false) {
            SimPurchaseFragment fragment =
                    new SimPurchaseFragment();

            MainActivity activity = (MainActivity) getActivity();
            getFragmentManager().popBackStack();
            activity.addFragmentmain(
                    fragment,
                    "Sim Purchase",
                    true,
                    false);
        } else if (orderReplies == 2 && found == true) {
            loading.setVisibility(View.GONE);
        }

    }

    /**
     * Only logs the user out. The host activity is left open.
     */
    @Override
    public void authError(int requestId) {
        new UserStore(this, getContext()).logout(getActivity());
    }

    @Override
    public void stringReady(int requestId, boolean success, String error, String response) {

    }


    /**
     * Ignores the activity id, so any accepted warning leads to the purchase screen after this
     * screen is popped.
     */
    @Override
    public void onAccept(int activity_result_id) {
        SimPurchaseFragment fragment =
                new SimPurchaseFragment();

        MainActivity activity = (MainActivity) getActivity();
        getFragmentManager().popBackStack();
        activity.addFragmentmain(
                fragment,
                "Sim Purchase",
                true,
                false);
    }

    @Override
    public void onReject() {

    }
}
