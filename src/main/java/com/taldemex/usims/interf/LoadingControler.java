/*
 * Lets callers ask an implementer to show or hide loading.
 */
package com.taldemex.usims.interf;

public interface LoadingControler {
    void showLoading();
    void hideLoading();
}
