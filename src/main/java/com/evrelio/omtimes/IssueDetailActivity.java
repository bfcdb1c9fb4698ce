package com.evrelio.omtimes;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.evrelio.omtimes.content.AppDetails;

/**
 * An activity representing a single Issue detail screen.
 * <p>
 * This activity is mostly just a 'shell' activity containing nothing more than
 * a {@link IssueDetailFragment}.
 */
public class IssueDetailActivity extends FragmentActivity {
	/** The fragment representing the detail view */
	private IssueDetailFragment fragment = null;

	/**
	 * Whether a new detail fragment is created depends on savedInstanceState: a fresh start builds
	 * one, and a recreation picks up the one the fragment manager re-adds.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_issue_detail);

		// Use the item id as the title, with underscores shown as spaces.
		try {
			// If the "item_id" extra is missing, replace throws NullPointerException and the catch
			// sets the raw, possibly null, extra as title. Otherwise "spring_issue" becomes "
			// spring issue", with a leading space.
			String curName = getIntent().getStringExtra("item_id").replace("_",
					" ");
			setTitle(" " + curName);
		} catch (Exception e) {
			String curName = getIntent().getStringExtra("item_id");
			setTitle(curName);
		}
		// Show the Up button in the action bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			new ActionBarHelper().setBackButton();

		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.
		if (savedInstanceState == null) {
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			Bundle arguments = new Bundle();
			arguments.putString(IssueDetailFragment.ARG_ITEM_ID, getIntent()
					.getStringExtra(IssueDetailFragment.ARG_ITEM_ID));
			if (fragment == null)
				fragment = new IssueDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.issue_detail_container, fragment).commit();
		} else {
			// After recreation the manager has re-added the fragment, so the field is re-bound to
			// it; clearWebView below relies on this.
			fragment = (IssueDetailFragment) getSupportFragmentManager()
					.findFragmentById(R.id.issue_detail_container);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// While AppDetails.firstLoad is true, every menu item, including Up, is consumed and does
		// nothing.
		if (!AppDetails.firstLoad) {
			switch (item.getItemId()) {
			case android.R.id.home:
				// This ID represents the Home or Up button. In the case of this
				// activity, the Up button is shown. Use NavUtils to allow users
				// to navigate up one level in the application structure.
				fragment.clearWebView();
				// The page is replaced with a blank one first, so its scripts and media stop
				// before the activity leaves.
				NavUtils.navigateUpTo(this, new Intent(this,
						IssueListActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		} else
			return true;
	}

	/**
	 * getActionBar exists only from Honeycomb, so it is kept in this helper and called only behind
	 * the SDK check in onCreate.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	class ActionBarHelper {
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		void setBackButton() {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void onBackPressed() {
		// While AppDetails.firstLoad is true, Back is ignored and the activity stays.
		if (!AppDetails.firstLoad) {
			fragment.clearWebView();
			super.onBackPressed();
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

}
