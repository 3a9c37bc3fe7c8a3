/*
 * Shows a dismissible promotional card with an optional title, message, image and up to two action
 * buttons, filled from strings that initializeView stores before the view is built. onCreateView
 * reads those strings once, and empty values hide their widgets. Tapping a button routes by the
 * button's label in setActionClick, which may open a web chat page, start a pending-eSIM lookup,
 * send the user to login or open the eSIM purchase screen. SimStore replies arrive in
 * responseReady, which can chain a pending-eSIM lookup into a free-eSIM allocation. Every close
 * path slides the card away and then removes the fragment from whichever host activity was found.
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

import com.bumptech.glide.Glide;
import com.facebook.FacebookSdk;
import com.squareup.picasso.Picasso;
import com.taldemex.usims.Object.Esim;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.helpers.SharedPrefsHelper;
import com.taldemex.usims.listener.OnFragmentResult;
import com.taldemex.usims.listener.OnSwipeTouchListener;
import com.taldemex.usims.store.SimStore;
import com.taldemex.usims.user.UserStore;

import java.util.List;

public class DynamicImagePopupFragment extends BaseFragment implements ResponseListener, OnFragmentResult {
    private ConstraintLayout baseLayout;
    private CardView panel;
    private TextView headertxt, descriptiontxt, leftActionButton, rightActionButton;
    ImageView cancel;
    private Context context;
    SimStore simStore;
    private ImageView promoImage;
    /**
     * Popup content set by initializeView; the empty-string defaults let onCreateView run its
     * emptiness checks even when initializeView was never called.
     */
    private String scriptTitle = "";
    private String scriptMessage = "";
    private String scriptButton1 = "";
    private String scriptButton2 = "";
    private String scriptImage = "";
    /**
     * Self reference used inside the animation end actions, where this would refer to the Runnable
     * rather than the fragment.
     */
    DynamicImagePopupFragment fragment;
    /**
     * Host activity references; onCreateView sets at most one of them, and the close and
     * navigation code picks whichever is non-null.
     */
    LandingActivity landingActivity;
    MainActivity mainActivity;
    ResponseListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dynamic_image_popup_window, container, false);
        super.onCreate(savedInstanceState);
        listener = this;
        context = getContext();
        fragment = this;
        // When the host is not a MainActivity the cast throws ClassCastException, leaving
        // mainActivity null and casting to LandingActivity instead.
        try {
            mainActivity = (MainActivity) getActivity();
        } catch (Exception e) {
            landingActivity = (LandingActivity) getActivity();
        }
        baseLayout = view.findViewById(R.id.layout);
        panel = view.findViewById(R.id.panel);
        headertxt = view.findViewById(R.id.header);
        descriptiontxt = view.findViewById(R.id.description);
        leftActionButton = view.findViewById(R.id.leftActionText);
        rightActionButton = view.findViewById(R.id.rightActionText);
        cancel = view.findViewById(R.id.close_message);
        // SimStore reports its results back through this fragment's responseReady and authError.
        simStore = new SimStore(this, getContext());
        promoImage=view.findViewById(R.id.promo_image);
        // An empty title or message hides its TextView, so the card collapses instead of leaving a
        // blank gap.
        if (scriptTitle.equalsIgnoreCase("")){
            headertxt.setVisibility(View.GONE);
        }
        if (scriptMessage.equalsIgnoreCase("")){
            descriptiontxt.setVisibility(View.GONE);
        }
        headertxt.setText(scriptTitle);
        descriptiontxt.setText(scriptMessage);
        leftActionButton.setText(scriptButton1);
        rightActionButton.setText(scriptButton2);
        // Only the left button hides when its label is empty; the right button is shown whatever
        // its text.
        if (scriptButton1.isEmpty()) {
            leftActionButton.setVisibility(View.GONE);
        }
        // The extension is the text after the last dot, e.g. a URL ending in promo.gif gives gif
        // and goes to Glide; a URL with no dot keeps an empty extension, and one ending in
        // a.gif?x=1 gives gif?x=1, so both go to Picasso.
        if (scriptImage!=null && !scriptImage.isEmpty()){
            String extension = "";
            if(scriptImage.contains(".")) {
                extension = scriptImage.substring(scriptImage.lastIndexOf(".") + 1);
                Log.d("TAG1", " extension is" + " " + extension);
            }
            // Animated GIFs are loaded with Glide, other images with Picasso
            if (extension.equalsIgnoreCase("gif")){
                Glide.with(context).asGif().load(scriptImage).into(promoImage);
            }
            else{
                Picasso.get().load(scriptImage).into(promoImage);
            }
            }
        // Both buttons call setActionClick, which chooses the action from the label text rather
        // than from which button was tapped.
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
        // The close icon dismisses upward, the same way as the back key and a top swipe.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateOutUpView(panel, baseLayout, true);
            }
        });
        // Posting to the main looper runs the fade-in on a later pass of the message loop, after
        // this method has returned the view.
        Handler cardShowHandler = new Handler(Looper.getMainLooper());
        cardShowHandler.post(new Runnable() {
            @Override
            public void run() {
                animateInView(panel, baseLayout, true);
            }
        });
        // A swipe up or down on the backdrop dismisses the card in that direction; both end by
        // removing the fragment.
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
     * Starts the upward dismiss first, then acts on the tapped label; labels are compared exactly
     * and case-sensitively, and every branch except Activate also requires the isUserLoggedIn pref
     * to equal true. Labels that match no branch, and the Data plan and Got it labels, only close
     * the popup. Any exception is logged and swallowed.
     */
    public void setActionClick(TextView view) {
        animateOutUpView(panel, baseLayout, true);

        try {
            if (SharedPrefsHelper.getStringPrefsValue(getContext(), "isUserLoggedIn").equalsIgnoreCase("true") && view.getText().equals("Show me how")) {
                try {
                    Intent intent = new Intent();
                    // Broadcasts purchasePopupClose before the chat page opens.
                    intent.setAction(Constants.purchasePopupClose);
                    getActivity().sendBroadcast(intent);

                } catch (Exception e) {
                    Log.d("TAG1", "setActionClick ");
                }
                // The 500 ms delay lets the dismiss animation run before the web view fragment is
                // added to the host.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        WebviewFragment webviewFragment = new WebviewFragment();
                        webviewFragment.setTitle("Engati");
                        // The stored user phone number is inserted into the page's data_attrs
                        // query value.
                        String engatiUrl = "https://app.engati.com/static/standalone/standalone.html?bot_key=YOUR_BOT_KEY&data_attrs={phone=" + SharedPrefsHelper.getStringPrefsValue(context, Constants.userPhoneNumber) + "}";
                        Log.d("TAG2", " engati url is" + " " + engatiUrl);
                        webviewFragment.setUrl(engatiUrl);
                        (mainActivity != null ? mainActivity : landingActivity).addFragmentpop(webviewFragment, "INVISIBLE_BOT", true, true);
                    }
                }, 500);
            } else if (view.getText().equals("Activate")) {
                // Logged-in users get a pending-eSIM lookup whose answer arrives in responseReady;
                // otherwise fromActivate is stored as true before the login screen opens.
                if (SharedPrefsHelper.getStringPrefsValue(getContext(), "isUserLoggedIn").equalsIgnoreCase("true")) {
                    simStore.getPendingeSIM(Constants.getPendingeSIMID);
                } else {
                    SharedPrefsHelper.updateSharedPrefs(getContext(), "fromActivate", "true");
                    try {
                        // With mainActivity null this call throws NullPointerException, and the
                        // catch sends the landing activity to login instead.
                        mainActivity.goToLoginActivity();
                    } catch (Exception e) {
                        landingActivity.goToLoginActivity();
                        Log.d("TAG1", "Exception " + e);

                    }
                }

            } else if (SharedPrefsHelper.getStringPrefsValue(getContext(), "isUserLoggedIn").equalsIgnoreCase("true") && view.getText().equals("Data plan")) {
                // Nothing to do beyond closing the popup

            } else if (SharedPrefsHelper.getStringPrefsValue(getContext(), "isUserLoggedIn").equalsIgnoreCase("true") && view.getText().equals("Got it")) {
                // Nothing to do beyond closing the popup
            } else if (SharedPrefsHelper.getStringPrefsValue(getContext(), "isUserLoggedIn").equalsIgnoreCase("true") && view.getText().equals("Purchase")) {
                // When the purchase pref holds anything other than the Esim constant it is only
                // cleared; just the Esim value leads on to the purchase screen.
                if (!SharedPrefsHelper.getStringPrefsValue(getContext(), Constants.purchase).equalsIgnoreCase(Constants.Esim)) {

                    SharedPrefsHelper.updateSharedPrefs(getContext(), Constants.purchase, "");
                } else {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Constants.esimPopupClose);
                        // Broadcasts esimPopupClose before the purchase screen is added; a failure
                        // here is ignored so the screen is still attempted.
                        getActivity().sendBroadcast(intent);

                    } catch (Exception e) {
                    }
                    try {
                        PurchaseESimFragment purchaseESimFragment = new PurchaseESimFragment(context);
                        // This path uses mainActivity only; when it is null the call throws, the
                        // exception is logged and the purchase pref is left uncleared.
                        mainActivity.addFragmentmain(purchaseESimFragment, "purchase", true, false);
                        SharedPrefsHelper.updateSharedPrefs(getContext(), Constants.purchase, "");

                    } catch (Exception e) {
                        Log.d("TAG1", "Exception " + e);

                    }
                }
            }
        } catch (Exception e) {
            Log.d("TAG1", "Exception " + e);

        }
    }


    /**
     * Values are read only in onCreateView, so this must run before the view is created; later
     * calls do not change a popup already on screen.
     */
    public void initializeView(String scriptTitle, String scriptMessage, String scriptButton1, String scriptButton2, String scriptImage) {
        this.scriptTitle = scriptTitle;
        this.scriptMessage = scriptMessage;
        this.scriptButton1 = scriptButton1;
        this.scriptButton2 = scriptButton2;
        this.scriptImage = scriptImage;
    }

    /**
     * Only the backdrop is faded in, from transparent to opaque over 400 ms; the panel argument is
     * not animated on entry.
     */
    private void animateInView(View panel, View baseLayout, boolean fade) {
        if (fade) {
            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(400);
            baseLayout.startAnimation(anim);
            baseLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the card down by half its own height plus half the container's height, e.g. a 600 px
     * card in a 1600 px layout travels 300 + 800 = 1100 px, which clears the bottom edge when the
     * card starts centred.
     */
    private void animateOutDownView(View panel, View baseLayout, boolean fade) {
        // Turning off clipping lets the card draw outside its parent's bounds while it slides.
        this.baseLayout.setClipChildren(false);
        int translation = (panel.getHeight() / 2) + (this.baseLayout.getHeight() / 2);
        // The end action runs only after the slide finishes, so the fragment stays attached for
        // the whole animation.
        panel.animate().translationY(translation).withEndAction(new Runnable() {
            @Override
            public void run() {
                System.out.println("Exceuted exiting");

                // Once the card has slid away, remove this popup from its host activity
                try {
                    // Clears the purchase pref on every dismissal, using the application context
                    // obtained through FacebookSdk rather than the fragment's context.
                    SharedPrefsHelper.updateSharedPrefs(FacebookSdk.getApplicationContext(), Constants.purchase, "");

                    if (mainActivity != null) {
                        mainActivity.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                    } else if (landingActivity != null) {
                        landingActivity.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        panel.invalidate();
        Log.i("animationstart", "animatecard" + translation);

        // The backdrop fades out over 400 ms and is set GONE straight away, while the card's own
        // slide runs in parallel.
        if (fade) {
            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(400);
            baseLayout.startAnimation(anim);
            baseLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Translation is the full container height plus the card height, negated, e.g. 1600 + 600 =
     * 2200 px upward, enough to move the card above the top edge from any position inside the
     * container.
     */
    private void animateOutUpView(View panel, View baseLayout, boolean fade) {
        // Turning off clipping lets the card draw outside its parent's bounds as it leaves.
        this.baseLayout.setClipChildren(false);

        int translation = this.baseLayout.getHeight() + panel.getHeight();
        panel.animate().translationY(-translation).withEndAction(new Runnable() {
            @Override
            public void run() {
                System.out.println("Exceuted exiting");

                // Once the card has slid away, remove this popup from its host activity
                try {
                    SharedPrefsHelper.updateSharedPrefs(FacebookSdk.getApplicationContext(), Constants.purchase, "");

                    if (mainActivity != null) {
                        mainActivity.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                    } else if (landingActivity != null) {
                        landingActivity.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        panel.invalidate();
        Log.i("animationstart", "animatecard" + translation);

        if (fade) {
            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(400);
            baseLayout.startAnimation(anim);
            baseLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Dismisses upward like the close button; it has no effect unless the host activity calls it.
     */
    public void onBackPressed() {
        animateOutUpView(panel, baseLayout, true);
    }

    /**
     * Handles replies to two SimStore requests. A pending-eSIM reply with an eSIM shows the
     * success screen; a null or empty one requests a free eSIM when the device supports eSIM, and
     * that reply re-enters here. A free-eSIM reply shows the success screen for a returned eSIM,
     * or else the download popup when a sim code is stored, and then dismisses this card.
     */
    @Override
    public void responseReady(int requestCode, boolean success, String message, List<Object> value) {
        if (requestCode == Constants.getfreeEsimID) {

            if (value != null) {
                if (value.size() > 0) {
                    // Only the first element is used, cast to Esim, and it is saved in prefs
                    // before the success screen is given it.
                    Esim esim = (Esim) value.get(0);
                    try {
                        SharedPrefsHelper.updateObjectValue(context, Constants.Esim, esim);
                        PurchaseEsimSuccessFragment fragment = new PurchaseEsimSuccessFragment();
                        fragment.setEsim(esim);
                        mainActivity.addFragmentmain(fragment, "purchase_status", true, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // With an empty result, the download popup appears only when a sim code is
                    // already stored; otherwise nothing new is shown.
                    if (!SharedPrefsHelper.getStringPrefsValue(FacebookSdk.getApplicationContext(), Constants.simCode).isEmpty()) {
                        PopupEsimFragment fragment = new PopupEsimFragment();
                        mainActivity.addFragmentmain(fragment, "eSim Download", false, false);
                        SharedPrefsHelper.updateSharedPrefs(context, Constants.purchase, "");
                    }
                }
            } else {
                if (!SharedPrefsHelper.getStringPrefsValue(FacebookSdk.getApplicationContext(), Constants.simCode).isEmpty()) {

                    PopupEsimFragment fragment = new PopupEsimFragment();
                    mainActivity.addFragmentmain(fragment, "eSim Download", false, false);
                    SharedPrefsHelper.updateSharedPrefs(context, Constants.purchase, "");
                }
            }
            // The free-eSIM branch ends with the dismiss animation whatever the result; the
            // pending-eSIM branch below makes no such call.
            animateOutUpView(panel, baseLayout, true);
        } else if (requestCode == Constants.getPendingeSIMID) {
            if (value != null) {
                if (value.size() > 0) {
                    Esim esim = (Esim) value.get(0);
                    try {
                        SharedPrefsHelper.updateObjectValue(context, Constants.Esim, esim);
                        PurchaseEsimSuccessFragment fragment = new PurchaseEsimSuccessFragment();
                        fragment.setEsim(esim);
                        mainActivity.addFragmentmain(fragment, "purchase_status", true, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    // The null check covers a LandingActivity host; when the device fails the
                    // compatibility check, no free eSIM is requested and nothing further happens.
                    if (mainActivity != null && mainActivity.checkeSIMCompatibility()) {
                        simStore.allocateFreeESIM(Constants.getfreeEsimID);
                    }
                }

            } else {

                if (mainActivity != null && mainActivity.checkeSIMCompatibility()) {
                    simStore.allocateFreeESIM(Constants.getfreeEsimID);
                }
            }
        }
    }


    @Override
    public void stringReady(int requestCode, boolean success, String message, String value) {

    }

    @Override
    public void onAccept(int from) {

    }

    @Override
    public void onReject() {

    }

    /**
     * An authentication error on any SimStore request logs the user out through UserStore using
     * the host activity.
     */
    @Override
    public void authError(int reqId) {
        new UserStore(this, getContext()).logout(getActivity());
    }

}
