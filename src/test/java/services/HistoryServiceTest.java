/*
 * Checks that queued task history points and comments stay queued while the purchase map is empty,
 * and are sent once the account is paid again. A task is saved and a comment queued.
 * HistoryService is then started from the intent that StartActivity issues. Finally payment is
 * restored and the main looper idled until only an orphan comment is left.
 */
package services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;

import cylaro.CMComment;
import cylaro.CMFile;
import cylaro.CMTask;
import data.CMData;
import data.CMHistory;
import data.CMPurchases;
import ru.belmetro.ctrlmanager.AppTest;
import ru.belmetro.ctrlmanager.StartActivity;

public class HistoryServiceTest extends AppTest {

    @Test
    public void queuedCommentsAndPointsGoUpOnlyWhileTheSubscriptionLetsThem() throws Exception {
        signUp("hist" + System.nanoTime() + "@example.com");
        setPaid();
        CMTask task = new CMTask();
        // The callbacks are empty because completion is detected by polling the task's id below.
        CMData.getInstance(app).saveTask(true, task, "Ship it", -1, -1, false, -1, "-1", "", "", 0, 0, null,
                new ArrayList<CMFile>(), new ArrayList<CMFile>(), new CMData.OnTaskSavedInCMData() {
                    public void onTaskSavedSuccessfully(boolean sendingTask) { }
                    public void onTaskSavedUnsuccessfully(boolean sendingTask) { }
                }, false);
        waitUntil(() -> task.getId() != -1);
        CMHistory history = CMHistory.getInstance(app);
        history.addCommentToTaskHistory(new CMComment(task.getGuid(), "Nearly there"));
        // The points queued so far become the baseline that must stay unchanged after the unpaid
        // run.
        int points = history.getHistoryMap().size();
        assertTrue(points > 0);

        CMPurchases.getInstance(app).getPurchaseMap().clear();   // the subscription is over
        Robolectric.buildActivity(StartActivity.class).setup();
        // Setting up StartActivity must start HistoryService next, and that same intent is
        // replayed into a Robolectric-built service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HistoryService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(HistoryService.class, started).create().startCommand(0, 1);
        settle(1000);
        // With no purchases nothing left either queue: the point count is the same and the one
        // comment is still held.
        assertEquals(points, history.getHistoryMap().size());
        assertEquals(1, history.getCommentMap().size());

        // A comment whose task is gone (as after a log-out) is skipped and stays queued.
        history.addCommentToTaskHistory(new CMComment(UUID.randomUUID().toString(), "Orphan"));
        setPaid();
        // Advancing the main looper clock by 60 seconds runs work posted there with delays up to
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // Once paid again, every point is sent and the comment queue drops to one entry, the
        // orphan, whose random task guid matches no task.
        waitUntil(() -> history.getHistoryMap().isEmpty() && history.getCommentMap().size() == 1);
        assertEquals("Orphan", history.getCommentMap().values().iterator().next().getText());
    }
}
