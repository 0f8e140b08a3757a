package ru.belmetro.ctrlmanager;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import fragments.PurchaseFragment;

/**
 * Phone host of PurchaseFragment. The fragment sets RESULT_OK and finishes this screen once the
 * server has confirmed a purchase; close or back leave it with RESULT_CANCELED.
 */
public class PurchaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PurchaseFragment())
                    .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing flow is started on this activity, so its result comes here and goes on to
        // the fragment's helper. mHelper is null until a PurchaseFragment has been created.
        if (PurchaseFragment.mHelper != null
                && PurchaseFragment.mHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.d("IabHelper", "onActivityResult handled by IABUtil.");
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
