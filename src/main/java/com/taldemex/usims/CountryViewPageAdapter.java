/*
 * Wraps the plan list in a one-row RecyclerView adapter. getItemCount is fixed at 1, and that
 * row's nested RecyclerView shows the plans of the first category. A PlanAdapter forwards taps to
 * the two listeners it is given. Categories after the first are not displayed, and a null or empty
 * list leaves the nested list without an adapter.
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

import com.taldemex.usims.Object.PlanCategory;
import com.taldemex.usims.adapter.PlanAdapter;
import com.taldemex.usims.listener.CategoryItemListener;
import com.taldemex.usims.listener.DataItemListener;

import java.util.ArrayList;

public class CountryViewPageAdapter extends RecyclerView.Adapter<CountryViewPageAdapter.MyViewHolder> {

    /**
     * Kept as the caller's list; the fragment clears and refills it before building a new adapter.
     */
    private ArrayList<PlanCategory> categories;
    private Context context;
    CategoryItemListener categoryItemListener;
    DataItemListener dataItemListener;

    public CountryViewPageAdapter(Context context, ArrayList<PlanCategory> categories, DataItemListener dataItemListener, CategoryItemListener categoryItemListener) {
        this.context = context;
        this.categories = categories;
        this.categoryItemListener = categoryItemListener;
        this.dataItemListener = dataItemListener;
    }


    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_country_category_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        // the single row lists the plans of the first category
        if (categories != null && !categories.isEmpty()) {
            PlanCategory category = categories.get(0);

            // A new PlanAdapter and layout manager are created on every bind of the row.
            PlanAdapter planAdapter = new PlanAdapter(context, category.getPlans(), categoryItemListener, dataItemListener);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);

            holder.recycler_view.setAdapter(planAdapter);
            holder.recycler_view.setLayoutManager(linearLayoutManager);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, linearLayoutManager.getOrientation());
            // The divider is added on the first bind only, so a rebind does not stack dividers.
            if (holder.recycler_view.getItemDecorationCount() == 0) {
                holder.recycler_view.addItemDecoration(dividerItemDecoration);
            }

        }

    }

    @Override
    public int getItemCount() {
        // One row whatever the number of categories, so onBindViewHolder is only ever called with
        // position 0.
        return 1;
    }


    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView name;
        public RecyclerView recycler_view;
        public ConstraintLayout recyclerBlocker;

        public MyViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.title_text);
            // The nested list that receives the plan adapter in onBindViewHolder.
            recycler_view = view.findViewById(R.id.recycler_view);

        }


    }


}
