/*
 * Hosts SetNameFragment in portrait. It keeps the "send_task" extra in a static flag that decides
 * whether back reports a cancelled result.
 */
package ru.belmetro.ctrlmanager;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import fragments.SetNameFragment;

public class SetNameActivity extends FragmentActivity {

    /**
     * Static, so code elsewhere in the package can read it. Every onCreate overwrites it from the
     * intent, with false as the default.
     */
    static boolean sendTask = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_name);
        sendTask = getIntent().getBooleanExtra("send_task", false);
        
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new SetNameFragment())
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Without send_task, back finishes without setting any result here.
        if (sendTask) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

}
