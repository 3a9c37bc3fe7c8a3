/*
 * Shows the user's current SIM orders in a list. onCreateView binds a RecyclerView to an adapter
 * over simOrders and asks SimStore for the orders. The reply comes to responseReady, which refills
 * simOrders and notifies the adapter. onItemClick opens DataListFragment through MainActivity, and
 * an auth error logs the user out.
 */
package com.taldemex.usims;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldemex.usims.Object.SimOrder;
import com.taldemex.usims.Object.SimOrderHistory;
import com.taldemex.usims.adapter.OrderHistoryAdapter;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.listener.RecyclerItemListener;
import com.taldemex.usims.store.SimStore;
import com.taldemex.usims.user.UserStore;

import java.util.ArrayList;
import java.util.List;

public class OrderTrackFragment extends BaseFragment implements RecyclerItemListener, ResponseListener {
    RecyclerView recycler;
    MainActivity mainActivity;
    /**
     * Given to the adapter and only cleared and refilled in place, so the adapter keeps seeing the
     * current contents.
     */
    ArrayList<Object> simOrders = new ArrayList<>();
    OrderHistoryAdapter orderHistoryAdapter;

    SimOrder simOrder;
    SimStore simStore;
    UserStore userStore;
    int noinfo = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sim_ordertrack_fragment, container, false);
        userStore = new UserStore(OrderTrackFragment.this, getContext());
        mainActivity = (MainActivity) getActivity();
        recycler = v.findViewById(R.id.recycler_plan);
        orderHistoryAdapter = new OrderHistoryAdapter(getContext(), simOrders);
        recycler.setAdapter(orderHistoryAdapter);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recycler.setLayoutManager((mLayoutManager));
        recycler.setItemAnimator(new DefaultItemAnimator());
        orderHistoryAdapter.notifyDataSetChanged();
        simStore = new SimStore(this, getContext());
        // The rows stay empty until the reply with getSimOrderID reaches responseReady; other ids
        // are ignored there.
        simStore.getSimOrders(Constants.getSimOrderID, true);
        return v;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemClick(int position) {
        // Opens the data list screen through MainActivity's addFragmentmain, whatever position is
        // passed.
        DataListFragment dataListFragment = new DataListFragment();
        ((MainActivity) getActivity()).addFragmentmain(dataListFragment, "Country list fragment", true, true);
    }

    @Override
    public void responseReady(int id, boolean status, String message, List<Object> list) {
        if (id == Constants.getSimOrderID) {
            // The list is cleared before checking the reply, and the adapter is notified after it,
            // so an empty reply empties the rows shown.
            simOrders.clear();
            if (list != null) {
                if (list.size() > 0) {
                    for (Object o : list) {
                        // The cast to SimOrderHistory is only used to log the description; the
                        // object itself is what gets stored.
                        SimOrderHistory simOrderHistory = (SimOrderHistory) o;
                        simOrders.add(o);
                        Log.d("simorder", simOrderHistory.getDescription());
                    }
                }
            }
            orderHistoryAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void stringReady(int id, boolean status, String message, String response) {

    }

    @Override
    public void authError(int id) {
        // Logs out through a fresh UserStore bound to this fragment and its activity.
        new UserStore(OrderTrackFragment.this, getContext()).logout(OrderTrackFragment.this.getActivity());
    }
}
