/*
 * Shows an error or message popup: the caller hands over a Message with setMessage before the view
 * is created, and onCreateView copies its non-null title, description, header and footer into the
 * card. The overlay fades in on a later pass of the main looper. The popup closes by sliding the
 * card up (close icon, swipe up, onBackPressed) or down (swipe down), and both paths end by
 * calling the activity's back action. Of the ResponseListener callbacks, only authError does
 * anything: it logs the user out.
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

import com.taldemex.usims.Object.Message;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.listener.OnSwipeTouchListener;
import com.taldemex.usims.user.UserStore;

import java.util.List;

public class PopupErrorFragment extends BaseFragment implements ResponseListener {

    private Context context;
    ResponseListener listener;
    /**
     * Set through setMessage before the view is created; if it is still null, onCreateView closes
     * the popup at once.
     */
    Message message;
    private ConstraintLayout baseLayout;
    private CardView panel;
    ImageView cancel;
    PopupErrorFragment fragment;
    TextView title,description ,header,footer ;

    public PopupErrorFragment() {
        // Required empty public constructor
    }


    public void setMessage(Message message) {
        this.message = message;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view =  inflater.inflate(R.layout.popup_error_window, container, false);
        super.onCreate(savedInstanceState);

        listener=this;
        context=getContext();
        fragment=this;

        // With nothing to show, the activity's back action is called and the bare inflated view is
        // returned, with no fields bound and no listeners set.
        if(message==null){
            if(getActivity()!=null){
                getActivity().onBackPressed();
            }
            return view;
        }


        //set base elements
        baseLayout=view.findViewById(R.id.layout);
        panel=view.findViewById(R.id.panel);
        title=view.findViewById(R.id.title);
        description=view.findViewById(R.id.description);
        header=view.findViewById(R.id.header);
        footer=view.findViewById(R.id.footer);
        cancel=view.findViewById(R.id.close_message);
        // Each text view is filled only when its value is non-null; otherwise it keeps the text
        // from the layout. The "" + turns the value into a String.
        if(message.getTitle()!=null) {
            title.setText("" + message.getTitle());
        }
        if(message.getDescription()!=null){
            description.setText(""+message.getDescription());
        }
        if(message.getHeader()!=null){
            header.setText(""+message.getHeader());
        }
        if(message.getFooter()!=null){
            footer.setText(""+message.getFooter());
        }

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

        // Swipes on the whole overlay close it: up uses the same exit as the close icon, down
        // slides the card the other way.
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

    @Override
    public void stringReady(int requestId, boolean status, String responseString, String result) {

    }

    // Overlay layout first appear animation 
    private void animateInView(View v, View l , boolean animated) {
        // Make visible the overlay layout 
        if (animated) {
            // Fades the overlay from fully transparent to opaque over 400 ms and makes it visible;
            // when animated is false nothing happens.
            AlphaAnimation alphaanim = new AlphaAnimation(0, 1);
            alphaanim.setDuration(400);
            l.startAnimation(alphaanim);
            l.setVisibility(View.VISIBLE);
        }
    }

    // Overlay layout closing animation, panel slides down
    private void animateOutDownView(View v, View l , boolean animated) {
        // Children may draw outside the overlay's bounds, so the card stays visible while it moves
        // past the edge.
        baseLayout.setClipChildren(false);
        // Half the card's height plus half the overlay's height. For a 400 px card in a 1000 px
        // overlay this is 200 + 500 = 700 px, which takes a centred card's top edge to the
        // overlay's bottom.
        int translation = v.getHeight()/2 + baseLayout.getHeight()/2 ;
        v.animate()
                .translationY(translation)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("Exceuted exiting");
                        if(getActivity()!=null){
                            getActivity().onBackPressed();
                        }

                    }
                });
        v.invalidate();
        Log.i("animationstart", "animatecard"+translation);
        if (animated) {
            // Fades the overlay out over 400 ms while the card slides.
            AlphaAnimation alphaanim = new AlphaAnimation(1, 0);
            alphaanim.setDuration(400);
            l.startAnimation(alphaanim);
            l.setVisibility(View.GONE);
        }
    }

    // Overlay layout closing animation, panel slides up
    private void animateOutUpView(View v, View l , boolean animated) {
        baseLayout.setClipChildren(false);
        // Uses the full heights, so it moves further than the downward exit. For a 400 px card in
        // a 1000 px overlay it moves 1400 px up.
        int translation = baseLayout.getHeight() + v.getHeight()  ;
        v.animate()
                .translationY(-translation)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("Exceuted exiting");
                        if(getActivity()!=null){
                            getActivity().onBackPressed();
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

    /**
     * Lets a host send back presses here, so going back uses the slide-up exit instead of removing
     * the popup abruptly.
     */
    public void onBackPressed() {
        animateOutUpView(panel,baseLayout,true);
    }

    @Override
    public void authError(int requestId) {

        // A UserStore is built with this fragment as its listener, and it logs the user out of the
        // current activity.
        new UserStore(this,getContext()).logout(getActivity());
    }




    @Override
    public void responseReady(int requestId, boolean status, String responseString, List<Object> items) {

    }
}
