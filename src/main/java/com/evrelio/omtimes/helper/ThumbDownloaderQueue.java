/*
 * Keeps a queue of issues, each paired at the same index with the name of its publication, and
 * processes them one at a time with a fresh DownloaderQueue task per issue. Each task first checks
 * over HTTP that the issue's bookinfo.xml is reachable. It then downloads the first page and
 * writes a large and a small thumbnail if the large one is missing. Its onPostExecute, on the UI
 * thread, removes an unreachable issue from its Publication, refreshes the adapters, pops the head
 * of both lists, and either launches next() for the new head or clears running. While a task is
 * active, currentIssue mirrors the head entry, and the inner task reads it and the path fields
 * directly.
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
import com.evrelio.omtimes.content.Publication;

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

public class ThumbDownloaderQueue {


	/**
	 * Parallel lists: publications.get(i) is the publication name for issuelist.get(i), and every
	 * add and remove touches both at the same index.
	 */
	public ArrayList<Issue> issuelist;
	public ArrayList<String> publications;
	/**
	 * True from a task's launch until onPostExecute finds the queue empty; while it is true,
	 * addToQueue only appends.
	 */
	private Boolean running = false;
	String smallThumb;
	String largeThumb;
	public Issue currentIssue;
	
	
	
	@SuppressLint("NewApi")
	public void addToQueue(Issue issue, String forPub){
		if(issuelist == null){
			issuelist = new ArrayList<Issue>();
		}
		
		if(publications==null){
			publications = new ArrayList<String>();
		}
		// The duplicate check uses Issue.equals; a repeated issue adds neither entry, which keeps
		// the two lists aligned.
		if(!issuelist.contains(issue)){
			issuelist.add(issue);
			publications.add(forPub);
			Log.d("Validation Queue", issue.title + " added to queue");
		}
		if (!running){
			// currentIssue always names the head of the queue, since that is the entry onPostExecute
			// removes.
			currentIssue = issuelist.get(0);
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				    // Creates a new task object each time, since an AsyncTask instance can be
				    // executed only once. executeOnExecutor with the thread pool needs API 11 or
				    // later; older versions use execute().
				    new DownloaderQueue().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				    running = true;
				} else {
				    new DownloaderQueue().execute();
				    running = true;
				}
			} catch (Exception e){
				Log.d("Could not start Download Queue, error: ", e.toString());
				running = false;
			}
		}
	}
	/**
	 * Launches the task for the new head. onPostExecute calls it only after a removal has left the
	 * list non-empty, since get(0) on an empty list throws IndexOutOfBoundsException.
	 */
	@SuppressLint("NewApi")
	private void next(){
		Log.d("DOwnload Queue","NEXT");
		currentIssue = issuelist.get(0);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			    new DownloaderQueue().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			    running = true;
			} else {
			    new DownloaderQueue().execute();
			    running = true;
			}
		} catch (Exception e){
			Log.d("NEXT METHOD Could not start Download Queue, error: ", e.toString());
			running = false;
		}
	}
	
	/**
	 * Drops every pending entry but keeps the in-flight issue (currentIssue) and its publication as
	 * the only entries, so the running task's onPostExecute still removes exactly one matching pair at
	 * index 0.
	 */
	public void clearQueue(){
		// issuelist is created by the first addToQueue, and this size() call sits outside the try,
		// so clearQueue must not run before that.
		if(issuelist.size()>0){
			try{
				// removeAll with the list itself as argument empties it.
				issuelist.removeAll(issuelist);
				issuelist.add(currentIssue);
				ArrayList<String> remaining = new ArrayList<String>();
				// publications.get(0) belongs to the in-flight issue, so both lists again hold one
				// aligned entry.
				remaining.add(publications.get(0));
				publications = remaining;
			}catch(Exception e){
				Log.d("Clearing queue", e.toString());
			}
		}
	}
	
	/**
	 * One-shot task for currentIssue: validation and thumbnail download run in the background,
	 * then queue bookkeeping runs on the UI thread, with results passed through the Boolean result
	 * and the outer fields.
	 */
	private class DownloaderQueue extends AsyncTask <Void,Integer,Boolean>{
		/**
		 * Returns false when the issue's bookinfo.xml cannot be validated or currentIssue is null;
		 * onPostExecute treats false as "drop this issue from its publication".
		 */
		protected Boolean doInBackground(Void... arg0) {
			
			running = true;
			try{
				
					if (currentIssue!=null){
					smallThumb = currentIssue.localUrl+ "t.jpg";
					largeThumb = currentIssue.localUrl+ "b.jpg";
					File file = new File(largeThumb);
					// The URL is remoteUrl with "files/data/bookinfo.xml" appended directly, with
					// no separator added. Validation runs before the file check, so an issue that
					// fails it is dropped even when its thumbnail is already on disk.
					if(validate(currentIssue.remoteUrl+"files/data/bookinfo.xml")){
						if (!file.exists()){
							Log.d("thumb_Downloader","downloading thumb for; "+currentIssue.title);
							
							// downloadFile logs and swallows its own errors, so the task returns
							// true below even if no thumbnail was written.
							downloadFile();	
							
						} else {
							Log.d("thumb_Downloader","Thumb for "+currentIssue.title + " already exists");
							return true;
						}
						
					} else {
						return false;
					}
				} else {
					Log.d("Download queue", "Temp is null");
					return false;
				}
				
				return true;
			}catch (Exception e){
				// validate catches its own exceptions; any other exception counts as a failure,
				// and onPostExecute then drops the issue.
				Log.d("Thumb Downloader", "Problem occurred while downloading image");
				Log.d("Thumb Downloader", e.toString());
				return false;
			}
		}
		protected void onProgressUpdate(Integer... progress){
			super.onProgressUpdate(progress);
		}
		
		protected void onPostExecute(Boolean result) {
			Log.d("Thumb Downloader", "TEST");
			try{
			if (!result){
				// If the pending download choice in AppDetails names this publication and this
				// issue's title, it is reset to empty strings before the issue is removed.
				if(AppDetails.publicationToDownload != null && AppDetails.publicationToDownload.equals(publications.get(0)) && 
						AppDetails.issueToDownload != null && AppDetails.issueToDownload.equals(currentIssue.title)){
					AppDetails.publicationToDownload = "";
					AppDetails.issueToDownload = "";
					}
						// publicationMap keys use underscores for spaces, e.g. "Daily News"
						// becomes "Daily_News". A missing key gives null, the next line throws,
						// and the catch logs it while the queue carries on.
						Publication publication = AppDetails.publicationMap.get(publications.get(0).replace(' ', '_'));
						publication.removeIssue(currentIssue,false);
						// The publication is taken out of publicationList and put back only if it
						// still has issues, so an emptied publication disappears and a kept one
						// moves to the end of the list.
						AppDetails.publicationList.remove(publication);
					if(publication.getIssueList().size()>0){
						AppDetails.publicationList.add(publication);
						
					}
					AppDetails.publicationAdapter.notifyDataSetChanged();
					AppDetails.issueAdapter.notifyDataSetChanged();
					}
			} catch (Exception e){
				Log.v("Problem", e.toString());
			}
			Log.d("Thumb Downloader", "Notify");
			AppDetails.publicationAdapter.notifyDataSetChanged();
			// Refreshes the cell of the issue just handled; this must run before the head is
			// removed below.
			if (currentIssue == null){
				
				AppDetails.issueAdapter.updateCell(issuelist.get(0));
			} else{
			AppDetails.issueAdapter.updateCell(currentIssue);
			}
			// Pops the head from both lists together to keep them aligned; next() then makes the
			// new head currentIssue.
			issuelist.remove(0);
			publications.remove(0);
			if (issuelist.size()>0){
				next();
			} else {
			running = false;
			}
		}
	

		/**
		 * Follows the same two-thumbnail routine as ThumbDownloader.downloadFile, but sends a
		 * User-agent header and reads the body from the connection it configured.
		 */
		public void downloadFile(){
		
			if (currentIssue!=null){
				largeThumb = currentIssue.localUrl+ "b.jpg";
				smallThumb = currentIssue.localUrl+ "t.jpg";
			}
			try {
		        URL url = new URL(currentIssue.remoteUrl+"files/pages/smartphone/1.jpg");
		        URLConnection connection = url.openConnection();
		        connection.setRequestProperty("User-agent", "Mozilla/5.0");
		        connection.connect();
		        InputStream input = new BufferedInputStream(connection.getInputStream());
		        BitmapFactory.Options options = new BitmapFactory.Options();
		        options.inJustDecodeBounds = true;
		        Bitmap b = BitmapFactory.decodeStream(input);
		        int scale = 1;
		        if (b.getHeight() >= 400 || b.getWidth() >= 400) {
		        	scale = (int) Math.pow(2, (int) Math.round(Math.log(160000 / (double) Math.max(b.getHeight(), b.getWidth())) / Math.log(0.5)));
		        	
		        }
		        
		        BitmapFactory.Options o = new BitmapFactory.Options();

		        // Size (in dp) of the large thumbnail depends on the device type
		        int h=550;
		        int w=550;
		        // Box side in dp: 200 on phones, 250 on any 7-inch device, 550 on other tablets,
		        // and 350 on Kindle whatever the other flags say.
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
		        w = (int) dipToPixels(AppDetails.publicationAdapter.getContext(), w);
		        h = (int) dipToPixels(AppDetails.publicationAdapter.getContext(), h);

		        // Fit the longer side to w pixels, keeping the aspect ratio
		        double oheight = b.getHeight();
		        double owidth = b.getWidth();
		        int nh = 0;
		        int nw = 0;
		        // Example with w = 500: a 1200x800 (width x height) page takes the second branch,
		        // giving nh = 800 / (1200/500) = 333 and nw = 500.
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

		        Log.d("Publication Thumb Downloader", "Old Width: "+b.getWidth()+", Old Height: "+b.getHeight());
		        Log.d("Publication Thumb Downloader", "New Width: "+nw+", New Height: "+nh);

		        Bitmap b2 = Bitmap.createScaledBitmap(b, nw, nh, true);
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
		        if (b2 != b) b2.recycle(); // a page already of the large size is b itself

		        // The small thumbnail is always 250dp
		        h=250;
		        w=250;
		        // The small box also scales the original b; at density 2.0, 250dp becomes 500px.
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

		        Bitmap b3= Bitmap.createScaledBitmap(b, nw, nh, true);
		        new File(smallThumb.substring(0, smallThumb.lastIndexOf('/'))).mkdirs();
		        File outputFile2 = new File(smallThumb + ".part");
		        outputFile2.createNewFile();
		        OutputStream output2 = new FileOutputStream(outputFile2);
		        b3.compress(Bitmap.CompressFormat.JPEG, 90, output2);
		        output2.flush();
		        output2.close();
		        outputFile2.renameTo(new File(smallThumb));
		        input.close();
		        b.recycle();
			 } catch (Exception e) {
		            
		            Log.d("thumbDownloader", e.toString());
		        }
		}

		
	
		/**
		 * HEAD request that returns true only for status 200, and false for a malformed URL or an
		 * I/O error.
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
		
		/**
		 * Returns true when the URL answers 200. A HEAD request with one-second connect and read
		 * timeouts goes first; a 406, a timeout or any other exception sends control to a GET
		 * retry, which sets no timeouts.
		 */
		public boolean validate(String issue){
			boolean valid = false;
			try {
				Log.d("Validator","Checking Issue: "+issue);
	            URL url = new URL(issue);
	            HttpURLConnection huc = (HttpURLConnection)url.openConnection(); 
	            //set up some things on the connection
	            huc.setRequestMethod("HEAD");  //set the HTTP method to HEAD
	            huc.setConnectTimeout(1000);
	            huc.setReadTimeout(1000);
	            huc.setRequestProperty(
				           "User-Agent", 
				           "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)"
				       );

	            //and connect!
	            huc.connect();       
                // The status is read before disconnect(), so the result is kept after the
                // connection closes.
                Boolean isOk = huc.getResponseCode() == HttpURLConnection.HTTP_OK;
                
                // A 406 response falls through to the GET retry below
                if(huc.getResponseCode() == HttpURLConnection.HTTP_NOT_ACCEPTABLE){
                	throw new NullPointerException();
                }
                
                huc.disconnect();
                if(isOk){

	            	Log.d("Validator", "200, URL: "+huc.getURL().toString());
	            	
	            	valid = true;
                }
	            	
	   		} catch (Exception e) {
		            Log.d("Validator:", e.toString());
		            
		    		// GET retry; any exception inside it returns false at once.
		    		try {
		    			URL url = new URL(issue);
		            	Log.d("Validator", "Retrying: "+issue);
			            HttpURLConnection huc = (HttpURLConnection)url.openConnection(); 
			            //set up some things on the connection
			            huc.setRequestMethod("GET");  //set the HTTP method to GET   
			            huc.setRequestProperty(
						           "User-Agent", 
						           "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)"
						       );

			            //and connect!
			            huc.connect();       
		              
		                Boolean isOk = huc.getResponseCode() == HttpURLConnection.HTTP_OK;
		                
		                // A 404 on the retry leaves valid false; any non-200 status also ends up
		                // false.
		                if(huc.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND){		
		            		valid = false;
		                }
		                  else {
		                	huc.disconnect();
		                	if(isOk){
		    	            	Log.d("Validator", "200, URL: "+huc.getURL().toString());
		    	            	
		    	            	valid = true;
		                	}
		                }
			            	} catch (Exception e2){
					            Log.d("Validator:", e2.toString());
					            valid = false;
					            return valid;
				            }
	        }
			return valid;
		}
		
	}
	
	


	/**
	 * Static, so both the outer class and DownloaderQueue can call it. It multiplies dp by the
	 * display density, e.g. 350dp at density 2.0 gives 700.0.
	 */
	public static float dipToPixels(Context context, float dipValue) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue,
				metrics);
	}
	
	

}
