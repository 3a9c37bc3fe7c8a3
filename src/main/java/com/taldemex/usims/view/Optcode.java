/*
 * Builds a five-box code entry in which each box holds one character and focus moves between boxes
 * as the user types or deletes. One TextWatcher shared by all boxes trims the focused box to its
 * last character. It then moves focus forward, or back when text was removed, and on the fifth box
 * it calls the completion listener once all five are filled. A shared key listener handles delete
 * itself, clearing the focused box or stepping back when it is empty, and focus listeners outline
 * whichever box is focused.
 */
package com.taldemex.usims.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.taldemex.usims.R;
import com.taldemex.usims.listener.CodeCompleteListener;

public class Optcode extends ConstraintLayout {
    private View view;
    /**
     * Called with the joined code when typing into the fifth box leaves all five boxes non-empty;
     * when null, no callback is made.
     */
    public CodeCompleteListener codeCompleteListener;
    private EditText code1;
    private EditText code2;
    private EditText code3;
    private EditText code4;
    private EditText code5;

    public Optcode(Context context) {
        this(context, null);
    }
    public Optcode(Context context, AttributeSet attrs) {
        super(context, attrs);

        int defaultColor = android.R.color.holo_blue_light;

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.Otpcode, 0, 0);
        typedArray.getColor(R.styleable.Otpcode_otpBoxColor, defaultColor);
        typedArray.getColor(R.styleable.Otpcode_otpTextColor, defaultColor);
        typedArray.recycle();

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.otp_view, this, true);

        code1 = view.findViewById(R.id.code1);
        code2 = view.findViewById(R.id.code2);
        code3 = view.findViewById(R.id.code3);
        code4 = view.findViewById(R.id.code4);
        code5 = view.findViewById(R.id.code5);
        code1.setText("");
        code2.setText("");
        code3.setText("");
        code4.setText("");
        code5.setText("");
        // Focus starts on the first box, so the first typed character lands there.
        code1.requestFocus();
        // Box order used by the watcher and the key listener; a box at index i moves focus to i-1
        // or i+1, within 0 to 4.
        final EditText[] editarray = new EditText[]{code1,code2,code3,code4,code5};

            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The watcher acts on whichever box has focus, not on the box whose text
                    // changed, and counter holds that box's index.
                    int counter = 0;
                    for(EditText e : editarray) {
                        Log.d("textchange","started");
                        if (e.hasFocus()) {
                            // A box holding exactly one space is cleared and the loop goes on; any
                            // other text is trimmed here and the loop ends.
                            if (!e.getText().toString().equals(" ")) {
                                // Keep only the last typed character, then move focus
                                e.removeTextChangedListener(this);
                                try {
                                    // On empty text the substring start is -1 and the call throws;
                                    // the catch leaves the box empty, and the focus steps below
                                    // still run.
                                    e.setText(e.getText().toString().substring(e.getText().toString().length() - 1));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                e.addTextChangedListener(this);
                                // count 0 means characters were removed and none added, so focus
                                // goes back one box, or stays put on the first.
                                if (count == 0) {
                                    Log.d("backspace","pressed2");
                                    if (counter != 0) {
                                        editarray[counter - 1].requestFocus();
                                        editarray[counter - 1].setSelection(editarray[counter - 1].getText().length());
                                    }
                                } else {
                                    System.out.println("yup focused" + e.getText());
                                    // Index 4 is the last box, so focus does not advance; instead
                                    // the code checks that all five boxes are non-empty.
                                    if (counter != 4) {
                                        editarray[counter + 1].requestFocus();
                                        editarray[counter + 1].setSelection(editarray[counter + 1].getText().length());
                                    }else{
                                        if (codeCompleteListener != null && !code1.getText().toString().equals("") &&
                                         !code2.getText().toString().equals("") && !code3.getText().toString().equals("") && !code4.getText().toString().equals("") &&
                                         !code5.getText().toString().equals("")){
                                            codeCompleteListener.onCodeCompletion(getCode());
                                        }
                                    }

                                }
                                // Only the first focused box is handled.
                                return;
                            } else {
                                e.setText("");
                            }
                        }
                        counter++;
                    }
                    System.out.println("textchnaged");
                }
                @Override
                public void afterTextChanged(Editable s) {
                    Log.d("afterchange",s.toString() + " ");
                }
            };
        code1.addTextChangedListener(textWatcher);
        code2.addTextChangedListener(textWatcher);
        code3.addTextChangedListener(textWatcher);
        code4.addTextChangedListener(textWatcher);
        code5.addTextChangedListener(textWatcher);

        OnKeyListener keyListener = new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning true consumes the event. Key-up events other than Back are consumed
                // and ignored, and key-down events other than delete return false so the box
                // handles them normally.
                if (event.getAction() == KeyEvent.ACTION_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                        int counter = 0;
                        for (EditText e : editarray) {
                            if (e.hasFocus()) {
                                String focussedtxt = "" + e.getText();
                                Log.d("focussedtxt",""+focussedtxt);
                                Log.d("focussedtxtindex",""+counter);
                                // Delete in an empty box only moves focus back. In a filled box it
                                // clears the text, and that setText fires the watcher with count
                                // 0, which also moves focus back, so one delete clears a box and
                                // steps left.
                                if (focussedtxt.equals("")) {
                                    if (counter != 0) {
                                        editarray[counter - 1].requestFocus();
                                        editarray[counter - 1].setSelection(editarray[counter - 1].getText().length());
                                    }
                                }else{
                                    e.setText("");
                                }
                                // Consuming delete keeps the box from also running its own
                                // deletion.
                                return true;
                            }
                            counter++;
                        }
                    }
                } else{return true;}
                return false;
            }
        };
        code1.setOnKeyListener(keyListener);
        code2.setOnKeyListener(keyListener);
        code3.setOnKeyListener(keyListener);
        code4.setOnKeyListener(keyListener);
        code5.setOnKeyListener(keyListener);

        // Only logs deletions; returning source unchanged keeps the input exactly as typed.
        InputFilter filter = (source, start, end, dest, dstart, dend) -> {
            if (end == 0 || dstart < dend) {
                Log.d("backspace","pressed33");
            }

            return source;
        };


        // Each focus listener resets every box to the plain background and then outlines the
        // focused one, so only one box shows a border.
        code1.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus){
                if(hasFocus) {
                    for (EditText box : editarray){
                        box.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.background_round_greyback));
                    }
                    code1.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.background_round_greyback_greyborder));
                    // Posted, so the caret moves to the end of the text after the focus change has
                    // been handled.
                    code1.post(new Runnable() {
                        @Override
                        public void run() {
                            code1.setSelection(code1.getText().length());
                        }
                    });
                }
            }
        });
        code2.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus){
                if(hasFocus) {
                    for (EditText box : editarray){
                        box.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.background_round_greyback));
                    }
                    code2.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.background_round_greyback_greyborder));
                    code2.post(new Runnable() {
                        @Override
                        public void run() {
                            code2.setSelection(code2.getText().length());
                        }
                    });
                }
            }
        });
        code3.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus){
                if(hasFocus) {
                    for (EditText box : editarray){
                        box.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.background_round_greyback));
                    }
                    code3.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.background_round_greyback_greyborder));
                    code3.post(new Runnable() {
                        @Override
                        public void run() {
                            code3.setSelection(code3.getText().length());
                        }
                    });
                }
            }
        });
        code4.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus){
                if(hasFocus) {
                    for (EditText box : editarray){
                        box.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.background_round_greyback));
                    }
                    code4.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.background_round_greyback_greyborder));
                    code4.post(new Runnable() {
                        @Override
                        public void run() {
                            code4.setSelection(code4.getText().length());
                        }
                    });
                }
            }
        });
        code5.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus){
                if(hasFocus) {
                    for (EditText box : editarray){
                        box.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.background_round_greyback));
                    }
                    code5.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.background_round_greyback_greyborder));
                    code5.post(new Runnable() {
                        @Override
                        public void run() {
                            code5.setSelection(code5.getText().length());
                        }
                    });
                }
            }
        });
        code1.setFilters(new InputFilter[]{filter});
        code2.setFilters(new InputFilter[]{filter});
        code3.setFilters(new InputFilter[]{filter});
        code4.setFilters(new InputFilter[]{filter});
        code5.setFilters(new InputFilter[]{filter});
    }


    /**
     * Fills the boxes only when text has exactly five characters, one per box, and returns true in
     * every case. Each setText fires the watcher, which acts on whichever box has focus at that
     * moment.
     */
    public boolean useCode(String text){
        if (text != null && text.length() == 5) {
            try {
                Log.d("stringchar", "" + text.charAt(0));
                code1.setText("" + text.charAt(0));
                code2.setText("" + text.charAt(1));
                code3.setText("" + text.charAt(2));
                code4.setText("" + text.charAt(3));
                code5.setText("" + text.charAt(4));
                // Focus ends on the last box.
                code5.requestFocus();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Each setText also fires the watcher on the focused box, which can move focus back.
     */
    public void clearCode(){
        code1.setText("");
        code2.setText("");
        code3.setText("");
        code4.setText("");
        code5.setText("");
    }

    public void requestFocusOnFirst(){
        code1.requestFocus();
        InputMethodManager imm = (InputMethodManager)this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED asks for the soft keyboard to stay shown until it is explicitly hidden.
        imm.showSoftInput(code1, InputMethodManager.SHOW_FORCED);
        Log.d("keyboard","force showing");
    }

    public void fadeIn(){
        // Fades from fully transparent over 100 ms.
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate()
                .alpha(1f)
                .setDuration(100)
                .setListener(null);
    }
    public String getCode(){
        // Joins the boxes in order. Empty boxes add nothing, so a partial entry gives a shorter
        // string, such as 12 when only the first two boxes hold 1 and 2.
        return ""+code1.getText()+code2.getText()+code3.getText()+code4.getText()+code5.getText() ;
    }

    public void hide(){
        // INVISIBLE hides the boxes but keeps their layout space.
        view.setVisibility(View.INVISIBLE);
    }

    public void setCodeCompleteListener(CodeCompleteListener codeCompleteListener) {
        this.codeCompleteListener = codeCompleteListener;
    }
}
