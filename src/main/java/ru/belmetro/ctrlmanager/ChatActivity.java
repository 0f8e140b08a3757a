/*
 * Hosts a ChatFragment and, when the activity starts without saved state, passes it the task_guid,
 * is_inc, person_guid and parent_guid intent extras as its arguments. Both back and onStop remove
 * ChatFragment's static chatRunnable from its static chatHandler, so pending runs of it are
 * dropped once the screen leaves view.
 */
package ru.belmetro.ctrlmanager;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import fragments.ChatFragment;

public class ChatActivity extends FragmentActivity {


    /**
     * Assigned only on a fresh start; after recreation the restored fragment is not held here and
     * this stays null.
     */
    ChatFragment chatFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        if (savedInstanceState == null) {
            String todoGuid = getIntent().getStringExtra("task_guid");
            // A missing is_inc extra counts as false.
            boolean isInc = getIntent().getBooleanExtra("is_inc", false);
            String personGuid = getIntent().getStringExtra("person_guid");
            String parentGuid = getIntent().getStringExtra("parent_guid");
            chatFragment = new ChatFragment();
            Bundle args = new Bundle();
            args.putString("task_guid", todoGuid);
            args.putBoolean("is_inc", isInc);
            args.putString("person_guid", personGuid);
            args.putString("parent_guid", parentGuid);
            chatFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.container, chatFragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        if (ChatFragment.chatHandler != null) {
            ChatFragment.chatHandler.removeCallbacks(ChatFragment.chatRunnable);
        }
        finish();
    }

    @Override
    protected void onStop() {
        if (ChatFragment.chatHandler != null) {
            ChatFragment.chatHandler.removeCallbacks(ChatFragment.chatRunnable);
        }
        super.onStop();
    }
}
