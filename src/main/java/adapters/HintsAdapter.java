/*
 * Feeds a ViewPager with pages of hint images: five pages when Functions.isPhone is true and three
 * otherwise. Each page is a new full-size ImageView that instantiateItem adds to the container and
 * returns as the page key. destroyItem removes that same view, and no pager state is saved.
 */
package adapters;

import android.app.Activity;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import other.Functions;

import ru.belmetro.ctrlmanager.R;

public class HintsAdapter extends PagerAdapter {

    Activity activity;

    public HintsAdapter(Activity _activity) {
        super();

        activity = _activity;
    }

    @Override
    public int getCount() {
        // getCount and instantiateItem both read isPhone, so the number of pages and the images
        // chosen agree only while that flag stays the same.
        return Functions.isPhone ? 5 : 3;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key returned by instantiateItem is the page view itself, so identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(activity);
        // FIT_CENTER scales the whole hint image into the page while keeping its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (Functions.isPhone) {
            switch (position) {
                case 0:
                    imageView.setImageResource(R.drawable.hint_mobile_1);
                    break;
                case 1:
                    imageView.setImageResource(R.drawable.hint_mobile_2);
                    break;
                case 2:
                    imageView.setImageResource(R.drawable.hint_mobile_3);
                    break;
                case 3:
                    imageView.setImageResource(R.drawable.hint_mobile_4);
                    break;
                case 4:
                    imageView.setImageResource(R.drawable.hint_mobile_5);
                    break;
            }
        } else {
            switch (position) {
                case 0:
                    imageView.setImageResource(R.drawable.hint1);
                    break;
                case 1:
                    imageView.setImageResource(R.drawable.hint2);
                    break;
                case 2:
                    imageView.setImageResource(R.drawable.hint3);
                    break;
            }
        }

        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the ImageView returned by instantiateItem, so the cast holds.
        container.removeView((ImageView) object);
    }

    @Override
    public Parcelable saveState() {
        // Returning null means nothing is stored, and pages are rebuilt from getCount and isPhone
        // after a restore.
        return null;
    }
}
