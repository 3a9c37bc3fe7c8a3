/*
 * Offers the user an eSIM: it shows a price from Constants and, when "get" is tapped, asks
 * SimStore for the SIM list. Responses come back to responseReady as a chain. The getSims reply
 * closes the popup and requests micro bundle activation. The activation reply checks whether the
 * device supports eSIM and, if it does, opens PurchaseESimFragment through MainActivity. Both
 * exits clear the purchase preference. The slide-up exit removes this fragment in a transaction,
 * while the slide-down exit calls the activity's back action. A broadcast receiver registered in
 * onCreateView lets other code close the popup; onDestroy unregisters it.
 */
package com.taldemex.usims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.euicc.EuiccManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.helpers.SharedPrefsHelper;
import com.taldemex.usims.listener.OnFragmentResult;
import com.taldemex.usims.listener.OnSwipeTouchListener;
import com.taldemex.usims.store.SimStore;
import com.taldemex.usims.user.UserStore;

import java.util.List;

public class PopupEsimFragment extends BaseFragment implements ResponseListener, OnFragmentResult {

    private Context context;
    ResponseListener listener;
    ConstraintLayout getit;
    SimStore simstore;
    private ConstraintLayout baseLayout;
    private CardView panel;
    ImageView cancel;
    PopupEsimFragment fragment;
    EuiccManager mgr;
    /**
     * Holds the host activity cast to MainActivity. It stays null if the cast in onCreateView
     * fails.
     */
    private MainActivity mainActivity;
    private TextView pricetext;
    private ScrollView listcountries;
    String carrier_name,carrier_package,carrier_website;

    public PopupEsimFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view =  inflater.inflate(R.layout.popup_esim_window, container, false);
        super.onCreate(savedInstanceState);

        listener=this;
        context=getContext();
        fragment=this;
        // The store reports back to this fragment, so every reply for the requests made here
        // arrives in responseReady or authError.
        simstore= new SimStore(this,getContext());


        //set base elements
        baseLayout=view.findViewById(R.id.layout);
        panel=view.findViewById(R.id.panel);
        pricetext=view.findViewById(R.id.pricetext);
        getit=view.findViewById(R.id.get);
        cancel=view.findViewById(R.id.cancel);
        listcountries=view.findViewById(R.id.listcountries);

        // Builds the label from the price and currency constants, for example "Price: " + price +
        // " " + currency.
        pricetext.setText("Price: "+Constants.ESIM_PRICE+" "+Constants.CURRENCY);

        // If the host is not a MainActivity, the ClassCastException is caught and printed, and
        // mainActivity stays null.
        try{
            mainActivity=  (MainActivity) getActivity();
        }catch (Exception exception){
            exception.printStackTrace();
        }

        // Registered each time the view is created; it is paired with the unregister call in
        // onDestroy.
        if(getActivity()!=null){
            getActivity().registerReceiver(esimPopupClose, new IntentFilter(Constants.esimPopupClose));
        }
        listcountries.setScrollBarFadeDuration(0);

        // Reads the carrier name, package and website from shared preferences under these keys.
        carrier_name=SharedPrefsHelper.getStringPrefsValue(getContext(),"carrier_name");
        carrier_package=SharedPrefsHelper.getStringPrefsValue(getContext(),"carrier_package");
        carrier_website=SharedPrefsHelper.getStringPrefsValue(getContext(),"carrier_website");



        // Records an Adjust event each time the popup's view is created.
        Adjust.trackEvent(new AdjustEvent("yllblw"));
        getit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Hides the button so it cannot be tapped again while the request runs. The
                // request id makes the reply take the getSimsID branch of responseReady.
                getit.setVisibility(View.INVISIBLE);
                simstore.getSims(Constants.getSimsID, true);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                animateOutUpView(panel,baseLayout,true);
            }
        });


        // Fade the overlay in once the view is laid out
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable(){
            public void run(){
                animateInView(panel,baseLayout,true);
            }
        });

        baseLayout.setOnTouchListener(new OnSwipeTouchListener(getContext()) {
            @Override
            public void onSwipeTop() {
                animateOutUpView(panel,baseLayout,true);
            }

            @Override
            public void onSwipeBottom() {
                animateOutDownView(panel,baseLayout,true);
            }
        });
        return view;
    }

    // Overlay layout first appear animation
    private void animateInView(View v, View l , boolean animated) {
        // Make visible the overlay layout
        if (animated) {
            // Fades the overlay in from transparent to opaque over 400 ms and makes it visible;
            // when animated is false nothing happens.
            AlphaAnimation alphaanim = new AlphaAnimation(0, 1);
            alphaanim.setDuration(400);
            l.startAnimation(alphaanim);
            l.setVisibility(View.VISIBLE);
        }
    }

    // Overlay layout closing animation, panel slides down
    private void animateOutDownView(View v, View l , boolean animated) {
        // Lets the card draw outside the overlay while it slides out.
        baseLayout.setClipChildren(false);
        // Half the card's height plus half the overlay's height, for example 200 + 500 = 700 px
        // for a 400 px card in a 1000 px overlay.
        int translation = v.getHeight()/2 + baseLayout.getHeight()/2 ;
        v.animate()
                .translationY(translation)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("Exceuted exiting");
                        // After the card has left, the purchase preference is cleared to an empty
                        // string, then the host's back action dismisses the popup.
                        SharedPrefsHelper.updateSharedPrefs(context,Constants.purchase,"");
                        mainActivity.onBackPressed();
                    }
                });
        v.invalidate();
        Log.i("animationstart", "animatecard"+translation);
        if (animated) {
            AlphaAnimation alphaanim = new AlphaAnimation(1, 0);
            alphaanim.setDuration(400);
            l.startAnimation(alphaanim);
            l.setVisibility(View.GONE);
        }
    }

    // Overlay layout closing animation, panel slides up
    private void animateOutUpView(View v, View l , boolean animated) {
        baseLayout.setClipChildren(false);
        // For a 400 px card in a 1000 px overlay the card moves 1400 px up.
        int translation = baseLayout.getHeight() + v.getHeight()  ;
        v.animate()
                .translationY(-translation)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("Exceuted exiting");

                        // Clears the purchase preference and removes this fragment with a
                        // transaction on the host's fragment manager; any exception here is
                        // printed and the popup is left in place.
                        try{
                            SharedPrefsHelper.updateSharedPrefs(context,Constants.purchase,"");
                            mainActivity.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                        }catch (Exception exception){
                            exception.printStackTrace();
                        }

                    }
                });
        v.invalidate();
        Log.i("animationstart", "animatecard"+translation);
        if (animated) {
            AlphaAnimation alphaanim = new AlphaAnimation(1, 0);
            alphaanim.setDuration(400);
            l.startAnimation(alphaanim);
            l.setVisibility(View.GONE);
        }
    }

    public void onBackPressed() {
        animateOutUpView(panel,baseLayout,true);
    }

    @Override
    public void stringReady(int requestId, boolean status, String responseString, String result) {

    }

    @Override
    public void responseReady(int requestId, boolean status, String responseString, List<Object> items) {

        // Once the SIM list arrives, the exit starts and the activation request is sent straight
        // away. The request does not wait for the animation to finish.
        if(requestId==Constants.getSimsID){
            animateOutUpView(panel,baseLayout,true);
            simstore.activateDataBundle(Constants.activateMicroBundleID);
        }else if(requestId==Constants.activateMicroBundleID){


            // Only continues when the device reports eSIM support and the host is a MainActivity.
            // The current top entry is popped with the back action first, then the purchase
            // fragment is added under the tag "purchase".
            if(checkeSIMCompatibility()){
                if(mainActivity!=null){
                    PurchaseESimFragment fragment= new PurchaseESimFragment(context);
                    mainActivity.onBackPressed();
                    mainActivity.addFragmentmain(fragment,"purchase",true,false);
                }
            }

        }else if(requestId==11111){

            // Each item is cast to String and stored as the SIM type, so with several items the
            // last string wins. Items that are not strings throw a ClassCastException, which is
            // caught, so they are skipped.
            if(items!=null && items.size()>0){
                for (Object object: items){
                    try{
                        String simType=(String) object;
                        SharedPrefsHelper.updateSharedPrefs(context,Constants.simType,simType);
                    }catch (Exception exception){
                        exception.printStackTrace();
                    }

                }
            }

        }
    }


    /**
     * Returns true only on Android 9 or later when EuiccManager reports eSIM as enabled. The
     * result is sent as the "compatible" callback parameter of an Adjust event. Any exception,
     * including a null mainActivity, is caught and gives false. The manager is also kept in mgr.
     */
    public boolean checkeSIMCompatibility(){
try{
    // eSIM management needs Android 9 or later
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        mgr = (EuiccManager) mainActivity.getSystemService(android.content.Context.EUICC_SERVICE);
        boolean isenabled=mgr.isEnabled();
        AdjustEvent adjustEvent=new AdjustEvent("1jgtie");
        adjustEvent.addCallbackParameter("compatible",isenabled?"true":"false");
        Adjust.trackEvent(adjustEvent);
        return isenabled;
    }
    return  false;
}catch (Exception exception){
    exception.printStackTrace();
    return  false;
}

    }
    @Override
    public void authError(int requestId) {

        new UserStore(this,context).logout(getActivity());
    }

    public int convertFromDp(Context context,int dp) {
        // Multiplies by the screen density and adds 0.5 before truncating to round. For example,
        // 10 dp at density 2.75 gives 27.5 + 0.5 = 28.0, so 28.
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp*scale + 0.5f);
    }

    @Override
    public void onReject() {

    }

    @Override
    public void onAccept(int activityCode) {
        // Ignores the activity code and starts micro bundle activation; the reply takes the
        // activateMicroBundleID branch of responseReady.
        simstore.activateDataBundle(Constants.activateMicroBundleID);
    }




    public BroadcastReceiver esimPopupClose = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Any non-null intent delivered for the registered action starts the slide-up exit; an
            // exception while closing is printed.
            if (intent != null) {
                try {

                    Log.d("TAG1","esimPopupClose");

                    animateOutUpView(panel,baseLayout,true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters only while still attached to an activity, mirroring the registration in
        // onCreateView.
        if (getActivity() != null) {
            getActivity().unregisterReceiver(esimPopupClose);
        }
    }

}
