/*
 * Shows one issue in a WebView. onCreate looks up the issue named by the argument key in the
 * current publication's issue map and stores it both in mItem and in the shared
 * AppDetails.currentIssue. onCreateView then loads one of two pages. While AppDetails.firstLoad is
 * set it loads a startup page picked by device type; otherwise it fills the index template with
 * the issue's values. The hosting activity calls clearWebView before it navigates away.
 */
package com.evrelio.omtimes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.evrelio.omtimes.content.AppDetails;
import com.evrelio.omtimes.content.Issue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A fragment representing a single Issue detail screen.
 */
public class IssueDetailFragment extends Fragment {
	/** The fragment argument representing the item ID that this fragment represents. */
	public static final String ARG_ITEM_ID = "item_id";

	private Activity activity;
	/** The issue this fragment is presenting */
	private Issue mItem;

	/** The webview this fragment is using to view the application */
	private WebView mWebView;
	/**
	 * Logs page console output. It also plays a fullscreen VideoView natively instead of leaving
	 * it inside the custom view frame.
	 */
	private WebChromeClient chromeClient = new WebChromeClient() {

		public void onConsoleMessage(String message, int lineNumber,
				String sourceID) {
			Log.i("Publiction console message:", message);
		}
		
		// Only a FrameLayout whose focused child is a VideoView is changed: the video is detached
		// from the frame and started directly. Any other view goes only to the superclass.
		public void onShowCustomView(View view,
				android.webkit.WebChromeClient.CustomViewCallback callback) {
			super.onShowCustomView(view, callback);
			if (view instanceof FrameLayout) {
				FrameLayout frame = (FrameLayout) view;
				if (frame.getFocusedChild() instanceof VideoView) {
					VideoView video = (VideoView) frame.getFocusedChild();
					frame.removeView(video);
					video.start();
				}
			}
		}
		
		public void onHideCustomView() {
			super.onHideCustomView();
		}

	};

	/** Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes). */
	public IssueDetailFragment() {
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance is not destroyed on configuration changes, so onCreate runs once per
		// instance and mItem keeps its value.
		setRetainInstance(true);

		// Look up the issue named by the fragment arguments
		// in the current publication.
		if (getArguments().containsKey(ARG_ITEM_ID) && getArguments().getString(ARG_ITEM_ID) != null) {
			try {
				if (AppDetails.currentPublication != null) {
					if (AppDetails.currentIssue != null) {
						Log.i("Current Issue: ", "" +AppDetails.currentIssue.toString());
					}
					Log.i("Current Pub Issue Map: " ,AppDetails.currentPublication.getIssueMap().toString());
					// If the key is missing from the map, reading .title throws a
					// NullPointerException. The catch below logs it, so currentIssue is left
					// unchanged and mItem stays null.
					Log.i(" Issue to use: ",AppDetails.currentPublication.getIssueMap().get(getArguments().getString(ARG_ITEM_ID)).title);
					// Writing the shared static makes this issue the selection seen by the rest of
					// the app.
					AppDetails.currentIssue = AppDetails.currentPublication.getIssueMap().get(getArguments().getString(ARG_ITEM_ID));
					mItem = AppDetails.currentIssue;
				}
				else {
					Log.i("Issue Detail", "currnet Publication is null");
				}
			} catch (Exception e) {
				Log.i("Detail Fragment", "Problem showing issue: "
						+ e.toString());
			}
		}
		activity = getActivity();
	}

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_issue_detail,
				container, false);
		// The page is built only on a fresh creation. When saved state exists, the inflated layout
		// is returned without loading anything.
		if (savedInstanceState == null) {
			String html = "";
			if (AppDetails.firstLoad) {
				// Both non-tablet Kindles and tablets get the tablet page; only the remaining
				// devices get the phone page.
				if (AppDetails.isKindle && !AppDetails.isTablet) {
					html = readTextFromResource(R.raw.initial_tablet);
				}else if (AppDetails.isTablet) {
					html = readTextFromResource(R.raw.initial_tablet);
				} else {
					html = readTextFromResource(R.raw.initial_phone);
				}
				mWebView = (WebView) rootView.findViewById(R.id.issue_detail);
				mWebView.loadDataWithBaseURL("file:///android_asset/", html,
						"text/html", "UTF-8", "");
				// An alpha of 1 out of 255 makes the background almost fully transparent.
				mWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));
			} else if (mItem != null) {

				String div = "";
				// With an empty bgImage, div stays empty, so the last placeholder is filled with
				// nothing.
				if (mItem.bgImage.equalsIgnoreCase("")){
					//Do not add a background image.
				}else{
					div = "<div id=\"pgbk\">"
							+ "<img src=\"" + mItem.localUrl
							+ mItem.bgImage
							+ "\" "
							+ "width=\"100%\" "
							+ "height=\"100%\" "
							+ "/>"
							+ "</div>";
				}
				// Fill the "%@" placeholders of the page template in order.
				html = readTextFromResource(R.raw.index);
				// Each replaceFirst fills the leftmost remaining "%@", so this order must match
				// the template. The order is: background colour, preloader colour three times,
				// local URL, remote URL, company id, background div.
				html = html.replaceFirst("%@", mItem.bgColour);
				html = html.replaceFirst("%@", mItem.preloaderColour);
				html = html.replaceFirst("%@", mItem.preloaderColour);
				html = html.replaceFirst("%@", mItem.preloaderColour);
				html = html.replaceFirst("%@",mItem.localUrl);
				html = html.replaceFirst("%@", mItem.remoteUrl);
				// A null or blank company id becomes an empty string, so its placeholder is still
				// used up and the div lands in the right slot.
				if (mItem.companyid == null || mItem.companyid.equalsIgnoreCase("")){
					html = html.replaceFirst("%@", "");
				}else{
					html = html.replaceFirst("%@", mItem.companyid);
				}
				html = html.replaceFirst("%@", div);
				Log.i("Detail View", "Remote URL passed into HTML5: "+mItem.remoteUrl);

				mWebView = (WebView) rootView.findViewById(R.id.issue_detail);
				mWebView.getSettings().setJavaScriptEnabled(true);
				mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

				mWebView.getSettings().setSupportMultipleWindows(true);
				mWebView.getSettings().setLoadWithOverviewMode(true);
				mWebView.getSettings().setUseWideViewPort(true);
				mWebView.getSettings().setDatabaseEnabled(true);
				// The web database is kept under the app's private files directory, in "database".
				mWebView.getSettings().setDatabasePath(
						mWebView.getContext().getFilesDir().getPath()
								+ "/database");
				mWebView.getSettings().setDomStorageEnabled(true);
				mWebView.setWebChromeClient(chromeClient);
				// These setters exist only from Jelly Bean onward. File pages may read files but
				// may not reach other file URLs or any other origin.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					mWebView.getSettings().setAllowFileAccess(true);
					mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
					mWebView.getSettings()
							.setAllowUniversalAccessFromFileURLs(false);
				}
				mWebView.getSettings().setAppCacheEnabled(false);
				mWebView.getSettings()
						.setJavaScriptCanOpenWindowsAutomatically(true);
				mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
				mWebView.loadDataWithBaseURL("file:///android_asset/", html,
						"text/html", "UTF-8", "");
			}
			// Applies to both page kinds. Every "Mobile" in the default user agent becomes
			// "Kindle". mWebView is null when neither branch has assigned it, for example when it
			// is not the first load and mItem is null.
			if (AppDetails.isKindle && mWebView != null) {
				mWebView.getSettings().setUserAgentString(
						mWebView.getSettings().getUserAgentString()
								.replaceAll("Mobile", "Kindle"));
				Log.i("User AGENT",
						"Set user agent for kindle to: "
								+ mWebView.getSettings().getUserAgentString());
			}
		}
		return rootView;
	}

	public void clearWebView() {
		try {
			// Loading a blank page replaces the issue content before leaving. Any exception, such
			// as one from a null mWebView, is only logged.
			mWebView.loadUrl("about:blank");
		} catch (Exception e) {
			Log.d("Exception in Detail View", e.toString());
		}
	}

	/**
	 * Reads the raw resource one byte at a time into memory and decodes it with the platform
	 * default charset. On an IOException it logs the error and returns whatever was read up to
	 * that point.
	 */
	private String readTextFromResource(int resourceID) {
		InputStream raw = getResources().openRawResource(resourceID);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		int i;
		try {
			i = raw.read();
			while (i != -1) {
				stream.write(i);
				i = raw.read();
			}
			raw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return stream.toString();
	}
}
