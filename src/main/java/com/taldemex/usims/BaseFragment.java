/*
 * Base fragment that carries a title string, null until setTitle is called.
 */
package com.taldemex.usims;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    private String title;

    public BaseFragment() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
