/*
 * Exercises a task's chat through the app's real screens against the backend replacement. Each
 * test first calls ownerSendsTask, which marks the app paid, registers two backend accounts, logs
 * in as the owner and sends the owner's task to the assignee. The owner, assignee and task fields
 * carry that setup into the helpers. Messages from the other side are posted straight over HTTP by
 * postAsAssignee, and serverMessages reads what the backend holds for an account, so assertions
 * compare the shown rows with local CMData and with server state. Polling is driven by advancing
 * the main looper's clock with idleFor, then idling through waitUntil or settle so that replies
 * are delivered.
 */
package ru.belmetro.ctrlmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.belmetro.ctrlmanager.HistoryTest.call;
import static ru.belmetro.ctrlmanager.HistoryTest.focus;
import static ru.belmetro.ctrlmanager.HistoryTest.idle;
import static ru.belmetro.ctrlmanager.HistoryTest.openTask;
import static ru.belmetro.ctrlmanager.HistoryTest.sendTask;
import static ru.belmetro.ctrlmanager.HistoryTest.type;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import cylaro.CMTask;
import data.CMData;
import fragments.ChatFragment;

/** J51-J53: a task's chat between its owner and its assignee, against the backend replacement. */
public class ChatTest extends AppTest {

    /**
     * User objects the backend returned at registration; logIn reads them, and the helpers pass
     * them to call as the account that makes the request.
     */
    private JSONObject owner;
    private JSONObject assignee;
    /**
     * Task whose id postAsAssignee and serverMessages use; a test working with two tasks reassigns
     * it before each of those calls.
     */
    private CMTask task;

    @Test
    public void chatShowsTheAssigneesMessagesPolledAndMarksThemRead() throws Exception {
        ownerSendsTask();
        // Posted before the task screen opens, so the owner's copy of the task starts with an
        // unread message.
        postAsAssignee("Which roof?");
        Activity screen = openTask(this, task.getGuid());
        assertTrue(data().taskHasUnreadMessages(task));

        ActivityController<ChatActivity> chat = openChat(screen);
        assertEquals("[Bob: Which roof?]", rows(chat.get()).toString());
        assertFalse(data().taskHasUnreadMessages(task));
        // Opening the chat clears the local flag at once, but the backend's unread count drops
        // only when the chat's mark-read reply comes back, hence the wait.
        waitUntil(() -> serverMessages(owner).getJSONObject(0).getInt("unread") == 0);

        postAsAssignee("The garage");
        // Five seconds of looper time let the chat's scheduled poll run; waitUntil then delivers
        // its reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitUntil(() -> rows(chat.get()).size() == 2);
        assertEquals("Bob: The garage", rows(chat.get()).get(1));

        chat.get().findViewById(R.id.text_close).performClick();
        assertTrue(chat.get().isFinishing());
        // Posted after the chat has closed; six seconds of looper time would trigger a poll if one
        // were still scheduled, so the local count must stay at 2.
        postAsAssignee("Still there?");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        settle(300);
        assertEquals(2, data().getMessagesByTaskGuid(task.getGuid()).size());
    }

    @Test
    public void openingAChatMarksReadOnlyItsOwnMessages() throws Exception {
        ownerSendsTask();
        CMTask first = task;
        // A second task to Bob, with its own unread message "Which colour?". The task field is
        // swapped so that postAsAssignee targets the right task.
        task = HistoryTest.newTask(app, "Paint the door", "Bob");
        postAsAssignee("Which colour?");
        CMTask second = task;
        task = first;
        postAsAssignee("Which roof?");
        openChat(openTask(this, first.getGuid()));
        // After the first task's chat opens, its unread count goes from 1 to 0, while the second
        // task must still report 1.
        waitUntil(() -> serverMessages(owner).getJSONObject(0).getInt("unread") == 0);
        task = second;
        assertEquals(1, serverMessages(owner).getJSONObject(0).getInt("unread"));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletChatOpensInThePanelAndCloseStopsPolling() throws Exception {
        ownerSendsTask();
        postAsAssignee("Which roof?");
        FragmentActivity list = (FragmentActivity) openTask(this, task.getGuid());
        list.getSupportFragmentManager().findFragmentByTag("task_fragment").getView().findViewById(R.id.text_chat).performClick();
        idle();
        settle(500);
        View panel = list.findViewById(R.id.settings_fragment_holder);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(list.getSupportFragmentManager().findFragmentById(R.id.settings_fragment_holder) instanceof ChatFragment);
        assertEquals("[Bob: Which roof?]", rows(panel).toString());
        assertFalse(data().taskHasUnreadMessages(task));

        focus(list, R.id.edit_message);
        panel.findViewById(R.id.text_close).performClick();
        // Closing the panel hides it; the message posted afterwards must not be fetched, so only
        // the first message stays stored.
        assertEquals(View.GONE, panel.getVisibility());
        settle(300);
        postAsAssignee("Still there?");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        settle(300);
        assertEquals(1, data().getMessagesByTaskGuid(task.getGuid()).size());
    }

    @Test
    public void sentMessageShowsAtOnceThenItsTimeAndReachesTheAssignee() throws Exception {
        ownerSendsTask();
        ActivityController<ChatActivity> chat = openChat(openTask(this, task.getGuid()));
        send(chat.get(), "On my way");
        // An own message appears at once with the sending label in place of its time, and the
        // input field is emptied.
        assertEquals("[me: On my way (" + app.getString(R.string.sending) + ")]", rows(chat.get()).toString());
        assertEquals("", ((TextView) chat.get().findViewById(R.id.edit_message)).getText().toString());
        // Once the backend accepts the message, the label is replaced by an HH:mm time.
        waitUntil(() -> rows(chat.get()).get(0).matches("me: On my way \\(\\d\\d:\\d\\d\\)"));

        chat.get().findViewById(R.id.text_close).performClick();
        chat.pause().stop().destroy();
        // logIn drops local data, so the assignee's view of the task is loaded fresh from the
        // backend.
        logIn(app, assignee);
        Activity incoming = openTask(this, task.getGuid());
        assertTrue(incoming instanceof IncTaskActivity);
        // On the assignee's side the owner's message is shown under the owner's email as the
        // sender name.
        assertEquals("[" + owner.getString("email") + ": On my way]", rows(openChat(incoming).get()).toString());
    }

    @Test
    public void failedMessageCanBeResentOrDeleted() throws Exception {
        ownerSendsTask();
        ActivityController<ChatActivity> chat = openChat(openTask(this, task.getGuid()));
        String token = user().getToken();
        // An invalid token makes each send fail; the real token is kept so it can be restored
        // before the resend.
        user().setToken("lost-session");
        send(chat.get(), "First");
        waitUntil(() -> rows(chat.get()).get(0).endsWith(app.getString(R.string.not_sent) + ")"));
        send(chat.get(), "Second");
        waitUntil(() -> rows(chat.get()).get(1).endsWith(app.getString(R.string.not_sent) + ")"));
        user().setToken(token);

        AlertDialog dialog = tapRow(chat.get(), 0);
        assertEquals(app.getString(R.string.resend_title), shadowOf(dialog).getMessage().toString());
        // The neutral button resends only the tapped message.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitUntil(() -> rows(chat.get()).stream().anyMatch(row -> row.matches("me: First \\(\\d\\d:\\d\\d\\)")));

        // Second is looked up by its text rather than by its position, because the first match for
        // First is found anywhere in the list after the resend.
        tapRow(chat.get(), rows(chat.get()).indexOf("me: Second (" + app.getString(R.string.not_sent) + ")"))
                .getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button deletes the failed message locally, so only First remains on screen,
        // in CMData and on the backend.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows(chat.get()).size());
        assertEquals(1, data().getMessagesByTaskGuid(task.getGuid()).size());
        JSONArray received = serverMessages(assignee);
        assertEquals(1, received.length());
        assertEquals("First", received.getJSONObject(0).getString("text"));
    }

    @Test
    public void eachFailedSendMarksItsOwnMessageAlsoAfterResendAll() throws Exception {
        ownerSendsTask();
        Activity screen = openTask(this, task.getGuid());
        ActivityController<ChatActivity> chat = openChat(screen);
        // The token stays invalid through the rest of the test, so every attempt, including the
        // resend-all below, must fail.
        user().setToken("lost-session");
        send(chat.get(), "First");
        send(chat.get(), "Second");
        String notSent = "(" + app.getString(R.string.not_sent) + ")";
        waitUntil(() -> rows(chat.get()).stream().allMatch(row -> row.endsWith(notSent)));

        chat.pause().stop().destroy();
        ActivityController<ChatActivity> again = openChat(screen);
        // The positive button resends every failed message; each one must again end up marked as
        // not sent, not only the one that was tapped.
        tapRow(again.get(), 0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> rows(again.get()).stream().allMatch(row -> row.endsWith(notSent)));
    }

    @Test
    public void discussOnlyForAChatablePersonAndABlankMessageIsNotSent() throws Exception {
        ownerSendsTask();
        // Ann's address is unique and has no backend account, so her task must not offer a chat.
        HistoryTest.person(app, "Ann", "nobody" + System.nanoTime() + "@example.com");
        CMTask toAnn = HistoryTest.newTask(app, "Water the plants", "Ann");
        assertEquals(View.GONE, openTask(this, toAnn.getGuid()).findViewById(R.id.layout_chat).getVisibility());

        Activity screen = openTask(this, task.getGuid());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_chat).getVisibility());
        ActivityController<ChatActivity> chat = openChat(screen);
        // Whitespace-only text is not stored locally and never reaches the assignee.
        send(chat.get(), "  \n ");
        settle(300);
        assertEquals(0, rows(chat.get()).size());
        assertTrue(data().getMessageMap().isEmpty());
        assertEquals(0, serverMessages(assignee).length());
    }

    /** The owner (logged in, paid) has sent a task to Bob, whose address is the assignee's login. */
    private void ownerSendsTask() throws Exception {
        setPaid();
        owner = register(app);
        assignee = register(app);
        logIn(app, owner);
        task = sendTask(app, assignee, "Fix the roof");
    }

    /** Discuss (or Chat on an incoming task) tapped on the task's screen: the chat it starts. */
    private ActivityController<ChatActivity> openChat(Activity screen) throws Exception {
        screen.findViewById(R.id.text_chat).performClick();
        // The intent that the tap started builds the chat activity; 300 ms of settling let its
        // first load reply arrive.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        settle(300);
        return chat;
    }

    private static void send(Activity chat, String text) {
        type(chat, R.id.edit_message, text);
        chat.findViewById(R.id.text_send).performClick();
    }

    private static AlertDialog tapRow(Activity chat, int position) {
        ListView list = (ListView) chat.findViewById(R.id.list_messages);
        // populateItems lays out the adapter's rows so that getChildAt can return the tapped row.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(position), position, position);
        // The dialog that the tap opened is the latest one recorded by the shadow.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The chat rows as "sender: text", with the date line of own messages: "me: text (date)". */
    private static List<String> rows(View root) {
        ListView list = (ListView) root.findViewById(R.id.list_messages);
        shadowOf(list).populateItems();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String text = ((TextView) row.findViewById(R.id.text_message)).getText().toString();
            TextView name = (TextView) row.findViewById(R.id.text_name);
            String date = ((TextView) row.findViewById(R.id.text_date)).getText().toString();
            // Own rows have no name view, which is how they are told apart. For example, an own
            // row reads "me: First (" + not_sent + ")", while the owner sees Bob's message as
            // "Bob: Which roof?".
            rows.add(name == null ? "me: " + text + " (" + date + ")" : name.getText() + ": " + text);
        }
        return rows;
    }

    private static List<String> rows(Activity chat) {
        return rows(chat.findViewById(android.R.id.content));
    }

    /** As the assignee's app sends a message on the task (setup). */
    private void postAsAssignee(String text) throws Exception {
        // Each post gets a random guid and is tied to the current task's id; the text is
        // URL-encoded, so "Which roof?" is sent as Which+roof%3F.
        call(app, "POST", app.getString(R.string.path_message), "text=" + java.net.URLEncoder.encode(text, "UTF-8")
                + "&guid=" + UUID.randomUUID() + "&todo_id=" + task.getId(), assignee);
    }

    /** The task's messages as the backend gives them to that account. */
    private JSONArray serverMessages(JSONObject account) throws Exception {
        // Tests read the unread field of element 0 of this array to check the read state on the
        // backend.
        return call(app, "GET", app.getString(R.string.path_message) + "?todo_id=" + task.getId() + "&from_id=0", null, account)
                .getJSONArray("messages");
    }

    private CMData data() {
        return CMData.getInstance(app);
    }
}
