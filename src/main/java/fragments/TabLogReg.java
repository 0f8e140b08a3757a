/*
 * Shows a start screen with a four-page promo image pager that moves forward every three seconds,
 * a caption that follows the selected page, and buttons to register, log in or continue.
 * onViewCreated wires the buttons and the pager, then setPicturesRotation posts a runnable that
 * reschedules itself on a static Handler. The runnable and onPageSelected share currentPage, so
 * the timer moves on from whatever page a swipe landed on. On phones the buttons start activities
 * or notify the host activity; on other devices they put fragments into a holder in
 * TaskListActivityTablet. Every handled button, and onDestroyView, stops the rotation.
 */
package fragments;

import analytics.Analytics;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import data.Fonts;

import other.Functions;

import ru.belmetro.ctrlmanager.LogInActivity;
import ru.belmetro.ctrlmanager.R;
import ru.belmetro.ctrlmanager.RegisterActivity;
import ru.belmetro.ctrlmanager.TaskListActivityTablet;

import views.ExtendedViewPager;

public class TabLogReg extends Fragment {

    /**
     * Assigned only when continue is tapped on a phone, by casting the host activity, which must
     * implement OnContinuePressed or the cast throws ClassCastException.
     */
    OnContinuePressed mOnContinuePressed;

    ExtendedViewPager viewPager;
    ImageView imageDots;
    TextView textContinue, textLogIn, textRegister, textPromo;
    /**
     * Index of the page last shown by the timer or chosen by the user; it holds -1 until the first
     * rotation step runs.
     */
    int currentPage;
    /**
     * Static, so all instances share these two fields; each setPicturesRotation call replaces
     * both, and cancelling reaches only the latest pair.
     */
    public static Handler localHandler;
    public static Runnable runnable;

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ((Analytics) getActivity().getApplication()).sendTrackEvent("StartRegistrationScreen");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_log_reg, container, false);
        return rootView;
    }

    public interface OnContinuePressed {
        void onContinuePressed();
    }

    @Override
    public void onViewCreated(View onCreatedView, Bundle savedInstanceState) {
        // Setting a listener, even null, makes the root clickable, so taps on its empty area are
        // consumed there instead of reaching views behind it.
        onCreatedView.setOnClickListener(null);

        //Setting up typeface
        Typeface font = Fonts.getInstance(getActivity()).getRegularFont();

        textContinue = (TextView) onCreatedView.findViewById(R.id.text_continue);
        textContinue.setTypeface(font);
        textContinue.setOnClickListener(buttonsListener);

        textLogIn = (TextView) onCreatedView.findViewById(R.id.text_log_in);
        textLogIn.setTypeface(font);
        textLogIn.setOnClickListener(buttonsListener);

        textRegister = (TextView) onCreatedView.findViewById(R.id.text_register);
        textRegister.setTypeface(font);
        textRegister.setOnClickListener(buttonsListener);

        // The promo caption has no click listener; only onPageSelected and the initial setText
        // change it.
        textPromo = (TextView) onCreatedView.findViewById(R.id.text_promo);
        textPromo.setTypeface(font);

        viewPager = (ExtendedViewPager) onCreatedView.findViewById(R.id.view_pager);
        viewPager.setAdapter(new PagerAdapter() {

            //Number of pages
            @Override
            public int getCount() {
                // The count of 4 must match the cases in instantiateItem and onPageSelected and
                // the wrap bound of 3 in the rotation runnable.
                return 4;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as its key, so an identity check is
                // enough.
                return view == object;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(getActivity().getApplicationContext());
                switch (position) {
                    case 0:
                        image.setImageResource(R.drawable.promo1);
                        break;
                    case 1:
                        image.setImageResource(R.drawable.promo2);
                        break;
                    case 2:
                        image.setImageResource(R.drawable.promo3);
                        break;
                    case 3:
                        image.setImageResource(R.drawable.promo4);
                        break;
                    default:
                }
                // Phones get 30 dp of padding on every side; other devices show the image with no
                // padding.
                int paddingDp = Functions.isPhone ? 30 : 0;
                int paddingInPixels = Functions.fromDpToPixels(getActivity().getApplicationContext(), paddingDp);
                image.setPadding(paddingInPixels, paddingInPixels, paddingInPixels, paddingInPixels);
                // The page must be added to the container before it is returned; destroyItem
                // removes the same view when the pager drops that page.
                container.addView(image);
                return image;
            }
        });

        //Triggers when page has been changed
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            //Current page is "position" parameter here
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // A page the user swiped to is where the next rotation step continues from.
                currentPage = position;
                switch (position) {
                    case 0:
                        textPromo.setText(getString(R.string.promo_text_1));
                        break;
                    case 1:
                        textPromo.setText(getString(R.string.promo_text_2));
                        break;
                    case 2:
                        textPromo.setText(getString(R.string.promo_text_3));
                        break;
                    case 3:
                        textPromo.setText(getString(R.string.promo_text_4));
                        break;
                    default:
                }

            }

        });

        // Sets the caption for page 0 directly, so the first page has its text without depending
        // on the page listener.
        textPromo.setText(getString(R.string.promo_text_1));

        //Starts before the first page so the first rotation step shows page 0
        currentPage = -1;
        // With currentPage at -1, the first step computes -1 + 1 = 0, which is not above 3, so the
        // pager starts on page 0.
        setPicturesRotation();
    }

    View.OnClickListener buttonsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i("MY", "onClick");
            Intent intent;
            // Phones leave this screen by starting a new activity; other devices stay in
            // TaskListActivityTablet and change its fragment area.
            if (Functions.isPhone)
                switch (v.getId()) {
                    case R.id.text_register:
                        intent = new Intent(getActivity(), RegisterActivity.class);
                        // Stops the timer before leaving, so it does not keep turning pages behind
                        // the next screen.
                        localHandler.removeCallbacks(runnable);
                        startActivity(intent);
                        break;
                    case R.id.text_log_in:
                        intent = new Intent(getActivity(), LogInActivity.class);
                        localHandler.removeCallbacks(runnable);
                        startActivity(intent);
                        break;
                    case R.id.text_continue:
                        localHandler.removeCallbacks(runnable);
                        mOnContinuePressed = (OnContinuePressed) getActivity();
                        mOnContinuePressed.onContinuePressed();
                        break;
                    default:
                        break;
                }
            else
                switch (v.getId()) {
                    case R.id.text_register:

                        // This only removes pending posts of the current runnable and does not
                        // clear it.
                        removePicturesRotation();

                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        // Replaces whatever is in settings_fragment_holder; the casts that follow
                        // need the host to be TaskListActivityTablet.
                        fragmentTransaction.replace(R.id.settings_fragment_holder, new RegisterFragment(), "RegisterFragment").commit();
                        ((TaskListActivityTablet) getActivity()).showFragmentHolder();
                        ((TaskListActivityTablet) getActivity()).showFragmentsRL();
                        break;
                    case R.id.text_log_in:

                        removePicturesRotation();

                        fragmentManager = getFragmentManager();
                        fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.settings_fragment_holder, new LogInFragment(), "LogInFragment").commit();
                        ((TaskListActivityTablet) getActivity()).showFragmentHolder();
                        ((TaskListActivityTablet) getActivity()).showFragmentsRL();
                        break;
                    case R.id.text_continue:
                        // Continuing on these devices hides the fragment area and records an
                        // analytics event instead of opening another screen.
                        removePicturesRotation();
                        ((TaskListActivityTablet) getActivity()).hideFragmentsRL();
                        ((Analytics) getActivity().getApplication()).sendTrackEvent("continueWORegistrationBtnClk");
                        break;
                    default:
                        break;
                }
        }
    };

    //Cycles through the promo pages every 3 seconds
    public void setPicturesRotation() {
        // Cancels any earlier loop before the handler is replaced, because removeCallbacks reaches
        // only posts made on that same handler; without this, two loops would advance the pager
        // together.
        if(runnable != null)
            localHandler.removeCallbacks(runnable);
        localHandler = new Handler();
        runnable = new Runnable(){
            @Override
            public void run() {
                // The index wraps after the last page, for example 3 + 1 = 4, which is above 3, so
                // it returns to 0, while 1 becomes 2.
                currentPage = currentPage + 1 > 3 ? 0 : currentPage + 1;
                viewPager.setCurrentItem(currentPage, true);
                // The runnable reposts itself, so the loop runs until removeCallbacks cancels the
                // pending post.
                localHandler.postDelayed(this, 3000);
            }
        };

        // post rather than postDelayed makes the first step run straight away instead of after
        // three seconds.
        localHandler.post(runnable);
    }

    public void removePicturesRotation() {
        localHandler.removeCallbacks(runnable);
    }

    /**
     * The loop ends with the views it turns; onViewCreated starts it again when they come back.
     */
    @Override
    public void onDestroyView() {
        // The loop is stopped before the view goes away, so no queued step calls setCurrentItem on
        // a pager that has been torn down.
        removePicturesRotation();
        super.onDestroyView();
    }
}
