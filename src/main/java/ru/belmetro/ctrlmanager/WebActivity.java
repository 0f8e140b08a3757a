/*
 * Shows the web page named by the launching intent's "url" extra in a WebView hosted by a
 * fragment. The activity adds the fragment on first creation, and the fragment reads the URL in
 * onCreateView, then wires views and starts loading in onViewCreated. A progress overlay is shown
 * while a page loads, and the back text closes the activity.
 */
package ru.belmetro.ctrlmanager;

import analytics.Analytics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import data.Fonts;

public class WebActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // here would stack a second copy in the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container, new WebViewFragment()).commit();
        }
    }

    public static class WebViewFragment extends Fragment {
        WebView webView;
        String url;
        TextView textBack;
        RelativeLayout layoutProgress;
        ProgressBar pBar;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        	
            ((Analytics) getActivity().getApplication()).sendTrackEvent("BrowserScreen");
            
            View rootView = inflater.inflate(R.layout.fragment_web, container, false);
            // The URL is stored here and loaded in onViewCreated, which the framework calls after
            // onCreateView returns. It is null when the intent has no "url" extra.
            url = getActivity().getIntent().getStringExtra("url");
            return rootView;

        }

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            textBack = (TextView) view.findViewById(R.id.text_back);
            textBack.setTypeface(Fonts.getInstance(getActivity().getApplicationContext()).getRegularFont());
            textBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });

            pBar = (ProgressBar) view.findViewById(R.id.progress_bar);
            pBar.setIndeterminate(true);
            layoutProgress = (RelativeLayout) view.findViewById(R.id.layout_progress);

            // init WebView
            webView = (WebView) view.findViewById(R.id.web_view);
            // The overlay becomes visible each time a navigation starts and is hidden when a page
            // finishes, so redirects and link clicks also show it.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    layoutProgress.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    layoutProgress.setVisibility(View.GONE);
                }
            });
            webView.getSettings().setJavaScriptEnabled(true);
            // The client is set before this call so that the first load already drives the
            // progress overlay.
            webView.loadUrl(url);
        }


    }
}
