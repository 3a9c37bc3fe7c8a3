/*
 * onCreateView tracks the screen through SeldeVelClass and resolves the host as MainActivity, or
 * else LandingActivity. It then requests categories through CategoryStore, or backs out when
 * category_id is empty. Search edits and swipe refresh repeat that request. responseReady flattens
 * every returned PlanCategory into dataplanList and installs a new DataPlanAdapter on each
 * successful answer. setCategory_id, setScrollToId and setSearchValue are read in onCreateView or
 * responseReady, so they take effect only if set before the fragment is shown. Tapping a plan
 * checks eSIM compatibility, emits an appTrigger when the socket is connected, and opens
 * PopupPlanFragment under the conditions below.
 */
package com.taldemex.usims;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.euicc.EuiccManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.FacebookSdk;
import com.taldemex.usims.Object.DataPlan;
import com.taldemex.usims.Object.PlanCategory;
import com.taldemex.usims.adapter.DataPlanAdapter;
import com.taldemex.usims.adapter.DataPlanListAdapter;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.helpers.SharedPrefsHelper;
import com.taldemex.usims.listener.DataItemListener;
import com.taldemex.usims.listener.RecyclerItemListener;
import com.taldemex.usims.store.CategoryStore;
import com.taldemex.usims.user.UserStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the plans of every category in the categories-with-countries response (filtered by the
 * search box), flattened into one list. category_id only has to be non-empty, and a matching
 * scrollToId shows just that plan's category, scrolled to it.
 */
public class DataListFragment extends BaseFragment implements RecyclerItemListener,DataItemListener,ResponseListener , SwipeRefreshLayout.OnRefreshListener{
    private static final int LOAD_PAYMENT_DATA_REQUEST_CODE = 100;

    public ConstraintLayout loading;
    public DataPlanListAdapter adapter;
    public DataPlanAdapter planAdapter;
    public RecyclerView dataRecycler;

    public LinearLayout google_button;
    public CategoryStore categoryStore;
    ArrayList<PlanCategory> categoryCountryList;
    ArrayList<DataPlan> dataplanList;

    public ImageView backpress,clearsearch,seperator;
    public EditText search;

    public String category_id ="";

    SwipeRefreshLayout refreshLayout;

    TextView title;

    /**
     * -1 means no target plan. Any other value is compared in responseReady with each plan id
     * parsed as an int.
     */
    public int scrollToId = -1;
    public MainActivity mainActivity;
    public LandingActivity landingActivity;

    public String initialSearchValue = "";

    EuiccManager mgr;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.data_list_fragment, container, false);
        try{
            SeldeVelClass seldeVelClass = new SeldeVelClass();
            seldeVelClass.getInstance(FacebookSdk.getApplicationContext());
            // The current user id is fetched inside the try, so a missing user or any tracking
            // failure only prints a trace and the screen still builds.
            seldeVelClass.identifyUser(FacebookSdk.getApplicationContext(), UserStore.getCurrentUser().getId());
            HashMap<String, String> props = new HashMap<>();
            seldeVelClass.trackScreen(FacebookSdk.getApplicationContext(), Constants.SELDEVEL_DATA_LIST_SCREEN, props);
        }catch (Exception e){
            e.printStackTrace();
        }

        try
        {
            // If the host is not MainActivity, the cast throws and landingActivity is cast
            // instead, leaving mainActivity null. onItemClick falls back between the two fields in
            // the same way.
            mainActivity = (MainActivity) getActivity();
        }
        catch (Exception e)
        {
            landingActivity = (LandingActivity) getActivity();
            e.printStackTrace();
        }
        // Answers reach responseReady under the getCategoriesWithPlansID request id.
        categoryStore = new CategoryStore(this,getContext());
        dataplanList = new ArrayList<DataPlan>();
        categoryCountryList = new ArrayList<PlanCategory>();

        title = root.findViewById(R.id.title);
        refreshLayout = root.findViewById(R.id.swipeRefresh);
        refreshLayout.setOnRefreshListener(this);
        loading = root.findViewById(R.id.loading);
        seperator = root.findViewById(R.id.seperator);
        clearsearch = root.findViewById(R.id.clearsearch);
        dataRecycler = root.findViewById(R.id.recycler_plan);

        backpress = root.findViewById(R.id.backing);

        backpress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getActivity().onBackPressed();
            }
        });

        search = root.findViewById(R.id.search);
        // The text is set before the watcher is attached, so the initial value starts no request
        // and writes no pref. For the same reason, clearsearch visibility is set by hand here.
        search.setText(initialSearchValue);
        if(search.getText().toString().length() == 0){
            clearsearch.setVisibility(View.GONE);
        }else {
            clearsearch.setVisibility(View.VISIBLE);
        }
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit stores the text under the "search" pref, refetches with it, and shows
                // the clear icon only while the text is non-empty.
                SharedPrefsHelper.updateSharedPrefs(getContext(),"search",""+s);
                categoryStore.getCategoriesWithCountries(Constants.getCategoriesWithPlansID,""+s,true);
                if(s.toString().length() == 0){
                    clearsearch.setVisibility(View.GONE);
                }else {
                    clearsearch.setVisibility(View.VISIBLE);
                }
            }
        });

        clearsearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search.setText("");
            }
        });

        // This adapter starts empty. responseReady swaps in a new adapter on every successful
        // answer, so this one is only shown until then.
        planAdapter = new DataPlanAdapter(getContext(), this,dataplanList);
        dataRecycler.setAdapter(planAdapter);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        dataRecycler.setLayoutManager(mLayoutManager);
        dataRecycler.setItemAnimator(new DefaultItemAnimator());
        planAdapter.notifyDataSetChanged();
        // With no category set, the fragment calls the host's back handling instead of fetching.
        // The request itself carries only the search text.
        if (category_id.equalsIgnoreCase("")){
            getActivity().onBackPressed();
        }else {
            categoryStore.getCategoriesWithCountries(Constants.getCategoriesWithPlansID,""+search.getText(),true);
        }

        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("scrollto","5");
                dataRecycler.scrollToPosition(5);
                dataRecycler.smoothScrollToPosition(5);
            }
        });
        return root;
    }

    public void setSearchValue(String searchValue) {
        initialSearchValue = searchValue;
    }

    @Override
    public void onItemClick(int position) {

    }

    @Override
    public void onItemClick(DataPlan dataplan) {
        SeldeVelClass seldeVelClass = new SeldeVelClass();
        // Identify failures, such as having no current user, are caught and do not stop the tap.
        seldeVelClass.init(FacebookSdk.getApplicationContext());
        try {
            seldeVelClass.seldevel.identify(UserStore.getCurrentUser().getId(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean isCompatible = false;
        try
        {
            // When the host is LandingActivity, mainActivity is null, so this call throws and the
            // catch asks landingActivity instead.
            isCompatible = mainActivity.checkeSIMCompatibility();
        }
        catch (Exception e)
        {
            isCompatible = landingActivity.checkeSIMCompatibility();
        }
        // The emit does not depend on compatibility. A connected socket receives the appTrigger
        // even when no popup follows.
        if (SocketHandler.getInstance().getSocket().connected()) {
            try {
                JSONObject data = new JSONObject();
                data.put("phoneNumber", SharedPrefsHelper.getStringPrefsValue(
                        FacebookSdk.getApplicationContext(), Constants.userPhoneNumber));
                data.put("appTrigger", "7");
                // A 32-character random id is sent as requestid and also stored under popupId.
                // Each tap overwrites the stored value.
                String random = UserStore.getRandomString(32);
                SharedPrefsHelper.updateSharedPrefs(FacebookSdk.getApplicationContext(),
                        Constants.popupId, random);
                data.put("requestid", random);

                data.put("bundlePurchaseCountry", dataplan.getIso());

                Log.d("Websocket", "emitting appTrigger 7 data list fragment");
                SocketHandler.getInstance().getSocket().emit("appTrigger", data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Either condition opens the popup, and a tap that meets neither shows nothing.
        if (isCompatible || SharedPrefsHelper.getStringPrefsValue(
                FacebookSdk.getApplicationContext(), Constants.simType)
                .equalsIgnoreCase("1")) {
            try
            {
                PopupPlanFragment dialog = new PopupPlanFragment();
                // The cast is to BaseActivity, so a host of that type can show the popup. A
                // failure only logs.
                BaseActivity activity = (BaseActivity) getActivity();
                dialog.dataplan = dataplan;
                activity.addFragmentmain(dialog, "popup",false,false);
            }
            catch (Exception e)
            {
                Log.d("TAG", "Exception is " + e);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 999) {
            if(resultCode == Activity.RESULT_OK) {
                Log.d("finishcalled","finishcalled");
            }
        }
    }

    /**
     * This must be set before the view is created, since onCreateView reads it there and onRefresh
     * checks it again.
     */
    public void setCategory_id(String category_id) {
        this.category_id = category_id;
    }

    @Override
    public void responseReady(int requestID,boolean requestStatus, String message, List<Object> data) {
        switch (requestID){
            case Constants.getCategoriesWithPlansID:
                if (requestStatus){

                    // Both lists are cleared only on success, so a failed request keeps the old
                    // plans on screen.
                    this.dataplanList.clear();
                    this.categoryCountryList.clear();
                    // The cast is unchecked, so every item must be a PlanCategory or the loop
                    // throws ClassCastException.
                    for (PlanCategory pc:(List<PlanCategory>)(List<?>) data                    ) {
                        categoryCountryList.add(pc);
                    }
                    // Categories are flattened in response order. For example, categories with 2
                    // and 3 plans give a list of 5, and the second category starts at index 2.
                    for (PlanCategory category:categoryCountryList                    ) {
                        dataplanList.addAll(category.getPlans());
                    }
                    Log.d("scrolltobundle",""+scrollToId);
                    if(scrollToId != -1){
                        // pos counts within each category, as the adapter built on a match holds
                        // only that category's plans.
                        int pos = 0;

                        boolean found = false;
                        for (PlanCategory pc:categoryCountryList                        ) {
                            pos = 0;
                            for (DataPlan dp:pc.getPlans()                            ) {
                                // parseInt throws NumberFormatException for a non-numeric plan id.
                                // That aborts the handler before the spinner and overlay are
                                // reset.
                                if (Integer.parseInt(dp.getId()) == scrollToId){
                                    int positionInCategory = pos;
                                    // For example, a target that is the third plan of its category
                                    // gives positionInCategory 2. The new adapter receives that
                                    // category's plan list and index 2, and the view scrolls to
                                    // row 2.
                                    planAdapter = new DataPlanAdapter(getContext(), this,pc.getPlans(),positionInCategory);
                                    dataRecycler.setAdapter(planAdapter);
                                    planAdapter.notifyDataSetChanged();
                                    dataRecycler.scrollToPosition(positionInCategory);
                                    dataRecycler.smoothScrollToPosition(positionInCategory);
                                    Log.d("smoothscrollto",""+positionInCategory);
                                    found = true;
                                    break;
                                }else{
                                    Log.d("smoothscrollnop",""+pos);
                                    pos++;
                                }
                            }
                        }
                        if(!found){
                            // When no plan id matches, the whole flattened list is shown and the
                            // adapter receives -1 instead of a position.
                            planAdapter = new DataPlanAdapter(getContext(), this,dataplanList,-1);
                            dataRecycler.setAdapter(planAdapter);
                            planAdapter.notifyDataSetChanged();
                        }

                    }else{
                        // With no target, a fresh adapter is built over the flattened list using
                        // the three-argument constructor.
                        planAdapter = new DataPlanAdapter(getContext(), this,dataplanList);
                        dataRecycler.setAdapter(planAdapter);
                        planAdapter.notifyDataSetChanged();
                    }
                }
                break;
        }
        // These calls sit after the switch, so the spinner and overlay clear for every response,
        // whatever its id or status.
        refreshLayout.setRefreshing(false);
        loading.setVisibility(View.GONE);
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

    public int getScrollToId() {
        return scrollToId;
    }

    public void setScrollToId(int scrollToId) {
        this.scrollToId = scrollToId;
    }

    @Override
    public void onRefresh() {
        // This uses the same guard as onCreateView: a swipe with no category backs out instead of
        // refreshing.
        if (category_id.equalsIgnoreCase("")){
          getActivity().onBackPressed();
        }else {
            categoryStore.getCategoriesWithCountries(Constants.getCategoriesWithPlansID,""+search.getText(),true);
        }
    }
    public DataListFragment getCurrentFragment(){
        return this;
    }
}
