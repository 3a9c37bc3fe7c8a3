/*
 * On creation the fragment asks CategoryStore for categories with plans and, when the
 * "fromLandingScreen" preference is "Landing", shows the LandingActivity loader. responseReady
 * copies the categories into categoryCountryList and sets a new CountryViewPageAdapter. That
 * adapter passes plan taps back to OnPlanClick through the DataItemListener this fragment
 * implements. After each reply the host's loader is hidden 500 ms later, the host chosen by the
 * same preference. Pull-to-refresh repeats the category request, and getInstance hands out one
 * shared instance kept in a static field.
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

/**
 * Lists the plans of the first category returned by CategoryStore. A plan tap notifies the socket,
 * opens PopupPlanFragment, or both, depending on eSIM support and login state.
 */
public class CountryDataFragment extends BaseFragment implements RecyclerItemListener, DataItemListener, ResponseListener, CategoryItemListener, SwipeRefreshLayout.OnRefreshListener {

    public RecyclerView recyclerView;
    ArrayList<PlanCategory> categoryCountryList;
    private PlanAdapter planAdapter;
    /**
     * Shared instance behind getInstance; fragments created with new elsewhere are separate
     * objects.
     */
    private static CountryDataFragment countryDataFragmentInstance;
    CategoryStore categoryStore;
    DataStore dataStore;
    SimStore simStore;
    /**
     * Set by checkeSIMCompatibility on Android P and above.
     */
    EuiccManager mgr;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static CountryDataFragment getInstance() {
        if (countryDataFragmentInstance == null) {
            countryDataFragmentInstance = new CountryDataFragment();
        }
        return countryDataFragmentInstance;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.country_data_fragment, container, false);
        initiateViews(view);

        dataStore = new DataStore(this, getContext());
        simStore = new SimStore(this, getContext());

        categoryCountryList = new ArrayList<>();
        categoryStore = new CategoryStore(this, getContext());
        categoryStore.getCategoriesWithCountries(Constants.getCategoriesWithPlansID, "", true);
        // The preference is compared ignoring case; a host that is not a LandingActivity fails the
        // cast and is only logged.
        if (SharedPrefsHelper.getStringPrefsValue(getContext(), "fromLandingScreen").equalsIgnoreCase("Landing")) {
            try {
                ((LandingActivity) getActivity()).showLoading();
            } catch (Exception e) {
                Log.d("TAG1", "Exception " + e);
            }
        }
        return view;
    }

    private void initiateViews(View view) {// binds the list view of the layout
        recyclerView = view.findViewById(R.id.country_list);
    }


    public void setData(ArrayList<PlanCategory> categoryCountryList) {
        this.categoryCountryList = categoryCountryList;
    }


    @Override
    public void OnPlanClick(DataPlan dataplan) {


        // The user id is passed to identify when a current user exists; otherwise the exception is
        // printed and the tap continues.
        SeldeVelClass seldeVelClass = new SeldeVelClass();
        seldeVelClass.init(FacebookSdk.getApplicationContext());
        try {
            seldeVelClass.seldevel.identify(UserStore.getCurrentUser().getId(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // devices without eSIM support on a physical or unknown SIM type
        if (!checkeSIMCompatibility() && (SharedPrefsHelper.getStringPrefsValue(FacebookSdk.getApplicationContext(), Constants.simType).equalsIgnoreCase("2") || SharedPrefsHelper.getStringPrefsValue(FacebookSdk.getApplicationContext(), Constants.simType).equalsIgnoreCase(""))) {
            // In this branch nothing happens unless the socket is connected, and the popup opens
            // only for a logged-out user, so a logged-in user gets only the socket message.
            if (SocketHandler.getInstance().getSocket().connected()) {
                try {
                    // A fresh 32-character id is stored under Constants.popupId and sent as
                    // requestid, so preferences and the emitted message carry the same value.
                    String popup_id = UserStore.getRandomString(32);
                    JSONObject obj = new JSONObject();
                    obj.put("phoneNumber", SharedPrefsHelper.getStringPrefsValue(getContext(), Constants.userPhoneNumber));
                    obj.put("appTrigger", "7");
                    obj.put("bundlePurchaseCountry", dataplan.getIso());
                    SharedPrefsHelper.updateSharedPrefs(FacebookSdk.getApplicationContext(), Constants.popupId, popup_id);
                    obj.put("requestid", popup_id);
                    Log.d("Websocket", "emitting appTrigger 7 country data fragment  " + dataplan.getIso() + ";      " + dataplan.getName());
                    SocketHandler.getInstance().getSocket().emit("appTrigger", obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (SharedPrefsHelper.getStringPrefsValue(getContext(), "isUserLoggedIn").equalsIgnoreCase("false")) {
                    try {
                        PopupPlanFragment popupPlanFragment = new PopupPlanFragment();
                        BaseActivity baseActivity = (BaseActivity) getActivity();
                        popupPlanFragment.dataplan = dataplan;
                        baseActivity.addFragmentmain(popupPlanFragment, "popup", false, false);
                    } catch (Exception e) {
                        Log.d("TAG", "Exception " + e);
                    }
                }
            }
        } else {
            // Here the socket message goes out only for a logged-in user with a connected socket,
            // while the popup below opens in every case.
            if (SharedPrefsHelper.getStringPrefsValue(getContext(), "isUserLoggedIn").equalsIgnoreCase("true")) {
                if (SocketHandler.getInstance().getSocket().connected()) {
                    try {
                        String popup_id = UserStore.getRandomString(32);
                        JSONObject obj = new JSONObject();
                        obj.put("phoneNumber", SharedPrefsHelper.getStringPrefsValue(getContext(), Constants.userPhoneNumber));
                        obj.put("appTrigger", "7");
                        obj.put("bundlePurchaseCountry", dataplan.getIso());
                        SharedPrefsHelper.updateSharedPrefs(FacebookSdk.getApplicationContext(), Constants.popupId, popup_id);
                        obj.put("requestid", popup_id);
                        Log.d("Websocket", "emitting appTrigger 7 country data fragment  " + dataplan.getIso() + ";      " + dataplan.getName());
                        SocketHandler.getInstance().getSocket().emit("appTrigger", obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
            // A failed cast to BaseActivity or a missing activity is logged and no popup is shown.
            try {
                PopupPlanFragment popupPlanFragment = new PopupPlanFragment();
                BaseActivity baseActivity = (BaseActivity) getActivity();
                popupPlanFragment.dataplan = dataplan;
                baseActivity.addFragmentmain(popupPlanFragment, "popup", false, false);
            } catch (Exception e) {
                Log.d("TAG", "Exception " + e);
            }
        }

    }


    @Override
    public void responseReady(int requestID, boolean success, String message, List<Object> data) {
        // A reply that arrives after the user left this tab has no context to show it in.
        if (!isAdded()) {
            return;
        }
        if (requestID == Constants.getCategoriesWithPlansID) {
            if (success) {
                // The list is cleared and refilled in place; the adapter built from it shows only
                // its first category.
                categoryCountryList.clear();
                for (PlanCategory planCategory : (List<PlanCategory>) (List<?>) data) {
                    categoryCountryList.add(planCategory);

                }

                // A new adapter and layout manager are set on every successful reply, so a refresh
                // replaces the whole nested view.
                CountryViewPageAdapter adapter = new CountryViewPageAdapter(getContext(), categoryCountryList, this, this);
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                recyclerView.setAdapter(adapter);
            }


                // The loader is hidden 500 ms later on whichever host shows it, after a failed
                // request too; a wrong host type or a detached fragment lands in the catch.
                if (SharedPrefsHelper.getStringPrefsValue(getContext(), "fromLandingScreen").equalsIgnoreCase("Landing")) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                ((LandingActivity) getActivity()).hideLoading();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 500);
                } else {


                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                ((MainActivity) getActivity()).hideLoading();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 500);

                }


        }
    }


    /**
     * Returns true only on Android P or newer when EuiccManager reports eSIM as enabled; older
     * versions, a null activity or any exception give false. Each call on P and above also tracks
     * an Adjust event whose "compatible" parameter is the result.
     */
    public boolean checkeSIMCompatibility() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                mgr = (EuiccManager) getActivity().getSystemService(Context.EUICC_SERVICE);
                boolean isEnabled = mgr.isEnabled();
                AdjustEvent adjustEvent = new AdjustEvent("1jgtie");
                adjustEvent.addCallbackParameter("compatible", isEnabled ? "true" : "false");
                Adjust.trackEvent(adjustEvent);
                return isEnabled;
            }
            return false;
        } catch (Exception e) {

            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void OnPlanCategoryClick(PlanCategory planCategory) {

    }

    @Override
    public void onCategoryClick(DataCategory planCategory) {

    }

    /**
     * Uses enter_from_right and exit_to_right as the default animations.
     */
    public void addFragmentpop(Fragment fragment, String fragmentTag, boolean addToBackStack, boolean useAnim) {
        this.addFragmentpop(fragment, fragmentTag, addToBackStack, useAnim, R.anim.enter_from_right, R.anim.exit_to_right);
    }

    public void addFragmentpop(Fragment fragment, String fragmentTag, boolean addToBackStack, boolean useAnim, int enterAnim, int exitAnim) {
        try {
            FragmentManager manager = getActivity().getSupportFragmentManager();
            // A destroyed manager or an already added fragment makes this a no-op, and any
            // exception, such as from a null activity, is swallowed.
            if (!manager.isDestroyed()) {
                if (!fragment.isAdded()) {
                    FragmentTransaction transaction = manager.beginTransaction();
                    if (useAnim) {
                        // enterAnim plays when the fragment is added and exitAnim when it is
                        // popped; the zeros leave the other two transitions without animation.
                        transaction.setCustomAnimations(enterAnim, 0, 0, exitAnim);
                    }
                    // replace removes whatever fragment currently sits in the popup container.
                    transaction.replace(R.id.popup, fragment, fragmentTag);
                    if (addToBackStack) {
                        transaction.addToBackStack(fragmentTag);
                    }
                    transaction.commit();
                }
            }
        } catch (Exception e) {
            // ignored
        }
    }


    @Override
    public void stringReady(int requestID, boolean success, String message, String data) {

    }

    @Override
    public void authError(int requestId) {

    }


    @Override
    public void onItemClick(int position) {

    }


    @Override
    public void onItemClick(DataPlan dataplan) {

    }


    @Override
    public void onRefresh() {
        // Same request as in onCreateView but with false as the last argument; the reply goes
        // through responseReady as before.
        categoryStore.getCategoriesWithCountries(Constants.getCategoriesWithPlansID, "", false);

    }
}
