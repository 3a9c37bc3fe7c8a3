/*
 * Shows past payments, one payment_item row per Payment, with the amount and currency and the
 * formatted date. The elements are stored as Object and cast to Payment when bound. The download
 * text and the download icon both pass the row's Payment to the PaymentListener, while the rest of
 * the row does not respond to taps.
 */
package com.taldemex.usims.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taldemex.usims.Object.Payment;
import com.taldemex.usims.R;
import com.taldemex.usims.helpers.DateHelper;
import com.taldemex.usims.listener.PaymentListener;

import java.util.ArrayList;

public class PaymentAdapter extends RecyclerView.Adapter<PaymentAdapter.MyViewHolder> {

    private Context context;

    /**
     * Called from the download text and the download icon of each row.
     */
    PaymentListener listener;

    /**
     * Every element must be a Payment, or the cast in onBindViewHolder throws.
     */
    private ArrayList<Object> payments;

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView text,date,download_text;
        public ImageView download_button;

        public MyViewHolder(View view) {
            super(view);
            text = view.findViewById(R.id.text);
            date = view.findViewById(R.id.date);
            download_text = view.findViewById(R.id.download_text);
            download_button = view.findViewById(R.id.download);
        }
    }

    public PaymentAdapter(Context context,PaymentListener listener,ArrayList<Object> payments) {

        this.payments = payments;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.payment_item, parent, false);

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


        // The text and the icon get identical listeners, so tapping either one gives the same
        // result.
        holder.download_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPaymentClicked(payment);
            }
        });

        holder.download_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPaymentClicked(payment);
            }
        });

    }



    @Override
    public int getItemCount() {


        return payments.size();
    }
}
