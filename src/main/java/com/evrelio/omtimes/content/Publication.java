/*
 * Groups a publication's issues in a map keyed by exact title and a list kept sorted newest first.
 * addIssue, removeIssue and delete update both together.
 */
package com.evrelio.omtimes.content;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * 
 * Stores the data of a Publication
 * 
 * Get or Add an Issue to the list
 * Get or Delete all Issues from list
 * 
 */

public class Publication implements Serializable {
	
	public String					title;
	public String					displayName;
	private ArrayList<Issue>		issuelist;
	private HashMap<String, Issue>	issuemap;

	private static final long		serialVersionUID	= -6410807645557008935L;

	public Publication(String title) {
		this.title = title;
		this.displayName = title.replace("_", " ");
		issuemap = new HashMap<String, Issue>();
		issuelist = new ArrayList<Issue>();
	}

	public HashMap<String, Issue> getIssueMap() {
		return issuemap;
	}

	public ArrayList<Issue> getIssueList() {
		// Sorts the live list on every call and returns it, so callers share the stored list.
		Collections.sort(issuelist, new CustomComparator());
		return issuelist;
	}

	public void addIssue(Issue issueToAdd) {
		// A repeated title replaces the map entry but adds a second list entry.
		issuemap.put(issueToAdd.title, issueToAdd);
		issuelist.add(issueToAdd);
		Collections.sort(issuelist, new CustomComparator());
	}
	
	public void removeIssue(Issue issueToRemove, boolean sort) {
		issueToRemove.deleteFiles();
		issuemap.remove(issueToRemove.title);
		// ArrayList.remove matches with equals(Object), which Issue doesn't override, so only this
		// exact instance is removed.
		issuelist.remove(issueToRemove);
		
		if (sort) {
			Collections.sort(issuelist, new CustomComparator());
		}
	}
	
	public void delete(){
		// Walks backwards so each removal doesn't shift entries not yet visited; sorting is
		// skipped because removal keeps the order.
		for (int i=issuelist.size()-1;i>=0;i--){
			removeIssue(issuelist.get(i), false);
			AppDetails.publicationAdapter.notifyDataSetChanged();
		}
	}

	public boolean equals(Publication comparedObj) {
		return comparedObj.title.equalsIgnoreCase(title);
	}

	public void cleanupIssues() {
		int len = issuelist.size();
		for(int i = 0; i < len; i++) {
			issuelist.get(i).setProgressBar(null);
		}
	}

	public class CustomComparator implements Comparator<Issue> {
	    @Override
	    public int compare(Issue object1, Issue object2) {
	        // Negating reverses date order, newest first; an issue with a null date throws
	        // NullPointerException.
	        return (object1.date.compareTo(object2.date)*-1);
	    }
	}
	
}
