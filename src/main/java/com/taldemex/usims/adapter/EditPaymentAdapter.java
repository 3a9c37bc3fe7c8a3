/*
 * Shows payments in an editable list with a checkbox on each row, and records the ticked rows'
 * positions in removeList for a caller to read through getRemoveList. The items are stored as
 * Object and cast to Payment when bound, so every element must be a Payment. Each row shows the
 * amount and currency together with the formatted date. Each bind clears the checkbox and then
 * re-ticks it if its position is in removeList. The checkbox listener keeps each position there at
 * most once and logs the list after every change.
 */
package com.taldemex.usims.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taldemex.usims.Object.Payment;
import com.taldemex.usims.R;
import com.taldemex.usims.helpers.DateHelper;
import com.taldemex.usims.listener.PaymentListener;

import java.util.ArrayList;
import java.util.function.Predicate;

public class EditPaymentAdapter extends RecyclerView.Adapter<EditPaymentAdapter.MyViewHolder> {

    private Context context;

    /**
     * Stored from the constructor, but no row in this adapter calls it.
     */
    PaymentListener listener;
    // positions of the items ticked for removal
    public ArrayList<Integer> removeList = new ArrayList<>();

    /**
     * Typed as Object, and each element is cast to Payment in onBindViewHolder. Any other type
     * throws ClassCastException there.
     */
    private ArrayList<Object> payments;

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView text,date,download_text;
        public ImageView download_button;
        public CheckBox checkBox;

        public MyViewHolder(View view) {
            super(view);
            text = view.findViewById(R.id.text);
            date = view.findViewById(R.id.date);
            download_text = view.findViewById(R.id.download_text);
            download_button = view.findViewById(R.id.download);
            checkBox = view.findViewById(R.id.checkBox);
        }
    }

    public EditPaymentAdapter(Context context, PaymentListener listener,ArrayList<Object> payments) {

        this.payments = payments;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.edit_payment_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Payment payment = (Payment) payments.get(position);
        // The text is the amount and the currency joined by one space.
        holder.text.setText(payment.getAmount() + " " + payment.getCurrency());


        // The pattern gives a two-digit day, month and year followed by 24-hour time.
        String formatedDate = DateHelper.formatDateToString(payment.getDate(), "dd-MM-yy HH:mm");

        holder.date.setText(formatedDate);

        // The box is cleared first because a recycled holder still shows the tick from the row it
        // last held.
        holder.checkBox.setChecked(false);

        // The Integer is unboxed for comparison with position. The check scans the whole list on
        // every bind.
        for(Integer tickedPosition : removeList){
            if(tickedPosition == position){
                holder.checkBox.setChecked(true);
            }
        }

        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onClick sees the already-toggled state. Removing before adding keeps a single
                // entry per position, so the list never holds a duplicate.
                if(holder.checkBox.isChecked()){

                    removeList.removeIf(new Predicate<Integer>() {
                        @Override
                        public boolean test(Integer integer) {
                            return integer.equals(position);
                        }
                    });

                    removeList.add(position);
                    Log.d("listsize",removeList.size()+"");

                }else{
                    // Unticking removes every entry equal to this position.
                    removeList.removeIf(new Predicate<Integer>() {
                        @Override
                        public boolean test(Integer integer) {
                            return integer.equals(position);
                        }
                    });
                    Log.d("listsize",removeList.size()+"");
                }

                // Writes each ticked position to the debug log after every change.
                for(Integer tickedPosition : removeList){
                    Log.d("ids",tickedPosition+" -");
                }
            }
        });



    }



    @Override
    public int getItemCount() {


        return payments.size();
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<Integer> getRemoveList () {
        return removeList;
    }
}
