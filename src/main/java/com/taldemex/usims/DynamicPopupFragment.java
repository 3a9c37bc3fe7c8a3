/*
 * Shows a scripted popup card whose title, message and two button labels are set through
 * initializeView before the view is built; empty strings hide the header, the message and the left
 * button. The overlay fades in once the view is attached. A close tap, a swipe, a back press or
 * any button press slides the card off screen, clears the stored purchase marker and removes the
 * fragment from whichever host activity it found. Button presses are routed by label text: they
 * may broadcast a close action, open a web chat, start an eSIM lookup through SimStore, send the
 * user to login, or open the eSIM purchase screen. SimStore replies come back to responseReady,
 * where a returned eSIM opens the success screen and a missing one leads to a free eSIM request or
 * a download popup.
 */
package com.taldemex.usims;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.facebook.FacebookSdk;
import com.taldemex.usims.Object.Esim;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.helpers.SharedPrefsHelper;
import com.taldemex.usims.listener.OnFragmentResult;
import com.taldemex.usims.listener.OnSwipeTouchListener;
import com.taldemex.usims.store.SimStore;
import com.taldemex.usims.user.UserStore;

import java.util.List;

public class DynamicPopupFragment extends BaseFragment implements ResponseListener, OnFragmentResult {

    /**
     * Popup content set by initializeView. Each field defaults to the empty string, so a popup
     * shown without that call hides its header, its message and its left button.
     */
    private String scriptTitle = "";
    private String scriptMessage = "";
    private String scriptButton1 = "";
    private String scriptButton2 = "";
    private String scriptResponse1 = "";
    private String scriptResponse2 = "";


    private Context context;
    private ConstraintLayout baseLayout;
    private TextView headertxt, descriptiontxt, leftActionButton, rightActionButton;
    private CardView panel;
    /**
     * Self reference used inside the dismiss callbacks, where this names the anonymous Runnable
     * instead of the fragment.
     */
    DynamicPopupFragment fragment;
    ResponseListener listener;
    /**
     * At most one of the two host references is set in onCreateView, and later code tests
     * mainActivity for null to tell which host it has.
     */
    MainActivity mainActivity;
    LandingActivity landingActivity;
    ImageView cancel;
    SimStore simStore;

    public DynamicPopupFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dynamic_popup_window, container, false);
        super.onCreate(savedInstanceState);
        listener = this;
        context = getContext();
        fragment = this;

        // A host that is not a MainActivity makes this cast throw ClassCastException. Control then
        // falls through to the LandingActivity cast and mainActivity stays null.
        try {
            mainActivity = (MainActivity) getActivity();
        }
        
        catch(Exception e)
        {
            landingActivity=(LandingActivity)getActivity();
        }
        baseLayout = view.findViewById(R.id.layout);
        panel = view.findViewById(R.id.panel);
        headertxt = view.findViewById(R.id.header);
        descriptiontxt = view.findViewById(R.id.description);
        leftActionButton = view.findViewById(R.id.leftActionText);
        rightActionButton = view.findViewById(R.id.rightActionText);
        cancel = view.findViewById(R.id.close_message);

        // SimStore reports back to this fragment, so replies to its requests arrive in
        // responseReady and authError.
        simStore = new SimStore(this, getContext());

        // The fields are read only once, here, so initializeView has to run before the view is
        // created. A null passed there throws NullPointerException on these checks.
        if (scriptTitle.equalsIgnoreCase("")) {
            headertxt.setVisibility(View.GONE);
        }

        if (scriptMessage.equalsIgnoreCase("")) {
            descriptiontxt.setVisibility(View.GONE);
        }

        headertxt.setText(scriptTitle);
        descriptiontxt.setText(scriptMessage);
        leftActionButton.setText(scriptButton1);
        rightActionButton.setText(scriptButton2);

        // Only the left button can be hidden. The right one is always shown, even when its label
        // is empty.
        if (scriptButton1.isEmpty()) {
            leftActionButton.setVisibility(View.GONE);
        }

        // Both buttons go through setActionClick, which acts on the label text alone and not on
        // which button was pressed.
        rightActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("TAG1", "leftActionb onClick right");
                setActionClick(rightActionButton);
            }
        });

        leftActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActionClick(leftActionButton);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateOutUpView(panel, baseLayout, true);
            }
        });

        // Posting to the main looper defers the fade-in until after onCreateView has returned and
        // the view is attached.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                animateInView(panel, baseLayout, true);
            }
        });
        // Swiping the overlay dismisses the popup
        baseLayout.setOnTouchListener(new OnSwipeTouchListener(getContext()) {

            @Override
            public void onSwipeTop() {
                animateOutUpView(panel, baseLayout, true);
            }

            @Override
            public void onSwipeBottom() {
                animateOutDownView(panel, baseLayout, true);

            }

        });

        return view;
    }

    /**
     * Every click dismisses the popup first; the label text then picks the follow-up. Labels with
     * an empty branch ("Data plan", "Got it") and labels that match no branch only dismiss.
     */
    public void setActionClick(TextView textView) {
        // Dismissal starts before any follow-up, so every branch below runs while the card is
        // already sliding away and its removal is scheduled for the end of the animation.
        animateOutUpView(panel, baseLayout, true);
        try {
            // Logged-in state is the string "true" in shared preferences, compared without case.
            // All branches share one try, so an exception in any of them, including one from a
            // null host, is only logged.
            if (SharedPrefsHelper.getStringPrefsValue(getContext(), "isUserLoggedIn").equalsIgnoreCase("true") && textView.getText().equals("Show me how")) {
                try {
                    Intent intent = new Intent();
                    // Receivers registered for purchasePopupClose are asked to close. If the send
                    // fails, this is logged and the web view is still opened.
                    intent.setAction(Constants.purchasePopupClose);
                    getActivity().sendBroadcast(intent);
                } catch (Exception e) {
                    Log.d("TAG1", "setActionClick ");
                }
                // Runs 500 ms later, after the dismiss animation and the purchase-close broadcast
                // have had time to run, before the web view is pushed on the host activity.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WebviewFragment webviewFragment = new WebviewFragment();
                        webviewFragment.setTitle("Engati");
                        // The chat page receives the stored phone number as a data attribute in
                        // its query string.
                        String url = "https://app.engati.com/static/standalone/standalone.html?bot_key=YOUR_BOT_KEY&data_attrs={phone=" + SharedPrefsHelper.getStringPrefsValue(context, Constants.userPhoneNumber) + "}";
                        Log.d("TAG2", " engati url is " + url);
                        webviewFragment.setUrl(url);
                        (mainActivity != null ? mainActivity : landingActivity).addFragmentpop(webviewFragment, "INVISIBLE_BOT", true, true);
                    }
                }, 500);
            } else if (textView.getText().equals("Activate")) {
                // When the user is logged in, SimStore is asked for a pending eSIM under
                // getPendingeSIMID, and the answer lands in responseReady.
                if (SharedPrefsHelper.getStringPrefsValue(getContext(), "isUserLoggedIn").equalsIgnoreCase("true"))
                    simStore.getPendingeSIM(Constants.getPendingeSIMID);
                else {
                    // When the user is not logged in, fromActivate is stored as "true" before
                    // login opens. A null mainActivity throws, and the LandingActivity host opens
                    // login instead.
                    SharedPrefsHelper.updateSharedPrefs(getContext(), "fromActivate", "true");
                    try {
                        mainActivity.goToLoginActivity();
                    } catch (Exception e) {
                        landingActivity.goToLoginActivity();
                        Log.d("TAG1", "Exception " + e);
                    }
                }
            } else if ((SharedPrefsHelper.getStringPrefsValue(getContext(), "isUserLoggedIn").equalsIgnoreCase("true") && textView.getText().equals("Data plan") || (SharedPrefsHelper.getStringPrefsValue(getContext(), "isUserLoggedIn").equalsIgnoreCase("true") && textView.getText().equals("Got it")))) {

            } else if ((SharedPrefsHelper.getStringPrefsValue(getContext(), "isUserLoggedIn").equalsIgnoreCase("true") && textView.getText().equals("Purchase"))) {
                // The purchase screen opens only when the stored purchase marker equals
                // Constants.Esim. In both cases the marker is then cleared.
                if (SharedPrefsHelper.getStringPrefsValue(getContext(), Constants.purchase).equalsIgnoreCase(Constants.Esim)) {
                    try{
                        Intent intent = new Intent();
                        // Popups listening for esimPopupClose are told to close before the
                        // purchase screen is added. A failed send is ignored.
                        intent.setAction(Constants.esimPopupClose);
                        getActivity().sendBroadcast(intent);
                    }catch (Exception e){}
                    PurchaseESimFragment purchaseESimFragment = new PurchaseESimFragment(context);
                    mainActivity.addFragmentmain(purchaseESimFragment, "purchase", true, false);
                    SharedPrefsHelper.updateSharedPrefs(getContext(), Constants.purchase, "");
                } else {
                    SharedPrefsHelper.updateSharedPrefs(getContext(), Constants.purchase, "");
                }
            }
        } catch (Exception e) {
            Log.d("TAG1", "Exception " + e);
        }
    }

    /**
     * Must be called before the view is created, since onCreateView reads these fields only once.
     */
    public void initializeView(String title, String message, String btn1, String btn2,
                               String path1, String path2) {

        scriptTitle = title;
        scriptMessage = message;
        scriptButton1 = btn1;
        scriptButton2 = btn2;
        scriptResponse1 = path1;
        scriptResponse2 = path2;

    }

    /**
     * Only the overlay is animated. With overlay true, it fades from transparent to opaque over
     * 400 ms and is made visible. With overlay false nothing happens, and panelView is never
     * touched.
     */
    private void animateInView(View panelView, View layout, boolean overlay) {

        AlphaAnimation fadeIn;

        if (overlay) {
            fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setDuration(400);
            layout.startAnimation(fadeIn);
            layout.setVisibility(View.VISIBLE);
        }
    }

    private void animateOutDownView(View panelView, View layout, boolean overlay) {

        AlphaAnimation fadeOut;
        // Clipping is turned off so the card is still drawn while it moves beyond the layout's
        // bounds.
        baseLayout.setClipChildren(false);
        // The distance is half the card height plus half the layout height. A 600 px card in a
        // 2000 px layout gives 300 + 1000 = 1300 px downward.
        int distanceToTranslate = panelView.getHeight() / 2 + baseLayout.getHeight() / 2;

        panelView.animate().translationY(distanceToTranslate).withEndAction(new Runnable() {
            @Override
            public void run() {
                // Action to perform after the animation ends
                System.out.println("Exceuted exiting");
                try {
                    // On animation end, the purchase marker is cleared through the SDK's
                    // application context, which is not tied to this fragment being attached. The
                    // fragment is then removed from whichever host was found.
                    SharedPrefsHelper.updateSharedPrefs(FacebookSdk.getApplicationContext(), Constants.purchase, "");
                    if(mainActivity!=null) {
                        mainActivity.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                    }
                    else if(landingActivity!=null){
                        landingActivity.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        panelView.invalidate();
        Log.i("animationstart", "animatecard" + distanceToTranslate);
        // The overlay fade-out starts and the overlay is marked GONE in the same step, without
        // waiting for the card animation to finish.
        if (overlay) {
            fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setDuration(400);
            layout.startAnimation(fadeOut);
            layout.setVisibility(View.GONE);
        }
    }

    private void animateOutUpView(View panelView, View layout, boolean overlay) {

        baseLayout.setClipChildren(false);
        // The distance is the full layout height plus the full card height, negated to move up.
        // For 2000 + 600 = 2600, translationY goes to -2600, which puts the card above the top
        // from any position inside the layout.
        int distanceToTranslate = baseLayout.getHeight() + panelView.getHeight();

        panelView.animate().translationY(-distanceToTranslate).withEndAction(new Runnable() {
            @Override
            public void run() {
                // Action to perform after the animation ends
                System.out.println("Exceuted exiting");
                try {
                    // Same end action as the downward exit: the purchase marker is cleared, then
                    // this fragment is removed.
                    SharedPrefsHelper.updateSharedPrefs(FacebookSdk.getApplicationContext(), Constants.purchase, "");
                    if(mainActivity!=null){
                        mainActivity.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                    }
                    else if(landingActivity!=null)
                    {
                        landingActivity.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        panelView.invalidate();
        Log.i("animationstart", "animatecard" + distanceToTranslate);
        if (overlay) {
            AlphaAnimation fadeOut;
            fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setDuration(400);
            layout.startAnimation(fadeOut);
            layout.setVisibility(View.GONE);
        }
    }

    public void onBackPressed() {
        // A back press dismisses upward, the same way the close button does.
        animateOutUpView(panel, baseLayout, true);
    }

    /**
     * Empty callbacks, so these results are ignored here.
     */
    @Override
    public void onAccept(int requestID) {

    }

    @Override
    public void onReject() {

    }

    @Override
    public void stringReady(int requestId, boolean success, String message, String result) {

    }

    @Override
    public void responseReady(int requestId, boolean success, String message, List<Object> result) {
        // Handles the reply to the free eSIM request made from the getPendingeSIMID branch below.
        if (requestId == Constants.getfreeEsimID) {
            if (result != null) {
                if (result.size() > 0) {
                    // Only the first element is used, and it is cast to Esim. Any other type
                    // throws ClassCastException outside the try.
                    Esim esim = (Esim) result.get(0);
                    try {
                        // The eSIM is saved under Constants.Esim before the success screen is
                        // added. A null mainActivity throws inside the try and only prints the
                        // trace.
                        SharedPrefsHelper.updateObjectValue(context, Constants.Esim, esim);
                        PurchaseEsimSuccessFragment purchaseSuccess = new PurchaseEsimSuccessFragment();
                        purchaseSuccess.setEsim(esim);
                        mainActivity.addFragmentmain(purchaseSuccess, "purchase_status", true, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    // When no eSIM comes back, the download popup opens only if a SIM code is
                    // already stored, and the purchase marker is then cleared. With no SIM code,
                    // nothing is shown.
                    if (!SharedPrefsHelper.getStringPrefsValue(FacebookSdk.getApplicationContext(), Constants.simCode).isEmpty()) {
                        PopupEsimFragment downloadeSimFragment = new PopupEsimFragment();
                        mainActivity.addFragmentmain(downloadeSimFragment, "eSim Download", false, false);
                        SharedPrefsHelper.updateSharedPrefs(context, Constants.purchase, "");
                    }
                }
            } else {
                // A null list is handled the same way as an empty one.
                if (!SharedPrefsHelper.getStringPrefsValue(FacebookSdk.getApplicationContext(), Constants.simCode).isEmpty()) {
                    PopupEsimFragment downloadeSimFragment = new PopupEsimFragment();
                    mainActivity.addFragmentmain(downloadeSimFragment, "eSim Download", false, false);
                    SharedPrefsHelper.updateSharedPrefs(context, Constants.purchase, "");
                }
            }
            // The popup is dismissed after either outcome of the free eSIM reply.
            animateOutUpView(panel, baseLayout, true);
        } else if (requestId == Constants.getPendingeSIMID) {

            // Reply to the Activate lookup. A pending eSIM opens the success screen. Otherwise a
            // free eSIM is requested, but only on a MainActivity host whose device reports eSIM
            // support, and that reply returns here under getfreeEsimID.
            if (result != null) {
                if (result.size() > 0) {
                    Esim esim = (Esim) result.get(0);
                    try {
                        SharedPrefsHelper.updateObjectValue(context, Constants.Esim, esim);
                        PurchaseEsimSuccessFragment purchaseSuccess = new PurchaseEsimSuccessFragment();
                        purchaseSuccess.setEsim(esim);

                        mainActivity.addFragmentmain(purchaseSuccess, "purchase_status", true, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    if (mainActivity != null && mainActivity.checkeSIMCompatibility())
                        simStore.allocateFreeESIM(Constants.getfreeEsimID);
                }
            } else {
                if (mainActivity != null && mainActivity.checkeSIMCompatibility())
                    simStore.allocateFreeESIM(Constants.getfreeEsimID);
            }

        }
    }


    /**
     * An authorization failure on any SimStore request logs the user out through a new UserStore.
     */
    @Override
    public void authError(int requestId) {
        new UserStore(this, getContext()).logout(getActivity());
    }
}
