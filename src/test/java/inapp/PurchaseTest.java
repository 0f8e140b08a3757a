/*
 * Robolectric tests of the purchase screen, reached from the expired-subscription prompt. The
 * static IabHelper.paid flag and IabHelper.owned list decide what billing reports. BackendServer's
 * private purchase store is read by reflection to see which verifications reached the server for
 * an account. One test buys the yearly plan and checks the refusal path: the purchase is recorded,
 * refused and consumed, the retry text appears, and a retry sends another verification while the
 * screen stays open. The other seeds owned items before the screen opens and checks they are
 * reconciled with no click.
 */
package inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;
import data.CMPurchases;
import data.User;
import ru.belmetro.ctrlmanager.AppTest;
import ru.belmetro.ctrlmanager.PurchaseActivity;
import ru.belmetro.ctrlmanager.R;

/** The billing stand-in switched to paid (test code only): the backend still refuses to verify. */
public class PurchaseTest extends AppTest {

    /**
     * IabHelper.paid and IabHelper.owned are static and outlive the test instance. Resetting them
     * after every test keeps a paid flag or leftover owned items from changing the next test's
     * billing results.
     */
    @After
    public void unpaid() {
        IabHelper.paid = false;
        IabHelper.owned.clear();
    }

    @Test
    public void paidYearGoesIntoPurchasesAndServerRefusalOffersRetry() throws Exception {
        // A nanoTime-based address gives every run a new account, so refused(user) only sees
        // verifications sent by this test.
        User user = signUp("buy" + System.nanoTime() + "@example.com");
        // Set before the year layout is clicked; the assertions that follow rely on that click
        // producing a purchase.
        IabHelper.paid = true;
        PurchaseActivity screen = openFromPrompt();

        screen.findViewById(R.id.layout_year).performClick();
        // The first entry of the purchase map is taken as the new purchase. It is read right after
        // the click because the map is asserted empty once the purchase has been consumed.
        Purchase bought = CMPurchases.getInstance(app).getPurchaseMap().values().iterator().next();
        assertEquals(app.getString(R.string.year_subscription), bought.getSku());

        TextView retry = (TextView) screen.findViewById(R.id.text_retry);
        // The retry text only appears after the server has answered, so it is polled for rather
        // than checked at once.
        waitUntil(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.server_failure), ((TextView) screen.findViewById(R.id.text_hint)).getText().toString());
        // The refused record ties the request to the purchase: its type is "year" and its guid
        // equals the purchase's developer payload.
        assertEquals("year", refused(user).get(0).getString("type"));
        assertEquals(bought.getDeveloperPayload(), refused(user).get(0).getString("guid"));
        // A refusal does not keep the purchase: it leaves both CMPurchases and IabHelper.owned,
        // and the days left stay at -1.
        assertTrue("consumed", CMPurchases.getInstance(app).getPurchaseMap().isEmpty() && owned().isEmpty());
        assertEquals(-1, user.getDaysLeft());

        retry.performClick();
        // Each retry sends one more verification, so the account's refused list grows from 1 to 2.
        // The screen must still be open after the second refusal.
        waitUntil(() -> refused(user).size() == 2 && retry.getVisibility() == View.VISIBLE);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void ownedPurchasesAreReconciledWhenTheScreenOpens() throws Exception {
        User user = signUp("own" + System.nanoTime() + "@example.com");
        // A unique developer payload lets the test match the server record's guid to this
        // purchase.
        Purchase month = new Purchase(app.getString(R.string.month_subscription), System.currentTimeMillis(), "owned-" + System.nanoTime());
        owned().add(month);
        // A second owned item with another SKU and an empty payload. The count check further down
        // shows it is consumed without any server verification.
        owned().add(new Purchase("android.test.purchased", System.currentTimeMillis(), ""));
        openFromPrompt();

        // Reconciliation starts when the screen opens, with no click. The poll ends once both
        // owned items are consumed and exactly one verification has reached the server.
        waitUntil(() -> owned().isEmpty() && refused(user).size() == 1);
        assertEquals("month", refused(user).get(0).getString("type"));
        assertEquals(month.getDeveloperPayload(), refused(user).get(0).getString("guid"));
        // created_at is in whole seconds: the millisecond purchase time divided by 1000 with
        // integer division, so 5999 ms becomes "5".
        assertEquals(month.getPurchaseTime() / 1000 + "", refused(user).get(0).getString("created_at"));
        // The pause lets any late verification arrive before the recount, so a request sent for
        // the second item would show up as a size of 2.
        settle(300);
        assertEquals("the test item is only consumed", 1, refused(user).size());
        assertEquals(-1, user.getDaysLeft());
    }

    /** Phone: the expired-subscription prompt's "choose plan" opens the purchase screen. */
    private PurchaseActivity openFromPrompt() throws Exception {
        android.app.Activity list = startApp();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.findViewById(R.id.text_choose_prising_plan).performClick();
        // The prompt's click is recorded as an intent on the list activity's shadow. Building
        // PurchaseActivity from that intent gives it the same extras the app passed.
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(PurchaseActivity.class, next).setup().get();
    }

    private static List<Purchase> owned() {
        return IabHelper.owned;
    }

    /** Purchase verifications the backend replacement received (and refused with 402) for this account. */
    private static List<JSONObject> refused(User user) throws Exception {
        // Both "store" and its "purchases" list are private. get(null) works because "store" is a
        // static field of BackendServer.
        Field f = BackendServer.class.getDeclaredField("store");
        f.setAccessible(true);
        Object store = f.get(null);
        Field p = store.getClass().getDeclaredField("purchases");
        p.setAccessible(true);
        List<JSONObject> mine = new ArrayList<JSONObject>();
        // The list is copied and filtered by user_id inside a block synchronized on the store, so
        // the snapshot agrees with code that locks the same object while adding records.
        synchronized (store) {
            for (JSONObject a : new ArrayList<JSONObject>((List<JSONObject>) p.get(store)))
                if (a.getInt("user_id") == user.getId()) mine.add(a);
        }
        return mine;
    }
}
