/*
 * Records microphone audio to an MPEG-4/AAC file on a screen that starts a take as soon as its
 * view is built and stops it after a set number of seconds or on a tap. The record button's click
 * handler is the one toggle between starting and stopping. Cancel, save, back, view teardown and
 * the countdown stop a running take by calling performClick on it, which the activity can do
 * because the button and the recording flag are static. The output path comes from intent extras.
 * Save either returns RESULT_OK or, when creating a task, opens TaskActivity with the passed
 * CMFile.
 */
package ru.belmetro.ctrlmanager;

import analytics.Analytics;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cylaro.CMFile;

import data.Fonts;

import java.io.File;
import java.io.IOException;

import other.Functions;

import views.Ring;

public class GetVoiceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_voice);
        // On recreation the fragment manager restores the fragment itself, so adding one again
        // here would put a second recorder screen in the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new VoiceRecorderFragment())
                    .commit();
        }
    }

    /**
     * A running take is stopped through the button's own path, so the recorder is stopped and
     * released before the activity goes. The result is cancelled even if audio was recorded.
     */
    @Override
    public void onBackPressed() {
        if (VoiceRecorderFragment.recording) {
            VoiceRecorderFragment.imageButton.performClick();
        }
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Kept public static with an empty public constructor so the framework can recreate the
     * fragment after a configuration change.
     */
    public static class VoiceRecorderFragment extends Fragment {

        TextView textCancel;
        TextView textSave;
        TextView textState;
        TextView textHint;
        TextView textTime;
        /**
         * Static, so the activity's onBackPressed can reach it. It holds the button of the
         * fragment whose view was built last.
         */
        public static ImageView imageButton;

        /**
         * Set true before prepare() and reset to false if prepare fails, so after a failed start
         * it reads false again.
         */
        public static boolean recording = false;

        Handler timeHandler;
        MediaRecorder mRecorder;
        File record;
        String fileName;
        Ring ring;

        Activity activity;
        Context context;

        Runnable timeChanger;
        Runnable arcChanger;

        long startTime;

        /**
         * Length of a take in seconds, from the "time" extra (30 if absent). It drives both the
         * countdown text and the ring angle.
         */
        int defaultTime;
        CMFile fileToPass;

        boolean createTask;

        public VoiceRecorderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {

            Analytics application = (Analytics) getActivity().getApplication();
            application.sendTrackEvent("AudioRecorderScreen");

            View rootView = inflater.inflate(R.layout.fragment_get_voice, container, false);

            activity = getActivity();
            context = activity.getApplicationContext();

            createTask = activity.getIntent().getBooleanExtra("create_task", false);
            defaultTime = activity.getIntent().getIntExtra("time", 30);

            // In the task flow the audio goes to files/<guid of the passed CMFile> under the app's
            // files directory. The empty file is created up front. An IOException is only printed,
            // and the path is used anyway.
            if (createTask) {

                fileToPass = (CMFile) getActivity().getIntent().getSerializableExtra("cmfile");

                File dir = new File(getActivity().getFilesDir(), "files/");
                // createNewFile fails if the parent directory is missing, so the directory is made
                // first.
                dir.mkdirs();

                File voiceFile = new File(getActivity().getFilesDir(), "files/" + fileToPass.getGuid());

                try {
                    if (!voiceFile.exists()) {
                        voiceFile.createNewFile();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }



                fileName = voiceFile.getAbsolutePath();

            } else {
                fileName = activity.getIntent().getStringExtra("filename");
            }

            return rootView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {

            TextView title = (TextView) view.findViewById(R.id.text_title);
            title.setTypeface(Fonts.getInstance(context).getRegularFont());

            textCancel = (TextView) view.findViewById(R.id.text_cancel);
            textCancel.setTypeface(Fonts.getInstance(context).getRegularFont());
            textCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (recording) {
                        imageButton.performClick();
                    }

                    activity.setResult(Activity.RESULT_CANCELED);
                    activity.finish();

                }
            });

            textSave = (TextView) view.findViewById(R.id.text_save);
            textSave.setTypeface(Fonts.getInstance(context).getRegularFont());
            // Stopping first makes MediaRecorder finish writing the file before the path or result
            // is handed on.
            textSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (recording) {
                        imageButton.performClick();
                    }

                    if (createTask) {

                        Intent intent = new Intent(getActivity(), TaskActivity.class);
                        // With FORWARD_RESULT, whatever result TaskActivity sets goes to this
                        // activity's caller, because this activity finishes right after starting
                        // it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                        intent.putExtra("from_voice", true);
                        intent.putExtra("new_task", true);
                        intent.putExtra("cmfile", fileToPass);
                        startActivity(intent);

                        activity.finish();

                    } else {
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                    }

                }
            });

            textState = (TextView) view.findViewById(R.id.text_state);
            textState.setTypeface(Fonts.getInstance(context).getRegularFont());

            textHint = (TextView) view.findViewById(R.id.text_hint);
            textHint.setTypeface(Fonts.getInstance(context).getRegularFont());

            textTime = (TextView) view.findViewById(R.id.text_time);
            textTime.setTypeface(Fonts.getInstance(context).getRegularFont());

            // The ring is 110 dp square and centred in the main layout. It is added after the
            // layout has been inflated, so the button is brought to the front below to stay drawn
            // above it.
            ring = new Ring(getActivity(), Functions.fromDpToPixels(getActivity(), 110));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Functions.fromDpToPixels(getActivity(), 110), Functions.fromDpToPixels(getActivity(), 110));
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            ring.setLayoutParams(params);

            RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.layout_main);
            layout.addView(ring);

            imageButton = (ImageView) view.findViewById(R.id.image_record);
            imageButton.bringToFront();
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (recording) {
                        recording = false;
                        textTime.setVisibility(View.GONE);
                        textHint.setText(getString(R.string.new_record));
                        textState.setText(getString(R.string.record_stopped));
                        imageButton.setImageResource(R.drawable.record_active);
                        // Pending ticks are removed before the recorder stops, so no tick runs
                        // against a stopped take. The recorder is nulled after release, so a new
                        // one is built on the next start.
                        timeHandler.removeCallbacks(timeChanger);
                        mRecorder.stop();
                        mRecorder.release();
                        mRecorder = null;
                    } else {
                        recording = true;
                        textTime.setVisibility(View.VISIBLE);
                        textHint.setText(getString(R.string.stop_record));
                        textState.setText(getString(R.string.recording));
                        imageButton.setImageResource(R.drawable.stop_active);
                        // MediaRecorder requires this order: source, output format, encoder,
                        // output file, then prepare and start. Changing it makes the calls fail.
                        mRecorder = new MediaRecorder();
                        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                        mRecorder.setOutputFile(fileName);
                        try {
                            mRecorder.prepare();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // An unprepared recorder cannot start: it is released and the screen
                            // shows the stopped state again.
                            mRecorder.release();
                            mRecorder = null;
                            recording = false;
                            textTime.setVisibility(View.GONE);
                            textHint.setText(getString(R.string.new_record));
                            textState.setText(getString(R.string.record_stopped));
                            imageButton.setImageResource(R.drawable.record_active);
                            return;
                        }

                        mRecorder.start();

                        // startTime is set before the first tick is posted, so elapsed time counts
                        // from the real start.
                        startTime = System.currentTimeMillis();
                        timeHandler.post(timeChanger);
                    }
                }
            });

            // new Handler() binds to the looper of the thread it is made on, which here is the UI
            // thread, so the ticks may update views.
            timeHandler = new Handler();

            // Each tick recomputes the state from the clock rather than counting ticks. With
            // defaultTime 30 and 12500 ms elapsed, the remaining time is 30 - 12 = 18, shown as
            // "00:18", and the angle is 12500*360/30000 = 150. The tick reposts every 40 ms while
            // recording with time left. At 0 it clicks the button to stop the take.
            timeChanger = new Runnable() {

                @Override
                public void run() {
                    long timeNow = System.currentTimeMillis();
                    long timeElapsed = timeNow - startTime;
                    int timeRemaining = defaultTime - (int) (timeElapsed / 1000);
                    textTime.setText(getTextFromSeconds(timeRemaining));
                    // The division is done in int before the value becomes a float, so the angle
                    // moves in whole degrees.
                    float angle = ((int) timeElapsed * 360 / (defaultTime * 1000));
                    ring.setAngle(angle);

                    if (recording && timeRemaining > 0) {
                        timeHandler.postDelayed(this, 40);
                    } else if (recording) {
                        imageButton.performClick();
                    }

                }
            };

            // Recording starts as soon as the screen opens. timeHandler and timeChanger must already
            // be set.
            imageButton.performClick();

        }

        @Override
        public void onDestroyView() {
            // A take still running when the screen goes, as on a rotation, is stopped here, so its
            // recorder frees the microphone and the fragment made next starts a take of its own.
            if (recording) {
                imageButton.performClick();
            }
            super.onDestroyView();
        }

        /**
         * Formats seconds as mm:ss, padding each part below 10 with a zero: 75 gives "01:15" and 9
         * gives "00:09". Minutes of 10 or more are written as they are, so 600 gives "10:00".
         */
        private String getTextFromSeconds(int timeRemaining) {

            String ans;
            if (timeRemaining / 60 < 10) {
                ans = "0" + (timeRemaining / 60) + ":";
            } else {
                ans = (timeRemaining / 60) + ":";
            }
            if (timeRemaining % 60 < 10) {
                ans += "0" + (timeRemaining % 60);
            } else {
                ans += (timeRemaining % 60);
            }

            return ans;

        }

    }

}
