/*
 * Shows a list of top-destination data plans and sends a tapped plan to a purchase popup.
 * onCreateView creates the stores with this fragment as their listener and asks the CategoryStore
 * for top categories with plans. The reply arrives in responseReady, which flattens every
 * category's plans into planList, gives that list to a TopDestinationViewPageAdapter and hides the
 * host activity's loader 500 ms later. A "fromLandingScreen" preference of "Landing" makes
 * LandingActivity the host that shows and hides the loader; any other value makes MainActivity
 * hide it. A plan tap runs OnPlanClick, which checks eSIM support, may emit an "appTrigger" socket
 * event and opens PopupPlanFragment.
 */
package com.taldemex.usims;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.euicc.EuiccManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.taldemex.usims.adapter.PlanAdapter;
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

public class TopDestinationFragment extends BaseFragment implements RecyclerItemListener,
        DataItemListener, ResponseListener, CategoryItemListener, SwipeRefreshLayout.OnRefreshListener {
    
    
    /**
     * Static, so every instance of this class shares it; getInstance creates it on first use.
     */
    private static CountryDataFragment countryDataFragmentInstance;
    public RecyclerView recyclerView;
    private PlanAdapter planAdapter;
    DataStore dataStore;
    SimStore simStore;
    /**
     * The list that responseReady clears and refills; the adapter receives this same list object.
     */
    ArrayList<DataPlan> planList;
    CategoryStore categoryStore;
    /**
     * Set only by checkeSIMCompatibility, and only on API 28 and above.
     */
    EuiccManager mgr;


    /**
     * Creates one CountryDataFragment on the first call and returns that same object on every
     * later call.
     */
    public static CountryDataFragment getInstance() {
        if (countryDataFragmentInstance == null) {
            countryDataFragmentInstance = new CountryDataFragment();
        }
        return countryDataFragmentInstance;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.country_data_fragment, container, false);
        initiateViews(view);

        // Each store gets this fragment as its ResponseListener, so they must exist before the
        // request that follows.
        dataStore = new DataStore(this, getContext());
        simStore = new SimStore(this, getContext());
        planList = new ArrayList<DataPlan>();
        categoryStore = new CategoryStore(this, getContext());
        // Passes true as the last argument here, while onRefresh passes false for the same request
        // id.
        categoryStore.getCategoriesWithTopCountries(Constants.getTopCategoriesWithPlansID, "", true);
        // The loader is shown only when the flag reads "Landing"; in every other case no loader is
        // shown here, though responseReady later hides MainActivity's.
        if (SharedPrefsHelper.getStringPrefsValue(getContext(), "fromLandingScreen").equalsIgnoreCase("Landing")) {
            try {
                // If the host is not a LandingActivity, the cast throws; the exception is logged
                // and the view is still returned.
                LandingActivity landingActivity = (LandingActivity) getActivity();
                landingActivity.showLoading();
            } catch (Exception e) {
                Log.d("TAG1", "Exception " + e);
            }
        }

        return view;
    }

    private void initiateViews(View view) {
        recyclerView = view.findViewById(R.id.country_list);
    }

    /**
     * Replaces the list reference; a later successful reply clears and refills whichever list is
     * held at that time.
     */
    public void setData(ArrayList<DataPlan> planList) {
        this.planList = planList;
    }

    @Override
    public void responseReady(int id, boolean success, String message, List<Object> data) {
        // A reply that arrives after the user left this tab has no context to show it in.
        if (!isAdded()) {
            return;
        }
        // Replies with any other id are ignored.
        if (id == Constants.getTopCategoriesWithPlansID) {
            if (success) {
                // Clearing first stops a refresh from appending its plans after the previous
                // result.
                planList.clear();
                // data holds one list of plans per category, cast without checks through List<?>.
                // For example, categories with 3 and 2 plans give 5 entries, in category order.
                for (ArrayList<DataPlan> categoryPlans : (List<ArrayList<DataPlan>>) (List<?>) data) {
                    planList.addAll(categoryPlans);
                }
                // A new adapter is built on every reply, with this fragment passed as both the
                // data and the category listener.
                TopDestinationViewPageAdapter topDestinationViewPageAdapter = new TopDestinationViewPageAdapter(getContext(), planList, this, this);
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                recyclerView.setAdapter(topDestinationViewPageAdapter);
            }

                // The flag is read again here, so the loader is hidden, after a failed request
                // too, on the same activity type that showed it in onCreateView.
                if (SharedPrefsHelper.getStringPrefsValue(getContext(), "fromLandingScreen").equalsIgnoreCase("Landing")) {
                    // The loader is hidden 500 ms after the reply. If the fragment is
                    // detached by then, getActivity() is null and the exception is swallowed.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                LandingActivity landingActivity = (LandingActivity) getActivity();
                                landingActivity.hideLoading();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        }
                    }, 500);

                } else {

                    // Covers every flag value other than "Landing", including an empty one.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A wrong host type or a null activity throws here, and the
                                // exception is printed rather than raised.
                                MainActivity mainActivity = (MainActivity) getActivity();
                                mainActivity.hideLoading();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        }
                    }, 500);
                }
        }
    }


    /**
     * Present for CategoryItemListener; a category click does nothing in this fragment.
     */
    @Override
    public void onCategoryClick(DataCategory objCategory) {

    }

    /**
     * Present for RecyclerItemListener; position clicks are not handled here.
     */
    @Override
    public void onItemClick(int position) {

    }

    @Override
    public void onItemClick(DataPlan plan) {

    }

    /**
     * Identifies the current user, then picks a branch. If the device has no enabled eSIM support
     * and simType is "2" or empty, it emits the socket event when connected and opens the popup
     * only for a logged-out user. Otherwise it emits only for a logged-in user and always opens
     * the popup. Example: an eSIM-capable device and a logged-out user give no emit, but the popup
     * opens.
     */
    @Override
    public void OnPlanClick(DataPlan dataplan) {
        SeldeVelClass seldevelClass = new SeldeVelClass();
        seldevelClass.init(FacebookSdk.getApplicationContext());
        try {
            // Any exception from identify is printed, so the tap goes on to the compatibility
            // check.
            seldevelClass.seldevel.identify(UserStore.getCurrentUser().getId(), null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        boolean compatibleESIMDevice = checkeSIMCompatibility();
        if (compatibleESIMDevice == false && (SharedPrefsHelper.getStringPrefsValue(FacebookSdk.getApplicationContext(), Constants.simType).equalsIgnoreCase("2") || SharedPrefsHelper.getStringPrefsValue(FacebookSdk.getApplicationContext(), Constants.simType).equalsIgnoreCase(""))) {

            //websocket addition
            if (SocketHandler.getInstance().getSocket().connected()) {
                // The payload carries the stored phone number, trigger "7", the plan's ISO code
                // and a fresh 32-character request id.
                JSONObject eSIMAppTriggerObject = new JSONObject();
                try {
                    eSIMAppTriggerObject.put("phoneNumber", SharedPrefsHelper.getStringPrefsValue(getContext(), Constants.userPhoneNumber));
                    eSIMAppTriggerObject.put("appTrigger", "7");
                    eSIMAppTriggerObject.put("bundlePurchaseCountry", dataplan.getIso());
                    String requestid = UserStore.getRandomString(32);
                    // The request id is written to preferences under Constants.popupId before the
                    // emit, so it can be read back later.
                    SharedPrefsHelper.updateSharedPrefs(FacebookSdk.getApplicationContext(), Constants.popupId, requestid);
                    eSIMAppTriggerObject.put("requestid", requestid);
                    Log.d("Websocket", "emitting appTrigger 7 country data fragment  " + dataplan.getIso() + ";      " + dataplan.getName());
                    SocketHandler.getInstance().getSocket().emit("appTrigger", eSIMAppTriggerObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            // In this branch only the exact value "false" opens the popup; any other login value
            // opens nothing.
            if (SharedPrefsHelper.getStringPrefsValue(FacebookSdk.getApplicationContext(), "isUserLoggedIn").equalsIgnoreCase("false")) {
                try {
                    PopupPlanFragment planFragment = new PopupPlanFragment();
                    BaseActivity baseActivity = (BaseActivity) getActivity();
                    planFragment.dataplan = dataplan;
                    baseActivity.addFragmentmain(planFragment, "popup", false, false);


                } catch (Exception e) {
                    Log.d("TAG", "Exception " + e);
                }
            }

        } else {

            // The socket event is sent only for a logged-in user; the popup below opens either
            // way.
            if (SharedPrefsHelper.getStringPrefsValue(getContext(), "isUserLoggedIn").equalsIgnoreCase("true")) {

                if (SocketHandler.getInstance().getSocket().connected()) {
                    JSONObject eSIMAppTriggerObject = new JSONObject();
                    try {
                        eSIMAppTriggerObject.put("phoneNumber", SharedPrefsHelper.getStringPrefsValue(getContext(), Constants.userPhoneNumber));
                        eSIMAppTriggerObject.put("appTrigger", "7");
                        eSIMAppTriggerObject.put("bundlePurchaseCountry", dataplan.getIso());
                        String requestid = UserStore.getRandomString(32);
                        SharedPrefsHelper.updateSharedPrefs(FacebookSdk.getApplicationContext(), Constants.popupId, requestid);
                        eSIMAppTriggerObject.put("requestid", requestid);
                        Log.d("Websocket", "emitting appTrigger 7 country data fragment  " + dataplan.getIso() + ";      " + dataplan.getName());
                        SocketHandler.getInstance().getSocket().emit("appTrigger", eSIMAppTriggerObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

            // Runs for every login state in this branch, after any emit above.
            try {
                PopupPlanFragment planFragment = new PopupPlanFragment();
                BaseActivity baseActivity = (BaseActivity) getActivity();
                planFragment.dataplan = dataplan;
                baseActivity.addFragmentmain(planFragment, "popup", false, false);


            } catch (Exception e) {
                Log.d("TAG", "Exception " + e);
            }
        }

    }

    @Override
    public void OnPlanCategoryClick(PlanCategory planCategory) {

    }

    /**
     * Returns true only on API 28 and above when EuiccManager reports eSIM as enabled. Below API
     * 28 it returns false and tracks nothing. Any exception, such as from a null activity, also
     * gives false.
     */
    public boolean checkeSIMCompatibility() {
        try {
            boolean isEnabled = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                mgr = (EuiccManager) getActivity().getSystemService(Context.EUICC_SERVICE);
                isEnabled = mgr.isEnabled();
                // The same event token is used for both outcomes; only the "compatible" callback
                // parameter differs.
                AdjustEvent adjustEvent = new AdjustEvent("1jgtie");
                if (isEnabled == true) {
                    adjustEvent.addCallbackParameter("compatible", "true");
                    Adjust.trackEvent(adjustEvent);
                } else {
                    adjustEvent.addCallbackParameter("compatible", "false");
                    Adjust.trackEvent(adjustEvent);
                }
            }
            return isEnabled;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public void authError(int id) {

    }

    @Override
    public void stringReady(int id, boolean success, String message, String data) {

    }

    /**
     * Uses the slide-in-from-right and slide-out-to-right animations as defaults.
     */
    public void addFragmentpop(Fragment fragment, String tag, boolean addToStack, boolean animated) {
        addFragmentpop(fragment, tag, addToStack, animated, R.anim.enter_from_right, R.anim.exit_to_right);

    }

    /**
     * Puts the fragment into the R.id.popup container, replacing what is there. Nothing happens if
     * the manager is destroyed or the fragment is already added. Any exception, such as from a
     * null activity, is swallowed.
     */
    public void addFragmentpop(Fragment fragment, String tag, boolean addToStack, boolean animated, int enterAnimation, int exitAnimation) {
        try {
            FragmentManager manager = getActivity().getSupportFragmentManager();
            if (!manager.isDestroyed() && !fragment.isAdded()) {
                FragmentTransaction transaction = manager.beginTransaction();
                if (animated) {
                    // The arguments are enter, exit, popEnter and popExit, so only entering and
                    // popping back out are animated.
                    transaction.setCustomAnimations(enterAnimation, 0, 0,
                            exitAnimation);
                }
                transaction.replace(R.id.popup, fragment, tag);
                if (addToStack) {
                    transaction.addToBackStack(tag);
                }
                // commit runs the change asynchronously; if state is already saved, it throws
                // IllegalStateException, which the catch absorbs.
                transaction.commit();
            }
        } catch (Exception e) {

        }
    }


    @Override
    public void onRefresh() {
        // The reply comes back through responseReady, which clears and rebuilds the list in the
        // same way.
        categoryStore.getCategoriesWithTopCountries(Constants.getTopCategoriesWithPlansID, "", false);

    }


}
