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
    // The last value handed to postValue, which getValue shows only once the main thread has it.
    private static Integer postedCount;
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

    public static synchronized void setCount(int newCount) {
        count.postValue(postedCount = newCount);
    }

    /**
     * getValue does not include a value still pending from postValue, so the increment starts from
     * the last posted count.
     */
    public static synchronized void incrementCount() {
        if (count != null) {
            if (postedCount == null) {
                count.postValue(postedCount = 1);
            } else {
                count.postValue(postedCount = postedCount + 1);
            }
        }
    }

    public MutableLiveData<Integer> getCount() {
        return count;
    }

    public void setNotificationList(ArrayList<Object> newList) {
        // A null argument swaps in a new empty holder; observers attached to the previous one stay
        // on it.
        if (newList == null) {
            notificationList = new MutableLiveData<>();
        } else {
            getNotificationList().setValue(newList);
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        Log.d(TAG, "on cleared called");
    }
}
