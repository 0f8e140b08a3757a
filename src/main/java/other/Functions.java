/*
 * Static helpers used across the app: screen and dp metrics, a network check that counts only fast
 * links, soft keyboard control, a square thumbnail for a stored picture, and HTML text describing
 * tasks. getCurrentMailTextForTasks calls getHTMLStringForTask for each task. That method colours
 * the deadline through isDateBetweenNowAndTomorrowEnd and words it through formTaskDateText. Two
 * static fields hold shared state: imm, created on the first keyboard call, and isPhone, which
 * stays false until defineDevice has run.
 */
package other;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import cylaro.CMFile;
import cylaro.CMTask;

import data.CMData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONObject;

import ru.belmetro.ctrlmanager.R;

public class Functions {
    /**
     * Filled lazily by the keyboard helpers from the first activity they receive, then reused for
     * every later call.
     */
    private static InputMethodManager imm;

    public static int screenWidth(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        return outSize.x;
    }

    /**
     * Reads files/<guid> under the app's files directory and center-crops a square whose side is
     * the shorter edge. It scales that square into an 80x80 bitmap and saves it under the name
     * "<guid>preview". For a 200x100 picture, minSize is 100 and the source rect is
     * (50,0,150,100).
     */
    public static void createPreview(CMFile sourceFile, Context context) {
        try {
            File pictureFile = new File(context.getFilesDir(), "files/" + sourceFile.getGuid());
            FileInputStream in = new FileInputStream(pictureFile);
            Bitmap source = BitmapFactory.decodeStream(in);
            in.close();
            Bitmap result = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);

            int minSize;
            if (source.getHeight() > source.getWidth()) {
                minSize = source.getWidth();
            } else {
                minSize = source.getHeight();
            }

            // The rect is built from halves using integer division, so an odd side loses a pixel.
            // A 201x101 picture gives minSize 101 and rect (50,0,150,100), which is 100 pixels
            // wide.
            canvas.drawBitmap(source, new Rect(source.getWidth() / 2 - minSize / 2, source.getHeight() / 2 - minSize / 2,
                    source.getWidth() / 2 + minSize / 2, source.getHeight() / 2 + minSize / 2), new Rect(0, 0, 80, 80), null);
            ImageHelper.getRoundedCornerBitmap(result, 10);
            // Only the file name is taken from this path, giving the guid followed by "preview";
            // ImageHelper decides where it is written.
            File f = new File(pictureFile.getAbsolutePath() + "preview");
            String fileName = f.getName();
            ImageHelper.saveFileFromBitmap(result, fileName, context);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * The pixel value is truncated, not rounded. At density 1.5, 10dp gives 15 and 3dp gives 4.5,
     * which becomes 4.
     */
    public static int fromDpToPixels(Context context, int dps) {
        Resources r = context.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, r.getDisplayMetrics());
        return (int) px;
    }

    public static String optString(JSONObject json, String key) {
        // org.json's isNull is true both for a missing key and for an explicit JSON null, so
        // either case yields a Java null rather than the text "null".
        return !json.isNull(key) ? json.optString(key, null) : null;
    }

    /**
     * True only when there is an active network, it is connected, and isConnectionFast accepts its
     * type and subtype.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager
                cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        boolean isFastConnection = false;
        if (ni != null) {
            isFastConnection = isConnectionFast(ni.getType(), ni.getSubtype());
        }
        return ni != null && ni.isConnected() && isFastConnection;
    }

    /**
     * Wi-Fi always counts as fast. Mobile counts as fast only for the subtypes listed as true
     * below. The 2G-era subtypes, UNKNOWN and any unlisted subtype give false, and every other
     * connection type also gives false.
     */
    public static boolean isConnectionFast(int type, int subType) {
        if (type == ConnectivityManager.TYPE_WIFI) {
            return true;
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return false;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return false;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return false;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return true;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return true;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return false;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return true;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return true;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return true;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return true;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return true;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return true;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return true;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return false;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return true;
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    return false;
                default:
                    return false;
            }
        } else {
            return false;
        }
    }

    public static boolean emailIsValid(String email) {
        // Null and empty input return false without running the pattern.
        if (email != null && !email.equals(""))
            return Patterns.EMAIL_ADDRESS.matcher(email).matches();
        else
            return false;
    }

    public static String formDateMask() {
        // In SimpleDateFormat, LLL is the stand-alone abbreviated month name.
        return "dd LLL yyyy";
    }

    public static String formDateMaskShort() {
        return "dd LLL";
    }

    /**
     * The activity must have a focused view, because its window token is read without a null
     * check.
     */
    public static void hideKeyboard(Activity activity) {
        if (imm == null) {
            createIMM(activity);
        }
        View view = activity.getCurrentFocus();
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * As with hideKeyboard, the current focus is passed straight to the input method manager, so a
     * focused view is expected.
     */
    public static void showKeyboard(Activity activity) {
        if (imm == null) {
            createIMM(activity);
        }
        View view = activity.getCurrentFocus();
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    private static void createIMM(Activity activity) {
        imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * True when the screen_type integer resource is 0; it is only meaningful after defineDevice
     * has been called.
     */
    public static boolean isPhone;

    public static void defineDevice(Activity activity) {
        isPhone = activity.getResources().getInteger(R.integer.screen_type) == 0;
    }

    /**
     * Appends each task's non-empty HTML followed by another break. Each task block already ends
     * in a break, so tasks are separated by a blank line. An empty list returns "".
     */
    public static String getCurrentMailTextForTasks(Activity context, ArrayList<CMTask> tasks, boolean isShowPerson, boolean isShowProject, boolean isShowBoss) {
        String result = "";
        for(int i = 0; i < tasks.size(); i++) {
            CMTask task = tasks.get(i);
            String res = getHTMLStringForTask(context, task, isShowPerson, isShowProject, isShowBoss);
            if(res!=null && res.length()>0) {
                result+= res+"<br/>";
            }
        }
        return result;

    }

    /**
     * Builds one task's HTML block. Throughout, -1 in a date field means the date is absent. A
     * done task is greyed on every line. An open task's deadline line is red when past, blue when
     * due before the end of tomorrow, and black otherwise. For example, an open task whose
     * deadline passed an hour ago gets a red due-date line.
     */
    public static String getHTMLStringForTask(Activity context, CMTask task, boolean isShowPerson, boolean isShowProject, boolean isShowBoss) {

        String result = "";
        if (task == null) {
            return null;
        } else {
            if (task.getDoneDate() != -1) {
                result += "<font color='#AAAAAA'>";
            } else {
                result += "<font color='#030303'>";
            }
            result += "\u2022 ";
            result += task.getText();
            result += "</font><br/>";

            // The deadline line is written only when a deadline exists, and its colour depends
            // first on whether the task is done.
            if (task.getDeadlineDate() != -1) {
                if (task.getDoneDate() == -1) {
                    GregorianCalendar now = new GregorianCalendar();
                    long nowLong = now.getTimeInMillis();
                    // The overdue check runs before the near-deadline check, so a past deadline is
                    // red even though it is also before tomorrow's end.
                    if (task.getDeadlineDate() - nowLong < 0) {
                        result += "<FONT color='#E23A3F'>";
                    } else if (isDateBetweenNowAndTomorrowEnd(task.getDeadlineDate())) {
                        result += "<FONT color='#27AAFF'>";
                    } else {
                        result += "<FONT color='#000000'>";
                    }
                } else {
                    result += "<FONT color='#AAAAAA'>";
                }
                result += context.getString(R.string.due_date) + ": " + formTaskDateText(task.getDeadlineDate(), true, context);
                result += "</FONT><br/>";
            }

            // The person line is written only when the guid resolves in the person map. This makes
            // getText below rely on a non-null entry. The project line below follows
            // the same rule.
            if (isShowPerson && task.getPersonGuid() != null && !"-1".equals(task.getPersonGuid()) && CMData.getInstance(context).getPersonMap().get(task.getPersonGuid()) != null) {
                result += "<FONT";
                // Open tasks use the default text colour; done tasks get the same grey as the rest
                // of their block.
                if (task.getDoneDate() == -1)
                    result += ">";
                else
                    result += " color='#AAAAAA'>";
                result += context.getString(R.string.responsible) + ": " + CMData.getInstance(context).getPersonMap().get(task.getPersonGuid()).getText();
                result += "</font><br/>";
            }
            // Written only when projects are requested, the guid is neither null nor "-1", and the
            // guid is found in the project map.
            if (isShowProject && task.getProjectGuid() != null && !"-1".equals(task.getProjectGuid()) && CMData.getInstance(context).getProjectMap().get(task.getProjectGuid()) != null) {
                result += "<FONT";
                if (task.getDoneDate() == -1)
                    result += ">";
                else
                    result += " color='#AAAAAA'>";
                result += context.getString(R.string.project) + ": " + CMData.getInstance(context).getProjectMap().get(task.getProjectGuid()).getText();
                result += "</font><br/>";
            }

        }
        return result;
    }

    /**
     * The window starts at the current instant and ends at 23:59:59 tomorrow; milliseconds are
     * left as they are now. At Monday 10:00 it accepts anything up to Tuesday 23:59:59, and
     * anything earlier than now is rejected.
     */
    public static boolean isDateBetweenNowAndTomorrowEnd(long dateLong) {
        GregorianCalendar now = new GregorianCalendar();
        long nowLong = now.getTimeInMillis();
        GregorianCalendar dayTomorrowEnd = new GregorianCalendar();
        dayTomorrowEnd.set(Calendar.SECOND, 59);
        dayTomorrowEnd.set(Calendar.MINUTE, 59);
        dayTomorrowEnd.set(Calendar.HOUR_OF_DAY, 23);
        dayTomorrowEnd.add(Calendar.DAY_OF_YEAR, 1);
        long dayTomorrowEndLong = dayTomorrowEnd.getTimeInMillis();
        return dateLong >= nowLong && dateLong <= dayTomorrowEndLong;
    }

    /**
     * Builds a relative date label. Yesterday, today and tomorrow are matched against midnight
     * boundaries. Dates between yearStart and yearEnd get the short "dd LLL" form, and all other
     * dates get the full mask plus the year suffix. For example, today at 15:30 with withTime true
     * gives the today string, the at string and "15:30".
     */
    public static String formTaskDateText(long date, boolean withTime, Context context) {
        GregorianCalendar dayYesterdayStart = new GregorianCalendar();
        dayYesterdayStart.set(Calendar.MILLISECOND, 0);
        dayYesterdayStart.set(Calendar.SECOND, 0);
        dayYesterdayStart.set(Calendar.MINUTE, 0);
        dayYesterdayStart.set(Calendar.HOUR_OF_DAY, 0);
        dayYesterdayStart.add(Calendar.DAY_OF_YEAR, -1);
        GregorianCalendar dayTodayStart = new GregorianCalendar();
        dayTodayStart.set(Calendar.MILLISECOND, 0);
        dayTodayStart.set(Calendar.SECOND, 0);
        dayTodayStart.set(Calendar.MINUTE, 0);
        dayTodayStart.set(Calendar.HOUR_OF_DAY, 0);
        GregorianCalendar dayTomorrowStart = new GregorianCalendar();
        dayTomorrowStart.set(Calendar.MILLISECOND, 0);
        dayTomorrowStart.set(Calendar.SECOND, 0);
        dayTomorrowStart.set(Calendar.MINUTE, 0);
        dayTomorrowStart.set(Calendar.HOUR_OF_DAY, 0);
        dayTomorrowStart.add(Calendar.DAY_OF_YEAR, 1);
        GregorianCalendar dayAfterTomorrowStart = new GregorianCalendar();
        // Copied from tomorrow's midnight and moved one day on, so it is midnight two days from
        // now.
        dayAfterTomorrowStart.setTimeInMillis(dayTomorrowStart.getTimeInMillis());
        dayAfterTomorrowStart.add(Calendar.DAY_OF_YEAR, 1);
        GregorianCalendar yearStart = new GregorianCalendar();
        yearStart.set(Calendar.SECOND, 0);
        yearStart.set(Calendar.MINUTE, 0);
        yearStart.set(Calendar.HOUR_OF_DAY, 0);
        yearStart.set(Calendar.DAY_OF_YEAR, 0);
        GregorianCalendar yearEnd = new GregorianCalendar();
        yearEnd.set(Calendar.SECOND, 0);
        yearEnd.set(Calendar.MINUTE, 0);
        yearEnd.set(Calendar.HOUR_OF_DAY, 0);
        yearEnd.set(Calendar.DAY_OF_YEAR, 0);
        yearEnd.add(Calendar.YEAR, 1);
        String ans = "";
        // The named days are tested before the year range, because that range also contains them
        // and would otherwise win.
        if (date >= dayYesterdayStart.getTimeInMillis() && date < dayTodayStart.getTimeInMillis()) {
            ans += context.getString(R.string.yesterday);
        } else if (date >= dayTodayStart.getTimeInMillis() && date < dayTomorrowStart.getTimeInMillis()) {
            ans += context.getString(R.string.today);
        } else if (date >= dayTomorrowStart.getTimeInMillis() && date < dayAfterTomorrowStart.getTimeInMillis()) {
            ans += context.getString(R.string.tomorrow);
        } else if (date >= yearStart.getTimeInMillis() && date < yearEnd.getTimeInMillis()) {
            if (date < System.currentTimeMillis()) {
                SimpleDateFormat formatter = new SimpleDateFormat(formDateMaskShort());
                ans += formatter.format(new Date(date));
            } else {
                SimpleDateFormat formatter = new SimpleDateFormat(formDateMaskShort());
                ans += formatter.format(new Date(date));
            }
        } else {
            SimpleDateFormat formatter = new SimpleDateFormat(formDateMask());
            ans += formatter.format(new Date(date)) + " " + context.getString(R.string.year_short);
        }

        if (withTime) {
            // kk is the 1-24 hour field, so midnight prints as 24:00 rather than 00:00.
            SimpleDateFormat formatter = new SimpleDateFormat("kk:mm");
            ans += " " + context.getString(R.string.at) + " " + formatter.format(new Date(date));
        }
        return ans;
    }

    /**
     * Returns an unshown dialog that neither the back key nor an outside touch can close, and it
     * has no buttons of its own. It goes away only when code dismisses it, for example from one of
     * the two click listeners attached to the inflated text views.
     */
    public static AlertDialog getSubscriptionEndedDialog(final Activity activity, View.OnClickListener priceClickListener, View.OnClickListener localClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        View content = View.inflate(activity, R.layout.subscription_expired_dialog, null);
        content.findViewById(R.id.text_choose_prising_plan).setOnClickListener(priceClickListener);
        content.findViewById(R.id.text_continue_local).setOnClickListener(localClickListener);
        dialog.setView(content);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
