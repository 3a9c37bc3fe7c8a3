/*
 * One implementer receives clicks on a DataCategory, a PlanCategory or a single DataPlan, each
 * through its own method.
 */
package com.taldemex.usims.listener;

import com.taldemex.usims.Object.DataCategory;
import com.taldemex.usims.Object.DataPlan;
import com.taldemex.usims.Object.PlanCategory;

public interface CategoryItemListener {
    void onCategoryClick(DataCategory category);

    void OnPlanCategoryClick(PlanCategory planCategory);

    void OnPlanClick(DataPlan dataPlan);
}
