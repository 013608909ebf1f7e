package com.evrelio.dissuehubhubs.hubs;

/**
 * Read-only view of a category: title, capital letter, color, type and loaded count.
 */
public interface HubsCategoryInterface {

	
	// Returns the number of items currently loaded
	public int numToLoad();
	
	// Returns this categories title and capital letter
	public String getTitle();
	public String getCapitalLetter();
	
	//Returns the color
	public int getColor();
	public String getType();
}
