/*
 * Shows a loading screen while polling SimStore for a pending promo eSIM. Building the view
 * schedules the first request 1.5 s later, and each reply without an eSIM schedules another. The
 * first reply that has one stops the polling, closes two back-stack levels and stores the eSIM in
 * shared preferences. Replies that arrive after the fragment is detached are dropped.
 */
package com.taldemex.usims;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.taldemex.usims.Object.Esim;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.helpers.SharedPrefsHelper;
import com.taldemex.usims.store.SimStore;
import com.taldemex.usims.user.UserStore;

import java.util.List;

public class GetPromoSimFragment extends BaseFragment implements ResponseListener {
    SimStore simstore;
    ConstraintLayout loading;
    MainActivity mainActivity;
    /**
     * Cleared once an eSIM arrives. A poll that is already scheduled checks this flag and then
     * sends no request.
     */
    public boolean keep_fetching=true;
    public GetPromoSimFragment() {

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.get_promo_sim, container, false);
        super.onCreate(savedInstanceState);
        simstore = new SimStore(this, getContext());
        // A host that is not a MainActivity throws ClassCastException here.
        mainActivity=(MainActivity)getActivity();
        loading=view.findViewById(R.id.loading);
        getPromoeSIM();
        return view;
    }

    // Polls for the pending promo eSIM until one is found
    private void getPromoeSIM(){
        // The no-argument Handler uses the current thread's looper, here the main thread, so each
        // call sends one request 1500 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(keep_fetching)
                    simstore.getPendingeSIM(Constants.getPendingePROMOSIMID);
            }
        }, 1500);
    }
    @Override
    public void responseReady(int actionID, boolean success, String error, List<Object> result) {
        Log.d("testingUsims","we are here "+error);
        // Once the user has left this screen its replies are dropped, which also ends the polling.
        if (!isAdded()) {
            return;
        }
        // Only getPendingePROMOSIMID replies drive the polling. Replies with other ids neither
        // stop it nor schedule another attempt.
        if (actionID == Constants.getPendingePROMOSIMID) {
            if (result != null) {
                if (result.size() > 0) {
                    keep_fetching=false;
                    Esim esim = (Esim) result.get(0);
                    // Two back presses close this screen and the screen beneath it. The eSIM is
                    // saved after that, through the activity kept at view creation, since the
                    // fragment may be detached by then.
                    getActivity().onBackPressed();
                    getActivity().onBackPressed();
                    SharedPrefsHelper.updateObjectValue(mainActivity, Constants.Esim, esim);
                } else {
                    // An empty or null result retries after another 1.5 s, with no limit on the
                    // number of attempts.
                    getPromoeSIM();
                }
            } else {
                getPromoeSIM();
            }
        }
    }
    @Override
    public void stringReady(int actionID, boolean success, String error, String result) {

        // error is dereferenced directly, so a null error throws NullPointerException. Both
        // matched warnings are ignored.
        if (error.equals("WARNING_CONTINUE_CVV")) {

        } else if (error.equals("WARNING_CONTINUE_3DS")) {

        }
    }

    @Override
    public void authError(int actionID) {
        // Any authorization failure logs the user out.
        new UserStore(this, getContext()).logout(getActivity());
    }
    /**
     * Waits 1 s, fades the loading overlay to transparent over 200 ms, then sets it to GONE so it
     * takes no space and receives no touches.
     */
    private void fadeOutLoading(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loading.animate()
                        .alpha(0f)
                        .setDuration(200)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                loading.setVisibility(View.GONE);
                            }
                        });
            }
        }, 1000);
    }
}
