/*
 * Supplies the rows of a chat message list. Each row is inflated from an outgoing or an incoming
 * layout, chosen by isOut, and then filled with the message text and a status line; incoming rows
 * also get the sender name. formText turns the numeric status into that status line: status 2
 * gives a time or a date, -1 and 1 give string resources, and any other status gives an empty
 * line. The adapter keeps a reference to the caller's list and reads it on every call.
 */
package adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cylaro.CMMessage;

import data.Fonts;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.belmetro.ctrlmanager.R;

public class CMMessagesAdapter extends BaseAdapter {

    /**
     * This is the caller's list, held by reference and not copied, so after changing it the caller
     * has to notify the adapter.
     */
    ArrayList<CMMessage> messages;
    Context context;

    public CMMessagesAdapter(ArrayList<CMMessage> messages, Context context) {
        this.messages = messages;
        this.context = context;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the list index, so the ids of later rows shift whenever a message is
        // inserted or removed in front of them.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused, so every call inflates a new row from the layout that matches
        // the message's direction.
        LayoutInflater inflater = LayoutInflater.from(context);

        CMMessage message = messages.get(position);
        View v;

        if (message.isOut())
            v = inflater.inflate(R.layout.message_out, parent, false);
        else
            v = inflater.inflate(R.layout.message_in, parent, false);

        final TextView bubble = (TextView)v.findViewById(R.id.text_message);
        bubble.setText(message.getText());
        bubble.setTypeface(Fonts.getInstance(context).getRegularFont());

        TextView date = (TextView)v.findViewById(R.id.text_date);
        date.setTypeface(Fonts.getInstance(context).getRegularFont());
        date.setText(formText(message));

        // status -1: not sent
        if (message.getStatus() == -1)
            date.setTextColor(context.getResources().getColor(R.color.red_text));
        else
            date.setTextColor(context.getResources().getColor(R.color.dark_text));

        if (message.isOut()) {
            v.findViewById(R.id.message_not_sent).setVisibility(View.GONE);

            // The cast requires the bubble's parent to be a RelativeLayout; any other parent
            // throws a ClassCastException here.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)bubble.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            bubble.setLayoutParams(lp);

            // Only outgoing rows are tagged with the message GUID; incoming rows keep a null tag.
            v.setTag(message.getGuid());
        } else {
            TextView author = (TextView)v.findViewById(R.id.text_name);
            author.setTypeface(Fonts.getInstance(context).getRegularFont());
            author.setText(message.getSenderName());
        }

        return v;
    }

    /**
     * Maps getStatus to the label under the bubble. A status outside 2, -1 and 1 falls through the
     * switch and returns "".
     */
    private String formText(CMMessage message) {
        String text = "";

        switch (message.getStatus()) {
            // sent: time for today's messages, full date otherwise
            case 2:
                // The calendar starts at the current moment, and then its hour, minute and second
                // are zeroed. This gives midnight today, but the current milliseconds are kept.
                GregorianCalendar calendar = new GregorianCalendar();

                calendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
                calendar.set(GregorianCalendar.MINUTE, 0);
                calendar.set(GregorianCalendar.SECOND, 0);
                Log.i("MY", "" + calendar);

                long startOfDay = calendar.getTimeInMillis();

                // The comparison is strict. A message created at 09:05 today shows "09:05", while
                // one from 23:59 yesterday gets the locale's full date-time format.
                if (message.getDateOfCreate() > startOfDay) {
                    text = new SimpleDateFormat("HH:mm").format(new Date(message.getDateOfCreate()));
                } else {
                    DateFormat sdf = SimpleDateFormat.getDateTimeInstance();
                    text = sdf.format(message.getDateOfCreate());
                }

                break;
            case -1:
                text = context.getString(R.string.not_sent);
                break;
            case 1:
                text = context.getString(R.string.sending);
                break;
        }

        return text;
    }
}
