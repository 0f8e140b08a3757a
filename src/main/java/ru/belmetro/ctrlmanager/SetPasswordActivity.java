/*
 * Hosts the password-setting fragment on a portrait-locked screen and ignores Back while the
 * fragment's static processing flag is set.
 */
package ru.belmetro.ctrlmanager;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import fragments.SetPasswordFragment;

/**
 * Активити, открывающая фрагмент с полями для установки пароля.
 */
public class SetPasswordActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_password);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // A restored state already holds the fragment, so it is placed only on first creation and
        // no second copy is stacked.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new SetPasswordFragment())
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        // While processing is true, Back does nothing and the screen stays open.
        if (!SetPasswordFragment.processing) {
            finish();
        }
    }
}
