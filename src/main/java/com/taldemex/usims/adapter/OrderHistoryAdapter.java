/*
 * Shows the user's SIM order history, one order_detail_item row per SimOrderHistory, with its
 * order id, price, description, creation date and status. The status also picks the colours: green
 * card and text for "Success", red for every other value. The adapter has no click listener, so
 * the rows are display-only.
 */
package com.taldemex.usims.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.taldemex.usims.Object.SimOrderHistory;
import com.taldemex.usims.R;
import com.taldemex.usims.helpers.DateHelper;

import java.util.ArrayList;

public class OrderHistoryAdapter extends RecyclerView.Adapter<OrderHistoryAdapter.MyViewHolder> {

    private Context context;

    /**
     * Elements are stored as Object and cast to SimOrderHistory in onBindViewHolder, so any other
     * type throws ClassCastException.
     */
    private ArrayList<Object>  orders;

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView order_number,price,date,shipto,status;
        /**
         * The card behind the status text, whose background colour follows the status.
         */
        CardView background_status;

        public MyViewHolder(View view) {
            super(view);
            order_number = view.findViewById(R.id.order_number);
            price = view.findViewById(R.id.price);
            date = view.findViewById(R.id.date);
            shipto = view.findViewById(R.id.shipto);
            status = view.findViewById(R.id.status);
            background_status = view.findViewById(R.id.background_status);
        }
    }

    public OrderHistoryAdapter(Context context,ArrayList<Object> orders) {
        this.context = context;
        this.orders = orders;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.order_detail_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        SimOrderHistory order = (SimOrderHistory) orders.get(position);
        // The match ignores case, so "SUCCESS" or "success" also turns green. A null status throws
        // NullPointerException here.
        if(order.getStatus().equalsIgnoreCase("Success")){
            // Both colours are set in each branch, so a recycled row never keeps the other state's
            // colours.
            holder.background_status.setCardBackgroundColor(context.getColor(R.color.mild_green));
            holder.status.setTextColor(context.getColor(R.color.green_text2));
        }
        else{
            holder.background_status.setCardBackgroundColor(context.getColor(R.color.mild_red));
            holder.status.setTextColor(context.getColor(R.color.red));
        }
        holder.order_number.setText(order.getId_sim_order());

        holder.price.setText(order.getPrice());

        // The description is shown in the ship-to field.
        holder.shipto.setText(order.getDescription());

        // The pattern gives a two-digit day, month and year followed by 24-hour time.
        String formatedDate = DateHelper.formatDateToString(order.getCreated_at(), "dd-MM-yy HH:mm");

        holder.date.setText(formatedDate);

        holder.status.setText(order.getStatus());

    }



    @Override
    public int getItemCount() {


        return orders.size();
    }
}
