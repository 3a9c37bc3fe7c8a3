/*
 * Contract for fragments that answer a Back press with a boolean.
 */
package com.taldemex.usims;

public interface BackPressedFragment {
    boolean onBackPressed();
}
