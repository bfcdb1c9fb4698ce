/*
 * Holds the whole app's shared state in static fields and persists part of it to a private file
 * named "app_data". save first clears each issue's progress bar, then writes four objects in a
 * fixed order: the publication map, the library list, the current publication and the current
 * issue. load reads them back in that same order and rebuilds publicationList from the map's
 * values. Any change to what save writes must be mirrored in load, or the casts there will fail.
 * The remaining helpers check connectivity and convert density-independent units to pixels.
 */
package com.evrelio.omtimes.content;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.evrelio.omtimes.helper.IssueAdapter;
import com.evrelio.omtimes.helper.PublicationAdapter;
import com.evrelio.omtimes.helper.ThumbDownloaderQueue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * Variables for whole application run store in this static class
 * 
 * Static Variables
 * Functions
 * 
 */

public class AppDetails {
	
	public static PublicationAdapter	publicationAdapter;
	public static IssueAdapter			issueAdapter;

	public static int					memoryLimit;
	public static ActivityManager		activityManager;

	public static boolean				editMode			= false;
	public static boolean				firstLoad			= false;
	public static boolean				externalStorageWriteable;
	
	/**
	 * save never writes this list; load rebuilds it from publicationMap, so its order follows the
	 * map's iteration order rather than any saved order.
	 */
	public static ArrayList<Publication>				publicationList;
	public static HashMap<String, Publication>			publicationMap;
	public static ArrayList<String>						libraryList;

	public static Publication	currentPublication;
	public static Issue			currentIssue;
	public static String		libraryPath;
	public static boolean		isTablet;
	public static boolean		is7inchTablet;
	public static boolean		isKindle;

	public static int			screenHeight, screenWidth;

	public static String		issueToDownload;
	public static String		publicationToDownload;
	public static ThumbDownloaderQueue thumbQ;
	public static int downloading = 0;
	
	public static boolean initialised = false;

	/**
	 * Requires publicationMap to be non-null, since it is read before anything else. Returns true
	 * only when all four writes succeed and both streams close without error.
	 */
	public static boolean save(Context ctx){
		Object[] publicationKeys = publicationMap.keySet().toArray();
		int len = publicationMap.size();

		// go through and release all ProgressBar objects
		for (int i = 0; i < len; i++) {
			Publication curPublication = publicationMap.get(publicationKeys[i]);
			
			// ProgressBar is an Android view and not Serializable, so leaving one attached would
			// make writeObject throw NotSerializableException, an IOException that is logged below
			// and makes save return false.
			curPublication.cleanupIssues();
		}
		
		OutputStream fos = null;
		ObjectOutput output = null;
		boolean result = false;

		try {
			// MODE_PRIVATE replaces any earlier app_data file rather than appending to it.
			fos = ctx.openFileOutput("app_data", Context.MODE_PRIVATE);
			output = new ObjectOutputStream(fos);
			
			output.writeObject(publicationMap);
			output.writeObject(libraryList);
			output.writeObject(currentPublication);
			output.writeObject(currentIssue);
			result = true;

		} catch (FileNotFoundException e) {
			Log.e("AppDetails.save", "Error saving application data to file. FileNotFound error.");
		} catch (IOException e) {
			Log.e("AppDetails.save", "Error saving application data to file. IO error.");
		} finally {
			try {
				// close the object stream first so its buffered data is flushed
				if (output != null) {
					output.close();
				}
				if (fos != null) {
					fos.close();
				}
				
			} catch (IOException ioe) {
				Log.e("AppDetails.save", "Error closing application file after saving data. IO error.");
				// A failed close returns false even if all the writes succeeded.
				return false;
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public static boolean load(Context ctx) {
		boolean result = false;

		// A missing file, as on first run, returns false without touching any field.
		File dataFile = ctx.getFileStreamPath("app_data");
		if (!dataFile.exists()) {
			return false;
		}

		InputStream fis = null;
		ObjectInput input = null;

		try {
			fis = ctx.openFileInput("app_data");
			input = new ObjectInputStream(fis);

			// Fields are assigned as each object is read, so an exception midway leaves earlier
			// fields replaced and later ones holding their previous values, while the method
			// returns false.
			publicationMap = (HashMap<String, Publication>) input.readObject();
		    publicationList = new ArrayList<Publication>( publicationMap.values() );
			libraryList = (ArrayList<String>) input.readObject();
			currentPublication = (Publication) input.readObject();
			// The four objects were written in one stream, so currentPublication and currentIssue come
			// back as the very instances inside publicationMap that they were when saved.
			currentIssue = (Issue) input.readObject();

			result = true;

		} catch (FileNotFoundException e) {
			Log.e("AppDetails.load", "Error loading application data from file. FileNotFound error.");
		} catch (ClassNotFoundException cnfe) {
			Log.e("AppDetails.load", "Error loading application data from file. ClassNotFound error.");
		} catch (IOException e) {
			Log.e("AppDetails.load", "Error loading application data from file. IO error.");
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				if (input != null) {
					input.close();
				}
			} catch (IOException ioe) {
				Log.e("AppDetails.load", "Error closing application file  after loading data. IO error.");
				return false;
			}
		}
		return result;
	}

	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// if no network is available
		// networkInfo will be null
		// otherwise check if we are connected
		if (networkInfo != null && networkInfo.isConnectedOrConnecting())
			return true;
		return false;
	}
	
	public static float dipToPixels(Context context, float dipValue) {
	    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    // Scales by the display's density: at density 2.0, 16 dip becomes 32.0 pixels.
	    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
	}
}
