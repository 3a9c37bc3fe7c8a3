/*
 * Shows the current plans that DataStore returns for the getAllCurrentPlans request, filtered by
 * the search box, in a pull-to-refresh list. Building the view, each search edit and each swipe
 * refresh all call getCurrentPlans with the current search text. The answer comes back through
 * responseReady, which refills dataplanListActive, the list the adapter holds, and notifies the
 * adapter. Tapping a plan, when the logged-in pref is "true" and the socket is connected, emits an
 * appTrigger message with a fresh request id and opens PopupPlanFragment for that plan on
 * MainActivity.
 */
package com.taldemex.usims;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.FacebookSdk;
import com.taldemex.usims.Object.DataPlan;
import com.taldemex.usims.adapter.DataPlanAdapter;
import com.taldemex.usims.adapter.DataPlanListAdapter;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.helpers.SharedPrefsHelper;
import com.taldemex.usims.listener.DataItemListener;
import com.taldemex.usims.listener.RecyclerItemListener;
import com.taldemex.usims.store.DataStore;
import com.taldemex.usims.user.UserStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrentDataListFragment extends BaseFragment implements RecyclerItemListener,DataItemListener,ResponseListener , SwipeRefreshLayout.OnRefreshListener{
    private static final int LOAD_PAYMENT_DATA_REQUEST_CODE = 100;

    public ConstraintLayout loading;
    public DataPlanListAdapter adapter;
    public DataPlanAdapter adapter2;
    public RecyclerView dataActive;

    public LinearLayout google_button;
    public DataStore dataStore;
    ArrayList<DataPlan> dataplanList,dataplanListActive;

    public ImageView backpress,seperator,clearsearch;
    public EditText search;

    public String initialSearchValue = "";

    SwipeRefreshLayout refreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.active_data_list_fragment, container, false);

        // The store reports back to this fragment through the ResponseListener methods, so it has
        // to exist before any request is made.
        dataStore = new DataStore(this,getContext());

        dataplanList = new ArrayList<DataPlan>();
        refreshLayout = root.findViewById(R.id.swipeRefresh);
        refreshLayout.setOnRefreshListener(this);
        loading = root.findViewById(R.id.loading);
        seperator = root.findViewById(R.id.seperator);
        clearsearch = root.findViewById(R.id.clearsearch);
        dataActive = root.findViewById(R.id.recycler_active);

        backpress = root.findViewById(R.id.backing);

        backpress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getActivity().onBackPressed();
            }
        });

        // The adapter holds this same list instance. responseReady clears and refills it in place
        // rather than replacing it, so notifyDataSetChanged is enough for the adapter to show new
        // data.
        dataplanListActive = new ArrayList<DataPlan>();
        adapter = new DataPlanListAdapter(this,dataplanListActive);
        dataActive.setAdapter(adapter);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        dataActive.setLayoutManager(mLayoutManager);
        dataActive.setItemAnimator(new DefaultItemAnimator());
        adapter.notifyDataSetChanged();

        search = root.findViewById(R.id.search);
        // The text is set before the watcher is attached, so the initial value neither writes
        // prefs nor starts a request. The fetch at the end of this method does the first load
        // instead.
        search.setText(initialSearchValue);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including clearing through clearsearch, saves the text under the
                // "search" pref and issues a new fetch. For example, typing "abc" one key at a
                // time sends three requests, and all of their answers land in responseReady.
                SharedPrefsHelper.updateSharedPrefs(getContext(),"search",""+s);
                dataStore.getCurrentPlans(Constants.getAllCurrentPlans,""+s,true);
                Log.d("searchtext",""+s);
            }
        });
        clearsearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The change goes through the watcher, so clearing also saves the cleared text and
                // refetches without a filter.
                search.setText("");
            }
        });
        // This is the first fetch for this view and uses whatever setSearchValue put in the box.
        // responseReady hides loading when the answer arrives.
        dataStore.getCurrentPlans(Constants.getAllCurrentPlans,""+search.getText().toString(),true);
        return root;
    }

    /**
     * The value only affects the box when this is called before onCreateView, because it is read
     * once there.
     */
    public void setSearchValue(String searchValue) {
        initialSearchValue = searchValue;
    }

    @Override
    public void onItemClick(int position) {

    }

    @Override
    public void onItemClick(DataPlan dataplan) {
        // Both conditions are required, and otherwise the tap does nothing. The pref is compared
        // with equalsIgnoreCase, so "TRUE" also passes.
        if (SharedPrefsHelper.getStringPrefsValue(getContext(),"isUserLoggedIn").equalsIgnoreCase("true") && SocketHandler.getInstance().getSocket().connected()) {
            try{
                JSONObject data = new JSONObject();
                data.put("phoneNumber", SharedPrefsHelper.getStringPrefsValue(getContext(), Constants.userPhoneNumber));
                data.put("appTrigger", "7");
                // A 32-character random id is sent as requestid and also stored under popupId.
                // Each tap overwrites the stored value.
                String random = UserStore.getRandomString(32);
                SharedPrefsHelper.updateSharedPrefs(FacebookSdk.getApplicationContext(), Constants.popupId, random);
                data.put("requestid", random);

                data.put("bundlePurchaseCountry", dataplan.getIso());

                Log.d("Websocket", "emitting appTrigger 7 active data fragment");
                SocketHandler.getInstance().getSocket().emit("appTrigger", data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // This is a separate try, so a JSON failure above still lets the popup open. If the
            // host is not MainActivity, the ClassCastException is caught here and no popup
            // appears.
            try {
                PopupPlanFragment dialog = new PopupPlanFragment();
                MainActivity activity = (MainActivity) getActivity();
                dialog.dataplan = dataplan;
                activity.addFragmentmain(dialog, "popup",false,false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 999 with RESULT_OK is checked, and it only logs.
        if(requestCode == 999) {
            if(resultCode == Activity.RESULT_OK) {
                Log.d("finishcalled","finishcalled");
            }
        }
    }

    @Override
    public void responseReady(int requestID,boolean requestStatus, String message, List<Object> data) {
        switch (requestID){

            case Constants.getAllCurrentPlans:
                // On failure the list keeps its previous contents, and only loading and the
                // spinner are reset below.
                if (requestStatus){
                    refreshLayout.setRefreshing(false);
                    this.dataplanListActive.clear();
                    // The double cast is unchecked, so every item in data must be a DataPlan or
                    // the loop throws ClassCastException.
                    for (DataPlan dp:(List<DataPlan>)(List<?>) data                    ) {
                        dataplanListActive.add(dp);
                    }
                    adapter.notifyDataSetChanged();
                    // The views are made visible when at least one plan arrives. An empty result
                    // leaves them in whatever state they were in.
                    if(data.size() > 0){
                        dataActive.setVisibility(View.VISIBLE);
                        seperator.setVisibility(View.VISIBLE);
                    }

                }
                // This runs for both success and failure of this request, so the spinner stops
                // even when the fetch fails. Other request IDs leave loading and the spinner
                // unchanged.
                loading.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                break;
        }
    }

    @Override
    public void stringReady(int requestID, boolean requestStatus, String message, String data) {

    }

    @Override
    public void authError(int requestID) {
        // Any auth error on a request made for this fragment logs the user out through a new
        // UserStore bound to it.
        UserStore userStore = new UserStore(this,getContext());
        userStore.logout(getActivity());
    }

    @Override
    public void onRefresh() {
        // Runs the same fetch as a search edit, using the text currently in the box.
        dataStore.getCurrentPlans(Constants.getAllCurrentPlans,""+search.getText().toString(),true);
    }
    public CurrentDataListFragment getCurrentFragment(){
        return this;
    }
}
