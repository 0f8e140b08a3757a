/*
 * Portrait-locked screen that hosts an AddEmailFragment. The fragment is added only when there is
 * no saved state, so a recreated activity keeps the restored fragment instead of stacking a second
 * one. Back closes the screen only while processing is false.
 */
package ru.belmetro.ctrlmanager;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import fragments.AddEmailFragment;

public class AddEmailActivity extends FragmentActivity {

    /**
     * Static, so one value is shared by every instance of this activity.
     */
    public static boolean processing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_email);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new AddEmailFragment())
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Back finishes this screen, so the list that opened it gets its result and rereads the
        // addresses.
        if (!processing) {
            finish();
        }
    }
}
