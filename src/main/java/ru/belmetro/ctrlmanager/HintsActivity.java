package ru.belmetro.ctrlmanager;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import fragments.HintsFragment;

/**
 * Phone host of HintsFragment. It has no layout of its own: the fragment fills the window's
 * content view. The fragment's close button finishes it.
 */
public class HintsActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new HintsFragment())
                    .commit();
        }
    }
}
