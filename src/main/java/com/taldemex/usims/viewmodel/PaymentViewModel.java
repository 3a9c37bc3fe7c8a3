package com.taldemex.usims.viewmodel;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;

/**
 * Both LiveData fields are static, so all instances share them.
 */
public class PaymentViewModel extends ViewModel {

    public static MutableLiveData<ArrayList<Object>> paymentList;
    public static MutableLiveData<Integer> count = new MutableLiveData<>();
    // The last value handed to postValue, which getValue shows only once the main thread has it.
    private static Integer postedCount;
    private String TAG = "PaymentViewModel";

    /**
     * Created lazily with an empty list; setValue requires the main thread.
     */
    public static MutableLiveData<ArrayList<Object>> getPaymentList() {
        if (paymentList == null) {
            paymentList = new MutableLiveData<>();
            paymentList.setValue(new ArrayList<>());
        }
        return paymentList;
    }

    public static synchronized void setCount(int newCount) {
        count.postValue(postedCount = newCount);
    }

    /**
     * postValue may be called from any thread, but the new count reaches observers only later on
     * the main thread, so the increment starts from the last posted count.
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

    public void setPaymentList(ArrayList<Object> newList) {
        // A null argument replaces the holder; existing observers keep watching the old one.
        if (newList == null) {
            paymentList = new MutableLiveData<>();
        } else {
            getPaymentList().setValue(newList);
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        Log.d(TAG, "on cleared called");
    }
}
