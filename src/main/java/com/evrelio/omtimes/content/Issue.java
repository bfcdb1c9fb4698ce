/*
 * Describes one downloadable issue: its titles, remote and local locations, date and display
 * colours, plus its download state, progress and the progress bar showing it. Instances are
 * serialized along with their publication by AppDetails.save, which is why the progress bar must
 * be cleared first. removeDirectory recursively deletes the issue's local folder.
 */
package com.evrelio.omtimes.content;

import android.widget.ProgressBar;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

/**
 * 
 * Keeps the local URL and remote URL of an Issue, along with its name,
 * publication date and download state.
 *
 */
public class Issue implements Serializable {
	
	/**
	 * Fixed so that app_data files written earlier still deserialize after compatible changes to
	 * this class.
	 */
	private static final long serialVersionUID = 7724555031988353368L;

	public enum DownloadState { NOT_STARTED, QUEUED, DOWNLOADING, COMPLETE }

	public String				title;
	public String				displayName;
	public String				bgColour;
	public String				preloaderColour;
	public String				bgImage;
	public String				remoteUrl;
	public String				localUrl;
	public String				thumb;
	public String				companyid;
	public int					loading;
	public Date					date;

	private boolean				firstView;
	/**
	 * volatile so a write from one thread is seen by reads on another without locking.
	 */
	private volatile DownloadState					downloadState;
	private volatile Integer							progress;
	private Integer							numFilesToDownload;
	private volatile ProgressBar						progressBar;
	
	public Issue(String issueTitle, String issueUrl, Date pubDate,
			String localUrl) {
		this.title = issueTitle;
		this.displayName = issueTitle.replace("_", " ");
		this.remoteUrl = issueUrl;
		this.date = pubDate;
		this.localUrl = localUrl;
		this.preloaderColour = "";
		this.bgColour = "#bfbfbf";
		this.bgImage = "";
		this.downloadState = DownloadState.NOT_STARTED;
		this.progress = 0;
		this.numFilesToDownload = 0;
		this.progressBar = null;
		this.firstView = false;
		// The file name is appended directly: a localUrl of "/lib/issue1/" gives
		// "/lib/issue1/b.jpg", so localUrl is expected to end with a separator.
		this.thumb = this.localUrl+"b.jpg";
		companyid = null;
	}

	/**
	 * Titles match ignoring case, so "Issue_1" equals "issue_1".
	 */
	public boolean equals(Issue comparedObj) {
		return comparedObj.title.equalsIgnoreCase(title);
	}

	public void merge(Issue updatedIssue) {

		// Only the remote location and date are taken; local path, download state and progress
		// stay as they are.
		remoteUrl = updatedIssue.remoteUrl;
		date = updatedIssue.date;
	}
	
	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public DownloadState getDownloadState() {
		return downloadState;
	}

	public void setDownloadState(DownloadState downloadState) {
		this.downloadState = downloadState;
	}

	public Integer getProgress() {
		return progress;
	}

	public void setProgress(Integer progress) {
		this.progress = progress;
	}

	public Integer getNumFilesToDownload() {
		return numFilesToDownload;
	}

	public void setNumFilesToDownload(Integer numFilesToDownload) {
		this.numFilesToDownload = numFilesToDownload;
	}

	public boolean getFirstView(){
		return firstView;
	}
	
	public void setFirstView(boolean bValue){
		firstView = bValue;
	}

	public void deleteFiles() {
		File issueDir = new File(localUrl);
		
		removeDirectory(issueDir);
	}
	
    /**
     * Returns true if the path doesn't exist or the directory itself was deleted. Returns false
     * for null, for an existing plain file (which is left in place), or when the final delete
     * fails, as when a child could not be removed.
     */
    public static boolean removeDirectory(File directory) { 
        boolean result = false;
            
        if (directory == null) return result; 
            
        if (!directory.exists()) { 
            // directory is not present ... 
        	result = true; 
        }
        else if (directory.isDirectory()) { 
            String [] files = directory.list(); 
            if (files != null) { // list() returns null on I/O error 
                for (int i = 0; i < files.length; i++) { 
                	File file = new File(directory, files[i]); 
                    if (file.isDirectory()) { 
                    	removeDirectory(file); 
                    }
                    else {
                    	file.delete();
                    } 
                } 
            } 
            result = directory.delete(); 
        } 
            
        return result; 
    } 

}
