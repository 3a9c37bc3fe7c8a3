package com.taldemex.usims.viewmodel;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;

/**
 * The LiveData fields are static, so every instance and every screen shares one list and one
 * count.
 */
public class NotificationViewModel extends ViewModel {

    public static MutableLiveData<ArrayList<Object>> notificationList;
    public static MutableLiveData<Integer> count = new MutableLiveData<>();
    private String TAG = "NotificationViewModel";

    /**
     * Created on first call with an empty list; setValue here means the first call must be on the
     * main thread.
     */
    public static MutableLiveData<ArrayList<Object>> getNotificationList() {
        if (notificationList == null) {
            notificationList = new MutableLiveData<>();
            notificationList.setValue(new ArrayList<>());
        }
        return notificationList;
    }

    public static void setCount(int newCount) {
        count.postValue(newCount);
    }

    /**
     * getValue does not include a value still pending from postValue, so the increment starts from
     * the last delivered count.
     */
    public static void incrementCount() {
        if (count != null) {
            if (count.getValue() == null) {
                count.postValue(1);
            } else {
                int localCount = count.getValue();
                localCount = localCount + 1;
                count.postValue(localCount);
            }
        }
    }

    public MutableLiveData<Integer> getCount() {
        return count;
    }

    public void setNotificationList(ArrayList<Object> notificationList1) {
        // A null argument swaps in a new empty holder; observers attached to the previous one stay
        // on it.
        if (notificationList1 == null) {
            notificationList = new MutableLiveData<>();
        } else {
            notificationList.setValue(notificationList1);
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        Log.d(TAG, "on cleared called");
    }
}
