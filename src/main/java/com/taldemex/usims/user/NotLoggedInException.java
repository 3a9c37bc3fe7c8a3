/*
 * Checked exception for calls that need a logged-in user; printStackTrace also writes a debug log
 * line.
 */
package com.taldemex.usims.user;

import android.util.Log;

public class NotLoggedInException extends Exception {

    @Override
    public void printStackTrace() {
        super.printStackTrace();
        Log.d("NotLoffedInException", "User Not Logged In!");
    }

}
