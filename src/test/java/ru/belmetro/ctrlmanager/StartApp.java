package ru.belmetro.ctrlmanager;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command (mvn test -Dtest=StartApp, -Dtablet=true for a tablet): with the backend
 * replacement running, the app starts from its launcher through the splash to the task list, and the
 * texts that list shows are printed. Not part of the test run.
 */
public class StartApp extends AppTest {

    @Test
    public void run() throws Exception {
        if (Boolean.getBoolean("tablet")) {
            RuntimeEnvironment.setQualifiers("sw800dp-w1280dp-h800dp-land");
        }
        Activity list = startApp();
        settle(500);
        System.out.println("== " + list.getClass().getSimpleName() + " shows:");
        print(list.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (!view.isShown() || view.getWidth() <= 0) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
