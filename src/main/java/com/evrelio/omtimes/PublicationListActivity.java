/*
 * Shows the list of publications and keeps it filled from XML library files fetched over HTTP. It
 * also turns a deep link into either a library to read or a single issue to add. All lists, maps,
 * flags and pending download names live in static AppDetails fields, which this activity, its
 * tasks and other screens share. On a cold start, loadApplicationDetails restores saved state or
 * re-reads every saved library. When no library is known, LibraryFinder asks the library service
 * for the default library URL and then ReadLibraryXMLTask parses it. Each parse ends in
 * onIssuesAdded, which prunes, saves, starts thumbnail downloads and may open a pending
 * publication.
 */
package com.evrelio.omtimes;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.evrelio.omtimes.content.AppDetails;
import com.evrelio.omtimes.content.Issue;
import com.evrelio.omtimes.content.Publication;
import com.evrelio.omtimes.helper.IssueDownloadTask;
import com.evrelio.omtimes.helper.ThumbDownloader;
import com.evrelio.omtimes.helper.ThumbDownloaderQueue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

@SuppressLint("DefaultLocale") public class PublicationListActivity extends FragmentActivity implements
PublicationGridViewFragment.Callbacks {
	
	/**
	 * Holds the client made by the latest getUriXmlPullParser call; the parse tasks close it after
	 * their parse loop reaches the end of the document.
	 */
	private AndroidHttpClient mHttpClient;
	private String downloadLink,defaultLibrary;
	private IssueValidator validator = new IssueValidator();
	/**
	 * background starts false in onCreate and is set by onStop, and onResume re-reads libraries
	 * only when it is set; check404 marks that the default library answered 404 or 301, which
	 * makes ReadLibraryXMLTask skip its parse and makes getDefaultLibrary overwrite slot 0 rather
	 * than append.
	 */
	private Boolean background, check404 = false;
	private String urlScheme = "tdiomtimes://";
	/**
	 * Built in onCreate before LibraryFinder starts, and started from LibraryFinder.onPostExecute
	 * when the lookup fails.
	 */
	public Intent issueListIntent2;
	/**
	 * One flag per position of publicationList, rebuilt with zeros by onIssuesAdded;
	 * IssueValidator sets a publication's flag to 1 and returns early when it is already 1, so
	 * each publication is validated at most once per rebuild.
	 */
	private ArrayList<Integer> queues;
	/**
	 * Collects every issue that ReadLibraryXMLTask adds as new; entries are only ever appended
	 * here.
	 */
	private ArrayList<Issue> issues = new ArrayList<Issue>();
	public ArrayList<Publication> values;
	ProgressDialog progressDialog;
	
	//fix to allow network connection in main thread without a AsyncTask WARNING !!!! NOT RECCOMENDED
	static
    {
        // permitAll lifts the StrictMode checks for the whole process, so urlExists and
        // isMagazineValid can do network I/O when they are called from UI-thread code such as
        // viewLatest and ReadOfflineXMLTask.onPostExecute.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }
	
    @SuppressLint("NewApi") @Override
    public void onCreate(Bundle savedInstanceState) {
       //application is started or resumed
    	super.onCreate(savedInstanceState);
    	
    	// Cleared on every creation, so a fresh activity does not re-read libraries in onResume
    	// until it has been stopped once.
    	background = false;
    	Log.d("View","View is set");    	
    	
    	// initialised is static, so loadApplicationDetails runs once per process, not once per
    	// activity instance; the flag is set before the call.
    	if(!AppDetails.initialised){
    		//ONE TIME ONLY METHOD - App started from cold
    		
    		AppDetails.initialised = true;
    		loadApplicationDetails();
    	}
    	
    	//webview setup for user agent info (tablet versus phone)
    	WebView tempWebView = new WebView(this);
		tempWebView.getSettings().setDatabaseEnabled(true);
		tempWebView.getSettings().setDatabasePath(tempWebView.getContext().getFilesDir().getPath() + "/data/");
		tempWebView.getSettings().setDomStorageEnabled(true);

		// The WebView exists only to read the default user agent; lowercasing it makes the indexOf
		// checks below case-insensitive.
		String userAgent = tempWebView.getSettings().getUserAgentString().toLowerCase();
		Log.i("Device User Agent", userAgent); 
		
		// A user agent without "mobile", or with "tablet", counts as a tablet; for example a
		// string ending in "mobile safari/537.36" counts as a phone.
		AppDetails.isTablet = ((userAgent.indexOf("mobile") == -1) || (userAgent.indexOf("tablet") != -1) );
		// is7inchTablet is first set from one model token and is forced true below, together with
		// isKindle, when any of three other model tokens appears.
		AppDetails.is7inchTablet = userAgent.indexOf("nexus 7") > 0;
		if(userAgent.indexOf("kfjwa") != -1 || userAgent.indexOf("kfjwi") != -1 || userAgent.indexOf("kftt") != -1){
			// kindle fire 7 inch
			AppDetails.is7inchTablet = true;
			AppDetails.isKindle = true;
		}
		// memoryLimit is in megabytes: from API 11 on it takes the large memory class, before that
		// the normal class.
		AppDetails.activityManager = (ActivityManager) PublicationListActivity.this.getSystemService(Context.ACTIVITY_SERVICE);
		//retrieve memoryClass Limit - in megabytes
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			AppDetails.memoryLimit = AppDetails.activityManager.getLargeMemoryClass();
		} else{
			AppDetails.memoryLimit = AppDetails.activityManager.getMemoryClass();
		}
		Log.i("Folio Works App Setup","Memory Limit for App is: " + AppDetails.memoryLimit);
		tempWebView.destroy();
		//END OF WEB VIEW SETUP
    	AppDetails.thumbQ = new ThumbDownloaderQueue();
    	
    	// The dialog is only built here; it is shown on the first-load path and dismissed later by
    	// getDefaultLibrary, LibraryFinder or onIssuesAdded.
    	progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getResources().getString(R.string.loading_title));
		progressDialog.setMessage(getResources().getString(R.string.get_library));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);
		progressDialog.setCanceledOnTouchOutside(false);
		Uri data = getIntent().getData();
		
		if(data != null){
			Log.d("Inout URL: ", data.toString());
			AppDetails.firstLoad = false;
			AppDetails.editMode = false;
			downloadLink = data.toString().replace(urlScheme, "http://");
			readOfflineXML(downloadLink);
		}
    	setContentView(R.layout.activity_publication_lists);
    	setTitle(R.string.title_publication_list);
        // Adds a leading space to the title that was just set.
        setTitle(" " + getTitle());       
        if(AppDetails.firstLoad) {
        	// urlScheme is never reassigned in this class, so this branch depends only on network
        	// availability.
        	if(AppDetails.isNetworkAvailable(this) && !urlScheme.equals("threedissue://")) {
        		issueListIntent2 = new Intent(PublicationListActivity.this,IssueListActivity.class);
        		progressDialog.show();
        		new LibraryFinder().execute();
        		Log.d("Library Primer","Getting library from CDN");
        	} else {
        		Log.d("Library Primer","No Network Available, or is Folio Works default app");
        		Intent issueListIntent = new Intent(PublicationListActivity.this,IssueListActivity.class);
    			issueListIntent.putExtra("item_id", " ");
	    		startActivity(issueListIntent);
        	}
        }
        
        // With exactly one publication the list screen is skipped by selecting it at once; in edit
        // mode this opens the delete prompt instead.
        if(AppDetails.publicationList.size() == 1){
    		// if only one publication to display it will auto load the issue list
    		// activity for that publication
    		onItemSelected(AppDetails.publicationList.get(0));
    	}
    }
    private boolean getDefaultLibrary() {
    	//method to get the library URL from the server, serves the custom library control
    	
    	if(urlScheme.equalsIgnoreCase("threedissue://")) {
			return false;
		} else {
			Log.d("Custom App","loading default library");
			try {
				int eventType = -1;
				// The app's scheme goes into the urlScheme query value as it stands, without URL
				// encoding.
				URI url = new URI("https://www.magazine-service.example/rest/apps/library?urlScheme=" + urlScheme);
				String tagname = null;
				boolean lib = false;
				HttpClient httpclient = new DefaultHttpClient();
			    Log.d("HTTP GET URL: ", url.toString());
			    
			    HttpGet request = new HttpGet(url);
			    request.setHeader("Content-Type", "text/xml");
			    
			    HttpResponse response = httpclient.execute(request);
			    StatusLine statusLine = response.getStatusLine();
			       
			    if(statusLine.getStatusCode() == HttpStatus.SC_OK) { //successfully connected
			    	
			    	Log.d("Request Status","OK");
			    	String content = EntityUtils.toString(response.getEntity());
			    	Log.d("Response content: ",content);
			    	// Drops the first 38 characters of the body before parsing; a shorter body
			    	// throws here, and the catch below turns that into a false return.
			    	content = content.substring(38, content.length());
			    	
			    	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		    		factory.setNamespaceAware(true);
		    		XmlPullParser parser = factory.newPullParser();
		    		
		    		eventType = parser.getEventType();
			    	parser.setInput(new StringReader(content));
			    	// Parsing stops at the first libraryfile start tag, at a libraryFile or
			    	// customAppLibraryFileDTO end tag, or at the end of the document.
			    	while (eventType != XmlPullParser.END_DOCUMENT && lib == false) {
			    		tagname = parser.getName();
			    		switch (eventType) {
			    			case XmlPullParser.START_TAG:
			    				if(tagname.equalsIgnoreCase("libraryfile")) {
			    					defaultLibrary = parser.nextText();
			    					// Any value containing "null" is taken as "no library
			    					// configured".
			    					if(defaultLibrary.contains("null")) {
			    						defaultLibrary = null; 
			    					}
			    					lib = true;
			    				}
				    	         break;
			    			case XmlPullParser.END_TAG:
			    				if(tagname.equalsIgnoreCase("libraryFile")) {
			    					lib = true;
			    				} else if(tagname.equalsIgnoreCase("customAppLibraryFileDTO")) {
			    					lib = true;
			    				}
			    		}
			    		eventType = parser.next();
			    	}
			    	Log.d("METHOD END: ","Ended request & parse");
			    	if(defaultLibrary != null) {
			    		Log.d("Default Library URL: ", defaultLibrary);
			    		// readLibraryXML starts its own task, so this call returns before the
			    		// library is parsed.
			    		readLibraryXML(defaultLibrary);
			    	} else {
			    		Log.d("No default Library on server: ", "null");
			    		progressDialog.dismiss();
			    		Intent issueListIntent = new Intent(PublicationListActivity.this,IssueListActivity.class);
		    			issueListIntent.putExtra("item_id", "");
			    		startActivity(issueListIntent);
			    	}
			    } else {
			    	Log.d("Request Status","Not OK");
			    	Log.d("Status line", statusLine.toString());
			    	return false;
			    }
			} catch (Exception e) {
				Log.d("Problem occurred getting DefaultLibrary",e.toString());
				return false;
			}
		
			// The default library always sits at index 0 of libraryList: it is appended only to an
			// empty list on a normal lookup, and otherwise overwrites slot 0. ReadLibraryXMLTask
			// depends on this to recognise the default library.
			if(defaultLibrary == null){
				// no library to keep: the issue list was opened above
			} else if(AppDetails.libraryList.size() <= 0 && !check404){
				AppDetails.libraryList.add(defaultLibrary);
			} else{
				AppDetails.libraryList.set(0, defaultLibrary);
			}
			return true;
		}
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action items
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle the menu item
		boolean result;
		switch (item.getItemId()) {			
			case R.id.menu_edit:
				// Edit mode is a shared flag; the adapter is refreshed so the grid redraws in the
				// new mode.
				AppDetails.editMode = !AppDetails.editMode;
				AppDetails.publicationAdapter.notifyDataSetChanged();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;

	}
	@Override
	public void onBackPressed(){
		// Back first leaves edit mode, and only a second press closes the activity.
		if (AppDetails.editMode)  {
			AppDetails.editMode = false;
			AppDetails.publicationAdapter.notifyDataSetChanged();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * In edit mode a tap asks to delete the publication; otherwise it opens IssueListActivity
	 * keyed by the publication's title.
	 */
	@Override
	public void onItemSelected(Publication publication) {
		if(AppDetails.editMode) {
			AlertDialog.Builder adb = new AlertDialog.Builder(PublicationListActivity.this);
			adb.setTitle(R.string.delete);
			adb.setMessage(getResources().getString(R.string.confirm_delete)+ " " + publication.title);

			final Publication publicationToDelete = publication;

		    adb.setNegativeButton("Cancel", null);
		    adb.setPositiveButton("Ok", new AlertDialog.OnClickListener()
		
		    {
		    	public void onClick(DialogInterface dialog, int which) {
		    		//RemoveImageView on adapter, before model is removed, which is needed to find issues in temp image position
		    		AppDetails.publicationAdapter.removeImage(publicationToDelete);
		    		// After the adapter image goes, the publication is deleted, removed from the
		    		// map by title and from the list, and the new state is saved before the grid
		    		// refreshes.
		    		publicationToDelete.delete();
		    		AppDetails.publicationMap.remove(publicationToDelete.title);
		    		AppDetails.publicationList.remove(publicationToDelete);	
		    		save();
		    		AppDetails.publicationAdapter.notifyDataSetChanged();
		    	}
		    });
		    adb.show();
			
		} else {
			Intent issueListIntent = new Intent(PublicationListActivity.this,IssueListActivity.class);
			
			
			issueListIntent.putExtra("item_id", publication.title);
			startActivity(issueListIntent);
		}
	}

	/**
	 * Treats index 0 of the publication's issue list as the latest issue, so an empty list throws
	 * here. isMagazineValid does a blocking network call on this thread. Issues that are neither
	 * NOT_STARTED nor COMPLETE, such as queued ones, get no action.
	 */
	@SuppressLint("NewApi") public void viewLatest(Publication publication) {	
		Issue issue = publication.getIssueList().get(0);	
		
		if(!isMagazineValid(issue.remoteUrl)) {
			AlertDialog.Builder adb = new AlertDialog.Builder(PublicationListActivity.this);
			adb.setTitle(R.string.magazine_error_title);
			adb.setMessage(getResources().getString(R.string.magazine_error_message));
			adb.show();
		} else {
			Log.d("abc",issue.getDownloadState().toString());
			if( issue.getDownloadState() == Issue.DownloadState.NOT_STARTED ){
				if(AppDetails.isNetworkAvailable(this)) {
					// The notification and its manager go to IssueDownloadTask; tapping the
					// notification reopens this activity.
					NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					Notification notification = new Notification(R.drawable.ic_launcher, 
							getResources().getString(R.string.download_c), System.currentTimeMillis());
					
					Intent intent = new Intent(this,PublicationListActivity.class);
					PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
	 
					String title = issue.title.replace("_", " ");
					notification.setLatestEventInfo(this, title, 
							getResources().getString(R.string.download_f), contentIntent);
					// The state moves to QUEUED before the task starts, so a second tap no longer
					// sees NOT_STARTED and does not start another download.
					issue.setDownloadState(Issue.DownloadState.QUEUED);
					Log.d("SET DOWNLOAD STATE",issue.getDownloadState().toString());
					IssueDownloadTask task = new IssueDownloadTask(issue,PublicationListActivity.this,
							notification,mNotifyMgr );
					// From API 11 on, plain execute runs AsyncTasks one at a time, so the
					// thread-pool executor lets this download run beside other tasks.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else{
						task.execute();
					}
					
					if(AppDetails.publicationAdapter != null){
						AppDetails.publicationAdapter.notifyDataSetChanged();
					}
				} else {
					//Create a network error alert box
					AlertDialog.Builder adb = new AlertDialog.Builder(PublicationListActivity.this);
					adb.setTitle(R.string.network_error_title);
					adb.setMessage(getResources().getString(R.string.network_error_message1) + "\n" 
							+ getResources().getString(R.string.network_error_message2));
	
				    adb.setNegativeButton("Ok", new AlertDialog.OnClickListener() {
				    	public void onClick(DialogInterface dialog, int id) {
				            dialog.cancel();
				            return;
				    	}
				    });
				    adb.show();
				}
				
			} else if ( issue.getDownloadState() == Issue.DownloadState.COMPLETE ){
				issue.setFirstView(false);
				Boolean mTwoPane = false;
				if( mTwoPane ){
					Bundle arguments = new Bundle();
					arguments.putString("item_id", issue.title);
					IssueDetailFragment fragment = new IssueDetailFragment();
					fragment.setArguments(arguments);
					getSupportFragmentManager().beginTransaction()
					.replace(R.id.issue_detail_container, fragment)
					.commit();
				} else{
					Intent detailIntent = new Intent(this, IssueDetailActivity.class);
					// The publication is put in AppDetails.currentPublication before the detail
					// activity starts.
					AppDetails.currentPublication = publication;
					detailIntent.putExtra("item_id", issue.title);
					startActivity(detailIntent);
				}
			}
		}
	}
	    
	   /**
	    * Runs getDefaultLibrary off the UI thread. When it returns false, the prepared intent
	    * opens the issue list with an empty item_id. When a library was found, the dialog stays up
	    * with the issues message until onIssuesAdded dismisses it. When no library exists,
	    * getDefaultLibrary has already opened the issue list.
	    */
	   private class LibraryFinder extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			return getDefaultLibrary();
		}
		
		protected void onPostExecute(Boolean p) {
			if(p == false) {
				progressDialog.dismiss();
				issueListIntent2.putExtra("item_id", "");
	    		PublicationListActivity.this.startActivity(issueListIntent2);
			} else if(defaultLibrary != null) {
				if(!progressDialog.isShowing()) {
	        		progressDialog.show();
	        	}
	        	progressDialog.setMessage(getResources().getString(R.string.issues));
			}
		}
	   }

	   /**
	    * Clears the pending publication, issue and library names before restoring state. A failed
	    * AppDetails.load, or a saved state with no libraries, marks a first load. Otherwise each
	    * saved library starts its own update task.
	    */
	   private void loadApplicationDetails(){
	   //Empty Publication information, just in case.
		AppDetails.publicationToDownload = "";
	   AppDetails.issueToDownload = "";
	   AppDetails.libraryPath = "";
	   //check files and see if there is anything save form the last session
	   	    		
		if(!AppDetails.load(this)){
			AppDetails.publicationMap = new HashMap<String, Publication>();
			AppDetails.publicationList = new ArrayList<Publication>();
			AppDetails.libraryList = new ArrayList<String>();
			AppDetails.firstLoad = true;
		} else if (AppDetails.libraryList.size() == 0){
			AppDetails.firstLoad = true;
		} else { //Library List is loaded
			int len = AppDetails.libraryList.size();
			for(int i = 0; i < len;i++){
				
				readLibraryXML(AppDetails.libraryList.get(i)); //check for updates
				
			}
		}
		
		//Check screen resolution for Image quality
		DisplayMetrics metrics = new DisplayMetrics();
		// Screen size and storage state are stored in static fields; externalStorageWriteable
		// chooses between the external and internal files directory for issue folders.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		AppDetails.screenWidth = metrics.widthPixels;
		AppDetails.screenHeight = metrics.heightPixels;
		
		String state = Environment.getExternalStorageState();
		AppDetails.externalStorageWriteable = Environment.MEDIA_MOUNTED.equals(state);
	   }
	   
	   public void readOfflineXML(String url) {
	   		if(AppDetails.isNetworkAvailable(this)){
	   			Log.d("URL:",url);
	   			String httpUrl = url.replace("threedissue","http");
	   			new ReadOfflineXMLTask().execute(httpUrl);
	   		} else {
	   			//Create a network error alert box
	   			AlertDialog.Builder adb = new AlertDialog.Builder(PublicationListActivity.this);
	   			adb.setTitle(R.string.network_error_title );
	   			adb.setMessage(getResources().getString(R.string.network_error_message1) + 
	   					"\n" + getResources().getString(R.string.network_error_message2));
	   			adb.show();
	   		}
	   	}
	   
	   public void readLibraryXML(String url) {	    	
	    	// Offline this does nothing, so no parse runs and onIssuesAdded is not called.
	    	if(AppDetails.isNetworkAvailable(this)){     		
	    		new ReadLibraryXMLTask().execute(url);
    		} 
		}
	   
	   public void save(){
	    	AppDetails.save(this);
		}
	    
		/**
		 * Sends a HEAD request with 1-second timeouts. Any exception, including the 406 case,
		 * retries with GET. The result is true only when one of the two requests answers 200; a
		 * 404, any other code or a failed retry gives false.
		 */
		public boolean urlExists(String urlString){
	    	boolean exists = false;
	    	HttpURLConnection huc; //this is the cast that worked
	    	try {
	            
	            Log.d("Validator","Checking Issue: "+ urlString);
	            
	    		URL u = new URL(urlString);
	    		huc = (HttpURLConnection) u.openConnection();
	    		huc.setRequestMethod("HEAD");
	    		huc.setConnectTimeout(1000);
	    		huc.setReadTimeout(1000);
	    		huc.setRequestProperty( "User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)" );
	    		huc.connect(); 
	        	Boolean isOk = huc.getResponseCode() == HttpURLConnection.HTTP_OK;
	        	
	        	// a 406 answer falls through to the GET retry below
	        	if (huc.getResponseCode() == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
		        	throw new NullPointerException();
		        }
	        	
	    	    // disconnect runs before getURL is read for the log line below.
	    	    huc.disconnect();
	    	    if (isOk){
	    	    	Log.d("Validator", "200, URL: " + huc.getURL().toString());
	    	    	exists = true;
	    	    }
	    	    	exists = isOk;
	    	
	    	} catch (Exception e) {
	    		Log.d("Validator:", e.toString());
	    		// try get method instead
            	try {
            		
	    			URL u = new URL(urlString);
	    			Log.d("Validator", "Retrying: " + urlString); 
	    		
	    			huc = (HttpURLConnection) u.openConnection();
	    			huc.setRequestMethod("GET");
	    			huc.setConnectTimeout(1000);
	    			huc.setReadTimeout(1000);
	    			huc.setRequestProperty( "User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)" );
	        	
	        		huc.connect();
	            	Boolean isOk = huc.getResponseCode() == HttpURLConnection.HTTP_OK;
	            	
	            	if (huc.getResponseCode() != HttpURLConnection.HTTP_NOT_FOUND ){
	        	    	//exists
	        	    	huc.disconnect();
	        	    	if (isOk){
	        	    		exists = true;
	        	    		Log.d("Validator", "200, URL: " + huc.getURL().toString());
	        	    	}
	        	    	exists = isOk;
	        	    }    
	    		} catch (Exception E) {
	            	Log.d("Validator:", E.toString());
	            }

	    	
	    	}
	        
	        return exists;
	    }
	    
        /**
         * Runs on the UI thread after each library parse or each offline link, and may run several
         * times when several libraries load.
         */
        @SuppressLint("NewApi") private void onIssuesAdded(){
			progressDialog.dismiss();			
			Log.d("Library XML Parser: ","ON ISSUES ADDED");
			// A publication left with no issues is dropped, as the thumbnail queue drops one
			for (Publication publication : new ArrayList<Publication>(AppDetails.publicationMap.values())) {
				if (publication.getIssueList().size() == 0) {
					AppDetails.publicationMap.remove(publication.title);
					AppDetails.publicationList.remove(publication);
				}
			}
			if(AppDetails.publicationAdapter != null){	
				AppDetails.publicationAdapter.notifyDataSetChanged();
			}
			
			if(AppDetails.firstLoad){
			}
			
			save();
			// After the pruning above every remaining publication has at least one issue, so
			// get(0) does not throw here; these latest issues feed one thumbnail download task.
			ArrayList<Issue> latestIssues = new ArrayList<Issue>();
			for (int i = 0; i < AppDetails.publicationList.size();i++) {
				latestIssues.add(AppDetails.publicationList.get(i).getIssueList().get(0));
			}
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					new ThumbDownloader(latestIssues, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else{
					new ThumbDownloader(latestIssues, false).execute();
				}
			} catch(Exception e) {
			}
			
			
			if(defaultLibrary != null && !AppDetails.firstLoad){
			}
			
			// firstLoad is cleared here, after the first completed parse.
			AppDetails.firstLoad = false;
			
			// A pending target needs both a publication and an issue name. A known publication is
			// selected as if tapped, and an unknown one clears both names.
			if(! AppDetails.publicationToDownload.equalsIgnoreCase("")){
				
				if( ! AppDetails.issueToDownload.equalsIgnoreCase("")){
					
					Publication pub = AppDetails.publicationMap.get(AppDetails.publicationToDownload);
					if(pub != null) {
						onItemSelected(pub); 
					} else {
						AppDetails.publicationToDownload = "";
						AppDetails.issueToDownload = "";
					}
							
				}
			}
			
			// Rebuilt with zeros, so its positions line up with publicationList as it stands after
			// pruning.
			queues = new ArrayList<Integer>();
			for(int i = 0; i< AppDetails.publicationList.size();i++) {
				queues.add(0);
			}
	    }  
	    
	    /**
	     * Returns null when no parser can be made, and also when the request or setInput throws,
	     * since those exceptions are swallowed. With a null encoding, the parser works out the
	     * encoding itself.
	     */
	    protected XmlPullParser getUriXmlPullParser(String url) {
			XmlPullParser parser = null;
			XmlPullParser newParser = null;
			InputStream inputStream = null;
			try {
			    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			    factory.setNamespaceAware(true);
			    newParser = factory.newPullParser();
			}
			catch (XmlPullParserException e) {
			    Log.d("getUriXmlPullParser", "Unable to create XmlPullParser", e);
			    return parser;
			}
			
			try {
				HttpGet get = new HttpGet(url);
		        // Each call makes a new client and stores it in mHttpClient, which the calling
		        // task closes after parsing.
		        mHttpClient = AndroidHttpClient.newInstance("Android");

				HttpResponse response = mHttpClient.execute(get);
				Log.d("Response", response.getStatusLine().toString());
				
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
	                
	                if (entity != null) {
	                	inputStream = entity.getContent();
	                }
				}
				newParser.setInput(inputStream, null);
				parser = newParser;
			} catch (Exception e) {
			}
			
			return parser;
		} // END OF getUriXmlPullParser
	    
	    @Override
	    protected void onDestroy() {
	    	super.onDestroy();
	    	try{
	    		// Failures, including a missing adapter, are logged and do not stop onDestroy.
	    		AppDetails.publicationAdapter.cleanAllImages();
	    	} catch(Exception e) {
	    		Log.d("Clean all images", e.toString());
	    	}
	    }
	    
	    private void validateAndDownload(Publication pub){
			// An AsyncTask can run only once, so each call makes a new validator.
			validator = new IssueValidator();
			validator.configure(pub);
			validator.execute();
		}
	    
	    /**
	     * Checks one publication's issues on a background thread. Issues without a local "b.jpg"
	     * thumbnail are checked on the server: missing ones are removed, and present ones get
	     * their thumbnail downloaded at once. A publication with no issues left is removed from
	     * the map and the list.
	     */
	    private class IssueValidator extends AsyncTask<Void, Integer, Void> {
	    	
	    	/**
	    	 * Created with no issue list; the validator sets currentIssue and calls downloadFile
	    	 * on its own thread rather than running it as a task.
	    	 */
	    	ThumbDownloader downloadqueue = new ThumbDownloader(null, false);
	    	Publication publication;
			public void configure(Publication pub){
	    		publication = pub;
	    	}
	    	@Override
			protected Void doInBackground(Void... params) {
	    		
	    		// A publication missing from the map is only removed from the list; none of its
	    		// issues are checked.
	    		if(!AppDetails.publicationMap.containsKey(publication.title)) {
	    			AppDetails.publicationList.remove(publication);
	    		} else {
	    			try{
	    				// indexOf gives -1 for a publication not in the list, and the get(-1) that
	    				// follows throws, which ends the task.
	    				if (queues.get(AppDetails.publicationList.indexOf(publication)) == 1){
		    				return null;
		    			}else {
		    				queues.set(AppDetails.publicationList.indexOf(publication),1);
		    			}
	    			} catch (Exception e) {
	    				return null;
	    			}
	    			    			
	    			ArrayList<Issue> issueList = publication.getIssueList();
	    			Issue issue;
	    			try{
		    			ArrayList<Issue> issuelistForPublication= issueList;
		    			// Walks from the last issue to the first, so removing the current issue
		    			// does not shift the ones still to visit.
		    			for (int j =  issuelistForPublication.size()-1; j >= 0; j--) {
		    				issue = issuelistForPublication.get(j);
		    				File thumbFile = new File(issue.localUrl+"b.jpg");
		    				if(!thumbFile.exists()){
			    				if (!urlExists(issue.remoteUrl + "files/data/bookinfo.xml")) {
			    					// When the dropped issue is the pending download target, the
			    					// pending names are cleared.
			    					if (AppDetails.publicationToDownload == publication.title && AppDetails.issueToDownload == issue.title) {
			    						AppDetails.publicationToDownload = "";
			    						AppDetails.issueToDownload = "";
			    					}
			    					publication.removeIssue(issue,false);
			    					// After an issue is dropped, its publication moves to the end
			    					// of publicationList.
			    					AppDetails.publicationList.remove(publication);
			    					AppDetails.publicationList.add(publication);
			    				} else {
			    					
			    					//in order to reduce memory consumption these downloads are 
			    					//done sequentially.
			    					downloadqueue.currentIssue = issue;
			    					downloadqueue.downloadFile();
			    					Log.d("Issue validated","Thumbnail added to queue");
			    				}
		    				} 
		    			}
	    			} catch(IndexOutOfBoundsException e){
	    				return null;
	    			}
	    			//check for still having issues in publication
	    			if (publication.getIssueList().size() == 0) {
		    			AppDetails.publicationMap.remove(publication.title);
		    			AppDetails.publicationList.remove(publication);
		    		}
	    			
	    			// publishProgress only logs the publication's display name on the UI thread.
	    			this.publishProgress();    
	    		}
	    		
	        	return null;
			}
	    	
	        @Override
			protected void onProgressUpdate(Integer... p){
	    		Log.i("Just another check",publication.displayName);
	    		
	    	}
	        
	    	@Override
			protected void onPostExecute(Void p) {
	    		
	        }
	    }

	    @SuppressLint("SimpleDateFormat")
	    private class ReadLibraryXMLTask extends AsyncTask<String, Integer, Long> {
	    	
	    	@SuppressLint({ "SdCardPath", "SimpleDateFormat" }) 
	    	protected Long doInBackground(String... urls) {
	    		String pubTitle = "";
				String localUrl = "";
				Date issueDate = null;
				String remoteUrl = "";
				XmlPullParser parser;
				Log.d("Library XML Parser: ","Started");
	    		try {
	    			
	    			if(urls[0].equalsIgnoreCase(AppDetails.libraryList.get(0))){ //if true then this is the default library 
	    				
	    				HttpClient httpclient = new DefaultHttpClient();
	    				try {
	    					URI url = new URI(urls[0]);
	    					HttpGet request = new HttpGet(url);
		    			    request.setHeader("Content-Type", "text/xml");
	    				

		    			    HttpResponse response = httpclient.execute(request);
		    			    
		    			    StatusLine statusLine = response.getStatusLine();
		    			    if(statusLine.getStatusCode() ==  HttpStatus.SC_NOT_FOUND || statusLine.getStatusCode() == HttpStatus.SC_MOVED_PERMANENTLY){
		    			    	check404 = true;
		    			    	getDefaultLibrary();
		    			    } 
	    				} catch(Exception e){
	    					//do nothing, just continue
	    				}
	    			 }
	    			if(!check404) {
	    				parser = getUriXmlPullParser(urls[0]);
	    			Log.d("Library XML Parser: ", "URL: " + urls[0]);
					int eventType = -1;
					try {
						eventType = parser.getEventType();
					} catch(Exception e) {
						// A null parser makes getEventType throw, and END_DOCUMENT then skips the
						// loop.
						if(parser == null) {
							Log.d("Pull Parser", "PARSER IS NULL");
							eventType = XmlPullParser.END_DOCUMENT;
						}
					}
					Publication currentPublication = null;

					while (eventType != XmlPullParser.END_DOCUMENT) {						
						if (eventType == XmlPullParser.START_TAG ) {
							
							Log.d("Library XML Parser: ", "TAG NAME:" + parser.getName());
							String tagName = "";
							try {
								tagName = parser.getName();
							} catch(Exception e) {
								Log.d("Problem in parser",e.toString());
							}
							// Each item element is either a publication or an issue, depending on
							// its sTitle, sURL and sDate attributes.
							if (tagName.equalsIgnoreCase("item")) {
								pubTitle = "";
								remoteUrl = "";
								issueDate = null;
			    						    		        					
								int len = parser.getAttributeCount();				
								for(int i = 0; i < len; i++){
									String attName = parser.getAttributeName(i);
					    			String attValue = parser.getAttributeValue(i);
					    			if (attName.equalsIgnoreCase("sTitle")) {
										pubTitle = attValue;
										// Spaces in titles become underscores, so map keys and
										// folder names match.
										pubTitle = pubTitle.replace(" ", "_");
									} else if (attName.equalsIgnoreCase("sURL")) {
										if(attValue.contains("index.html")){
											remoteUrl = attValue.substring(0, attValue.lastIndexOf("index.html"));
											
					    					} 
									} else if (attName.equalsIgnoreCase("sDate")) {
										try {
											DateFormat formatter;
											formatter = new SimpleDateFormat("yyyy-MM-dd");  
												// sDate is judged by the sURL already read from the
												// same element: an empty date with a URL gives a
												// fixed default, and no URL yet gives null, so
												// attribute order matters.
												if(attValue.equalsIgnoreCase("") && !remoteUrl.equalsIgnoreCase("")){
													issueDate = formatter.parse("2013-01-01");
												} else if(remoteUrl.equalsIgnoreCase("")) {
													issueDate = null;
												} else {
													issueDate = formatter.parse(attValue); 
												}
												} catch(ParseException e) {
													Log.e("ParseException", "Exception retrieving date from library.xml: ", e);
												}
		    					    }
	    						}
								// An item with neither a usable URL nor a date is a publication.
								// For example an issue whose sURL lacks index.html and which has
								// no sDate is read as a publication.
								if(remoteUrl.equalsIgnoreCase("") && issueDate == null){ // if both are null / undefined set current
							    	//Is a publication item					    	
							    	
							    	if(!AppDetails.publicationMap.containsKey(pubTitle)){
							    		//Publication does not exist
							    		currentPublication = new Publication(pubTitle);
							    		AppDetails.publicationMap.put(pubTitle, currentPublication);
							    		
							    		// With a default library, each newly created publication
							    		// becomes the pending download, so the last new one in the
							    		// document wins.
							    		if(defaultLibrary != null){
							    			AppDetails.publicationToDownload = pubTitle;
							    			AppDetails.publicationToDownload = AppDetails.publicationToDownload.replace(" ", "_"); // non underscore allows for hash map to work
							    		
								    	}
							    	} else {
							    		currentPublication = AppDetails.publicationMap.get(pubTitle);
							    	}
						    	} else {
					    			//Is a issue item
					    			String urlPath = "";
					        		// Issue items rely on a publication item earlier in the same
					        		// document, since currentPublication is null until one is
					        		// seen.
					        		if (AppDetails.externalStorageWriteable) { //Should be written to a SD card
					        			urlPath = getExternalFilesDir(null) + "/";
					        		} else {
					        			urlPath = getFilesDir() + "/";
					        		}
		    						// The folder is storage root, publication title and issue
		    						// title; for example "<files>/Pub/Issue_1/".
		    						localUrl = urlPath + currentPublication.title +"/" + pubTitle+ "/";
		    						
		    						// A title such as "../../x" gives a canonical path outside the
		    						// storage root, so that issue is skipped and no folder is made
		    						// for it.
		    						if (!isInsideFolder(urlPath, localUrl)) {
		    							Log.d("Library XML Parser: ", "Issue folder outside storage folder: " + localUrl);
		    						} else {
		    					    File issueDir = new File(localUrl);
		    			
		    					    if (!issueDir.exists()) {
		    					    	issueDir.mkdirs();
		    					    }
					    			
					    			
					    			HashMap<String, Issue> issueMapForPublication = currentPublication.getIssueMap();
		    					    Issue currentIssue = new Issue(pubTitle, remoteUrl, issueDate, localUrl);
		    					    
		    					    // The issue map is looked up by the issue's title: new titles
		    					    // are added, and known ones merge the fresh data into the
		    					    // stored issue.
		    					    if (!issueMapForPublication.containsKey(pubTitle)) {
		    					    	currentPublication.addIssue(currentIssue);
		    					    	// the grid draws a publication by its first issue, so it is listed once it has one
		    					    	if (!AppDetails.publicationList.contains(currentPublication)) {
		    					    		AppDetails.publicationList.add(currentPublication);
		    					    	}
		    					    	Log.d("Added Issue",currentIssue.displayName );			

		    					    	issues.add(currentIssue);
		    					    	
		    					    	
		    					    } else {
		    					    	Issue storedIssue = issueMapForPublication.get(pubTitle);
		    					    	storedIssue.merge(currentIssue); 
		    					    }
		    						}
					    		}				    	
						}
					    }
					    eventType = parser.next();
					}
					mHttpClient.close();
	    			}
					check404 = false;
	    		} catch (XmlPullParserException e) {
				} catch (IOException e) {
				}
				return 1L;
	    	} 

	    	@Override
	    	protected void onProgressUpdate(Integer... progress) {
	    	}
	    	
	    	@SuppressLint("NewApi")
	        @Override
	    	protected void onPostExecute(Long result) {
	    		onIssuesAdded();
	        }
	    }
	    
	    @SuppressLint("SimpleDateFormat")
	    private class ReadOfflineXMLTask extends AsyncTask<String, Integer, Long> {
	    	@Override
	    	protected Long doInBackground(String... urls) {
				XmlPullParser parser;
	    		try {
					parser = getUriXmlPullParser(urls[0]);
					if (parser == null) return 0L; // the link file could not be read
					int eventType = parser.getEventType();
					
					KEY currentKey = null;
					while (eventType != XmlPullParser.END_DOCUMENT) {
						if (eventType == XmlPullParser.START_TAG ) {
							String tagName = parser.getName();
							if (tagName.equalsIgnoreCase("key")) {
								// next() moves to the key's text content, which getText reads.
								parser.next();
								if(parser.getText().equalsIgnoreCase("library")) {
									currentKey = KEY.LIBRARY;
								} else if (parser.getText().equalsIgnoreCase("publication")) {
									currentKey = KEY.PUBLICATION;
								} else {
									currentKey = KEY.ISSUE;
								}
							} else if (tagName.equalsIgnoreCase("string")) {
								parser.next();
								
								// currentKey keeps its value until the next key element, so
								// consecutive strings all fill the same field.
								switch (currentKey) {
									case LIBRARY:
										AppDetails.libraryPath = parser.getText();
										break;
									case PUBLICATION:
										AppDetails.publicationToDownload = parser.getText();
										AppDetails.publicationToDownload = AppDetails.publicationToDownload.replace(" ", "_"); // non underscore allows for hash map to work
										break;
									case ISSUE:
										AppDetails.issueToDownload = parser.getText();
										AppDetails.issueToDownload = AppDetails.issueToDownload.replace(" ", "_");
								}
							}
					    }
					    eventType = parser.next();
	    		}
					mHttpClient.close();
				} catch (XmlPullParserException e) {
				} catch (IOException e) {
				}
				return 1L;
	    	}

	    	@Override
	    	protected void onProgressUpdate(Integer... progress) {
	    		
	    	}
	    	
	    	@Override
	    	protected void onPostExecute(Long result) {
	    		if(result == 0L) return;
	    		// A named library that answers 200 is added once to libraryList and then read, and
	    		// no single issue is added; otherwise the link itself describes one issue.
	    		if(!AppDetails.libraryPath.equalsIgnoreCase("")){
		    		if(urlExists(AppDetails.libraryPath)) {
		    			//Library has been found and is retreivable
		    			if(!AppDetails.libraryList.contains(AppDetails.libraryPath)){
		    				AppDetails.libraryList.add(AppDetails.libraryPath);
		    			}
		    			readLibraryXML(AppDetails.libraryPath);
		    			return;
		    		} 
	    		}  
	    		
	    		// without the issue's link file name, the issue's folder on the server is unknown
	    		if(downloadLink.lastIndexOf("files/data/download.xml") == -1) return;
	    		String pubTitle = "";
	    		Publication currentPublication;
		    	//Is a publication item
		    	pubTitle = AppDetails.publicationToDownload; 	
		    	if(!AppDetails.publicationMap.containsKey(pubTitle)){
		    		//Publication does not exist
		    		currentPublication = new Publication(pubTitle);
		    		AppDetails.publicationMap.put(pubTitle, currentPublication);
		    		AppDetails.publicationList.add(currentPublication);
		    	} else {
		    		currentPublication = AppDetails.publicationMap.get(pubTitle);
		    	}
		    	String issueTitle = AppDetails.issueToDownload;
		    	String issueRemoteUrl = downloadLink.substring(0,downloadLink.lastIndexOf("files/data/download.xml"));
		    	 
		    	Date issueDate = null;
	    		String localUrl = "";
	    		try {
    				DateFormat formatter;
    				formatter = new SimpleDateFormat("yyyy-MM-dd");  
    				String dateStr;
					// Formatting and parsing today's date with the same pattern drops the time,
					// giving midnight at the start of today.
					dateStr = formatter.format(new Date());

					issueDate = formatter.parse(dateStr); 
    			} catch(ParseException e) {
    				Log.e("ParseException", "Exception retrieving date from library.xml: ", e);
    			}

				String urlPath = "";
	    		if (AppDetails.externalStorageWriteable) { //Should be written to a SD card
	    			urlPath = getExternalFilesDir(null) + "/";
	    		} else {
	    			urlPath = getFilesDir() + "/";
	    		}
	    		
    			localUrl = urlPath + currentPublication.title +"/" + issueTitle+ "/";
    			
    			if (!isInsideFolder(urlPath, localUrl)) {
    				Log.d("Offline XML", "Issue folder outside storage folder: " + localUrl);
    				// When the issue folder is rejected, a publication left with no issues, such
    				// as one just created above, is taken out again.
    				if (currentPublication.getIssueList().size() == 0) {
    					AppDetails.publicationMap.remove(currentPublication.title);
    					AppDetails.publicationList.remove(currentPublication);
    				}
    				progressDialog.dismiss();
    				return;
    			}
    			
    		    File issueDir = new File(localUrl);
    
    		    if (!issueDir.exists()) {
    		    	issueDir.mkdirs();
    		    }
	    			
    			HashMap<String, Issue> issueMapForPublication = currentPublication.getIssueMap();
    		    Issue currentIssue = new Issue(issueTitle, issueRemoteUrl, issueDate, localUrl);
    		    
    		    // A known issue title merges into the stored issue; either way onIssuesAdded then
    		    // saves and may open the publication.
    		    if (!issueMapForPublication.containsKey(issueTitle)) {
    		    	currentPublication.addIssue(currentIssue);	
    		    } else {
    		    	Issue storedIssue = issueMapForPublication.get(issueTitle);
    		    	storedIssue.merge(currentIssue); 
    		    	}
    		    onIssuesAdded();
	    		}		
	    	
	    	}
	    
	    /**
	     * Asks the validation service about the issue URL, with 1-second timeouts. With no active
	     * network it returns true, and so does a redirect to another host. Otherwise the result is
	     * true when nothing was read or, since && binds tighter than ||, when the body has both
	     * the isValid true marker and code 1.
	     */
	    private boolean isMagazineValid(String issueUrl){
    		String content = "";
    		URL url;
    		HttpURLConnection urlConnection = null;
    		InputStream inputStream = null;
    		BufferedReader inputReader = null;
    		if(isNetworkConnected()) {
    		try {
    			url = new URL("https://magazine-service.example/rest/url/isValid?url=" + URLEncoder.encode(issueUrl, "UTF-8"));
    			urlConnection = (HttpURLConnection) url.openConnection();
    			urlConnection.setConnectTimeout(1000);
    			urlConnection.setReadTimeout(1000);
        		urlConnection.setRequestProperty("Content-Type","text/xml; charset=utf-8");
        		inputStream = urlConnection.getInputStream();
        		inputReader = new BufferedReader(new InputStreamReader(inputStream));
        		String line;
        		while ( (line = inputReader.readLine()) != null ){
              		content += line;
              	
              	}
        		// redirected to another host, such as a network sign-on page: not the service's answer
        		String host = urlConnection.getURL().getHost();
        		if(!url.getHost().equals(host)){
        			return true;
        		}
        	} catch (MalformedURLException e) {
        		e.printStackTrace();
        	} catch (IOException e) {
        		e.printStackTrace();
        	} finally {
        		urlConnection.disconnect();
	            try {	
	            	if (inputStream != null) {
	            		inputStream.close();
	            	}
	            	if (inputReader != null) {
	            		inputReader.close();
	            	}
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
        	}
	    	} else {
	    		return true;
	    	}
    		return (content == "" || content.indexOf("<isValid>true</isValid>") != -1 && content.indexOf("<code>1</code>") != -1);
    	}
	    
	    /**
	     * Compares canonical paths, so ".." segments and links are resolved first; the separator
	     * suffix keeps "/data/files2" from passing for a base of "/data/files".
	     */
	    private boolean isInsideFolder(String base, String path) {
	    	try {
	    		String basePath = new File(base).getCanonicalPath();
	    		String targetPath = new File(path).getCanonicalPath();
	    		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	    	} catch (IOException e) {
	    		return false;
	    	}
	    }
	    
	    private boolean isNetworkConnected() {
	      ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	      // test for connection
	      NetworkInfo ni = cm.getActiveNetworkInfo();
	      // Any active network info counts, whether or not it reports a connection.
	      if (ni != null) {
	          return true;
	      } else {
	          return false;
	      }
	    }
	    
	    @Override
	    protected void onResume() {
	    	super.onResume();
	    	//check here for library updates
	    	if(!AppDetails.firstLoad && AppDetails.libraryList.size() > 0 && background){ 
				int len = AppDetails.libraryList.size();
				for(int i = 0; i < len;i++){
					
					readLibraryXML(AppDetails.libraryList.get(i)); //check for updates
				}
			}
	    }
	    
	    @Override
	    public void onStop(){
	    	super.onStop();
	    	background = true;
	    }
	    /**
	     * Names the field that ReadOfflineXMLTask fills from the next string element.
	     */
	    enum KEY{
	    	LIBRARY, PUBLICATION, ISSUE;
	    }
	    
}
