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
import android.widget.GridView;
import android.widget.ListView;

import com.evrelio.omtimes.content.AppDetails;
import com.evrelio.omtimes.content.Publication;
import com.evrelio.omtimes.helper.PublicationAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A grid fragment representing a list of Publications. This fragment also supports
 * tablet devices by allowing items to be given an 'activated' state upon
 * selection.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 **/
public class PublicationGridViewFragment extends Fragment{

    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position. Only used on tablets.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * The current activated item position. Only used on tablets.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
 
    /**
     * Static, and every instance writes it, so it refers to the grid of the most recently created
     * view.
     */
    public static GridView mGridview;
   
    GradientDrawable div;
    int[] colors = {55,55,55};
    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        public void onItemSelected(Publication publication);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(Publication publication) {
        }
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PublicationGridViewFragment() {
    }
    public ArrayList<Publication> values;  
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    		Log.d("Called", "OnCreateView is Called");
    		View view = inflater.inflate(R.layout.publication_grid,container, false);
    		return view;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	mGridview = (GridView) view.findViewById(R.id.grid_pub_view);
    	if(AppDetails.publicationList != null){
    		// A new adapter is built on every view creation and published through AppDetails, so
    		// other screens redraw the grid currently shown. With no publication list the grid is
    		// left without an adapter.
    		AppDetails.publicationAdapter = new PublicationAdapter(getActivity(), AppDetails.publicationList);
    		mGridview.setAdapter(AppDetails.publicationAdapter);
    	}
    	Configuration config = getResources().getConfiguration();
    	
    	// Both orientations use a single column on tablets and phones alike; only tablets also
    	// force a redraw.
    	if(AppDetails.isTablet)
    		{
    			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) mGridview.setNumColumns(1);
	    		else mGridview.setNumColumns(1);
	    		AppDetails.publicationAdapter.notifyDataSetChanged();
	    		mGridview.invalidateViews();
    		}
    		else{
    			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) mGridview.setNumColumns(1);
        		else {mGridview.setNumColumns(1);
        			}
    		}

        mGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      

			@Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		if (view.toString().contains("button"))
        			Log.d("Button press", view.toString());
        		else Log.d("pressed some view", view.toString());
        		// Exceptions from the click, such as a position beyond publicationList, are logged
        		// and swallowed.
        		try{
        			 onGridItemClick((GridView)parent, view, position, id);
        		}catch (Exception e) {
        			Log.d("Grid click", e.toString());
				}
            }
        });
    	// The adapter lives in AppDetails beyond this fragment's view, so it holds the grid only
    	// weakly and does not keep a destroyed view alive.
    	AppDetails.publicationAdapter.mGridview = new WeakReference<>(mGridview);
        
	}
    
    /**
     * The position indexes AppDetails.publicationList directly, so the adapter must show that same
     * list in the same order. The callback fires only while an activity is attached.
     */
    public void onGridItemClick(GridView g, View v, int position, long id) {
    	Activity a = getActivity();
    	if (a != null){
            mCallbacks.onItemSelected(AppDetails.publicationList.get(position));
    	}
    }
    
    
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time, rather than at the first click, when the host activity lacks the
        // callbacks.
        if (!(activity instanceof Callbacks)) {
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
        Log.d("Saved", "Saved item");
        if (mActivatedPosition != ListView.INVALID_POSITION) {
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
    	 ((AbsListView) getView()).setChoiceMode(
                activateOnItemClick ? GridView.CHOICE_MODE_SINGLE
                        : GridView.CHOICE_MODE_NONE);
    }

    @SuppressLint("NewApi")
	public void setActivatedPosition(int position) {
        // Clearing unchecks the previously stored position, not the one passed in.
        if (position == ListView.INVALID_POSITION) {
            ((AbsListView) getView()).setItemChecked(mActivatedPosition, false);
        } else {
            ((AbsListView) getView()).setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }
    
}
