/*
 * Shows the files of a task full screen in a pager, with a horizontal thumbnail strip below. The
 * list is a static field of IncTaskActivity or TaskActivity on a phone, and of IncTaskFragment or
 * TaskFragment otherwise, picked by the is_inc extra. onCreateView reads the num and is_inc
 * extras, then calls initViews before initValues, which needs the pager that initViews finds.
 * Changing page writes the file's creation date as the caption, stops media on the page left and
 * resets zoom on image pages; Done stops media on the current page and closes the activity.
 */
package ru.belmetro.ctrlmanager;

import adapters.RecyclerViewFileAdapter;
import adapters.ViewPagerFilesAdapter;

import analytics.Analytics;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cylaro.CMFile;

import data.Fonts;

import fragments.IncTaskFragment;
import fragments.TaskFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import other.Functions;
import other.RecyclerItemClickListener;
import other.RecyclerViewItemDecoration;

import views.ExtendedViewPager;
import views.TouchImageView;

public class FilesViewerActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files_viewer);


        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new FilesViewerFragment())
                    .commit();
        }
    }


    public static class FilesViewerFragment extends Fragment {

        /**
         * Static fields are shared by all instances, so they hold the views and adapter of the
         * fragment created last.
         */
        static ExtendedViewPager filesPager;
        static ViewPagerFilesAdapter adapter;
        static RelativeLayout layoutTopButtons;
        static TextView textFilename;

        TextView textDone;
        RecyclerView gridFiles;

        RecyclerViewFileAdapter filesAdapter;

        boolean isInc;


        ArrayList<CMFile> currentFileList;
        ArrayList<CMFile> filesToDisplay;

        /**
         * Start page from the num extra, 0 when absent.
         */
        int currentSelected;

        /**
         * Page shown before the current change; onPageSelected reads it to stop that page's media
         * and check its type, then moves it to the new page.
         */
        static int lastPage;


        private void initValues() {


            // isPhone picks the activity classes or the fragment classes as the source, and isInc
            // picks which of the pair.
            if (Functions.isPhone){
                filesToDisplay = isInc ? IncTaskActivity.filesToDisplay : TaskActivity.currentFileList;

            } else {
                filesToDisplay = isInc ? IncTaskFragment.filesToDisplay : TaskFragment.currentFileList;
            }

            adapter = new ViewPagerFilesAdapter(getActivity().getApplicationContext(), filesToDisplay);
            filesPager.setAdapter(adapter);
            // Starting lastPage at the first page shown means the first swipe stops media on that
            // page.
            lastPage = currentSelected;
            // The listener is attached only after the start page is set, so no onPageSelected runs
            // for the start page and its caption is not set here.
            filesPager.setCurrentItem(currentSelected);
            filesPager.setOnPageChangeListener(pagesChangeListener);

        }

        private void initViews(View view) {
            textDone = (TextView) view.findViewById(R.id.text_done);
            textDone.setTypeface(Fonts.getInstance(getActivity()).getRegularFont());
            textDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // lastPage equals the current page after every change, so this stops media on
                    // the page being viewed.
                    adapter.stopMedia(lastPage);
                    getActivity().finish();
                }
            });

            textFilename = (TextView) view.findViewById(R.id.text_filename);
            filesPager = (ExtendedViewPager) view.findViewById(R.id.viewpager_files);
            layoutTopButtons = (RelativeLayout) view.findViewById(R.id.top_bar);
            // Raised above the pager so the top bar draws over the full-screen content.
            layoutTopButtons.bringToFront();

            gridFiles = (RecyclerView) view.findViewById(R.id.grid_files);
            gridFiles.addItemDecoration(new RecyclerViewItemDecoration(10));

            // The thumbnail strip shows the same list as the pager.
            if (Functions.isPhone) {
                currentFileList = isInc ? IncTaskActivity.filesToDisplay : TaskActivity.currentFileList;
            } else {
                currentFileList = isInc ? IncTaskFragment.filesToDisplay : TaskFragment.currentFileList;
            }

            gridFiles.setAdapter(filesAdapter = new RecyclerViewFileAdapter(currentFileList, getActivity()));
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
            mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            gridFiles.setLayoutManager(mLayoutManager);
            gridFiles.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), gridFiles, filesClickListener));
        }




        ViewPager.OnPageChangeListener pagesChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // getDateOfCreate is read as milliseconds since the epoch and formatted in the
                // device locale's default date and time style.
                Date date = new Date(filesToDisplay.get(position).getDateOfCreate());
                DateFormat sdf = SimpleDateFormat.getDateTimeInstance();

                textFilename.setText(sdf.format(date));

                adapter.notifyDataSetChanged();
                // Media is stopped on the page left, found through lastPage, before lastPage moves
                // on.
                adapter.stopMedia(lastPage);

                // type 0 is an image page. The pager's children are the few pages it keeps, in no
                // order of position, so every kept image is reset: only the page left can be zoomed.
                if (filesToDisplay.get(lastPage).getType() == CMFile.TYPE_IMAGE) {
                    try {
                        for (int c = 0; c < filesPager.getChildCount(); c++) {
                            if (filesPager.getChildAt(c) instanceof TouchImageView) {
                                ((TouchImageView) filesPager.getChildAt(c)).normalizedScale = 1;
                                ((TouchImageView) filesPager.getChildAt(c)).fitImageToView();
                            }
                        }
                        // Leaving an image page therefore blanks the date just written above;
                        // leaving any other page keeps it.
                        textFilename.setText("");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Updated last so every check above still sees the page being left; going from
                // page 2 to 3, for example, stops page 2 and then sets lastPage to 3.
                lastPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };


        View.OnClickListener previewsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Expects the clicked view's tag to be an Integer page index; any other tag fails
                // the cast.
                filesPager.setCurrentItem((Integer) view.getTag());
            }
        };

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            ((Analytics) getActivity().getApplication()).sendTrackEvent("FileViewerScreen");


            View rootView = inflater.inflate(R.layout.fragment_files_viewer, container, false);
            currentSelected = getActivity().getIntent().getIntExtra("num", 0);
            isInc = getActivity().getIntent().getBooleanExtra("is_inc", false);

            initViews(rootView);
            initValues();
            return rootView;
        }


        RecyclerItemClickListener.OnItemClickListener filesClickListener = new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Tapping thumbnail n jumps the pager to page n; the fourth thumbnail, for
                // example, shows page 3.
                filesPager.setCurrentItem(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        };
    }

}
