/*
 * Shows each PlanCategory row with a nested RecyclerView that scrolls itself once a second. Each
 * view holder owns a Handler, a counter and a tick Runnable. Binding cancels the holder's earlier
 * loop, restarts its counter from the adapter-wide count, and starts a tick that smooth-scrolls
 * one position further and reposts itself after 1000 ms. An attach listener stops the loop when
 * the row leaves the window and reposts the same tick when it returns.
 */
package com.taldemex.usims.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.taldemex.usims.Object.PlanCategory;
import com.taldemex.usims.R;
import com.taldemex.usims.listener.CategoryItemListener;

import java.util.ArrayList;

public class CategoryAdapterV2 extends RecyclerView.Adapter<CategoryAdapterV2.MyViewHolder> {

    private ArrayList<PlanCategory> categories;
    CategoryItemListener listener;
    private Context context;
    /**
     * Starting index for each row's scroll target; the row's own count is incremented on every tick.
     */
    int count = 1073741873;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ConstraintLayout recyclerBlocker;
        public TextView name;
        public RecyclerView recycler_view;
        Handler handler = new Handler();
        Runnable tick;
        int count;


        public MyViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.title_text);
            recycler_view = view.findViewById(R.id.recycler_view);
            recyclerBlocker = view.findViewById(R.id.recycler_blocker);
            // The row's loop runs only while the row is on screen.
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // Clearing before posting keeps a reattach from running two copies of the
                    // loop; tick is null until the holder is first bound.
                    handler.removeCallbacksAndMessages(null);
                    if (tick != null) {
                        handler.post(tick);
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    handler.removeCallbacksAndMessages(null);
                }
            });
        }
    }


    public CategoryAdapterV2(Context context, CategoryItemListener listener, ArrayList<PlanCategory> categories) {
        this.categories = categories;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.main_data_category_item_2, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Each row has one loop: a bind replaces the loop of the row's earlier bind.
        Handler handler = holder.handler;
        handler.removeCallbacksAndMessages(null);
        holder.count = count;
        // Starts from the top; the first tick, posted with no delay, then aims at count plus one,
        // and each later tick one position further.
        holder.recycler_view.smoothScrollToPosition(0);
        // Storing the Runnable in holder.tick lets the attach listener repost this same loop.
        handler.postDelayed(holder.tick = new Runnable() {
            @Override
            public void run() {

                holder.recycler_view.smoothScrollToPosition(++holder.count);
                // Reposting itself keeps the loop alive until a rebind or detach clears the
                // handler.
                handler.postDelayed(this, 1000);
            }
        }, 0);

    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

}
