/*
 * Holds one hub content item: the values passed to the constructor, plus public fields the loader
 * fills in afterwards (username, optionUrl, videoId, categoryId, contentType). It can also turn
 * the stored image address into a URI.
 */
package com.evrelio.dissuehubhubs.hubs;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

public class HubsArticle implements Serializable {
	
	
	private static final long serialVersionUID = 1140637499408311884L;

	// Article Data Values
	public String title;
	private String date;
	public String summary;
	public String imageURL;
	private int color;
	public String article_id;
	public String type;
	public String username;
	public String optionUrl;
	public String videoId;
	public String categoryId;
	public String contentType;

	/**
	 * imageURL must not be null, because contains is called on it directly. Example:
	 * ".../pic.jpg?w=300" is stored as ".../pic.jpg", since everything from the first "?w=" onward
	 * is dropped.
	 */
	public HubsArticle(String title, String date, String imageURL,
			String article_id, int color, String summary, String type) {
		
		this.title = title;
		this.date = date;
		this.summary = summary;

		// strip the width parameter from the image url
		if (imageURL.contains("?w="))
			imageURL = imageURL.substring(0, imageURL.indexOf("?w="));

		this.imageURL = imageURL;
		this.article_id = article_id;
		this.color = color;
		this.type = type;
	}

	public String toString() {
		return "Hubs Article:: " + title + ", " + article_id + ", " + date
				+ ", " + color + ", " + imageURL + ", " + summary;
	}

	/**
	 * Returns null when imageURL is null, is the text "null" in any letter case, or fails URI
	 * parsing. Otherwise it returns the parsed URI.
	 */
	public URI getImageURI() {
		URI url = null;

		if (imageURL != null && !imageURL.equalsIgnoreCase("null")) {
			
			// Retrieve URI and Image Data
			try {
				url = new URI(imageURL);
			} catch (URISyntaxException e) {
				// invalid url, leave it null
			}
		}

		return url;
	}

	public String getSummary() {
		return summary;
	}

	public String getTitle() {
		return title;
	}

	public String getDate() {
		return date;
	}

	public int getColor() {
		return color;
	}

	public String getID() {
		return article_id;
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException when article_id is null or is not a plain
	 * decimal number.
	 */
	public int getIntegerID(){
		return Integer.parseInt(article_id);
	}
}
