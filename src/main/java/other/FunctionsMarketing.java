/*
 * Actions that send the user out of the app: the app's page in the store, a feedback e-mail, and a
 * dialog for recommending the app by SMS or e-mail. Each builds an implicit Intent and starts it
 * from the given activity. The store page and the SMS path catch ActivityNotFoundException and
 * show a long toast instead.
 */
package other;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.widget.Toast;

import ru.belmetro.ctrlmanager.R;

public class FunctionsMarketing {

    public static void openAppMarketPage(Activity activity) {
        // The market scheme with the app's own package name needs an installed store app that
        // handles it, which is why the start is guarded.
        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            activity.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity.getApplicationContext(),
                    "Невозможно загрузить страницу приложения, попробуйте позже", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The message/rfc822 type narrows the chooser to mail clients. The recipient, subject and
     * chooser title come from string resources, and the start is not wrapped in a catch.
     */
    public static void sendFeedBackEmail(Activity activity) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getString(R.string.email_feedback_email)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.email_feedback_subject));
        activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.email_feedback_choose)));
    }

    /**
     * The negative button sends an SMS and the positive button sends an e-mail. The dialog can
     * also be closed with back or an outside touch, in which case nothing is sent.
     */
    public static void recommendToFriend(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Рекомендовать другу")
                .setCancelable(true)
                .setNegativeButton("Через СМС", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // An sms: URI without a number lets the user pick the recipient in the
                        // messaging app. The text travels in the sms_body extra.
                        Intent smsintent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
                        smsintent.putExtra("sms_body", activity.getString(R.string.sms_recommend_subject));
                        // A device without a messaging app (a tablet without telephony) gets a
                        // toast, as openAppMarketPage does without a store.
                        try {
                            activity.startActivity(smsintent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(activity.getApplicationContext(),
                                    "Невозможно отправить СМС с этого устройства, попробуйте e-mail", Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setPositiveButton("Через e-mail", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("text/html");
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.email_recommend_subject));
                        // A fixed HTML body. Html.fromHtml handles only a limited set of tags, so
                        // the mail gets a styled Spanned built from the parts it supports rather
                        // than the full table layout.
                        String htmlText = "<html>\n" +
                                "            <head></head>\n" +
                                "            <body>\n" +
                                "                <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" style=\"border-collapse:collapse; width:290px\">\n" +
                                "                    <tbody>\n" +
                                "                        <tr>\n" +
                                "                            <td colspan=\"2\">\n" +
                                "                                <div style=\" margin:10 10;\">\n" +
                                "                                    <p style=\"text-align:center; font-size: 16px; font-family:verdana,geneva,sans-serif \">\n" +
                                "                                        Поручайте задачи и контролируйте их исполнение с помощью Control Manager.\n" +
                                "                                    </p>\n" +
                                "                                </div>\n" +
                                "                            </td>\n" +
                                "                        </tr>\n" +
                                "                        <tr>\n" +
                                "                            <td>\n" +
                                "                                <p>&#160;</p>\n" +
                                "                            </td>\n" +
                                "                            <td>\n" +
                                "                                <p style=\"text-align:center; font-size: 18px;font-family:verdana,geneva,sans-serif\">\n" +
                                "                                    <a href=\"http://app-link.example/download\">\n" +
                                "                                        Скачать\n" +
                                "                                    </a>\n" +
                                "                                </p>\n" +
                                "                            </td>\n" +
                                "                        </tr>\n" +
                                "                    </tbody>\n" +
                                "                </table>\n" +
                                "            </body>\n" +
                                "        </html>";
                        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlText));
                        // Unlike the SMS button, this start has no catch for a missing handler.
                        activity.startActivity(Intent.createChooser(emailIntent, "Выберите email клиент :"));
                    }
                });
        AlertDialog dialog = builder.create();
        // Set on the created dialog before show, so the first display already closes on an outside
        // touch.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
}
