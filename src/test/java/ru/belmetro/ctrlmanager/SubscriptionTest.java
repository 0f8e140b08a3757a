/*
 * Checks how the app treats a user whose free period has run out or who has paid: the one-time
 * expiry prompt, the plans that prompt opens on a tablet, a purchase the store refuses, and the
 * days-left texts. Each test signs up a fresh address from email(). Screens are reached through
 * startApp, or through settings() and buyFromProfile, which open the profile tab and follow its
 * buy button to PurchaseActivity. promptShown reads the flag the app keeps in its package-named
 * preferences once the prompt has been answered.
 */
package ru.belmetro.ctrlmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import data.CMPurchases;
import fragments.PurchaseFragment;
import inapp.Purchase;

public class SubscriptionTest extends AppTest {

    @Test
    public void expiredPromptShowsOnceAndContinueLocallyIsKept() throws Exception {
        startApp();
        // Before signUp there is no user, so no dialog may have been shown at all.
        assertNull("no prompt while logged out", ShadowAlertDialog.getLatestAlertDialog());

        signUp(email());
        startApp();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        // Not cancelable, so the prompt can only be left through one of its own choices.
        assertFalse(shadowOf(prompt).isCancelable());
        prompt.findViewById(R.id.text_continue_local).performClick();
        assertFalse(prompt.isShowing());
        assertTrue(promptShown());

        startApp();
        // assertSame: the latest dialog is still the one from the second start, so the third start
        // showed no new prompt.
        assertSame("shown once", prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletPromptOpensThePlansInTheSettingsPanel() throws Exception {
        signUp(email());
        TaskListActivityTablet list = (TaskListActivityTablet) startApp();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.text_choose_prising_plan).performClick();
        settle(100);
        assertTrue(promptShown());
        // Choosing a plan opens PurchaseFragment inside the list's settings holder, which becomes
        // visible, rather than starting a separate screen.
        assertTrue(list.getSupportFragmentManager().findFragmentById(R.id.settings_fragment_holder) instanceof PurchaseFragment);
        assertEquals(View.VISIBLE, list.findViewById(R.id.settings_fragment_holder).getVisibility());
        assertEquals("$1.99", text(list, R.id.text_one_month_cost));
    }

    @Test
    public void unpaidStoreFailsThePurchaseWithItsMessage() throws Exception {
        signUp(email());
        PurchaseActivity screen = buyFromProfile();
        screen.findViewById(R.id.layout_month).performClick();
        settle(300);
        // A refused purchase must show server_failure, hide the progress layout, record no
        // purchase and leave the user's days left at -1.
        assertEquals(app.getString(R.string.server_failure), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.layout_progress).getVisibility());
        assertTrue(CMPurchases.getInstance(app).getPurchaseMap().isEmpty());
        assertEquals(-1, user().getDaysLeft());
    }

    @Test
    public void daysLeftShownInProfileAndOnThePurchaseScreen() throws Exception {
        signUp(email());
        assertEquals(app.getString(R.string.free_expired), text(settings(), 3001));
        assertEquals(app.getString(R.string.free_expired) + "\n\n" + app.getString(R.string.continue_using),
                text(buyFromProfile(), R.id.text_days_remain));

        setPaid();
        Purchase month = CMPurchases.getInstance(app).getPurchaseMap().values().iterator().next();
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(month.getPurchaseTime());
        end.add(Calendar.MONTH, 1);
        // Whole days from the purchase time to the same time one calendar month later, less one
        // millisecond so that an exact boundary does not count as a day; a 31-day month gives (31
        // × 86400000 − 1) / 86400000 = 30.
        long days = (end.getTimeInMillis() - month.getPurchaseTime() - 1) / (24 * 3600 * 1000);
        assertEquals(app.getString(R.string.days_remain_prefix) + " " + days + " " + app.getString(R.string.days_remain_postfix),
                text(settings(), 3001));
    }

    private SettingsActivity settings() {
        // Opens SettingsActivity with tab set to 1, which puts it on the profile tab the tests
        // read.
        return Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class).putExtra("tab", 1))
                .setup().get();
    }

    /** Profile tab, then Buy: the purchase screen the profile starts for a result. */
    private PurchaseActivity buyFromProfile() throws Exception {
        startApp();
        SettingsActivity settings = settings();
        settings.findViewById(30010).performClick();
        // Robolectric does not launch started activities itself, so the intent is taken from the
        // shadow and used to build PurchaseActivity directly.
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(PurchaseActivity.class, next).setup().get();
    }

    private boolean promptShown() {
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getBoolean("subscriptionEndedDialogShowed", false);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String email() {
        // nanoTime keeps each sign-up address distinct between tests and between runs.
        return "sub" + System.nanoTime() + "@example.com";
    }
}
