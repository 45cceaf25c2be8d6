/*
 * Base for screens that host one fragment. Subclasses provide the fragment and the action-bar
 * title, and may supply another layout, which must contain single_fragment_container. onCreate
 * marks the window secure, adds the fragment once, and turns on the up button.
 */
package com.selreto.activities;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.linphone.R;

public abstract class SingleFragmentActivity extends AppCompatActivity {

    private static String FRAGMENT_TAG = "Single_Fragment_Activity_Fragment_Tag";

    protected abstract Fragment createFragment();

    protected abstract int getActionBarTitleResId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the FragmentManager restores the fragment into the container. Creating
        // one only when none is found avoids adding a duplicate.
        Fragment fragment = fm.findFragmentById(R.id.single_fragment_container);

        if (fragment == null) {
            fragment = createFragment();
            fm.beginTransaction().add(R.id.single_fragment_container, fragment).commit();
        }

        // The up arrow and title are set only when there is an intent and the theme provides an
        // action bar.
        if (getIntent() != null) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(getActionBarTitleResId());
            }
        }


    }

    /**
     * Layout used by onCreate. Subclasses can override it, but the layout must keep the
     * single_fragment_container id.
     */
    protected int getLayoutResId(){
        return R.layout.activity_fragment;
    }
}
