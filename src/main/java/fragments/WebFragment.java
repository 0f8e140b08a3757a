/*
 * Shows a web page whose address comes from the "url" argument, with a progress overlay while
 * pages load and a back control. onCreateView reads the address, and onViewCreated wires the views
 * and starts loading, so the argument must be present before the view is created.
 */
package fragments;

import analytics.Analytics;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import data.Fonts;

import other.Functions;

import ru.belmetro.ctrlmanager.R;
import ru.belmetro.ctrlmanager.TaskListActivityTablet;

public class WebFragment extends Fragment {

	TextView textBack;
	ProgressBar pBar;
	WebView webView;
	String url;
	RelativeLayout layoutProgress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		((Analytics)getActivity().getApplication()).sendTrackEvent("BrowserScreen");
		View rootView = inflater.inflate(R.layout.fragment_web, container,
				false);
		url = getArguments().getString("url");
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Setting any click listener, even null, makes the root view clickable, so taps on it are
		// consumed instead of reaching views underneath.
		view.setOnClickListener(null);
		textBack = (TextView) view.findViewById(R.id.text_back);
		textBack.setTypeface(Fonts.getInstance(
				getActivity().getApplicationContext()).getRegularFont());
		textBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// On phones the whole activity is finished. On tablets the settings holder is
				// switched to LogInFragment and both holders are shown again.
				if (Functions.isPhone) {
					getActivity().finish();
				}

				else {
					getFragmentManager().beginTransaction()
							.replace(R.id.settings_fragment_holder, new LogInFragment(), "LogInFragment")
							.commit();
					((TaskListActivityTablet) getActivity())
							.showFragmentHolder();
					((TaskListActivityTablet) getActivity())
							.showFragmentsRL();
				}

			}
		});


		pBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		pBar.setIndeterminate(true);

		layoutProgress = (RelativeLayout) view.findViewById(R.id.layout_progress);

		webView = (WebView) view.findViewById(R.id.web_view);
		// The overlay appears when a page starts loading and hides when it finishes.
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

		WebSettings webSettings = webView.getSettings();
		// JavaScript is enabled before loadUrl so the first page can run scripts.
		webSettings.setJavaScriptEnabled(true);
		webView.loadUrl(url);

	}

}
