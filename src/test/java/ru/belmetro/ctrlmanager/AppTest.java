package ru.belmetro.ctrlmanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;
import data.CMData;
import data.CMPurchases;
import data.User;
import inapp.Purchase;

/**
 * Base of the app's tests: the backend replacement runs on this machine, the app's static fields
 * (singletons, flags) start as at first load in each test (Robolectric keeps them from test to test), and
 * loopj's replies are delivered by idling the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static final String[] PACKAGES = {"adapters", "analytics", "cylaro", "data", "fragments", "other",
            "services", "views", "ru/belmetro/ctrlmanager", "inapp"};
    private static Map<Field, Object> initialStatics;

    protected Application app;

    @BeforeClass
    public static void startBackend() {
        BackendServer.start();
    }

    @Before
    public void resetApp() throws Exception {
        if (initialStatics == null) {
            initialStatics = new HashMap<Field, Object>();
            for (String pkg : PACKAGES) {
                collectStatics(new File("target/classes/" + pkg), pkg.replace('/', '.'));
            }
        }
        for (Map.Entry<Field, Object> e : initialStatics.entrySet()) {
            e.getKey().set(null, e.getValue());
        }
        app = RuntimeEnvironment.getApplication();
    }

    private static void collectStatics(File dir, String pkg) throws Exception {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            String name = f.getName();
            if (f.isDirectory()) {
                collectStatics(f, pkg + "." + name);
            } else if (name.endsWith(".class") && !name.startsWith("R$") && !name.equals("R.class")) {
                Class<?> c = Class.forName(pkg + "." + name.substring(0, name.length() - 6));
                for (Field field : c.getDeclaredFields()) {
                    int m = field.getModifiers();
                    if (!Modifier.isStatic(m) || Modifier.isFinal(m) || field.isSynthetic()) continue;
                    field.setAccessible(true);
                    initialStatics.put(field, field.get(null));
                }
            }
        }
    }

    /** Runs the main looper until the condition holds (loopj's callbacks arrive only then), at most 10 s. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 10 s");
            Thread.sleep(10);
        }
    }

    /** Lets pending replies of the backend arrive for a while when there is nothing to wait for. */
    public static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Starts the app from its launcher and returns the task list it opens after the splash. */
    protected Activity startApp() throws Exception {
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        Intent next = shadowOf(start.get()).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    /** Test-only: the app set to paid, as the billing flow leaves a month's purchase before it is consumed. */
    protected void setPaid() {
        String payload = "test-" + System.nanoTime();
        CMPurchases purchases = CMPurchases.getInstance(app);
        purchases.getPurchaseMap().put(payload, new Purchase(app.getString(R.string.month_subscription), System.currentTimeMillis(), payload));
        purchases.rewritePurchasesFile();
    }

    /** Setup only: a new account on the backend (password "secret1"), as the register screen makes it. */
    protected static JSONObject register(Context app, String email) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(app.getString(R.string.path_register)).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("email=" + URLEncoder.encode(email, "UTF-8") + "&password=secret1").getBytes("UTF-8"));
        Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
        return new JSONObject(in.next()).getJSONObject("data").getJSONObject("user");
    }

    protected static JSONObject register(Context app) throws Exception {
        return register(app, "a" + System.nanoTime() + "@example.com");
    }

    /** Setup only: local data dropped, as log-out does, and User left as LogInFragment leaves it on success. */
    protected static CMData logIn(Context app, JSONObject u) throws Exception {
        CMData data = CMData.getInstance(app);
        data.deleteLocalData();
        User user = User.getInstance(app);
        user.setToken(u.getString("token"));
        user.setEmail(u.getString("email"));
        user.setId(u.getInt("id"));
        user.setName(u.isNull("first_name") ? "" : u.getString("first_name"));
        JSONObject account = u.getJSONObject("account");
        user.setAccountType(account.getString("type_name"));
        user.setUntilDate(account.getLong("until_date") * 1000);
        user.setType(account.getInt("type"));
        return data;
    }

    /** Setup only: registers a new account on the backend and keeps its session in User, as a log-in leaves it. */
    protected User signUp(String email) throws Exception {
        JSONObject u = register(app, email);
        User user = user();
        user.setToken(u.getString("token"));
        user.setEmail(u.getString("email"));
        user.setId(u.getInt("id"));
        return user;
    }

    /** The icon controls show their placeholder pictures (each with its word), not plain colours. */
    protected static void assertPictures(View root, int... ids) {
        for (int id : ids) {
            View v = root.findViewById(id);
            Drawable d = v instanceof ImageView ? ((ImageView) v).getDrawable() : v.getBackground();
            assertTrue(v.getResources().getResourceEntryName(id), d instanceof BitmapDrawable);
        }
    }

    protected User user() {
        return User.getInstance(app);
    }
}
