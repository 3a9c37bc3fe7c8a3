/*
 * Shows the user's stored SIM code and sends them to one of three flows: SIM activation, physical
 * SIM ordering, or eSIM purchase and installation. onCreateView builds the view and reads the SIM
 * code and two flag strings from shared preferences. It may open a flow automatically, and it
 * wires three click areas that all funnel into onItemClick with 1, 2 or 3. SimStore requests
 * answer through responseReady, keyed by request id. The SIM list reply refreshes the stored code
 * and label, two product-price replies trigger the automatic open, and the pending-eSIM reply
 * chooses a popup. Warning popups report acceptance back through onAccept with an activity code,
 * and onRefresh and refreshSim re-query the SIM list.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.taldemex.usims.Object.Esim;
import com.taldemex.usims.Object.Message;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.helpers.HelperUtil;
import com.taldemex.usims.helpers.SharedPrefsHelper;
import com.taldemex.usims.listener.OnFragmentResult;
import com.taldemex.usims.listener.RecyclerItemListener;
import com.taldemex.usims.store.SimStore;
import com.taldemex.usims.user.UserStore;

import java.util.HashMap;
import java.util.List;

/**
 * Implements several callback interfaces so that SimStore replies, popup results, swipe-to-refresh
 * and the activation screen all report back to this one instance.
 */
public class SimFragment extends BaseFragment implements RecyclerItemListener, ResponseListener, SimActivationFragment.ListenerToSim, OnFragmentResult, SwipeRefreshLayout.OnRefreshListener {
    ConstraintLayout loading;
    ConstraintLayout simactivation;
    ConstraintLayout simpurchase;
    ConstraintLayout active_sim_block;

    SimStore simStore;

    /**
     * Holds this fragment. It is handed to every SimActivationFragment opened from here through
     * setListenertosim.
     */
    SimActivationFragment.ListenerToSim listener;

    TextView simid;
    TextView esim_pending;
    TextView serial;

    SwipeRefreshLayout swipe;
    ConstraintLayout esimdownload;

    /**
     * Preference strings read in onCreateView. Both are overwritten as soon as an automatic open
     * starts, so one setting of the flags causes at most one automatic open.
     */
    String autoOpen;
    String firsttime;
    /**
     * Cached copy of the stored SIM code. onItemClick reads it again from preferences because
     * responseReady may have rewritten the stored value after onCreateView ran.
     */
    String sim_code;
    /**
     * Counts product-price replies. The automatic open waits for a count above 1, because
     * onCreateView issues two price requests.
     */
    int counterAPI = 0;
    /**
     * Set only inside checkeSIMCompatibility, and only on Android 9 (API P) or later.
     */
    EuiccManager mgr;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sim_main_fragment, container, false);
        Log.d("sim", " 1 refreshing sim");

        simStore = new SimStore(this, getContext());
        listener = this;

        loading = view.findViewById(R.id.loading);
        simactivation = view.findViewById(R.id.simactivation);
        simpurchase = view.findViewById(R.id.simpurchase);
        active_sim_block = view.findViewById(R.id.active_sim_block);

        esimdownload = view.findViewById(R.id.esimdownload);
        swipe = view.findViewById(R.id.swipe);


        simid = view.findViewById(R.id.simid);
        serial = view.findViewById(R.id.search);
        esim_pending = view.findViewById(R.id.esim_pending);

        swipe.setOnRefreshListener(this);

        // An empty stored code shows the label "No SIM". Any other value, including the
        // inactive-eSIM marker text, is shown as it is.
        sim_code = SharedPrefsHelper.getStringPrefsValue(getContext(), Constants.simCode);
        if (sim_code.equals("")) {
            serial.setText("No SIM");
        } else {
            serial.setText(sim_code);
        }

        autoOpen = SharedPrefsHelper.getStringPrefsValue(getContext(), "autoOpen");
        firsttime = SharedPrefsHelper.getStringPrefsValue(getContext(), "firsttime");

        // Auto-open needs either autoOpen set to "true" or firsttime never stored (empty), and
        // also no usable SIM: the code is null, empty or the inactive-eSIM marker. Example: on a
        // first launch with nothing stored, firsttime is "" and sim_code is "", so the loading
        // view shows and a flow opens.
        if ((autoOpen.equals("true") || (firsttime.equals(""))) & ((sim_code == null || sim_code.equals("") || sim_code.equals("eSim is not Active")))) {
            loading.setVisibility(View.VISIBLE);
            // The flags are cleared before opening. After this, firsttime is "false" and autoOpen
            // is "", so the condition above fails when the view is created again.
            SharedPrefsHelper.updateSharedPrefs(getContext(), "firsttime", "false");
            SharedPrefsHelper.updateSharedPrefs(getContext(), "autoOpen", "");
            // While ESIM_PRICE is -1, both product prices are fetched first, and responseReady
            // opens the flow after the second price reply. Otherwise the flow opens right away
            // through a zero-delay post.
            if (Constants.ESIM_PRICE == -1) {
                simStore.getProductPrice(Constants.getProductPrice, 1);
                simStore.getProductPrice(Constants.getProductPrice, 2);
            } else {
                // A zero-delay post still defers onItemClick until the main thread runs this
                // message, which is after onCreateView has returned its view.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // A device that supports eSIM goes to the eSIM path (3). Any other device
                        // goes to physical SIM activation (1).
                        boolean check = checkeSIMCompatibility();

                        try {
                            if (check) {
                                onItemClick(3);
                            } else {
                                onItemClick(1);
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                }, 0);
            }
        } else {
            Log.d("autoopen", "nop");
        }


        // Opens the ordering path first, then logs an Adjust event and a screen-tracking call.
        // Tracking exceptions are caught and printed, so they cannot undo the navigation that has
        // already happened.
        simpurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(2);
                Adjust.trackEvent(new AdjustEvent("9uaoay"));


                try {
                    SeldeVelClass seldeVelClass = new SeldeVelClass();
                    seldeVelClass.getInstance(getContext());
                    HashMap<String, String> map = new HashMap<>();

                    seldeVelClass.trackScreen(getContext(), Constants.SELDEVEL_SIM_PURCHASE_SCREEN, map);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

            }
        });
        simactivation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(1);

            }
        });
        // Unlike the purchase block, this one tracks the screen before navigating. It then takes
        // the eSIM path.
        esimdownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    SeldeVelClass seldeVelClass = new SeldeVelClass();
                    seldeVelClass.getInstance(getContext());
                    HashMap<String, String> map = new HashMap<>();

                    seldeVelClass.trackScreen(getContext(), Constants.SELDEVEL_ESIM_PURCHASE_SCREEN, map);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                onItemClick(3);
            }
        });


        // Initial SIM list fetch. The reply arrives in responseReady under getSimsID and rewrites
        // the label and the stored code.
        simStore.getSims(Constants.getSimsID, true);
        return view;
    }



    /**
     * Dispatches on position. 1 is activation, 2 is ordering, and every other value takes the eSIM
     * branch. It first hides the loading view that the automatic open may have shown.
     */
    @Override
    public void onItemClick(int position) {
        loading.setVisibility(View.GONE);
        sim_code = SharedPrefsHelper.getStringPrefsValue(getContext(), Constants.simCode);

        if (position == 1) {
            // Activation is allowed when there is no SIM or the stored code is the inactive-eSIM
            // marker text. Otherwise a revoke warning opens, and its accept result comes back to
            // onAccept tagged with SIM_ACTIVATION_ACTIVITY_CODE.
            if ((sim_code == null || sim_code.equals("") || sim_code.equals("eSim is not Active"))) {
                SimActivationFragment fragment =
                        new SimActivationFragment();
                fragment.setListenertosim(listener);

                ((MainActivity) getActivity()).addFragmentmain(
                        fragment,
                        "Sim Purchase",
                        true,
                        true);
            } else {
                PopupWarningFragment fragment = new PopupWarningFragment();
                Message message = new Message(getResources().getString(R.string.revoke_sim_warning), "");
                fragment.setMessage(message);
                fragment.setListener(this);
                fragment.setActivity_id(Constants.SIM_ACTIVATION_ACTIVITY_CODE);
                ((MainActivity) getActivity()).addFragmentpop(
                        fragment,
                        "eSim Error",
                        true,
                        false);
            }
        } else if (position == 2) {
            // Ordering checks only for null or empty. So the inactive-eSIM marker counts as an
            // existing SIM here and leads to the revoke warning, whose acceptance returns to
            // onAccept tagged SIM_PURCHASE_ACTIVITY_CODE.
            if ((sim_code == null || sim_code.equals(""))) {
                SimOrderMainFragment fragment =
                        new SimOrderMainFragment();
                ((MainActivity) getActivity()).addFragmentmain(
                        fragment,
                        "Sim History Purchase",
                        true,
                        true);

            } else {
                PopupWarningFragment fragment = new PopupWarningFragment();
                Message message = new Message(getResources().getString(R.string.revoke_sim_warning), "");
                fragment.setMessage(message);
                fragment.setListener(this);
                fragment.setActivity_id(Constants.SIM_PURCHASE_ACTIVITY_CODE);
                ((MainActivity) getActivity()).addFragmentpop(
                        fragment,
                        "Sim ",
                        true,
                        false);
            }
        } else {
            // This branch covers position 3 and any other value. An unsupported device gets an
            // error popup that names the device type, with a footer suggesting a device or SIM
            // change.
            if (!checkeSIMCompatibility()) {
                PopupErrorFragment fragment = new PopupErrorFragment();
                String error_title = getResources().getString(R.string.esim_not_supported);
                String footer = getResources().getString(R.string.change_device_or_sim);
                String device = getResources().getString(R.string.device_type);
                Message message = new Message(device + " " + HelperUtil.getDeviceName(), error_title);
                message.setFooter(footer);
                fragment.setMessage(message);

                ((MainActivity) getActivity()).addFragmentpop(
                        fragment,
                        "eSim Error",
                        true,
                        false);
            } else {

                // A supported device logs an event and asks for a pending eSIM. The answer goes to
                // responseReady under getPendingeSIMID, where a null list opens the eSIM purchase
                // screen.
                Adjust.trackEvent(new AdjustEvent("gjzm1x"));
                simStore.getPendingeSIM(Constants.getPendingeSIMID);
            }
        }
    }

    /**
     * Returns true only on Android 9 (API P) or later when EuiccManager.isEnabled() is true. Older
     * versions return false without logging. Any exception, for example no attached activity, also
     * yields false.
     */
    public boolean checkeSIMCompatibility() {
        boolean check = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                mgr = (EuiccManager) getActivity().getSystemService(Context.EUICC_SERVICE);
                if (mgr.isEnabled()) {
                    check = true;
                } else {
                    check = false;
                }
                // The compatibility event is logged with "true" or "false" each time the check
                // runs on a supported Android version.
                AdjustEvent adjustEvent = new AdjustEvent("1jgtie");
                adjustEvent.addCallbackParameter("compatible", check ? "true" : "false");
                Adjust.trackEvent(adjustEvent);

            } else {
                check = false;
            }
        } catch (Exception exception) {
            check = false;
            exception.printStackTrace();
        }
        return check;
    }

    /**
     * Handles replies from SimStore by request id. The pending-eSIM ids are checked in a second
     * chain after the first if/else-if chain.
     */
    @Override
    public void responseReady(int requestId, boolean success, String error, List<Object> list) {
        if (requestId == Constants.getSimsID) {
            Log.d("sim", "refreshing sim");
            try {
                // Each list item is cast to String and written to both the label and the stored
                // code, so with several items the last one wins. An item that is not a String
                // fails the cast, and only that item is skipped.
                if (list != null && list.size() != 0) {
                    for (Object obj : list
                    ) {
                        try {

                            String sim = ((String) obj);
                            serial.setText(sim);
                            SharedPrefsHelper.updateSharedPrefs(getContext(), Constants.simCode, sim);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    // A null or empty list clears the stored code to "". The next onItemClick then
                    // treats the user as having no SIM.
                    SharedPrefsHelper.updateSharedPrefs(getContext(), Constants.simCode, "");
                    serial.setText("No SIM");
                }
            } catch (Exception e) {
                e.printStackTrace();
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
        } else if (requestId == Constants.getProductPrice) {
            // Every price reply counts, whether it succeeds or fails. The second reply opens the
            // flow, and so does any later one, because the counter is compared with > 1.
            counterAPI++;
            if (counterAPI > 1) {
                boolean check = checkeSIMCompatibility();

                try {
                    if (check) {
                        onItemClick(3);
                    } else {
                        onItemClick(1);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

            }

        }

        // This is a separate if rather than an else-if because the request ids above are handled
        // independently. A non-null but empty list shows nothing at all. Only a null list opens
        // the eSIM purchase popup.
        if (requestId == Constants.getPendingeSIMID) {
            if (list != null) {
                if (list.size() > 0) {
                    PopupBasicFragment fragment = new PopupBasicFragment();
                    // Only the first eSIM in the list is used. It is also attached to the
                    // activity's bottom message as its extra object before the popup is built.
                    Esim esim = (Esim) list.get(0);
                    try {
                        MainActivity mainActivity = (MainActivity) getActivity();
                        mainActivity.getBottomMessage().setExtra_obj(esim);

                        // A promo eSIM gets the congratulation popup (first argument 0). Any other
                        // eSIM gets the pending-installation warning (first argument 1). Both
                        // popups offer an Install action for the same eSIM.
                        if (esim.getPromo()) {
                            fragment.initializeView(
                                    0, getResources().getString(R.string.Congratulation), "", getResources().getString(R.string.granted_free_esim),
                                    "",
                                    getResources().getString(R.string.Install),
                                    null, esim);

                            mainActivity.addFragmentpop(
                                    fragment,
                                    "eSim Download",
                                    true,
                                    false);

                        } else {
                            fragment.initializeView(
                                    1, getResources().getString(R.string.warning), "", getResources().getString(R.string.pending_installation_esim),
                                    "",
                                    getResources().getString(R.string.Install),
                                    null, esim);

                            mainActivity.addFragmentpop(
                                    fragment,
                                    "eSim Download",
                                    true,
                                    false);
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                //esim Purchase
                PopupEsimFragment fragment =
                        new PopupEsimFragment();

                ((MainActivity) getActivity()).addFragmentmain(
                        fragment,
                        "eSim Download",
                        true,
                        false);
            }
        } else if (requestId == Constants.getPendingeSIMIDPopup) {
            // Shows the same popups as getPendingeSIMID. Here, though, a null or empty list shows
            // nothing.
            if ((list != null) && (list.size() > 0)) {
                PopupBasicFragment fragment = new PopupBasicFragment();
                Esim esim = (Esim) list.get(0);
                try {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.getBottomMessage().setExtra_obj(esim);


                    if (esim.getPromo()) {
                        fragment.initializeView(
                                0, getResources().getString(R.string.Congratulation), "", getResources().getString(R.string.granted_free_esim),
                                "",
                                getResources().getString(R.string.Install),
                                null, esim);

                        mainActivity.addFragmentpop(
                                fragment,
                                "eSim Download",
                                true,
                                false);

                    } else {
                        fragment.initializeView(
                                1, getResources().getString(R.string.warning), "", getResources().getString(R.string.pending_installation_esim),
                                "",
                                getResources().getString(R.string.Install),
                                null, esim);
                        mainActivity.addFragmentpop(
                                fragment,
                                "eSim Download",
                                true,
                                false);
                        // Only for a non-promo eSIM, the pending label is shown and the active SIM
                        // block is made to open the purchase status screen for this eSIM.
                        esim_pending.setVisibility(View.VISIBLE);
                        // setOnClickListener replaces any earlier listener on the block. The
                        // lambda captures this reply's esim and mainActivity, so a later reply of
                        // this kind retargets the block.
                        active_sim_block.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    PurchaseEsimSuccessFragment fragment = new PurchaseEsimSuccessFragment();
                                    fragment.setEsim(esim);
                                    mainActivity.addFragmentmain(
                                            fragment,
                                            "purchase_status",
                                            true,
                                            false);


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Logs the user out through UserStore, then finishes the host activity. If the fragment is no
     * longer attached, requireActivity throws IllegalStateException, and that is caught and only
     * logged.
     */
    @Override
    public void authError(int requestId) {
        new UserStore(this, getContext()).logout(getActivity());
        try {
            requireActivity().finish();
        } catch (Exception e) {
            Log.d("TAG1", " AUTH ERROR Sim fragment catch");
        }
    }

    @Override
    public void stringReady(int requestId, boolean success, String error, String response) {

    }

    /**
     * Re-queries the SIM list. The reply updates the label and the stored code in responseReady.
     */
    @Override
    public void refreshSim() {
        simStore.getSims(Constants.getSimsID, true);
    }

    /**
     * Receives acceptance from the revoke warnings opened in onItemClick. The activation code
     * opens activation, the purchase code opens ordering, and any other code does nothing.
     */
    @Override
    public void onAccept(int activity_result_id) {
        if (activity_result_id == Constants.SIM_ACTIVATION_ACTIVITY_CODE) {
            SimActivationFragment fragment =
                    new SimActivationFragment();
            fragment.setListenertosim(listener);

            // The activity reference is taken first. onBackPressed then acts on the current top
            // entry, the warning popup that reported acceptance, before the new screen is added.
            MainActivity activity = (MainActivity) getActivity();
            getActivity().onBackPressed();

            activity.addFragmentmain(
                    fragment,
                    "Sim Purchase",
                    true,
                    true);
        } else if (activity_result_id == Constants.SIM_PURCHASE_ACTIVITY_CODE) {
            SimOrderMainFragment fragment =
                    new SimOrderMainFragment();

            MainActivity activity = (MainActivity) getActivity();
            // Same order of steps as the activation branch, but the order screen is added with the
            // last argument false instead of true.
            getActivity().onBackPressed();
            activity.addFragmentmain(
                    fragment,
                    "Sim History Purchase",
                    true,
                    false);
        }
    }

    @Override
    public void onReject() {

    }

    /**
     * The refresh indicator is stopped as soon as the request is sent, not when its reply arrives.
     */
    @Override
    public void onRefresh() {
        Log.d("sim", "refreshing sim");
        simStore.getSims(Constants.getSimsID, true);
        swipe.setRefreshing(false);
    }
}
