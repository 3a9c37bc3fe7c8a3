/*
 * Adapts the flattened plan list into a RecyclerView that always has exactly one row, made from
 * main_country_category_item. Binding that row fills its nested vertical RecyclerView with a
 * PlanAdapter over the whole plan list. The category and data listeners given to the constructor
 * are passed through to that PlanAdapter.
 */
package com.taldemex.usims;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldemex.usims.Object.DataPlan;
import com.taldemex.usims.adapter.PlanAdapter;
import com.taldemex.usims.listener.CategoryItemListener;
import com.taldemex.usims.listener.DataItemListener;

import java.util.ArrayList;

public class TopDestinationViewPageAdapter extends RecyclerView.Adapter<TopDestinationViewPageAdapter.MyViewHolder> {

    DataItemListener dataItemListener;
    CategoryItemListener categoryItemListener;

    private Context context;
    private ArrayList<DataPlan> plans;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public RecyclerView recycler_view;
        public ConstraintLayout recyclerBlocker;

        public MyViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.title_text);
            recycler_view = view.findViewById(R.id.recycler_view);
        }
    }


    public TopDestinationViewPageAdapter(Context context, ArrayList<DataPlan> plans, DataItemListener dataItemListener, CategoryItemListener categoryItemListener) {
        this.context = context;
        this.plans = plans;
        this.categoryItemListener = categoryItemListener;
        this.dataItemListener = dataItemListener;
    }

    @NonNull
    @Override
    public TopDestinationViewPageAdapter.MyViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.main_country_category_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final TopDestinationViewPageAdapter.MyViewHolder holder, final int position) {
        // If plans is null or empty, the nested list keeps whatever adapter it had before, or
        // none; the title text is not set in either case.
        if (plans != null && !plans.isEmpty()) {


            // A fresh PlanAdapter is made on each bind, with the category listener passed before
            // the data listener.
            PlanAdapter planAdapter = new PlanAdapter(context, plans, categoryItemListener, dataItemListener);
            LinearLayoutManager rowLayoutManager = new LinearLayoutManager(context,
                    LinearLayoutManager.VERTICAL,
                    false);
            holder.recycler_view.setAdapter(planAdapter);
            holder.recycler_view.setLayoutManager(rowLayoutManager);
            // The divider is added on the first bind only, so a rebind does not stack dividers.
            if (holder.recycler_view.getItemDecorationCount() == 0) {
                holder.recycler_view.addItemDecoration(new DividerItemDecoration(context, rowLayoutManager.getOrientation()));
            }
        }

    }

    @Override
    public int getItemCount() {
        // Always one row, whatever the plan count: all plans appear inside that row's nested list.
        return 1;
    }


}
