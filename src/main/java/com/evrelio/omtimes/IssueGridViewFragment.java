package com.evrelio.omtimes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.evrelio.omtimes.content.AppDetails;
import com.evrelio.omtimes.content.Issue;
import com.evrelio.omtimes.content.Publication;
import com.evrelio.omtimes.helper.IssueAdapter;
import com.evrelio.omtimes.helper.MyGridView;

import java.lang.ref.WeakReference;

/**
 * A fragment representing a grid of Issues. This fragment also supports
 * giving items an 'activated' state upon selection.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class IssueGridViewFragment extends Fragment {
	/**
	 * The fragment argument representing the item ID that this fragment
	 * represents.
	 */
	public static final String ARG_ITEM_ID = "item_id";

	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * activated item position.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";
	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(Issue item);
	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(Issue item) {
		}
	};

	GradientDrawable div;
	private MyGridView mGridview;
	/**
	 * Starts as the dummy, so clicks before attach or after detach do nothing.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;
	/**
	 * The current activated item position.
	 */
	private int mActivatedPosition = AdapterView.INVALID_POSITION;
	private Publication mItem;
	int[] colors = {55, 55, 55};
	public IssueGridViewFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_issue_grid, container,false);
		Log.d("Called",  "on Create View");
		return view;
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.d("Called",  "created Grid");
		mGridview = (MyGridView) view.findViewById(R.id.grid_view);
		// getArguments() must be non-null; the fragment has to be created with an arguments
		// Bundle.
		if (getArguments().containsKey(ARG_ITEM_ID)) {
			// Look up the publication named by the fragment arguments,
			// falling back to the current publication.
			
			mItem = AppDetails.publicationMap.get((getArguments().getString(
					ARG_ITEM_ID)));
			// An id found in the map becomes the current publication. An unknown id falls back to
			// the existing current publication, which may be null.
			if (mItem == null) {
				mItem = AppDetails.currentPublication;
			} else {
				AppDetails.currentPublication = mItem;
			}
			if (mItem != null && mItem.getIssueList() != null) {
				// The adapter is held in shared static state and replaced each time this view is
				// created.
				AppDetails.issueAdapter = new IssueAdapter(getActivity(), mItem
						.getIssueList());
				
				mGridview.setAdapter(AppDetails.issueAdapter);
			}
			
		}
		Configuration configInfo = getResources().getConfiguration();
		
		// Columns for landscape/portrait are: tablet 4/3, Kindle 3/2, other devices 2/1. Tablet is
		// checked first, so a device flagged as both gets tablet columns.
		if (AppDetails.isTablet) {	
			if (configInfo.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mGridview.setNumColumns(4);
			} else {
				mGridview.setNumColumns(3);
			}
		} else if (AppDetails.isKindle) {
			if (configInfo.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mGridview.setNumColumns(3);
				
			} else {
				mGridview.setNumColumns(2);
	
			}

		} else {
			if (configInfo.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mGridview.setNumColumns(2);
			} else {
				mGridview.setNumColumns(1);
			}
		}
		mGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				onGridItemClick((MyGridView) parent, view, position, id);
			}
		});
		// A weak reference lets the grid be collected after this view is gone, even though the
		// static adapter outlives it.
		if (mGridview != null && AppDetails.issueAdapter != null) {
			AppDetails.issueAdapter.gridView = new WeakReference<>(
					mGridview);

		}
	}

	public void onGridItemClick(MyGridView g, View v, int position, long id) {
		Activity activity = getActivity();
		if (activity != null) {
			// position indexes mItem's issue list directly, which matches the adapter because both
			// come from the same list.
			mCallbacks.onItemSelected(mItem.getIssueList().get(position));
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			// Failing here, at attach time, avoids a ClassCastException at the first click.
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mActivatedPosition != AdapterView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	/**
	 * Turns on activate-on-click mode. When this mode is on, list items will be
	 * given the 'activated' state when touched.
	 */
	@SuppressLint("NewApi")
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// When setting CHOICE_MODE_SINGLE, the view will automatically
		// give items the 'activated' state when touched.
		((AbsListView) getView()).setChoiceMode(activateOnItemClick ? AbsListView.CHOICE_MODE_SINGLE
				: AbsListView.CHOICE_MODE_NONE);
	}

	/**
	 * INVALID_POSITION unchecks the previously activated item instead of checking one.
	 */
	@SuppressLint("NewApi")
	public void setActivatedPosition(int position) {
		if (position == AdapterView.INVALID_POSITION) {
			((AbsListView) getView()).setItemChecked(mActivatedPosition, false);
		} else {
			((AbsListView) getView()).setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}
}
