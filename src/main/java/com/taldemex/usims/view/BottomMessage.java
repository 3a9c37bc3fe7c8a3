/*
 * Shows a one-line status banner and fades it in and out, styling its icon, close glyph,
 * background and text colour for one of five message types. init stores the type in status, fades
 * the banner in (shaking it for errors), sets the text, and then refreshStatus restyles the views
 * for that type. Taps on the icon, title or banner report that same status to the listener, while
 * the close icon fades the banner out. Timed dismissal runs a Timer on a background thread and
 * posts the fade back through a Handler bound to the thread that called fadeOutTimer.
 */
package com.taldemex.usims.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.taldemex.usims.R;
import com.taldemex.usims.listener.BottomMessageListener;

import java.util.Timer;
import java.util.TimerTask;

public class BottomMessage extends ConstraintLayout {

    private ImageView mImage;
    private TextView title;
    private ImageView close;
    private View view;
    /**
     * Background view whose colour carries the message type.
     */
    private View mValue;
    private String titleText = "";
    public static final int SUCCESS_MSG = 0;
    public static final int WARNING_MSG = 1;
    public static final int ERROR_MSG = 2;
    public static final int BASIC_MSG = 3;
    public static final int ESIM_INSTALL = 4;
    /**
     * Message type, one of the five constants below; it stays 0, the success type, until init is
     * called, and every click callback reports it.
     */
    private int status;
    private BottomMessageListener listener;

    /**
     * Any object a caller wants to attach and read back later; nothing in this class reads it.
     */
    private Object extra_obj;


    public BottomMessage(Context context) {
        this(context, null);
    }

    public BottomMessage(Context context, AttributeSet attrs) {
        super(context, attrs);

        int defaultColor = android.R.color.holo_blue_light;

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.BottomMessage, 0, 0);
        titleText = typedArray.getString(R.styleable.BottomMessage_messageTitle);
        // If messageValueColor is absent, getColor returns the resource id itself, not the colour
        // it names, because the id is passed as the fallback.
        int firstColor = typedArray.getColor(R.styleable.BottomMessage_messageValueColor, defaultColor);
        final int defaultstatus = typedArray.getInteger(R.styleable.BottomMessage_messageDefaultType, 0);

        typedArray.recycle();

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the inflater returns this layout itself, so every fade and
        // visibility change on view applies to the whole banner.
        view = inflater.inflate(R.layout.bottom_message_view, this, true);

        title = view.findViewById(R.id.text);
        title.setText(titleText);

        mImage = view.findViewById(R.id.status);
        close = view.findViewById(R.id.close_message);
        mValue = view.findViewById(R.id.background);
        mValue.setBackgroundColor(firstColor);

        // status is still 0 here, so the success styling is applied and its background replaces
        // the colour set just above.
        refreshStatus();

        // Click callbacks report the current type, the one passed to init
        mImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMessageClick(status);
                }
            }
        });
        title.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMessageClick(status);
                }
            }
        });
        // The close icon does not notify the listener; it only starts the 200 ms fade out.
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("closing","trying to close error");
                hide();
            }
        });
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMessageClick(status);
                }
            }
        });


    }



    public void setValueColor(int color) {
        mValue.setBackgroundColor(color);
    }

    public void setListener(BottomMessageListener listener) {
        this.listener = listener;
    }

    public void setTitleText(String titleText){
        title.setText(titleText);
    }
    public Object getExtra_obj() {
        return extra_obj;
    }

    public void setExtra_obj(Object extra_obj) {
        this.extra_obj = extra_obj;
    }

    /**
     * Restyles the banner for the current status. A value outside 0 to 4 matches no case and
     * leaves the previous styling, and any failed resource lookup is printed and ignored.
     */
    private void refreshStatus(){
        try{
            switch (status){
                case SUCCESS_MSG:{
                    close.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.close, null));
                    mImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.successicon, null));
                    mValue.setBackgroundColor(ResourcesCompat.getColor(getResources(),R.color.success_back, null));
                    title.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black, null));
                    break;
                }
                case WARNING_MSG:{
                    close.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.close, null));
                    mImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.warningicon, null));
                    mValue.setBackgroundColor(ResourcesCompat.getColor(getResources(),R.color.warning_back, null));
                    title.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black, null));
                    break;
                }

                case ERROR_MSG:{
                    close.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.close_white, null));
                    mImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.error, null));
                    mValue.setBackgroundColor(ResourcesCompat.getColor(getResources(),R.color.black, null));
                    title.setTextColor(ResourcesCompat.getColor(getResources(), R.color.white, null));
                    break;
                }
                // Basic messages show no status icon, only white text on black.
                case BASIC_MSG:{
                    close.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.close_white, null));
                    mImage.setImageDrawable(null);
                    mValue.setBackgroundColor(ResourcesCompat.getColor(getResources(),R.color.black, null));
                    title.setTextColor(ResourcesCompat.getColor(getResources(), R.color.white, null));
                    break;
                }
                // eSIM install messages reuse the success styling.
                case ESIM_INSTALL:{
                    close.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.close, null));
                    mImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.successicon, null));
                    mValue.setBackgroundColor(ResourcesCompat.getColor(getResources(),R.color.success_back, null));
                    title.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black, null));
                    break;
                }
            }
        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * status is assigned before fadeIn, so the shake check in fadeIn tests the type of this call.
     */
    public void init(final int type,final String text){
        this.status = type;
        fadeIn();
        title.setText(text);
        refreshStatus();
    }

    public void fadeIn(){
        // Alpha is reset to 0 first, so the banner always fades from fully transparent, even if it
        // was already showing.
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        if (status == ERROR_MSG){
            // Horizontal shake for errors
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationX", 0,25,-25,25,-25,15,-15,6,-6,0);
            animator.setDuration(300);
            animator.start();
        }
        // A view property animation starts by itself on the next frame; passing null clears any
        // listener left on the view's animator by an earlier fade.
        view.animate()
                .alpha(1f)
                .setDuration(300)
                .setListener(null);
    }

    public void fadeOut(){
        // Alpha is forced to 1 first, so the fade always runs from fully opaque.
        view.setAlpha(1f);
        view.animate()
                .alpha(0f)
                .setDuration(200)
                .setListener(null).withEndAction(new Runnable() {
            @Override
            public void run() {
                // GONE rather than only alpha 0, so the hidden banner no longer takes layout space
                // or receives taps.
                view.setVisibility(GONE);
            }
        }).start();
    }

    public void fadeOutTimer(double time){
        view.setAlpha(1f);
        // The Handler binds to the calling thread's Looper, so fadeOutTimer must be called on a
        // thread that has one, and the posted fade runs there.
        final Handler handler = new Handler();
        // Each call creates a new Timer whose task fires once; the fade is posted through the
        // handler instead of being run on the Timer thread.
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.animate()
                                .alpha(0f)
                                .setDuration(200)
                                .setListener(null).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                view.setVisibility(GONE);
                            }
                        }).start();
                    }
                });
            }
        };
        // The cast applies to time before the multiply, so the delay is whole seconds: 2.7 becomes
        // 2, giving 2000 ms, and 0.5 becomes 0 and fires at once.
        timer.schedule(task, (int)time*1000);
    }

    public void hide(){
        fadeOut();
    }

    /**
     * Returns the last type passed to init, or 0 if init has not been called.
     */
    public int getStatus() {
        return status;
    }
}
