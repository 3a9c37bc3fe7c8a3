/*
 * Shows a popup card whose texts, icon type and attached object are given through initializeView.
 * It fades the card in, and closes it when the user taps close or swipes up or down, or when
 * onBackPressed is called. Tapping the button area opens the eSIM success screen, but only when
 * the attached object is an Esim. It also handles store responses: a getSimsID response either
 * shows a PopupWarningFragment, whose accept callback reaches onAccept, or opens the eSIM purchase
 * screen. Request 11111 writes the sim type to shared preferences.
 */
package com.taldemex.usims;

import android.content.Context;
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

import com.taldemex.usims.Object.Esim;
import com.taldemex.usims.Object.Message;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.helpers.SharedPrefsHelper;
import com.taldemex.usims.listener.OnFragmentResult;
import com.taldemex.usims.listener.OnSwipeTouchListener;
import com.taldemex.usims.user.UserStore;

import java.util.List;

public class PopupBasicFragment extends BaseFragment implements ResponseListener, OnFragmentResult {
    private CardView panel;
    private ConstraintLayout baseLayout;
    ConstraintLayout buttondiv;
    ConstraintLayout buttondiv_2;
    ImageView imageIcon;
    private TextView headertxt;
    private TextView titletxt;
    private TextView descriptiontxt;
    private TextView footertxt;
    private TextView actiontxt;
    private TextView actiontxt2;
    private String header;
    private String title;
    private String description;
    private String footer;
    private String action;
    private String action2 = "";
    private int type;
    private Context context;
    ResponseListener listener;
    PopupBasicFragment fragment;

    /**
     * Icon choice in onCreateView: TYPE_ERROR shows the error icon, TYPE_WARNING the warning icon
     * and TYPE_NORMAL the success icon; any other value sets no image.
     */
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_WARNING = 1;
    public static final int TYPE_ERROR = 2;
    /**
     * Only an Esim value has an effect: it drives the button tap and is the only kind of object
     * saved in onSaveInstanceState.
     */
    public Object objectValue;
    ImageView cancel;


    public PopupBasicFragment(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.popup_basic_window, parent, false);
        super.onCreate(savedInstanceState);
        listener = this;
        context = getContext();
        fragment = this;
        //Init the views
        baseLayout = v.findViewById(R.id.layout);
        panel = v.findViewById(R.id.panel);
        buttondiv = v.findViewById(R.id.buttondiv);
        buttondiv_2 = v.findViewById(R.id.button_div_2);
        imageIcon = v.findViewById(R.id.image_icon);
        headertxt = v.findViewById(R.id.header);
        titletxt = v.findViewById(R.id.title);
        descriptiontxt = v.findViewById(R.id.description);
        footertxt = v.findViewById(R.id.footer);
        actiontxt = v.findViewById(R.id.actiontxt);
        actiontxt2 = v.findViewById(R.id.actiontxt2);
        cancel = v.findViewById(R.id.close_message);
        // initializeView must run before the view is created. header, title and description are
        // used without null checks, so null values throw here. A fragment the system recreates
        // gets them back from its saved state.
        if (savedInstanceState != null && header == null) {
            // Indices follow the order used in onSaveInstanceState: header, title, description,
            // footer, action, action2. The header null guard restores only when this instance has
            // lost its fields.
            String[] texts = savedInstanceState.getStringArray("texts");
            initializeView(savedInstanceState.getInt("type"), texts[0], texts[1], texts[2], texts[3], texts[4], texts[5], savedInstanceState.getSerializable("objectValue"));
        }
        // An empty header, title or description is hidden rather than shown as a blank row.
        if(header.equalsIgnoreCase(""))headertxt.setVisibility(View.GONE);
        if(title.equalsIgnoreCase(""))titletxt.setVisibility(View.GONE);
        if(description.equalsIgnoreCase(""))descriptiontxt.setVisibility(View.GONE);
        headertxt.setText(header);
        titletxt.setText(title);
        descriptiontxt.setText(description);
        footertxt.setText(footer);
        actiontxt.setText(action);
        // Only null hides the second label; an empty string leaves it visible but blank.
        if(action2!=null) {
            actiontxt2.setText(action2);
        }else{
            actiontxt2.setVisibility(View.GONE);
        }
        if(type==TYPE_ERROR)imageIcon.setImageResource(R.drawable.erroricon);
        else if(type==TYPE_WARNING)imageIcon.setImageResource(R.drawable.warning_icon);
        else if(type==TYPE_NORMAL)imageIcon.setImageResource(R.drawable.successicon);
        buttondiv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps with any other object, or with none, do nothing.
                if(objectValue instanceof Esim){
                    Log.d("openesim", "we are here clicking");
                    Esim esim = (Esim) objectValue;
                    PurchaseEsimSuccessFragment fragment = new PurchaseEsimSuccessFragment();
                    // The activity is held in a local before the back press, so the add below does
                    // not depend on getActivity once this popup is popped.
                    MainActivity mainActivity = (MainActivity) getActivity();
                    fragment.setEsim(esim);
                    getActivity().onBackPressed();
                    mainActivity.addFragmentmain(fragment,"purchase_status",true,false);


                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animateOutUpView(panel, baseLayout, true);
            }
        });

        // Posted so the fade starts on a later pass of the main loop, after this view has been
        // returned and attached.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                animateInView(panel, baseLayout, true);
            }
        });
        baseLayout.setOnTouchListener(new OnSwipeTouchListener(getContext()) {
            @Override
            public void onSwipeTop() {
                animateOutUpView(panel, baseLayout, true);
            }
            public void onSwipeBottom(){
                animateOutDownView(panel,baseLayout, true);
            }
        });
        //Return view to the activity to control
        return v;
    }

    /**
     * Must be called before the fragment's view is created. It only stores values and touches no
     * views, so calling it later changes nothing on screen until the view is built again.
     */
    public void initializeView(int type, String header, String title, String description,
                               String footer, String action, String action2, Object objectValue){
        this.type = type;
        this.header = header;
        this.title = title;
        this.description = description;
        this.footer = footer;
        this.action = action;
        this.action2 = action2;
        this.objectValue = objectValue;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The texts are saved as one array in a fixed order and read back by index in
        // onCreateView. objectValue is saved only when it is an Esim, so any other object is not
        // restored.
        outState.putStringArray("texts", new String[]{header, title, description, footer, action, action2});
        outState.putInt("type", type);
        if (objectValue instanceof Esim) outState.putSerializable("objectValue", (Esim) objectValue);
    }
    /**
     * Fades the backdrop from transparent to opaque over 400 ms; the panel is not moved.
     */
    private void animateInView(View panel, final View base, boolean fade) {
        if(fade){
            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
            alphaAnimation.setDuration(400);

            base.startAnimation(alphaAnimation);
            base.setVisibility(View.VISIBLE);
        }
    }
    private void animateOutDownView(View panel,  final View base, boolean fade) {
        baseLayout.setClipChildren(false);

        // The distance is half the backdrop height plus half the panel height. Example: a 1000 px
        // backdrop and a 400 px panel move the panel 700 px down, and the activity then handles a
        // back press.
        final int to = baseLayout.getHeight()/2+panel.getHeight()/2;
        panel.animate()
                .translationY(to)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("Exceuted exiting");
                        getActivity().onBackPressed();
                    }
                });
        panel.invalidate();
        Log.i("animationstart", "animatecard"+to);
        if(fade){
            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
            alphaAnimation.setDuration(400);

            base.startAnimation(alphaAnimation);
            base.setVisibility(View.GONE);
        }
    }
    private void animateOutUpView(View panel,  final View base, boolean fade) {
        baseLayout.setClipChildren(false);

        // The full backdrop height plus the panel height, for example 1000 + 400 = 1400 px upward,
        // takes any panel that sits inside the backdrop past its top edge.
        final int to = baseLayout.getHeight()+panel.getHeight();
        panel.animate()
                .translationY(-to)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("Exceuted exiting");
                        // This runs after the animation, when the fragment may already be detached
                        // or its state saved. getActivity then returns null or commit throws
                        // IllegalStateException, and either exception is caught and printed.
                        try {
                            getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
        panel.invalidate();
        Log.i("animationstart", "animatecard"+to);
        if(fade){
            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
            alphaAnimation.setDuration(400);

            base.startAnimation(alphaAnimation);
            base.setVisibility(View.GONE);
        }
    }

    /**
     * Runs the upward exit, which removes this fragment with a transaction instead of a back-stack
     * pop.
     */
    public void onBackPressed(){
        animateOutUpView(panel, baseLayout, true);
    }

    @Override
    public void stringReady(int requestcode, boolean result, String message, String value) {

    }

    @Override
    public void responseReady(int requestcode, boolean result, String message, List<Object> values) {
        // The popup closes first in either case. A non-empty result shows a warning popup with
        // this fragment as its listener, so accepting it reaches onAccept; a null or empty result
        // opens the purchase screen directly.
        if(requestcode == Constants.getSimsID){
            animateOutUpView(panel, baseLayout, true);
            if(values!=null&&values.size()>0){
                PopupWarningFragment fragment = new PopupWarningFragment();
                fragment.setMessage(new Message(getResources().getString(R.string.revoke_sim_warning),""));
                fragment.setListener(this);
                fragment.setActivity_id(Constants.SIM_PURCHASE_ACTIVITY_CODE);
                ((MainActivity) getActivity()).addFragmentpop(fragment,"eSim Error",true,false);
            }else{
                PurchaseESimFragment purchaseESim = new PurchaseESimFragment(context);
                MainActivity mainActivity = (MainActivity) getActivity();
                getActivity().onBackPressed();
                mainActivity.addFragmentmain(purchaseESim,"purchase",true,false);
            }
        }else if(requestcode == 11111){
            if(values!=null&&values.size()>0) {
                for (Object data : values) {
                    try {
                        String value = (String) data;
                        SharedPrefsHelper.updateSharedPrefs(getContext(), Constants.simType, value);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Any request rejected for authentication logs the user out.
     */
    @Override
    public void authError(int requestcode) {
        UserStore userStore = new UserStore(this, getContext());
        userStore.logout(getActivity());
    }



    /**
     * Function to convert from dp to pixels
     */
    public int convertFromDp(Context context, int dp){
        // Adding 0.5 before truncating rounds to the nearest pixel. Example: 10 dp at density 2.75
        // gives 27.5 + 0.5 = 28.
        return (int) (dp*context.getResources().getDisplayMetrics().density + 0.5f);
    }


    /**
     * Repeats the empty-result steps of the getSimsID branch; val is not read.
     */
    @Override
    public void onAccept(int val) {
        PurchaseESimFragment purchaseESim = new PurchaseESimFragment(context);
        MainActivity mainActivity = (MainActivity) getActivity();
        getActivity().onBackPressed();
        mainActivity.addFragmentmain(purchaseESim,"purchase",true,false);
    }

    @Override
    public void onReject() {

    }

}
