/*
 * Shows a confirmation popup with a title, a close icon and a "get" button. Before showing it, the
 * caller sets the message, the OnFragmentResult listener and an activity_id. Dismissing (close
 * icon, swipes, back) and accepting ("get") both slide the card out. The exit then replaces
 * whatever sits in the R.id.popup container with an empty Fragment tagged "remove". On accept, it
 * then calls the listener's onAccept when activity_id matches one of three codes. The isclosing
 * flag makes back presses during the exit do nothing more.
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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.taldemex.usims.Object.Message;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.helpers.SharedPrefsHelper;
import com.taldemex.usims.listener.OnFragmentResult;
import com.taldemex.usims.listener.OnSwipeTouchListener;
import com.taldemex.usims.user.UserStore;

import java.util.List;

public class PopupSimpleMessageFragment extends BaseFragment implements  ResponseListener , BackPressedFragment {

    private Context context;
    ResponseListener listener;
    Message message;
    private ConstraintLayout baseLayout;
    private CardView panel;
    ImageView cancel;
    PopupSimpleMessageFragment fragment;
    /**
     * Receives onAccept after an accepted close. It must be set whenever activity_id matches one
     * of the three codes handled there.
     */
    OnFragmentResult fragmentResult;
    /**
     * Picks which code is passed to onAccept. Any other value still closes the popup on accept but
     * makes no callback.
     */
    int activity_id;
    TextView title,description  ;
    /**
     * Set to true as either exit starts and never set back. After that, onBackPressed only
     * consumes the press.
     */
    boolean isclosing=false;
ConstraintLayout get;
    public PopupSimpleMessageFragment() {
        // Required empty public constructor
    }

    public void setListener(OnFragmentResult listener){
        fragmentResult=listener;
    }
    public void setMessage(Message message) {
        this.message = message;
    }

    public void setActivity_id(int activity_id) {
        this.activity_id = activity_id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view =  inflater.inflate(R.layout.popup_simple_window, container, false);
        super.onCreate(savedInstanceState);

        listener=this;
        context=getContext();
        fragment=this;


        //set base elements
        cancel=view.findViewById(R.id.close_message);
        baseLayout=view.findViewById(R.id.layout);
        panel=view.findViewById(R.id.panel);
        title=view.findViewById(R.id.title);
        description=view.findViewById(R.id.description);
        get=view.findViewById(R.id.get);
        // A popup the system recreates has lost its message and listener, so it closes itself.
        if (message == null) {
            // The views are not laid out yet, so both heights are normally 0 and the translation
            // is 0. The end action then clears the popup container almost at once.
            animateOutUpView(panel,baseLayout,true,false);
            return view;
        }
        // Only the title is filled; the description keeps its text from the layout.
        title.setText("" + message.getTitle());
        cancel.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                animateOutUpView(panel,baseLayout,true,false);
            }
        });

        get.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                try{
            // Accepting first stores "false" under the manual language key, then runs the exit
            // with accepted set to true. An exception in either step is printed, and the popup
            // stays open.
            SharedPrefsHelper.updateSharedPrefs(getContext(),Constants.manualLanguage,"false");
                    animateOutUpView(panel,baseLayout,true,true);
                }catch (Exception exception){
                    exception.printStackTrace();
                }
            }
        });

        // Fade the overlay in once the view is laid out
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable(){
            public void run(){
                animateInView(panel,baseLayout,true);
            }
        });

        // Swiping up or down dismisses without accepting.
        baseLayout.setOnTouchListener(new OnSwipeTouchListener(getContext()) {
            @Override
            public void onSwipeTop() {
                animateOutUpView(panel,baseLayout,true,false);
            }

            @Override
            public void onSwipeBottom() {
                animateOutDownView(panel,baseLayout,true,false);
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
    private void animateOutDownView(View v, View l , boolean animated, boolean accepted) {
        // Lets the card draw past the overlay's bounds while it slides.
        baseLayout.setClipChildren(false);
        isclosing=true;
        // Half of each height, for example 200 + 500 = 700 px down for a 400 px card in a 1000 px
        // overlay.
        int translation = v.getHeight()/2 + baseLayout.getHeight()/2 ;
        v.animate()
                .translationY(translation)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // The container is cleared first. The transaction is committed, and then
                        // the listener is told which action was accepted.
                        if(accepted){
                            Fragment fragment= new Fragment();
                            FragmentTransaction ft= getActivity().getSupportFragmentManager().beginTransaction();
                            // Replacing the R.id.popup container's content with an empty fragment
                            // takes this popup out of the screen.
                            ft.replace(R.id.popup,fragment,"remove");
                            ft.commit();
                            if(activity_id==Constants.SIM_ACTIVATION_ACTIVITY_CODE){
                                fragmentResult.onAccept(Constants.SIM_ACTIVATION_ACTIVITY_CODE);
                            }else  if(activity_id==Constants.SIM_PURCHASE_ACTIVITY_CODE){
                                fragmentResult.onAccept(Constants.SIM_PURCHASE_ACTIVITY_CODE);
                            }else  if(activity_id==Constants.LOGOUT_ACTIVITY_CODE){
                                fragmentResult.onAccept(Constants.LOGOUT_ACTIVITY_CODE);
                            }
                        }else{
                            Fragment fragment= new Fragment();
                            FragmentTransaction ft= getActivity().getSupportFragmentManager().beginTransaction();
                            ft.replace(R.id.popup,fragment,"remove");
                            ft.commit();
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

    // Overlay layout closing animation, panel slides up
    private void animateOutUpView(View v, View l , boolean animated, boolean accepted) {

       // Any exception while setting up the exit is printed, and the popup is left where it is.
       try{
           baseLayout.setClipChildren(false);
           isclosing=true;
           // Full overlay height plus card height, for example 1000 + 400 = 1400 px upward.
           int translation = baseLayout.getHeight() + v.getHeight()  ;

           System.out.println("translationvalue"+translation);
           v.animate()
                   .translationY(-translation)
                   .withEndAction(new Runnable() {
                       @Override
                       public void run() {
                           // The same end step as the downward exit: clear the popup container,
                           // then report an accept by its activity code.
                           if(accepted){
                               Fragment fragment= new Fragment();
                               FragmentTransaction ft= getActivity().getSupportFragmentManager().beginTransaction();
                               ft.replace(R.id.popup,fragment,"remove");
                               ft.commit();
                               if(activity_id==Constants.SIM_ACTIVATION_ACTIVITY_CODE){
                                   fragmentResult.onAccept(Constants.SIM_ACTIVATION_ACTIVITY_CODE);
                               }else  if(activity_id==Constants.SIM_PURCHASE_ACTIVITY_CODE){
                                   fragmentResult.onAccept(Constants.SIM_PURCHASE_ACTIVITY_CODE);
                               }else  if(activity_id==Constants.LOGOUT_ACTIVITY_CODE){
                                   fragmentResult.onAccept(Constants.LOGOUT_ACTIVITY_CODE);
                               }
                           }else{
                               Fragment fragment= new Fragment();
                               FragmentTransaction ft= getActivity().getSupportFragmentManager().beginTransaction();
                               ft.replace(R.id.popup,fragment,"remove");
                               ft.commit();
                           }

                       }
                   });
           v.invalidate();
           // Fades the overlay out over 400 ms while the card moves.
           if (animated) {
               AlphaAnimation alphaanim = new AlphaAnimation(1, 0);
               alphaanim.setDuration(400);
               l.startAnimation(alphaanim);
               l.setVisibility(View.GONE);
           }
       }catch (Exception exception){
            exception.printStackTrace();
       }
    }

    @Override
    public void responseReady(int requestId, boolean status, String responseString, List<Object> items) {

    }

    @Override
    public void stringReady(int requestId, boolean status, String responseString, String result) {

    }


    @Override
    public boolean onBackPressed() {
        // The first back press starts the slide-up exit without accepting. Later presses are
        // ignored because isclosing is already true. The method always returns true, so the press
        // counts as handled.
        if(!isclosing) {
            animateOutUpView(panel, baseLayout, true,false);
        }
        return true;
    }

    @Override
    public void authError(int requestId) {

        // Logs the user out through a UserStore that reports back to this fragment.
        new UserStore(this,getContext()).logout(getActivity());
    }

}
