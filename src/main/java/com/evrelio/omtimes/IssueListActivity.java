/*
 * Shows the issues of one publication in a grid fragment and, when the layout has a detail
 * container, opens a chosen issue in a side pane instead of a new screen. A tap on an issue takes
 * one of three paths. In edit mode it asks to delete the issue. Otherwise the issue URL is checked
 * against a remote validity service on the calling thread, and then the issue is either downloaded
 * in the background or opened. State shared with other screens lives in static AppDetails fields:
 * edit mode, the issue adapter, the pending download request, the first-load flag and the current
 * publication.
 */
package com.evrelio.omtimes;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.evrelio.omtimes.content.AppDetails;
import com.evrelio.omtimes.content.Issue;
import com.evrelio.omtimes.helper.IssueDownloadTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * An activity representing a list of Issues. This activity has different
 * presentations for handset and tablet-size devices. On handsets, the activity
 * presents a list of items, which when touched, lead to a
 * {@link IssueDetailActivity} representing item details. On tablets, the
 * activity presents the list of items and item details side-by-side using two
 * vertical panes.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link IssueGridViewFragment} and the item details (if present) is a
 * {@link IssueDetailFragment}.
 * <p>
 * This activity also implements the required {@link IssueGridViewFragment.Callbacks}
 * interface to listen for item selections.
 **/
public class IssueListActivity extends FragmentActivity implements IssueGridViewFragment.Callbacks {
    private boolean initialised = false;
    private ArrayList<Integer> queues;
    /**
     * Whether or not the activity is in two-pane mode, i.e. running on a tablet
     * device.
     */
    private boolean mTwoPane;
    /**
     * Holds the "item_id" extra and is used to match a pending download request. It is only filled
     * when the activity starts without saved state, so after a restore it stays "".
     */
    private String publicationTitle= "";
    static {
        // Permits every operation on the main thread. This lets isMagazineValid and urlExists make
        // blocking HTTP calls straight from UI callbacks such as onItemSelected.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_issue_grid);
        
        try{
        // A leading space is added and underscores become spaces, so "Summer_Edition" becomes "
        // Summer Edition". A missing extra concatenates to " null", which falls back to " Issues".
        String title = (" "+getIntent().getStringExtra("item_id")).replace("_", " ");
        if(title.equalsIgnoreCase(" null")) setTitle(" Issues");
        else setTitle(title);
        }catch (Exception e) {setTitle(" Issues");}
        
        // getActionBar exists only from Honeycomb on, so the call is kept inside ActionBarHelper
        // and reached only behind this version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new ActionBarHelper().setBackButton();
        }
        if(!initialised){
            initialised = true;
	        if (savedInstanceState == null) {
	            // Create the list fragment and add it to the activity
	            // using a fragment transaction.
	            
	            Bundle arguments = new Bundle();
	            // The same id is passed on to the grid fragment so it knows which publication's
	            // issues to list.
	            publicationTitle = getIntent().getStringExtra("item_id");
	            arguments.putString("item_id",publicationTitle  );
	            IssueGridViewFragment fragment = new IssueGridViewFragment();
	            fragment.setArguments(arguments);
	            getSupportFragmentManager().beginTransaction()
	                    .add(R.id.issue_list, fragment)
	                    .commit();
	        }
        }
  
        // The detail container is only present in the wide layout, so finding it is what switches
        // on two-pane mode and single-choice highlighting in the grid.
        if (findViewById(R.id.issue_detail_container) != null) {
        
            mTwoPane = true;
            ((IssueGridViewFragment) getSupportFragmentManager().findFragmentById(
                    R.id.issue_list)).setActivateOnItemClick(true);
        }
 
        // Resumes a download requested before this screen opened. It only runs when the requested
        // publication matches this one and an issue name is set.
        if(AppDetails.publicationToDownload.equalsIgnoreCase(publicationTitle) && !AppDetails.issueToDownload.equalsIgnoreCase("")){
            Issue pendingIssue = AppDetails.publicationMap.get(publicationTitle).getIssueMap().get(AppDetails.issueToDownload);
        	// Both request fields are cleared before onItemSelected runs, so recreating the
        	// activity does not start the same download again.
        	AppDetails.publicationToDownload = "";
            AppDetails.issueToDownload = "";
            if(pendingIssue != null)
            	onItemSelected(pendingIssue);// Starts the pending download of this issue

    	}
        
        // On first load the detail view opens with no "item_id", either in the side pane or as a
        // separate activity.
        if(AppDetails.firstLoad == true)
        {
        		if(mTwoPane){
	        		IssueDetailFragment fragment = new IssueDetailFragment();
	                getSupportFragmentManager().beginTransaction()
	                        .replace(R.id.issue_detail_container, fragment).commit();
	        }else{
	            Intent detailIntent = new Intent(this, IssueDetailActivity.class);
	            startActivity(detailIntent);
	        }

        }
    }
    
 	@Override
 	public boolean onCreateOptionsMenu(Menu menu) {
 	    // Inflate our menu from the resources by using the menu inflater.
 	    MenuInflater inflater = getMenuInflater();
 	    inflater.inflate(R.menu.main_menu, menu);
 	    return true;
 	}
 	
 	@Override
 	public boolean onOptionsItemSelected(MenuItem item) {
 	    // Both handled items return true. Anything else defers to the superclass result.
 	    boolean retval = true;
 	    switch (item.getItemId()) {
         case android.R.id.home:
	    // Up navigation always returns to the publication list, whatever the back stack holds.
	    Intent upIntent = new Intent(this, PublicationListActivity.class);
 	    	NavUtils.navigateUpTo(this, upIntent);
 	      try{
    	    // Pending thumbnail loads are dropped when leaving. Any exception here, including a
    	    // null queue, is ignored.
    	    AppDetails.thumbQ.clearQueue();
    	    		}
    	    catch (Exception e) {
				
			}
 	        break;
 	    case R.id.menu_edit:
 	    	// Edit mode is a global flag. Notifying the adapter makes the grid redraw its items
 	    	// for the new mode.
 	    	AppDetails.editMode = !AppDetails.editMode;
    	   	AppDetails.issueAdapter.notifyDataSetChanged();
 	        break;
 		default:
 	        retval = super.onOptionsItemSelected(item);
 	    }
 	    return retval;
 	}
 	@Override
 	public void onBackPressed() {
 	    // While in edit mode, Back only leaves edit mode and does not close the screen.
 	    if (AppDetails.editMode) {
 	    	AppDetails.editMode = false;
    	   	AppDetails.issueAdapter.notifyDataSetChanged();
 	    } else {
 	        super.onBackPressed();
 	    }
 	}
    /**
     * Callback method from {@link IssueGridViewFragment.Callbacks} indicating that
     * the given issue was selected.
     */
	
    @SuppressLint("NewApi")
	@Override
	public void onItemSelected(final Issue issue){
    	
    	// In edit mode a tap never downloads or opens. It only offers to delete that issue after
    	// confirmation.
    	if(AppDetails.editMode){
    		final Issue issueToDelete = issue;
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(R.string.delete);
        	adb.setMessage(getResources().getString(R.string.confirm_delete)+" "+issue.title);
        	adb.setNegativeButton(R.string.cancel, null);
        	adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			AppDetails.issueAdapter.removeImage(issueToDelete);
        			AppDetails.currentPublication.removeIssue(issueToDelete, true);
        			// Deletion is written to storage straight away through AppDetails.save, before
        			// the grid refreshes.
        			save();
        			AppDetails.issueAdapter.notifyDataSetChanged();

                }});
        	adb.show();
    	}
    	else if(!isMagazineValid(issue.remoteUrl)){
    		AlertDialog.Builder adb = new AlertDialog.Builder(this);
        	adb.setTitle(R.string.magazine_error_title);
        	adb.setMessage(getResources().getString(R.string.magazine_error_message));
        	adb.show();
    		
    	}
    	else {
    	// Only NOT_STARTED and COMPLETE are handled below. A tap on an issue in any other state
    	// does nothing.
    	Log.d("abc", issue.getDownloadState().toString());
    	if(issue.getDownloadState() == Issue.DownloadState.NOT_STARTED){

    		// Needs a live network. Without one, a dialog explains the error and nothing is
    		// queued.
    		if(AppDetails.isNetworkAvailable(this)){
				NotificationManager mNotifyMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    		
	    		// This notification is built here but shown and updated by IssueDownloadTask
	    		// through the given manager. Tapping it opens the publication list.
	    		Notification notification = new Notification(R.drawable.ic_launcher, getResources().getString(R.string.download_c), System.currentTimeMillis());
	    		Intent intent = new Intent(this, PublicationListActivity.class);
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
				String issueName = issue.title.replace("_", " ");
				notification.setLatestEventInfo(this, issueName , getResources().getString(R.string.download_f), contentIntent);
				// The state is set to QUEUED before the task starts, so a second tap falls through
				// both state branches and cannot start a second download.
				issue.setDownloadState(Issue.DownloadState.QUEUED);
				Log.d("SET DOWNLOAD STATE", issue.getDownloadState().toString());
				IssueDownloadTask downloader = new IssueDownloadTask( issue , this, notification, mNotifyMgr);
				// From Honeycomb on, the thread pool executor lets several issue downloads run in
				// parallel. Older devices use plain execute.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else downloader.execute();
				// The adapter may be null if the grid has not built it yet. Otherwise the refresh
				// shows the queued state.
				if(AppDetails.issueAdapter != null)
	    			AppDetails.issueAdapter.notifyDataSetChanged();
    		}
    		else{
    			AlertDialog.Builder adb = new AlertDialog.Builder(this);
            	adb.setTitle(R.string.network_error_title);
            	adb.setMessage(getResources().getString(R.string.network_error_message1)+"\n"+getResources().getString(R.string.network_error_message2));
            	
            	adb.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
            	    public void onClick(DialogInterface dialog, int id) {
            	         dialog.cancel();
            	    }
            	});
            	adb.show();
    		}
			
    	}
    	else if(issue.getDownloadState() == Issue.DownloadState.COMPLETE){
    		// The issue is marked as seen before it opens, so later redraws can treat it as no
    		// longer new.
    		issue.setFirstView(false);
    		// In two-pane mode the detail fragment is replaced in place. Otherwise
    		// IssueDetailActivity opens with the title as "item_id".
    		if (mTwoPane) {
	            Bundle arguments = new Bundle();
	            arguments.putString("item_id", issue.title);
	            IssueDetailFragment fragment = new IssueDetailFragment();
	            fragment.setArguments(arguments);
	            getSupportFragmentManager().beginTransaction()
	                    .replace(R.id.issue_detail_container, fragment).commit();
	
	        } else {
	        
	            Intent detailIntent = new Intent(this, IssueDetailActivity.class);
	            detailIntent.putExtra("item_id", issue.title);
	            startActivity(detailIntent);
	        }
    	}
    
    }
    }
    private boolean isNetworkConnected() {
		  ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		  // Only the presence of an active network is checked, not whether it is actually
		  // connected.
		  NetworkInfo ni = cm.getActiveNetworkInfo();
		  if (ni == null) {
		   // There are no active networks.
		   return false;
		  } else
		   return true;
		 }
    
    
    /**
     * Returns true when there is no network, so offline taps go on to the download or open logic
     * unchecked.
     */
    private boolean isMagazineValid( String issueUrl){
    	String xml = "";
    	HttpURLConnection urlConnection = null;
    	InputStream inputStream = null;
		BufferedReader reader    = null;
		if(!isNetworkConnected()) return true;
      try {
  		// The issue URL is URL-encoded into the query string, so characters such as '&' or '?' in
  		// it do not break the request.
  		URL url = new URL("https://magazine-service.example/rest/url/isValid?url="+URLEncoder.encode(issueUrl, "UTF-8"));

          
          urlConnection = (HttpURLConnection) url.openConnection();
          // Connect and read are each limited to one second. A timeout throws IOException, which
          // is logged and leaves xml as it was.
          urlConnection.setConnectTimeout(1000);
          urlConnection.setReadTimeout(1000);
          
          urlConnection.setRequestProperty("Content-Type", "text/xml; charset=utf-8" );
          
          inputStream = urlConnection.getInputStream();
          reader = new BufferedReader(new InputStreamReader(inputStream));
          String line;
          // Lines are joined with no separators, so the tag searches below work on one continuous
          // string.
          while (( line = reader.readLine()) != null) {
              xml +=line;
          }
          // Redirected to another host, such as a network sign-on page: the answer is not the
          // service's, so the issue is taken as valid
          if(!url.getHost().equals(urlConnection.getURL().getHost()))
      	  {
          	return true;
          }
          
      } catch (MalformedURLException e) {
          e.printStackTrace();
      } catch (IOException e) {
          e.printStackTrace();
      }finally {
    	  urlConnection.disconnect();
          try {
              if (inputStream != null) inputStream.close();
              if (reader != null) reader.close();
          } catch (IOException e) {
              e.printStackTrace();
          }
      }
      // Valid when nothing was read, which covers any failure before the response body, or when
      // both tags appear. For example, "<isValid>true</isValid><code>0</code>" gives false.
      return xml.isEmpty() || ((xml.indexOf("<isValid>true</isValid>") != -1) && (xml.indexOf("<code>1</code>") != -1));
    	
    }
    /**
     * Inner class holding the Honeycomb-only action bar call. It is created only behind an SDK
     * check.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	class ActionBarHelper {
        void setBackButton() {
        	getActionBar().setDisplayHomeAsUpEnabled(true);
        }
       
    }
    /**
     * Persists the app state through AppDetails, using this activity as the Context.
     */
    public void save(){
    	
    	AppDetails.save( this);
    }
    
    @Override
	 protected void onDestroy() {
		super.onDestroy();
		// Cached issue images are released only when the publication adapter holds more than one
		// publication.
		if(AppDetails.publicationAdapter.values.size() >1)
		AppDetails.issueAdapter.cleanAllImages();
		
	 }
    /**
     * First tries a HEAD request with one-second timeouts. Any exception, including the one thrown
     * on HTTP 406, leads to a single GET retry. Returns true only for HTTP 200.
     */
    public boolean urlExists(String URLName){
        boolean res = true;
        try {
        		final Boolean result ;
		        Log.d("Validator", "Checking Issue: "+URLName);
		        URL url = new URL(URLName);
		        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		        // HEAD asks only for headers, so the check needs no response body.
		        connection.setRequestMethod("HEAD");
		        connection.setConnectTimeout(1000);
		        connection.setReadTimeout(1000);
		        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)");
		        connection.connect();
		
		
		        // The response code is read before the 406 test, so a HEAD that is refused still
		        // goes through the GET path.
		        result = (connection.getResponseCode() == HttpURLConnection.HTTP_OK);
		        // The NullPointerException here is only a jump into the catch block, where the GET
		        // retry runs.
		        if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
		            // HEAD not accepted, retry with GET
		            throw new NullPointerException();
		        }
	        connection.disconnect();
	        if (result)
	        Log.d("Validator", "200, URL: "+ connection.getURL().toString());
        return (result);
        }catch (Exception e) {
            // Let's try again
            Log.d("Validator:", e.toString());
 
            try {
                URL url = new URL(URLName);
                Log.d("Validator", "Retrying: "+URLName);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // The retry sets no timeouts, so it waits as long as the connection defaults
                // allow.
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)");
                connection.connect();
 
                res = (connection.getResponseCode() == HttpURLConnection.HTTP_OK);
                // A 404 returns false at once, without calling disconnect.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
            	    return false;
            	}
                connection.disconnect();
                if (res)
                    Log.d("Validator", "200, URL: "+ connection.getURL().toString());
                return (res);
            }catch (Exception e2) {
                // Return false
                Log.d("Validator:", e2.toString());
                res = false;
            }
        }
        // Reached only when the GET retry also threw an exception.
        res = false;
        return (res);
    }
    
}
