/*
 * Callback that hands the completed code string to its implementer.
 */
package com.taldemex.usims.listener;

public interface CodeCompleteListener {
    public void onCodeCompletion(String code);
}
