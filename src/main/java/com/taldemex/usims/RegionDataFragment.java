/*
 * Lists region data plans and decides what happens when one is tapped. When the view is created,
 * it asks CategoryStore for categories with plans. responseReady then refills the held list and
 * binds a RegionViewPageAdapter, which shows the plans of the second category. A plan tap calls
 * identify on SeldeVelClass's seldevel and checks eSIM support through EuiccManager. It may emit
 * an "appTrigger" event over the shared socket with a fresh 32-character request id, and it opens
 * PopupPlanFragment for the plan. Pull-to-refresh repeats the category request with its final flag
 * set to false.
 */
package com.taldemex.usims;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.telephony.euicc.EuiccManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.facebook.FacebookSdk;
import com.taldemex.usims.Object.DataCategory;
import com.taldemex.usims.Object.DataPlan;
import com.taldemex.usims.Object.PlanCategory;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.helpers.SharedPrefsHelper;
import com.taldemex.usims.listener.CategoryItemListener;
import com.taldemex.usims.listener.DataItemListener;
import com.taldemex.usims.listener.RecyclerItemListener;
import com.taldemex.usims.store.CategoryStore;
import com.taldemex.usims.store.DataStore;
import com.taldemex.usims.store.SimStore;
import com.taldemex.usims.user.UserStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RegionDataFragment extends BaseFragment implements RecyclerItemListener, DataItemListener, ResponseListener, CategoryItemListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Created on the first getInstance call and returned on every later one, so its fields and
     * list outlive a single use.
     */
    private static RegionDataFragment regionDataFragmentInstance;

    public RegionDataFragment(){}

    public static RegionDataFragment getInstance(){
        if(regionDataFragmentInstance == null){
            regionDataFragmentInstance = new RegionDataFragment();
        }
        return regionDataFragmentInstance;
    }

    public RecyclerView recyclerView;
    ArrayList<PlanCategory> categoryCountryList;
    DataStore dataStore;
    SimStore simStore;
    CategoryStore categoryStore;
    EuiccManager mgr;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.region__data_fragment, container, false);

        this.initiateViews(view);

        this.dataStore = new DataStore(this, getContext());
        this.simStore = new SimStore(this, getContext());

        // Any list passed to setData before this point is replaced by this new empty one.
        this.categoryCountryList = new ArrayList<>();

        this.categoryStore = new CategoryStore(this, this.getContext());
        // The reply reaches responseReady under Constants.getCategoriesWithPlansID. This call
        // passes true as its final argument, and onRefresh passes false.
        this.categoryStore.getCategoriesWithCountries(Constants.getCategoriesWithPlansID,"",true);


        return view;
    }

    private void initiateViews(View view){
        recyclerView = view.findViewById(R.id.country_list);
    }

    /**
     * Keeps the caller's list object itself, so a later responseReady clears and refills that same
     * list.
     */
    public void setData(ArrayList<PlanCategory> categoryCountryList) {
        this.categoryCountryList = categoryCountryList;
    }

    @Override
    public void responseReady(int requestCode, boolean success, String message, List<Object> objectList) {
        // Failed replies and other request codes leave the list and the current adapter unchanged.
        if (requestCode == Constants.getCategoriesWithPlansID){
            if (success){

                this.categoryCountryList.clear();

                // The cast through the raw List is unchecked; any element that is not a
                // PlanCategory throws ClassCastException in the loop.
                List<PlanCategory> categories = (List<PlanCategory>) (List) objectList;
                for(PlanCategory category : categories){
                    categoryCountryList.add(category);
                }

                // Initiate adapter when data is ready
                RegionViewPageAdapter adapter = new RegionViewPageAdapter(
                        this.getContext(),
                        categoryCountryList,
                        this,
                        this
                );

                // A new adapter and layout manager are set on every successful reply, including
                // each refresh.
                recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
                recyclerView.setAdapter(adapter);

            }
        }

    }

    @Override
    public void OnPlanCategoryClick(PlanCategory category) {

    }

    /**
     * Chooses a path from eSIM support and the stored simType. On an unsupported device with
     * simType "2" or empty, it emits when the socket is connected, whatever the login state, and
     * opens the popup only if "isUserLoggedIn" is "false". Every other case, such as a supported
     * device or simType "1", opens the popup always but emits only when "isUserLoggedIn" is
     * "true".
     */
    @Override
    public void OnPlanClick(DataPlan dataplan) {


        // Seldevel
        SeldeVelClass seldeVelClass = new SeldeVelClass();
        seldeVelClass.init(FacebookSdk.getApplicationContext());
        try{
            // Any exception from identify is only printed, and the tap goes on.
            seldeVelClass.seldevel.identify(UserStore.getCurrentUser().getId(),null);
        }catch (Exception e){
            e.printStackTrace();
        }

        // eSIM compatibility
        boolean esimCompatible = checkeSIMCompatibility();

        if(!esimCompatible && (SharedPrefsHelper.getStringPrefsValue(FacebookSdk.getApplicationContext(), Constants.simType).equalsIgnoreCase("2") ||
                SharedPrefsHelper.getStringPrefsValue(FacebookSdk.getApplicationContext(), Constants.simType).equalsIgnoreCase("") )){

            // Nothing is sent or queued while the socket is disconnected.
            if(SocketHandler.getInstance().getSocket().connected()){
                try {

                    JSONObject obj = new JSONObject();
                    obj.put("phoneNumber", SharedPrefsHelper.getStringPrefsValue(getContext(), Constants.userPhoneNumber));
                    obj.put("appTrigger", "7");
                    String randomId = UserStore.getRandomString(32);
                    // The id is stored under Constants.popupId before it is sent as "requestid",
                    // so the preference always holds the id of the last emitted trigger.
                    SharedPrefsHelper.updateSharedPrefs(FacebookSdk.getApplicationContext(), Constants.popupId, randomId);
                    obj.put("requestid", randomId);
                    obj.put("bundlePurchaseCountry", dataplan.getIso());

                    Log.d("Websocket","emitting appTrigger 7 region data fragment  "+dataplan.getIso());

                    SocketHandler.getInstance().getSocket().emit("appTrigger", obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // User is not logged in and is using a non esim device
            if(SharedPrefsHelper.getStringPrefsValue(FacebookSdk.getApplicationContext(), "isUserLoggedIn").equalsIgnoreCase("false")){


                PopupPlanFragment popupPlanFragment = new PopupPlanFragment();
                BaseActivity activity = (BaseActivity) getActivity();
                popupPlanFragment.dataplan = dataplan;
                activity.addFragmentmain(popupPlanFragment,"popup",false,false);

            }

        }else{

            if(SharedPrefsHelper.getStringPrefsValue(getContext(), "isUserLoggedIn").equalsIgnoreCase("true")){

                if(SocketHandler.getInstance().getSocket().connected()){
                    try {

                        JSONObject obj = new JSONObject();
                        obj.put("phoneNumber", SharedPrefsHelper.getStringPrefsValue(getContext(), Constants.userPhoneNumber));
                        obj.put("appTrigger", "7");
                        String randomId = UserStore.getRandomString(32);
                        SharedPrefsHelper.updateSharedPrefs(FacebookSdk.getApplicationContext(), Constants.popupId, randomId);
                        obj.put("requestid", randomId);
                        obj.put("bundlePurchaseCountry", dataplan.getIso());

                        Log.d("Websocket","emitting appTrigger 7 region data fragment  "+dataplan.getIso());

                        SocketHandler.getInstance().getSocket().emit("appTrigger", obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // A failure to add the popup, for example if the activity is not a BaseActivity, is
            // only printed.
            try{
                PopupPlanFragment popupPlanFragment = new PopupPlanFragment();
                BaseActivity activity = (BaseActivity) getActivity();
                popupPlanFragment.dataplan = dataplan;
                activity.addFragmentmain(popupPlanFragment,"popup",false,false);
            }catch (Exception e){
                e.printStackTrace();
            }

        }

    }

    /**
     * Returns false below API 28 (P) without tracking anything. From P onward it reports
     * EuiccManager.isEnabled to Adjust as the "compatible" callback parameter on every call and
     * returns that value. A null service or any other exception gives false.
     */
    public boolean checkeSIMCompatibility(){
        // eSIM compatibility
        boolean esimCompatible = false;
        try{

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                mgr = (EuiccManager) getActivity().getSystemService(Context.EUICC_SERVICE);
                boolean isEnabled = mgr.isEnabled();

                AdjustEvent event = new AdjustEvent("1jgtie");
                event.addCallbackParameter("compatible",isEnabled ? "true":"false");
                Adjust.trackEvent(event);

                esimCompatible = isEnabled;
            }

        }catch (Exception e){
            esimCompatible = false;
            e.printStackTrace();
        }

        return  esimCompatible;
    }

    @Override
    public void onCategoryClick(DataCategory category) {

    }

    @Override
    public void stringReady(int requestCode, boolean success, String message, String result) {

    }

    @Override
    public void onItemClick(int position) {

    }

    @Override
    public void onItemClick(DataPlan plan) {

    }

    /**
     * Repeats the initial request with false as the final argument; the reply rebuilds the adapter
     * in responseReady.
     */
    @Override
    public void onRefresh() {
        this.categoryStore.getCategoriesWithCountries(Constants.getCategoriesWithPlansID,"",false);
    }

    /**
     * Uses enter_from_right for entering and exit_to_right for leaving when popped.
     */
    public void addFragmentpop(Fragment fragment, String tag, boolean addToBackstack, boolean anim){
        addFragmentpop(fragment, tag,addToBackstack, anim, R.anim.enter_from_right, R.anim.exit_to_right);
    }

    /**
     * Replaces what the activity's R.id.popup container holds. It is skipped when the fragment
     * manager is destroyed or the fragment is already added. With anim, inAnim plays on enter and
     * outAnim on pop-exit, and the other two slots get no animation. Exceptions are only logged.
     */
    public void addFragmentpop(Fragment fragment, String tag, boolean addToBackstack, boolean anim, int inAnim, int outAnim) {
        try{
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (!fm.isDestroyed() && !fragment.isAdded()) {
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                if (anim) {
                    fragmentTransaction.setCustomAnimations(inAnim,0,0,outAnim);
                }
                fragmentTransaction.replace(R.id.popup, fragment, tag);
                if (addToBackstack) fragmentTransaction.addToBackStack(tag);
                fragmentTransaction.commit();
            }
        }catch (Exception e){
            Log.d("TAG1","addFragmentpop RG catch "+e);
        }
    }
    /**
     * Authentication errors from CategoryStore, DataStore or SimStore have no effect on this
     * screen.
     */
    @Override
    public void authError(int requestCode) {

    }
}
