/*
 * Shows the notification list held in NotificationViewModel, loads it from the server through
 * NotificationStore in pages of 12, and lets the user pick and delete notifications. Both adapters
 * are built over the view model's list, so changing that list and then calling
 * notifyDataSetChanged is how the screen updates. Requests start in onCreateView, the scroll
 * listener, the remove button and onRefresh. Their replies come back through responseReady, keyed
 * by Constants request ids: a full load replaces the list, a further page adds to its end, and a
 * finished removal starts a full reload.
 */
package com.taldemex.usims;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.brnunes.swipeablerecyclerview.SwipeableRecyclerViewTouchListener;
import com.google.gson.Gson;
import com.taldemex.usims.Object.Notification;
import com.taldemex.usims.adapter.EditNotificationAdapter;
import com.taldemex.usims.adapter.NotificationAdapter;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.listener.NotificationListener;
import com.taldemex.usims.store.NotificationStore;
import com.taldemex.usims.user.UserStore;
import com.taldemex.usims.viewmodel.NotificationViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotificationFragment extends BaseFragment implements NotificationListener, ResponseListener,
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * Read-only adapter, shown outside edit mode. The remove button puts it back after a deletion.
     */
    NotificationAdapter adapter;
    /**
     * Null until the first edit tap, and rebuilt on every tap; responseReady checks for null
     * before notifying it.
     */
    EditNotificationAdapter adapterEdit;
    RecyclerView.LayoutManager mLayoutManager;
    NotificationStore notificationStore;
    RecyclerView recycler;
    SwipeableRecyclerViewTouchListener swipeTouchListener;
    SwipeRefreshLayout refreshLayout;
    /**
     * Paging gate. The scroll listener clears it when it asks for a page, and responseReady sets
     * it again when either load replies, so scrolling keeps only one page request in flight.
     */
    Boolean loadmore = true;
    int deleted = 0;
    TextView editButton, removeButton;
    /**
     * Holds this fragment so the edit click handler can pass it to EditNotificationAdapter, since
     * inside that anonymous class "this" means the handler.
     */
    NotificationListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notification_fragment, container, false);
        listener = this;
        ImageView back = view.findViewById(R.id.backing);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        refreshLayout = view.findViewById(R.id.refreshLayout);
        recycler = view.findViewById(R.id.recycler_plan);
        // The adapter gets the view model's current list, so later edits to that list appear after
        // a notify.
        adapter = new NotificationAdapter(getContext(), this, NotificationViewModel.getNotificationList().getValue());
        recycler.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(this);
        mLayoutManager = new LinearLayoutManager(getContext());
        recycler.setLayoutManager((mLayoutManager));
        recycler.setItemAnimator(new DefaultItemAnimator());
        adapter.notifyDataSetChanged();
        notificationStore = new NotificationStore(this, getContext());
        // Asks for the first 12 items from offset 0; responseReady treats the reply as a full load
        // and replaces the list.
        notificationStore.getNotifications(Constants.getNotifications, true, 12, 0);
        notificationStore.refreshNotification(Constants.refreshNotifications);

        // The check runs when the scroll state changes, such as when a fling settles, not on every
        // scrolled pixel.
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // load the next page once the bottom of the list is reached
                if (!recycler.canScrollVertically(1) && (NotificationViewModel.getNotificationList().getValue()).size() > 5 && loadmore) {
                    loadmore = false;
                    // The offset is the number of items already loaded. The guard above skips
                    // paging while the list holds 5 or fewer items or a page is still on its way.
                    notificationStore.getNotifications(Constants.getMoreNotifications, true, 12, NotificationViewModel.getNotificationList().getValue().size());
                }
            }

        });
        // Sets the view model's count to zero each time this screen's view is built.
        NotificationViewModel.setCount(0);
        editButton = view.findViewById(R.id.edit);
        removeButton = view.findViewById(R.id.remove);

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Edit mode shows the remove button in place of edit and swaps in a fresh
                // EditNotificationAdapter over the same list.
                removeButton.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.GONE);
                adapterEdit = new EditNotificationAdapter(getContext(), listener, NotificationViewModel.getNotificationList().getValue());
                recycler.setAdapter(adapterEdit);
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Positions must be ascending for the shift by removedCount below to work. With
                // picks 2 and 5, it removes index 2, then index 5 - 1 = 4, which is the item first
                // at 5.
                Collections.sort(adapterEdit.getRemoveList());
                int removedCount = 0;
                ArrayList<String> idlist = new ArrayList<String>();
                String idsJson = "";
                // positions shift left by one after every removal
                for(Integer i : adapterEdit.getRemoveList()){
                    idlist.add(((Notification) NotificationViewModel.getNotificationList().getValue().get(i - removedCount)).getId());
                    NotificationViewModel.getNotificationList().getValue().remove(i - removedCount);
                    // The JSON is rebuilt after every id, so once the loop ends idsJson holds the
                    // full id array. If nothing was picked, idsJson stays an empty string and the
                    // request is still sent.
                    idsJson = new Gson().toJson(idlist);
                    removedCount++;
                }
                // Sent after the local removals, so the rows are gone at once. When this id
                // replies, responseReady calls onRefresh, which reloads from offset 0.
                notificationStore.removeNotification(Constants.removeNotifications, idsJson);
                removeButton.setVisibility(View.GONE);
                editButton.setVisibility(View.VISIBLE);
                // Puts the read-only adapter back. adapterEdit stays set, so later loads keep
                // notifying it as well.
                recycler.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        });
        return view;
    }

    @Override
    public void responseReady(int id, boolean status, String message, List<Object> list) {
        // A failed full load leaves the list as it was, but it still reopens paging, notifies the
        // adapters and stops the refresh spinner.
        if (id == Constants.getNotifications) {
            loadmore = true;
            if (status) {
                // The list is cleared and refilled rather than replaced, so the list object that
                // was passed to the adapters is kept.
                NotificationViewModel.getNotificationList().getValue().clear();
                for (Object s : list) {
                    Notification n = (Notification) s;
                    NotificationViewModel.getNotificationList().getValue().add(n);
                }
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if (adapterEdit != null) {
                adapterEdit.notifyDataSetChanged();
            }
            refreshLayout.setRefreshing(false);
            deleted = 0;
        }
        // A further page is added after the items already held, which matches the offset the
        // scroll listener sent.
        if (id == Constants.getMoreNotifications) {
            loadmore = true;
            if (status) {
                for (Object s : list) {
                    Notification n = (Notification) s;
                    NotificationViewModel.getNotificationList().getValue().add(n);
                    Log.d("notifadded", n.getText());
                }
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if (adapterEdit != null) {
                adapterEdit.notifyDataSetChanged();
            }
            refreshLayout.setRefreshing(false);

        }
        else if (id == Constants.removeNotifications) {
            // A finished removal reloads the list from the server, whatever its status.
            onRefresh();
        }
    }


    @Override
    public void authError(int id) {
        // An auth failure on any of these requests logs the user out through a UserStore bound to
        // this fragment.
        new UserStore(NotificationFragment.this, getContext()).logout(NotificationFragment.this.getActivity());
    }

    @Override
    public void onNotificationReceived(Notification notification) {

    }

    @Override
    public void onNotificationClicked(Notification notification) {

    }

    @Override
    public void stringReady(int id, boolean status, String message, String response) {

    }

    @Override
    public void onRefresh() {
        // Called by the swipe gesture and after a removal. It asks again for the first 12 items,
        // so responseReady replaces the whole list.
        notificationStore.getNotifications(Constants.getNotifications, true, 12, 0);
    }
}
