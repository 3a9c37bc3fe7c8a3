// Stand-in for Google Pay's AutoResolveHelper, which no registry serves here: it reads an error result's Status.
package com.google.android.gms.wallet;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

public class AutoResolveHelper {

    public static final int RESULT_ERROR = 1;

    // The extra under which an error result carries its Status.
    private static final String EXTRA_STATUS = "com.google.android.gms.common.api.AutoResolveHelper.status";

    private AutoResolveHelper() {
    }

    /** The Status carried by an error result, or null when the intent has none. */
    public static Status getStatusFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        return data.getParcelableExtra(EXTRA_STATUS);
    }
}
