package com.taldemex.usims;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.taldemex.usims.Object.DataPlan;
import com.taldemex.usims.helpers.DateHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * One page of the current plans on the data tab: up to two plans, each with its name, the data
 * remaining out of its allowance and its expiry date. The plans are set before the view is made.
 */
public class ActiveDataFragment extends Fragment {

    /**
     * Starts empty, but setDataPlans may store null; the view then hides both slots.
     */
    ArrayList<DataPlan> dataPlans = new ArrayList<>();

    public ActiveDataFragment() {
    }

    /**
     * Read only in onCreateView, so call it before the view is made; later calls are not drawn
     * until the view is made again.
     */
    public void setDataPlans(ArrayList<DataPlan> dataPlans) {
        this.dataPlans = dataPlans;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.active_data_fragment, container, false);

        LinearLayout[] planLayouts = new LinearLayout[]{view.findViewById(R.id.plan1), view.findViewById(R.id.plan2)};
        TextView[] names = new TextView[]{view.findViewById(R.id.plan_name1), view.findViewById(R.id.plan_name2)};
        TextView[] remainings = new TextView[]{view.findViewById(R.id.plan_remaining1), view.findViewById(R.id.plan_remaining2)};
        TextView[] expiries = new TextView[]{view.findViewById(R.id.plan_expire1), view.findViewById(R.id.plan_expire2)};

        // The layout has exactly two slots. Plans past the second are not shown here, and a slot
        // without a plan is hidden.
        for (int i = 0; i < 2; i++) {
            if (dataPlans == null || i >= dataPlans.size()) {
                planLayouts[i].setVisibility(View.GONE);
                continue;
            }
            DataPlan dataPlan = dataPlans.get(i);
            planLayouts[i].setVisibility(View.VISIBLE);
            names[i].setText(dataPlan.getName());
            // For example, remaining 250 and size 1024.0 give "250 MB / 1024 MB".
            remainings[i].setText(dataPlan.getRemaining() + " MB / " + BaseFunction.displayDouble(dataPlan.getSize()) + " MB");
            expiries[i].setText("Expires " + expiryText(dataPlan.getValitity_period()));
        }
        return view;
    }

    /**
     * The expiry of a current plan comes as yyyy-MM-dd'T'HH:mm:ssZ; an unreadable value is shown
     * as it is.
     */
    private String expiryText(String expire) {
        // A missing expiry shows "Expires " with nothing after it.
        if (expire == null) {
            return "";
        }
        // A new format on each call, because SimpleDateFormat must not be shared between threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        try {
            Date date = format.parse(expire);
            return DateHelper.dateToString(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return expire;
    }
}
