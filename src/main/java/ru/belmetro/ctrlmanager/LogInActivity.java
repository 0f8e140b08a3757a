/*
 * Hosts LogInFragment in portrait, passing it the optional "email" extra as an argument, and
 * ignores back presses while LogInFragment.loggingIn is set.
 */
package ru.belmetro.ctrlmanager;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import fragments.LogInFragment;

public class LogInActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_log_in);
            
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // On recreation the framework restores the fragment with its saved arguments, so it is
            // only added the first time.
            if (savedInstanceState == null) {
                
                LogInFragment logInFragment = new LogInFragment();
                Bundle args = new Bundle();
                // Without extras the fragment still gets an empty bundle, so its arguments are
                // never null.
                if (getIntent().getExtras() != null) {
                    args.putString("email", getIntent().getExtras().getString("email"));
                }
                logInFragment.setArguments(args);
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, logInFragment).commit();
            }
    }

    @Override
    public void onBackPressed() {

        // While the fragment's login request runs, back presses are ignored.
        if (!LogInFragment.loggingIn) {
            super.onBackPressed();
        }

    }

}
