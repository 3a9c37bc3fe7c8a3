/*
 * Pairs a DataCategory with its DataPlan list; CategoryAdapterV2 keeps one per row.
 */
package com.taldemex.usims.Object;

import java.util.ArrayList;

public class PlanCategory {

    DataCategory category;
    /**
     * Kept by reference, so later changes the caller makes to the list show through getPlans.
     */
    ArrayList<DataPlan> plans;


    public PlanCategory(DataCategory category, ArrayList<DataPlan> plans) {
        this.category = category;
        this.plans = plans;
    }

    public DataCategory getCategory() {
        return category;
    }

    public void setCategory(DataCategory category) {
        this.category = category;
    }

    public ArrayList<DataPlan> getPlans() {
        return plans;
    }

    public void setPlans(ArrayList<DataPlan> plans) {
        this.plans = plans;
    }
}
