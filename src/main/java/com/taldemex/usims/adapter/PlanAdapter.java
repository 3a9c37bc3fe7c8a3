/*
 * Binds a list of data plans into recycler rows inflated from data_plan_item, one row per list
 * entry. Each bind finds the plan, loads its small icon with Picasso, and fills the name, the size
 * in GB and the price, prefixed with the currency string read from shared preferences under
 * "currency". Tapping a row's main container passes the bound plan to the category listener's
 * OnPlanClick. The list is kept by reference, so the row count follows whatever the caller's list
 * holds.
 */
package com.taldemex.usims.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.taldemex.usims.BaseFunction;
import com.taldemex.usims.Object.DataPlan;
import com.taldemex.usims.R;
import com.taldemex.usims.helpers.SharedPrefsHelper;
import com.taldemex.usims.listener.CategoryItemListener;
import com.taldemex.usims.listener.DataItemListener;

import java.util.ArrayList;

public class PlanAdapter extends RecyclerView.Adapter<PlanAdapter.MyViewHolder> {

    ArrayList<DataPlan> dataPlans=new ArrayList<>();
    CategoryItemListener categoryItemListener;
    DataItemListener dataItemListener;
    private Context context;

    public PlanAdapter(Context context, ArrayList<DataPlan> dataPlans, CategoryItemListener categoryItemListener, DataItemListener dataItemListener) {
        this.context = context;
        this.dataPlans = dataPlans;
        this.categoryItemListener=categoryItemListener;
        this.dataItemListener=dataItemListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.data_plan_item, parent, false);
        return new MyViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {

        // The modulo keeps the index inside the list: with 5 plans, position 3 maps to index 3.
        // Bind is never reached with an empty list, because getItemCount then returns 0 and no
        // rows exist to divide by zero.
        final DataPlan dataplan=dataPlans.get(position % dataPlans.size());



        // The listener is set again on every bind, so a recycled holder reports the plan it now
        // shows and not the one it held before.
        holder.constraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                categoryItemListener.OnPlanClick(dataplan);

            }
        });

        // The currency is read fresh on each bind, so a changed preference shows on rows as they
        // are rebound.
        String currency= SharedPrefsHelper.getStringPrefsValue(context,"currency");

        Picasso.get().load(dataplan.getIcon_small()).into(holder.image);
        holder.plan_name.setText(dataplan.getName());
        // The size is formatted by BaseFunction.displayDouble and padded with three spaces on each
        // side, the same padding the price gets below.
        holder.data_size.setText("   "+ BaseFunction.displayDouble(dataplan.getSize()) +" GB   ");
        holder.data_amount.setText("   "+ currency +" "+ dataplan.getPrice()+"   ");



    }

    @Override
    public int getItemCount() {

        return dataPlans.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView plan_name,data_size,data_amount;
        private ArrayList<DataPlan> dataPlans;
        public ConstraintLayout constraintLayout;

        public MyViewHolder(View view) {
            super(view);
            constraintLayout=view.findViewById(R.id.main_content);
            image =view.findViewById(R.id.image);
            plan_name =view.findViewById(R.id.plan_name);
            data_size =view.findViewById(R.id.data_size);
            data_amount =view.findViewById(R.id.data_amount);


        }
    }
}
