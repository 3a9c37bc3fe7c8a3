/*
 * Shows the user's past SIM orders in a list. onCreateView binds a RecyclerView to an adapter over
 * simOrders and asks SimStore for the order history. The reply comes to responseReady, which
 * refills simOrders and notifies the adapter. onItemClick opens DataListFragment through
 * MainActivity, and an auth error logs the user out.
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

public class OrderHistoryFragment extends BaseFragment implements RecyclerItemListener, ResponseListener {
    RecyclerView recycler;
    MainActivity mainActivity;
    /**
     * Owned by this fragment and given to the adapter. It is only cleared and refilled in place,
     * never replaced, so the adapter always sees the current contents.
     */
    ArrayList<Object> simOrders = new ArrayList<>();
    OrderHistoryAdapter orderHistoryAdapter;

    SimOrder simOrder;
    SimStore simStore;
    UserStore userStore;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sim_ordertrack_fragment, container, false);
        userStore = new UserStore(OrderHistoryFragment.this, getContext());
        mainActivity = (MainActivity) getActivity();
        recycler = v.findViewById(R.id.recycler_plan);
        orderHistoryAdapter = new OrderHistoryAdapter(getContext(), simOrders);
        recycler.setAdapter(orderHistoryAdapter);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recycler.setLayoutManager((mLayoutManager));
        recycler.setItemAnimator(new DefaultItemAnimator());
        orderHistoryAdapter.notifyDataSetChanged();
        simStore = new SimStore(this, getContext());
        // The rows stay empty until the reply with this id reaches responseReady.
        simStore.getSimOrdersHistory(Constants.getSimOrderHistoryID, true);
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
        if (id == Constants.getSimOrderHistoryID) {
            // The list is cleared before the null and empty checks, and the adapter is notified
            // after them, so an empty or null reply empties the rows shown.
            simOrders.clear();
            if (list != null) {
                if (list.size() > 0) {
                    for (Object o : list) {
                        // Each item is cast to SimOrderHistory to log its description, and the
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
        new UserStore(OrderHistoryFragment.this, getContext()).logout(OrderHistoryFragment.this.getActivity());
    }
}
