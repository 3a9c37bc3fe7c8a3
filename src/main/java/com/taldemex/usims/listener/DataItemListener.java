/*
 * Callback that reports which DataPlan item was clicked by the user.
 */
package com.taldemex.usims.listener;

import com.taldemex.usims.Object.DataPlan;

public interface DataItemListener {
    void onItemClick(DataPlan dataPlan);
}
