package com.taldemex.usims;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldemex.usims.Object.PlanCategory;
import com.taldemex.usims.adapter.PlanAdapter;
import com.taldemex.usims.listener.CategoryItemListener;
import com.taldemex.usims.listener.DataItemListener;

import java.util.ArrayList;

/**
 * Adapter with one row that holds a nested list of plans.
 */
public class RegionViewPageAdapter extends RecyclerView.Adapter<RegionViewPageAdapter.MyViewHolder> {

    private ArrayList<PlanCategory> categories;
    private Context context;
    CategoryItemListener categoryItemListener;
    DataItemListener dataItemListener;

    /*
    Holds the title and the nested list of plans shown by this adapter
     */
    public class MyViewHolder extends RecyclerView.ViewHolder  {

        // view initating variables
        public TextView name;
        public RecyclerView recycler_view;
        public ConstraintLayout recyclerBlocker;

        public MyViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.title_text);
            recycler_view = view.findViewById(R.id.recycler_view);

        }

    }

    public RegionViewPageAdapter(Context context, ArrayList<PlanCategory> categories, CategoryItemListener categoryItemListener, DataItemListener dataItemListener) {
        this.context = context;
        this.categories = categories;
        this.categoryItemListener = categoryItemListener;
        this.dataItemListener = dataItemListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_country_category_item, parent, false);
        return new MyViewHolder(itemView);
    }



    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // Show normal view
        // The row lists the second category's plans (the regions), so it needs two categories.
        if(categories != null && categories.size() > 1){


            // Setting adapter up
            PlanCategory category = categories.get(1);

            PlanAdapter planAdapter = new PlanAdapter(
                    this.context,
                    category.getPlans(),
                    this.categoryItemListener,
                    this.dataItemListener

            );
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.context,LinearLayoutManager.VERTICAL,false);

            holder.recycler_view.setAdapter(planAdapter);
            holder.recycler_view.setLayoutManager(linearLayoutManager);

            // Adding divider, once per row
            if (holder.recycler_view.getItemDecorationCount() == 0) {
                holder.recycler_view.addItemDecoration(new DividerItemDecoration(this.context,linearLayoutManager.getOrientation()));
            }


        }

    }


    /**
     * Always 1; the single row shows the plans of categories.get(1) (the regions), and stays
     * empty with fewer than two categories.
     */
    @Override
    public int getItemCount() {
        // A single row holds the second category's plans
        return 1;
    }


}
