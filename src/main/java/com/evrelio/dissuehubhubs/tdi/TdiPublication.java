/*
 * Keeps one publication's issues in two collections at once: a map keyed by issue title for
 * lookup, and a list that is re-sorted newest-first by date after each add or update. Callers
 * reach issues by title through the map and by position through getIssue and getIssueList, so both
 * collections must change together. It also answers the category interface used by the hub
 * screens. It carries indexesPerCell, the per-row index slices that the sectioned adapter fills.
 */
package com.evrelio.dissuehubhubs.tdi;

import android.graphics.Color;

import com.evrelio.dissuehubhubs.hubs.HubsCategoryInterface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class TdiPublication implements Serializable, HubsCategoryInterface{
	private static final long serialVersionUID = -6410807645557008935L;
	public String title;
	public String displayName;
	public String type;
	public ArrayList<ArrayList<Integer>> indexesPerCell;
	private HashMap<String, TdiIssue> issuemap;
	private ArrayList<TdiIssue> issuelist;
	public TdiPublication(String titleValue)
	{
		this.title = titleValue;
		// Underscores become spaces for display, e.g. "Weekend_Edition" gives "Weekend Edition".
		displayName = title.replace("_", " ");
		issuemap = new HashMap<String,TdiIssue>();
		issuelist = new ArrayList<TdiIssue>();
		type= "local_flipbook";
	}
	public void pauseAllIssues()
	{
		for(TdiIssue issue : issuelist)
		{
			if(issue.downloadState == TdiIssue.DOWNLOAD_STATE.DOWNLOADING)
			{
				issue.pauseDownloading();
			}
		}
	}
	@Override
	public int numToLoad() {
		return issuelist.size();
	}
	
	@Override
	public String getTitle() {
		return title;
	}
	@Override
	public String getCapitalLetter() {
			return title.substring(0,1);
	}
	@Override
	public int getColor() {
		return Color.parseColor("#000000");
	}
	public HashMap<String, TdiIssue> getIssueMap() {
		return issuemap;
	}
	public ArrayList<TdiIssue> getIssueList()
	{
		// Sorts the live list in place and returns that same list, so callers share the list this
		// object indexes into.
		Collections.sort(issuelist,new CustomComparator());
		return issuelist;
	}
	public TdiIssue getIssue(int i)
	{
		// An index at or beyond the end gives null instead of throwing; the sectioned adapter's
		// padded row slots rely on this.
		if(i<issuelist.size())
		{
			return issuelist.get(i);
		}
		return null;
	}
	public void addIssue(TdiIssue issueToAdd)
	{
		issuemap.put(issueToAdd.title, issueToAdd);
		issuelist.add(issueToAdd);
		Collections.sort(issuelist,new CustomComparator());
	}
	public void addIssue(String name, Date date, String url, String pubName, String color)
	{
		// A known title updates the existing issue in place, so the map and list keep one object
		// for it; the list is re-sorted because the date may have changed.
		if(hasIssueWithTitle(name))
		{
			TdiIssue issue = issuemap.get(name);
			issue.date = date;
			issue.url = url;
			issue.publicationName = pubName;
			issue.color = Color.parseColor(color);
			Collections.sort(issuelist,new CustomComparator());
		}
		else{
			TdiIssue issueToAdd= new TdiIssue(name,date, url, pubName, color); 
			issuemap.put(issueToAdd.title, issueToAdd);
			issuelist.add(issueToAdd);
			Collections.sort(issuelist,new CustomComparator());
		}
	}
	public boolean hasIssueWithTitle(String title)
	{
		return issuemap.containsKey(title);
	}
	public void removeIssue(TdiIssue issueToRemove,boolean sortAfter)
	{
		// Stored files are deleted before the issue leaves both collections.
		issueToRemove.deleteStoredFiles();
		issuemap.remove(issueToRemove.title);
		issuelist.remove(issueToRemove);
		if(sortAfter)
			Collections.sort(issuelist,new CustomComparator());
	}
	public void delete()
	{
		// Walks backwards so each removal only shortens the list past the positions still to
		// visit.
		for(int i=issuelist.size()-1;i>=0;i--)
		{
			removeIssue(issuelist.get(i),false);
		}
	}
	public class CustomComparator implements Comparator<TdiIssue> {
	    @Override
	    public int compare(TdiIssue object1, TdiIssue object2) {
	        // Negating the date comparison puts the newest issue first, e.g. a March issue before
	        // a January one.
	        return object1.date.compareTo(object2.date)*-1 ;
	    }
	}
	public boolean equals(TdiPublication comparedObj)
	{
		// Titles match ignoring case, so "News" equals "news".
		return comparedObj.title.equalsIgnoreCase(this.title);
	}
	@Override
	public String getType() {
		return type;
	}

}
