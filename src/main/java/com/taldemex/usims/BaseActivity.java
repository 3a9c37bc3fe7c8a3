/*
 * Routes every fragment placement through one private place method. It replaces whatever the
 * chosen container holds, optionally with slide animations and a back-stack entry named by the
 * tag. The four-argument overloads default to entering from the right and exiting to the right.
 * Subclasses can also expose a bottom message bar and open the login screen.
 */
package com.taldemex.usims;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.taldemex.usims.view.BottomMessage;

/**
 * Fragment placement shared by Main and Landing: addFragment fills the tab area (main_content),
 * addFragmentmain the full screen (big_content) and addFragmentpop the popup layer (popup).
 */
public class BaseActivity extends AppCompatActivity {

    public void addFragment(Fragment fragment, String tag, boolean addToBackStack, boolean animate) {
        addFragment(fragment, tag, addToBackStack, animate, R.anim.enter_from_right, R.anim.exit_to_right);
    }

    public void addFragment(Fragment fragment, String tag, boolean addToBackStack, boolean animate, int enterAnim, int exitAnim) {
        place(R.id.main_content, fragment, tag, addToBackStack, animate, enterAnim, exitAnim);
    }

    public void addFragmentmain(Fragment fragment, String tag, boolean addToBackStack, boolean animate) {
        addFragmentmain(fragment, tag, addToBackStack, animate, R.anim.enter_from_right, R.anim.exit_to_right);
    }

    public void addFragmentmain(Fragment fragment, String tag, boolean addToBackStack, boolean animate, int enterAnim, int exitAnim) {
        place(R.id.big_content, fragment, tag, addToBackStack, animate, enterAnim, exitAnim);
    }

    public void addFragmentpop(Fragment fragment, String tag, boolean addToBackStack, boolean animate) {
        addFragmentpop(fragment, tag, addToBackStack, animate, R.anim.enter_from_right, R.anim.exit_to_right);
    }

    public void addFragmentpop(Fragment fragment, String tag, boolean addToBackStack, boolean animate, int enterAnim, int exitAnim) {
        place(R.id.popup, fragment, tag, addToBackStack, animate, enterAnim, exitAnim);
    }

    private void place(int containerId, Fragment fragment, String tag, boolean addToBackStack, boolean animate, int enterAnim, int exitAnim) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Skips the transaction when the manager is destroyed or the fragment is already added,
        // because committing in either case would fail.
        if (fragmentManager.isDestroyed() || fragment.isAdded()) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (animate) {
            // Only enter and popExit are set: the new fragment slides in, and on Back it slides
            // out, while the fragment being replaced and the one Back reveals do not animate.
            transaction.setCustomAnimations(enterAnim, 0, 0, exitAnim);
        }
        // replace removes the fragment the container currently holds before adding this one.
        transaction.replace(containerId, fragment, tag);
        if (addToBackStack) {
            // The tag also names the back-stack entry, so a later pop by that name finds it.
            transaction.addToBackStack(tag);
        }
        // commit is asynchronous, so the fragment is not yet attached when place returns.
        transaction.commit();
    }

    public void goToLoginActivity() {
        startActivity(new Intent(this, LoginActivity.class));
    }

    // Screens with a bottom message bar override this.
    public BottomMessage getBottomMessage() {
        // Null by default, so callers must check before using the bar.
        return null;
    }
}
