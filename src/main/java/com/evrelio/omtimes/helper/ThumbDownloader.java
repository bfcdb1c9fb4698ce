/*
 * Runs on a background thread over a list of issues and, for each issue whose large thumbnail file
 * is missing under its local path, fetches the first smartphone page image and writes a large and
 * a small JPEG thumbnail. addToQueue appends to the list and starts the task when the running flag
 * is clear, and onPostExecute clears that flag again. After each issue, publishProgress triggers
 * onProgressUpdate on the UI thread, which refreshes the two shared adapters held in AppDetails.
 * downloadFile reads its issue from currentIssue and rewrites the path fields smallThumb and
 * largeThumb, which doInBackground also sets.
 */
package com.evrelio.omtimes.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.evrelio.omtimes.content.AppDetails;
import com.evrelio.omtimes.content.Issue;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class ThumbDownloader extends AsyncTask<Void, Integer, Void>{


	/**
	 * May be null when the constructor got null; addToQueue creates it on first use. The
	 * background thread reads it by index while the UI thread can append.
	 */
	private ArrayList<Issue> issuelist;
	private Boolean pub;
	/**
	 * Guards against starting the task twice. It is set on launch and in doInBackground, and
	 * cleared by onPostExecute or by a failed launch.
	 */
	private Boolean running = false;
	/**
	 * Paths built from issue.localUrl plus "t.jpg" (small) and "b.jpg" (large); doInBackground and
	 * downloadFile share them.
	 */
	String smallThumb;
	String largeThumb;
	public Issue currentIssue;
	public ThumbDownloader (ArrayList<Issue> issuetoUse,Boolean isPub){
		issuelist = issuetoUse;
		pub = isPub;
	}
	
	
	
	@SuppressLint("NewApi")
	public void addToQueue(Issue issue){
		if(issuelist == null){
			issuelist = new ArrayList<Issue>();
		}
		issuelist.add(issue);
		Log.d("Thumb downloader", issue.displayName+" Added to thumbnail queue, Downloader is running: "+running.toString());
		if (!running){
			try {
				// executeOnExecutor exists from API 11, and THREAD_POOL_EXECUTOR lets this task
				// run alongside other AsyncTasks instead of waiting in the default serial queue;
				// older devices use execute().
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				    executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				    running = true;
				} else {
				    this.execute();
				    running = true;
				}
			} catch (Exception e){
				Log.d("Could not start Download Queue, error: ", e.toString());
				running = false;
			}
		}
	}
	@Override
	protected Void doInBackground(Void... arg0) {
		running = true;
		try{
			// The list is walked by index, as addToQueue may still append on the UI thread.
			for(int i = 0; i < issuelist.size(); i++){
				Issue issue = issuelist.get(i);
				smallThumb = issue.localUrl+ "t.jpg";
				largeThumb = issue.localUrl+ "b.jpg";
				File file = new File(largeThumb);
				// Only the large file is checked, so an issue with b.jpg but no t.jpg counts as
				// done.
				if (!file.exists()){
					Log.d("thumb_Downloader","downloading thumb for; "+issue.title);
					// downloadFile reads the issue from currentIssue rather than from a parameter, so
					// currentIssue has to be set first.
					currentIssue = issue;
					downloadFile();	
				} else {

					Log.d("thumb_Downloader","Thumb for "+issue.title + " already exists");

				}
				// Sends no values; onProgressUpdate ignores its arguments and refreshes the lists
				// once per issue, whether or not anything was downloaded.
				publishProgress();
			}
			return null;
		}catch (Exception e){
			Log.d("Thumb Downloader", "Problem occurred while downloading image");
			Log.d("Thumb Downloader", e.toString());
			return null;
		}
	}
	
	protected void onProgressUpdate(Integer... progress){
		try{
			// Both adapters are static fields in AppDetails; if the first call throws, for example
			// on a null adapter, the second is skipped and the error is only logged.
			AppDetails.publicationAdapter.notifyDataSetChanged();
			AppDetails.issueAdapter.notifyDataSetChanged();
		}catch(Exception e){
			Log.d("Problem updating","after downloading thumb");
		}
	}
	
	protected void onPostExecute(Void result) {
		Log.d("Thumb Downloader", "TEST");
		Log.d("Thumb Downloader", "Notify");
		// Clearing the flag lets the next addToQueue try to launch again.
		running = false;
	}
	


	/**
	 * Fetches the first smartphone page of currentIssue and saves it twice, sized to the device's
	 * large-thumbnail size and to 250dp. Every failure is logged and swallowed, so callers cannot
	 * tell whether files were written.
	 */
	public void downloadFile(){
		// With currentIssue null the paths keep their last values, and building the URL below
		// throws NullPointerException, which the catch logs.
		if (currentIssue!=null){
			largeThumb = currentIssue.localUrl+ "b.jpg";
			smallThumb = currentIssue.localUrl+ "t.jpg";
		}
		try {
	        URL url = new URL(currentIssue.remoteUrl+"/files/pages/smartphone/1.jpg");
	        URLConnection connection = url.openConnection();
	        connection.connect();
	        // url.openStream() opens its own connection rather than reading from the one connected
	        // above.
	        InputStream input = new BufferedInputStream(url.openStream());
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        // decodeStream returns null for data it cannot decode; the size check below then
	        // throws and no file is written.
	        Bitmap b = BitmapFactory.decodeStream(input);
	        int scale = 1;
	        if (b.getHeight() > 400 || b.getWidth() > 400) {
	        	scale = (int) Math.pow(2, (int) Math.round(Math.log(160000 / (double) Math.max(b.getHeight(), b.getWidth())) / Math.log(0.5)));
	        	
	        }
	        
	        BitmapFactory.Options o = new BitmapFactory.Options();

	        // Size (in dp) of the large thumbnail depends on the device type
	        int h=550;
	        int w=550;
	        if (!AppDetails.isTablet){
	        	if (AppDetails.is7inchTablet){
	        		h=250;
	        		w=250;
	        	} else {
	        		h=200;
	        		w=200;
	        	}
	        } else if (AppDetails.is7inchTablet){
	        	h=250;
	        	w=250;
	        }
	        if (AppDetails.isKindle){
	        	h=350;
	        	w=350;
	        }
	        // Converts dp to pixels with the adapter's Context, so publicationAdapter must exist;
	        // e.g. 200dp at density 2.0 gives 400px. h always equals w, so w alone serves as the
	        // square box side below.
	        w = (int) dipToPixels(AppDetails.publicationAdapter.getContext(), w);
	        h = (int) dipToPixels(AppDetails.publicationAdapter.getContext(), h);

	        // Fit the longer side to w pixels, keeping the aspect ratio
	        double oheight = b.getHeight();
	        double owidth = b.getWidth();
	        int nh = 0;
	        int nw = 0;
	        // Example with w = 400: a 1000x1500 (width x height) page gives nw = 1000 / (1500/400)
	        // = 266 and nh = 400; a square page gives 400x400.
	        if(b.getHeight()>b.getWidth()){
	        	nw = (int) (owidth / (oheight/w));
	        	nh = w;
	        }else if(b.getHeight()<b.getWidth()){
	        	nh = (int) (oheight / (owidth/w));
	        	nw = w;
	        }else if(b.getHeight()==b.getWidth()){
	        	nh = (int) (oheight / (owidth/w));
	        	nw = w;
	        }

	        Log.d("Publication Thumb Downloader", "Input size: "+input.toString());
	        Log.d("Publication Thumb Downloader", "Old Width: "+b.getWidth()+", Old Height: "+b.getHeight());
	        Log.d("Publication Thumb Downloader", "New Width: "+nw+", New Height: "+nh);

	        Bitmap b2 = Bitmap.createScaledBitmap(b, nw, nh, true);
	        // Creates the parent directory of the large file; a path with no '/' makes substring
	        // throw, and the catch ends the method.
	        new File(largeThumb.substring(0, largeThumb.lastIndexOf('/'))).mkdirs();

	        // Written aside and renamed into place, so that no cell reads a thumbnail half written
	        File outputFile = new File(largeThumb + ".part");
	        outputFile.createNewFile();
	        OutputStream output = new FileOutputStream(outputFile);
	        b2.compress(Bitmap.CompressFormat.JPEG, 90, output);
	        output.flush();
	        output.close();
	        outputFile.renameTo(new File(largeThumb));
	        input.close();
	        // Only the scaled copy is freed; b is kept until the small thumbnail has been built.
	        // A page already of the large size is returned unscaled as b itself.
	        if (b2 != b) b2.recycle();

	        // The small thumbnail is always 250dp
	        h=250;
	        w=250;
	        w = (int) dipToPixels(AppDetails.publicationAdapter.getContext(), w);
	        h = (int) dipToPixels(AppDetails.publicationAdapter.getContext(), h);
	        oheight = b.getHeight();
	        owidth = b.getWidth();
	        nh = 0;
	        nw = 0;
	        if(b.getHeight()>b.getWidth()){
	        	nw = (int) (owidth / (oheight/w));
	        	nh = w;
	        }else if(b.getHeight()<b.getWidth()){
	        	nh = (int) (oheight / (owidth/w));
	        	nw = w;
	        }else if(b.getHeight()==b.getWidth()){
	        	nh = (int) (oheight / (owidth/w));
	        	nw = w;
	        }

	        Log.d("Thumb Downloader", "Input size: "+input.toString());
	        Log.d("Issue Thumb Downloader", "Old Width: "+b.getWidth()+", Old Height: "+b.getHeight());
	        Log.d("Issue Thumb Downloader", "New Width: "+nw+", New Height: "+nh);

	        Bitmap b3 = Bitmap.createScaledBitmap(b, nw, nh, true);
	        Log.d("Issue Thumb Downloader", "New Width: "+b3.getWidth()+", New Height: "+b3.getHeight());
	        new File(smallThumb.substring(0, smallThumb.lastIndexOf('/'))).mkdirs();
	        File outputFile2 = new File(smallThumb + ".part");
	        outputFile2.createNewFile();
	        OutputStream output2 = new FileOutputStream(outputFile2);
	        b3.compress(Bitmap.CompressFormat.JPEG, 90, output2);
	        output2.flush();
	        output2.close();
	        outputFile2.renameTo(new File(smallThumb));
	        input.close();
	        // b is recycled only after both thumbnails have been built from it.
	        b.recycle();
		 } catch (Exception e) {
	            
	            Log.d("thumbDownloader", e.toString());
	        }
	}
	
	/**
	 * applyDimension multiplies the dp value by the display density, e.g. 250dp at density 1.5
	 * returns 375.0; callers truncate it with an int cast.
	 */
	public static float dipToPixels(Context context, float dipValue) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue,
				metrics);
	}
	
	
	/**
	 * Sends a HEAD request and returns true only for status 200; a malformed URL or an I/O failure
	 * returns false. A non-HTTP URL makes the cast throw ClassCastException, which is not caught
	 * here.
	 */
	public boolean urlExists(String url){
		try{
			URL u = new URL(url);
			HttpURLConnection huc = (HttpURLConnection) u.openConnection();
			huc.setRequestMethod("HEAD");
			huc.setRequestProperty(
		           "User-Agent", 
		           "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)"
		       );

			huc.connect();
			return huc.getResponseCode() == HttpURLConnection.HTTP_OK;
		}catch (MalformedURLException e) {
			return false;
		} 
		 catch (IOException e) {
		
			return false;
		}
		
	}
}
