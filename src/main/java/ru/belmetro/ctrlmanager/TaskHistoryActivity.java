/*
 * Opens the history fragment for one task on a portrait-locked screen, passing the task's id, guid
 * and parent guid from the intent extras straight into the fragment's fields.
 */
package ru.belmetro.ctrlmanager;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import fragments.TaskHistoryFragment;

/**
 * Активити-обертка для фрагмента с историей задачи.
 */
public class TaskHistoryActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_history);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Only on first creation; after a restore the fragment manager already holds the fragment.
        if (savedInstanceState == null) {
            TaskHistoryFragment historyFragment = new TaskHistoryFragment();
            // getInt yields 0 when "task_id" is absent from the extras.
            historyFragment.taskId = getIntent().getExtras().getInt("task_id");
            historyFragment.taskGuid = getIntent().getStringExtra("task_guid");
            historyFragment.taskParentGuid = getIntent().getStringExtra("task_parent_guid");
            getSupportFragmentManager().beginTransaction().add(R.id.container, historyFragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
