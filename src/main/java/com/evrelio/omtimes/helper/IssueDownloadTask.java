/*
 * Downloads every file an issue needs into its local folder, reporting progress as a count of
 * finished files. On a background thread it builds a list of relative paths: four fixed entries,
 * then paths found by parsing the issue's bookinfo.xml and, when banners are enabled,
 * topbanner.xml, both fetched over HTTP through getUriXmlPullParser. It then copies each listed
 * file from remoteUrl to localUrl, retrying a failed file. Parse and copy failures share the
 * failed flag, which onPostExecute reads to choose the final download state, post a notification,
 * save app data and refresh the lists.
 */
package com.evrelio.omtimes.helper;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;

import com.evrelio.omtimes.content.AppDetails;
import com.evrelio.omtimes.content.Issue;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * AsyncTask with no input, Integer progress values (files finished so far) and no result.
 */
@SuppressLint("DefaultLocale")
public class IssueDownloadTask extends  AsyncTask<Void, Integer, Void>
{
	/**
	 * Shared with the UI: the task writes progress, state and parsed display settings into it.
	 */
	final Issue issueInfo;
	final Context ctx;
	private static final String TAG = IssueDownloadTask.class.getSimpleName();
	/**
	 * Replaced on each getUriXmlPullParser call and closed by doInBackground once the parser it
	 * feeds has been read.
	 */
	private AndroidHttpClient mHttpClient;
	private boolean bannersEnabled;
	Notification notification;
	NotificationManager notificationManager;
	/**
	 * Incremented before use, so a task's one notification is posted with id 2.
	 */
	int mNotificationId = 1;

	/**
	 * Makes the list refresh in onProgressUpdate happen only once per task.
	 */
	private boolean initialised = false;
	
	/**
	 * Reset to 0 before each file in doInBackground and increased by each downloadFile call,
	 * including retries.
	 */
	private int attempts = 0; //to keep track of how many times we've tried to download a file
	private boolean failed = false; // a file list that could not be read, or a file not fetched

	
	public IssueDownloadTask(Issue issue, Context context) {
		issueInfo = issue;
	    ctx = context;
	}
	
	public IssueDownloadTask(Issue issue, Context context, Notification n, NotificationManager m) {
		issueInfo = issue;
	    ctx = context;
	    notification = n;
	    notificationManager = m;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// values[0] is the number of files finished, so the bar's scale matches the total set by
		// setNumFilesToDownload.
		issueInfo.setProgress(values[0]);
		ProgressBar bar = issueInfo.getProgressBar();
		if (bar != null) {
			bar.setProgress(issueInfo.getProgress());
			bar.invalidate();

			// refresh the list once so the progress bar is shown
			if (!initialised && AppDetails.issueAdapter != null) {
				initialised = true;
				AppDetails.issueAdapter.notifyDataSetChanged();
			} else if (!initialised && AppDetails.publicationAdapter != null) {
				initialised = true;
				AppDetails.publicationAdapter.notifyDataSetChanged();
			}
		}
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	protected Void doInBackground(Void... params) {
		bannersEnabled = false;
		Log.d(TAG, "Starting download for " + issueInfo.title);
		issueInfo.setDownloadState(Issue.DownloadState.DOWNLOADING);
		
		// Every listed path starts with this prefix and is resolved against both remoteUrl and
		// localUrl.
		String filesUrl = "files/";
		
		//We're going to need the bookinfo.xml file (better add it to the list of downloads
		ArrayList<String> filesToDownload = new ArrayList<String>();
		// These four entries are always downloaded, including bookinfo.xml itself, even if parsing
		// later fails.
		filesToDownload.add(filesUrl + "assets/preloader/pl.png");
		filesToDownload.add(filesUrl + "assets/sounds/rollover.mp3");
		filesToDownload.add(filesUrl + "assets/sounds/rollout.mp3");
		filesToDownload.add(filesUrl + "data/bookinfo.xml");
					
		//Now we can read xml data from the remote source
		try
		{
			XmlPullParser parser;
			String url = issueInfo.remoteUrl + filesUrl + "data/bookinfo.xml";
			// Returns null on any HTTP or parser setup failure, which fails the download.
			parser = getUriXmlPullParser(url);
			// Jumps to the catch blocks, which set failed; the download loop still runs for
			// whatever was listed so far.
			if (parser == null) throw new IOException("Could not read " + url);
			
			int eventType = parser.getEventType();
			BUTTON buttonId = BUTTON.AUDIO;
			boolean audioBook = false;
			int numPages = 0;
			// Only START_TAG events are inspected; all other events are skipped by parser.next().
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if (eventType == XmlPullParser.START_TAG)
				{
					String tag = parser.getName();
					
					//0000 information
					if(tag.equalsIgnoreCase("value030"))
					{
						// 2 numPages
						numPages = Integer.parseInt(parser.getAttributeValue(null, "value040"));
						
						try {
							issueInfo.companyid = "" + Integer.parseInt(parser.getAttributeValue(null, "value702"));
						} catch (Exception e) {}
	
						// Three images per page; for example, numPages 3 on a phone adds thumbs,
						// large and smartphone images 1 to 3, nine entries in all.
						for (int page = 1; page <= numPages; page++)
						{
							filesToDownload.add(filesUrl + "pages/thumbs/" + page + ".jpg");
							filesToDownload.add(filesUrl + "pages/large/" + page + ".jpg");
							if (AppDetails.isTablet || AppDetails.isKindle) {
								filesToDownload.add(filesUrl + "pages/tablet/" + page + ".jpg");
							} else {
								filesToDownload.add(filesUrl + "pages/smartphone/" + page + ".jpg");
							}
						}
						String enabled = parser.getAttributeValue(null, "value189");
						// Set while parsing, so only value011 tags that come after this tag in the
						// document are checked for audio.
						if (null != enabled) audioBook = enabled.equalsIgnoreCase("true");
						
						enabled = parser.getAttributeValue(null, "value210");
						if (null != enabled) {
							bannersEnabled = enabled.equalsIgnoreCase("true");
							if (bannersEnabled) filesToDownload.add(filesUrl + "data/topbanner.xml");
						}
						
						enabled = parser.getAttributeValue(null, "value190");
						if (null != enabled) {
							boolean backgroundMusic = enabled.equalsIgnoreCase("true");
							if (backgroundMusic)	filesToDownload.add(filesUrl + "assets/background/background.mp3");
						}
						
						String introFile = parser.getAttributeValue(null, "value051");
						// The intro file is listed unless it is empty or its name contains ".swf"
						// in any letter case.
						if (!"".equals(introFile) && introFile.toLowerCase().indexOf(".swf") == -1) {
							filesToDownload.add(filesUrl + introFile);
						}
						
						String colour = parser.getAttributeValue(null, "value052d");  //01 preloader colour
						// A value such as "0xFF0000" becomes "#FF0000".
						issueInfo.preloaderColour = colour.replace("0x", "#");
						
						colour = parser.getAttributeValue(null, "value213a");  //02 Is default background?
						// Only the exact text "1" (case ignored) means the default background; any
						// other value reads the custom background attributes.
						boolean defaultBg = colour.equalsIgnoreCase("1");
						
						if (!defaultBg) {
							// 03 Type of background: 0 = colour, 1 = image
							int type = Integer.parseInt(parser.getAttributeValue(null, "value213b"));
							if (type == 0) {
								colour = parser.getAttributeValue(null, "value213d"); //05 Colour background value
								issueInfo.bgColour = colour.replace("0x", "#");
							} else {
								String file = parser.getAttributeValue(null, "value213c"); //04 Custom background image file name
								file = filesUrl + file;
								// A path equal to filesUrl means the attribute was empty, so no
								// file is listed.
								if (!file.equalsIgnoreCase(filesUrl)) {
									filesToDownload.add(file);
									issueInfo.bgImage = file;
								}
							}
						}
						
						// Zero or a negative number adds nothing.
						int contents = Integer.parseInt(parser.getAttributeValue(null, "value034")); //8 !=0 means contents page enabled
						if (contents > 0) {
							filesToDownload.add(filesUrl + "data/menuinfo.xml");
						}
						
						int search = Integer.parseInt(parser.getAttributeValue(null, "value038")); //10 !=0 means search enabled
						if (search > 0) {
							filesToDownload.add(filesUrl + "data/search.html");
						}
					}
					// 2 ibuttons
					else if(tag.equalsIgnoreCase("ibuttons"))
					{
						// Moves to the first child start tag of ibuttons.
						parser.nextTag();
						tag = parser.getName();
						// After the last button, nextTag lands on the end tag of ibuttons, whose
						// eight-character name stops the loop.
						while (tag.length() == 7) { //button tags: five-character prefix followed by a two-digit number
							
							// Numbers without a case below keep APPLICATION, which adds no file.
							buttonId = BUTTON.APPLICATION;
							
							// The last two characters give the number, e.g. a tag ending in "09"
							// gives 9 and WEBLINK.
							int i = Integer.parseInt(tag.substring(5));
							
							switch (i) {
							case 1:
								buttonId = BUTTON.AUDIO;
								break;
							case 2:
								buttonId = BUTTON.COMMENT;
								break;
							case 4:
								buttonId = BUTTON.EMAIL;
								break;
							case 6:
								buttonId = BUTTON.JUMPTO;
								break;
							case 8:
								buttonId = BUTTON.VIDEO;
								break;
							case 9:
								buttonId = BUTTON.WEBLINK;
								break;
							case 11:
								buttonId = BUTTON.INFORMATION;
								break;
							case 12:
								buttonId = BUTTON.IMAGE_GALLERY;
								break;
							case 13:
								buttonId = BUTTON.CART;
								break;
							}
							
							// nextText leaves the parser on the button's end tag, so the nextTag
							// below reaches the next sibling.
							String buttonValue = parser.nextText();
							
							switch (buttonId)
							{
								case AUDIO:
									// The value "dot" means no image is fetched for that button;
									// the same rule holds for each case.
									if (!buttonValue.equalsIgnoreCase("dot")) filesToDownload.add(filesUrl + "assets/buttons/ao.png");
									break;
								case COMMENT:
									if (!buttonValue.equalsIgnoreCase("dot")) filesToDownload.add(filesUrl + "assets/buttons/ct.png");
									break;
								case EMAIL:
									if (!buttonValue.equalsIgnoreCase("dot")) filesToDownload.add(filesUrl + "assets/buttons/el.png");
									break;
								case JUMPTO:
									if (!buttonValue.equalsIgnoreCase("dot")) filesToDownload.add(filesUrl + "assets/buttons/jt.png");
									break;
								case VIDEO:
									if (!buttonValue.equalsIgnoreCase("dot")) filesToDownload.add(filesUrl + "assets/buttons/vo.png");
									break;
								case WEBLINK:
									if (!buttonValue.equalsIgnoreCase("dot")) filesToDownload.add(filesUrl + "assets/buttons/wk.png");
									break;
								case INFORMATION:
									if (!buttonValue.equalsIgnoreCase("dot")) filesToDownload.add(filesUrl + "assets/buttons/in.png");
									break;
								case IMAGE_GALLERY:
									if (!buttonValue.equalsIgnoreCase("dot")) filesToDownload.add(filesUrl + "assets/buttons/ig.png");
									break;
								case CART:
									if (!buttonValue.equalsIgnoreCase("dot")) filesToDownload.add(filesUrl + "assets/buttons/sc.png");
									break;
							}
							parser.nextTag();
							tag = parser.getName();
						}
					}
					else if (tag.equalsIgnoreCase("value012"))
					{
						String type = parser.getAttributeValue(null, "value013");
						// For type "hot", the real type is read from a second attribute.
						if (type.equalsIgnoreCase("hot")) type = parser.getAttributeValue(null, "value013a");
						if (type.equalsIgnoreCase("vos") ||
							type.equalsIgnoreCase("pvl") ||
							type.equalsIgnoreCase("vema") ||
							type.equalsIgnoreCase("vemp") ||
							type.equalsIgnoreCase("aos") ||
							type.equalsIgnoreCase("pal")) {
								
							url = filesUrl + parser.getAttributeValue(null, "value020");
							// Unlike the page and asset entries, these are checked against the
							// list so a file shared by several tags is fetched once.
							if (!url.equalsIgnoreCase(filesUrl) && !filesToDownload.contains(url)) {
								filesToDownload.add(url);
							}
							// These two types also carry a second file.
							if (type.equalsIgnoreCase("vema") || type.equalsIgnoreCase("vemp")) {
								url = filesUrl + parser.getAttributeValue(null, "value020a");
								if (!url.equalsIgnoreCase(filesUrl) && !filesToDownload.contains(url)) {
									filesToDownload.add(url);
								}
							}
						}
					}
					else if (audioBook && tag.equalsIgnoreCase("value011"))
					{
						String type = parser.getAttributeValue(null, "value013");
						if (type.equalsIgnoreCase("aud")) {
							url = filesUrl + parser.getAttributeValue(null, "value020");
							if (!url.equalsIgnoreCase(filesUrl) && !filesToDownload.contains(url)) {
								filesToDownload.add(url);
							}
						}						
					} else if (tag.equalsIgnoreCase("value010")) {
						// Each value010 tag may name two files, checked the same way.
						url = filesUrl + parser.getAttributeValue(null, "value020");
						if (!url.equalsIgnoreCase(filesUrl) && !filesToDownload.contains(url)) {
							filesToDownload.add(url);
						}
						url = filesUrl + parser.getAttributeValue(null, "value020c");
						if (!url.equalsIgnoreCase(filesUrl) && !filesToDownload.contains(url)) {
							filesToDownload.add(url);
						}
					}
				}
				eventType = parser.next();
			}
			// Closes the client that carried bookinfo.xml before the banner fetch creates a new
			// one.
			mHttpClient.close();
			
			if (bannersEnabled) {
				String bannerFile = filesUrl + "data/topbanner.xml";
				String filepath = issueInfo.remoteUrl + bannerFile;
				parser = getUriXmlPullParser(filepath);
				if (parser == null) throw new IOException("Could not read " + filepath);
				eventType = parser.getEventType();
				// A text event is taken as a banner file name only when it directly follows an
				// image start tag.
				boolean imageNext = false;
				while (eventType != XmlPullParser.END_DOCUMENT)
				{
					if (eventType == XmlPullParser.START_TAG) {
						String name = parser.getName();
						if (name.equalsIgnoreCase("image")) {
							imageNext = true;
						}
					}
					if (eventType == XmlPullParser.TEXT) {
						if (imageNext) {
							imageNext = false;
							String value = parser.getText();
							// File names containing ".swf" are skipped.
							if (!value.contains(".swf")) {
								filesToDownload.add(filesUrl + "assets/banner/" + value);
							}
						}
					}
					eventType = parser.next();
				}
			}
			
			mHttpClient.close();
		}
		catch (XmlPullParserException e) { failed = true; }
		catch (IOException e) { failed = true; }
		// Also runs after the catch blocks, so the client is closed on the failure path.
		mHttpClient.close();
		
		// The total is set after parsing so the bar's maximum is the final list size.
		issueInfo.setNumFilesToDownload(filesToDownload.size());
		
		//Now we know all of the files we need, let's download them
		int len = issueInfo.getNumFilesToDownload();
		for (int i = 0; i < len; ++i)
		{
			// Gives each file its own five attempts.
			attempts = 0;
			downloadFile(filesToDownload.get(i), i, len);
		}
		
		return null;
	}

	private void downloadFile(String filename, int index, int total)
	{
		try
		{
			attempts++;
			// Rejects names that resolve outside the issue folder, e.g. "files/../../x"; such a
			// file is skipped without setting failed or publishing progress.
			if (!isInsideLocalFolder(new File(issueInfo.localUrl + filename))) {
				Log.w(TAG, "Skipping file outside the issue folder: " + filename);
				return;
			}
			URL url = new URL(issueInfo.remoteUrl + filename);
			URLConnection connection = url.openConnection();
			connection.connect();
			
			// download the file
			InputStream input = new BufferedInputStream(url.openStream());
			
			// Every listed name starts with "files/", so a slash is always present and its parent
			// folders are created first.
			File dir = new File(issueInfo.localUrl + filename.substring(0,filename.lastIndexOf('/')));
			dir.mkdirs();
			
			File file = new File(issueInfo.localUrl + filename);
			// FileOutputStream truncates an existing file, so a re-download overwrites any earlier
			// copy.
			file.createNewFile();
			OutputStream output = new FileOutputStream(file);

			byte[] data = new byte[1024];
			int count;
			while ((count = input.read(data)) != -1)
			{
				output.write(data, 0, count);
			}

			output.flush();
			output.close();
			input.close();
			// Progress is counted in files, not bytes, to match the bar's maximum; the 10th file
			// reports 10.
			publishProgress(index + 1);
			Thread.sleep(16); // short pause after each file
		}
		catch (Exception e)
		{
			// retry until the attempt limit is reached
			if (attempts < 5)
			{
				// Recursion shares the attempts counter, so a file gets at most five tries in
				// total; after the fifth failure it is left out, no progress is published for it
				// and the download counts as failed.
				downloadFile(filename, index, total);
			}
			else failed = true;
		}
	}
	
	private boolean isInsideLocalFolder(File file) throws IOException
	{
		// Appending "x" and taking the parent gives the canonical folder, e.g. "/data/issues/5/"
		// yields "/data/issues/5".
		File base = new File(issueInfo.localUrl + "x").getCanonicalFile().getParentFile();
		String basePath = base.getPath();
		// The trailing separator keeps "/data/issues/5" from matching paths under
		// "/data/issues/50".
		if (!basePath.endsWith(File.separator)) basePath += File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	@Override
	protected void onPreExecute()
	{
		// Runs on the UI thread before doInBackground, giving the list a refresh before the
		// background work starts.
		if (AppDetails.issueAdapter != null) AppDetails.issueAdapter.notifyDataSetChanged();
	}
		  
	@Override
	protected void onPostExecute(Void x)
	{
		// When the loop is finished, updates the notification
		if (notification != null && !failed) {
			// Only tasks built with the four-argument constructor have a notification, and it is
			// posted only when nothing failed.
			mNotificationId++;
			notificationManager.notify(mNotificationId, notification);
		}
		
		//update issue status; a download that missed files can be started again
		issueInfo.setDownloadState(failed ? Issue.DownloadState.NOT_STARTED : Issue.DownloadState.COMPLETE);
		// Set on both outcomes, success or failure.
		issueInfo.setFirstView(true);
		
		// Drops the task's view reference so the finished issue no longer points at a list row's
		// bar.
		issueInfo.setProgressBar(null);
		// Persists the new state and progress through AppDetails.
		AppDetails.save(ctx);
		
		if (AppDetails.issueAdapter != null) AppDetails.issueAdapter.notifyDataSetChanged();
		
		if (AppDetails.publicationAdapter != null) AppDetails.publicationAdapter.notifyDataSetChanged();
	}
	
	/**
	 * The ibuttons loop maps button numbers to these constants.
	 */
	enum BUTTON
	{
		AUDIO, COMMENT, DOWNLOAD, EMAIL, FLASH, JUMPTO, NOTES, VIDEO, WEBLINK, APPLICATION, INFORMATION, IMAGE_GALLERY, CART
	}

	/**
	 * Creates a namespace-aware parser, fetches uri with a new AndroidHttpClient stored in
	 * mHttpClient, follows one 301 redirect, and returns a parser over the response body only for
	 * status 200, otherwise null. The body stream is read while the caller parses, so the caller
	 * closes the client afterwards.
	 */
	protected XmlPullParser getUriXmlPullParser(String uri)
	{
		XmlPullParser parser = null;
		XmlPullParser newParser;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			newParser = factory.newPullParser();
		}
		catch (XmlPullParserException e) {
			Log.e("getUriXmlPullParser", "Unable to create XmlPullParser", e);
			return parser;
		}

		InputStream in = null;
		try {
			HttpGet httpGet = new HttpGet(uri);
			mHttpClient = AndroidHttpClient.newInstance("Android");

			Log.d("Downloader", "Before get: " + uri);

			HttpResponse res = mHttpClient.execute(httpGet);
			Log.d("Downloader", res.getStatusLine().toString());
			// Only a single permanent redirect is followed; a second 301 or any other status
			// yields null.
			if (res.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_PERMANENTLY) {
				String url = "";
				try {
					Header[] headers = res.getHeaders("Location");
					if (null != headers && headers.length != 0) {
						// When several Location headers exist, the last is used.
						url = headers[headers.length-1].getValue();
					}
					Log.d("Downloader", "New URL: " + url);
					httpGet.setURI(new URI(url));
					res = mHttpClient.execute(httpGet);
				} catch (URISyntaxException e) { }
			}
			// On any status other than 200, the input stays null and no parser is returned.
			if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = res.getEntity();
				if (entity != null) {
					in = entity.getContent();
				}
			}
		}
		catch (IOException e) {
			return parser;
		}

		if (in == null) return parser;
		try {
			// A null encoding lets the parser detect the encoding from the stream.
			newParser.setInput(in, null);
			parser = newParser;
		}
		catch (XmlPullParserException e) {
			return parser;
		}
		
		return parser;
	}
	
}
