/*
 * Callback through which a view reports which App was clicked.
 */
package com.taldemex.usims.listener;

import com.taldemex.usims.Object.App;

public interface AppListener {
    void onAppClicked(App app);
}
