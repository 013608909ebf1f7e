/*
 * Fetches a hub's JSON feed over HTTP and turns it into a list of HubsCategory objects, each
 * holding HubsArticle items built from the category's rows. loadCategoriesForPublication drives
 * the flow: it calls addCategory for each category, and addCategory calls articleFromJson for each
 * item, with the category's type choosing which JSON fields are read. The categories list and the
 * selected index currentCat are shared state. getCategoryAtIndex sets the index, and
 * getArticleText reads it, so a category must be selected before an article body is fetched. The
 * hub's background URL is kept here and also pushed to AppDetails.
 */
package com.evrelio.dissuehubhubs.hubs;

import android.graphics.Color;
import android.util.Log;

import com.evrelio.dissuehubhubs.content.AppDetails;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class manages all Hub content. Hub contains multiple Categories which contain Articles.
 */

public class HubsController implements Serializable{

	private static final long serialVersionUID = -6956573061050881612L;
	/**
	 * Replaced by a fresh list when a successful response is parsed and again by sortCategories,
	 * so callers holding the old reference keep a stale list.
	 */
	public ArrayList<HubsCategory> currentCategories = new ArrayList<HubsCategory>();
	/**
	 * Set in addCategory to the id of each featured category whose main article was built, so
	 * after a load it holds the last such id in feed order.
	 */
	public String featureSection;
	/**
	 * Stays -1 until getCategoryAtIndex is called; sortCategories and reloads do not adjust it, so
	 * afterwards it may point at a different category.
	 */
	private int currentCat = -1;
	/**
	 * The base URL and hub id are joined with no separator, so the base must already end where the
	 * id belongs.
	 */
	private String hubsUrl;
	private String hubsId;
	/**
	 * Set only when the layout supplies a background image; reloadBackgroundImage re-sends this
	 * value.
	 */
	private String hubBackgroundUrl;
	
	/**
	 * Constructor.
	 */
	public HubsController()
	{

	}

	/**
	 * Constructor.
	 * 
	 * @param url
	 * @param id
	 */
	public HubsController(String url, String id)
	{
		hubsUrl = url;
		hubsId = id;
	}
	
	/**
	 * Loads each category of this Hub together with the articles listed in it.
	 * 
	 * @return 1 on success, -1 if the request failed, 0 on an error while categories are present, -2 otherwise
	 */
	public Integer loadCategoriesForPublication()
	{
		String key = "?appkey=YOUR_APP_KEY";
		String urlString = this.hubsUrl + this.hubsId + key;

		try{
			URI url = new URI(urlString);
			// A new client is made per call, so no connection state is shared between loads.
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);

			request.setHeader("Accept", "application/json");

			HttpResponse response = httpclient.execute(request);
			StatusLine statusLine = response.getStatusLine();
			// Only a 200 response is parsed; any other status returns -1 and leaves the current
			// categories untouched.
			if(statusLine.getStatusCode() == HttpStatus.SC_OK){
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				// Reads with the platform default charset and re-adds a newline after each line,
				// so the JSON text is rebuilt line by line.
				BufferedReader input = new BufferedReader(new InputStreamReader(is));
				String line = null;
				StringBuilder sb = new StringBuilder();
				while ((line = input.readLine()) != null)
				{
					sb.append(line + "\n");
				}
				
				String jsonString = sb.toString();
				JSONObject jObject = new JSONObject(jsonString);
				// The list is cleared only after the JSON parses. A malformed body therefore keeps
				// the old list, and the catch returns 0 if it is non-empty. Because the list
				// starts empty, the update path in addCategory is reached only for ids repeated
				// within one response.
				this.currentCategories = new ArrayList<HubsCategory>();
			
				JSONArray categoriesArray = jObject.getJSONArray("categories");
				for(int i = 0 ; i < categoriesArray.length() ; i++){
					// Each element is re-parsed from its string form into its own JSONObject.
					JSONObject jsonItem = new JSONObject(categoriesArray.getString(i));
					// addCategory catches its own errors, so a bad category is skipped and the
					// loop goes on.
					addCategory(jsonItem);
				}
				//Add the background image for this hub if there is one
				JSONObject layout = jObject.getJSONObject("layout");
				String backgroundImage = layout.get("background_image").toString();
				if(!layout.isNull("background_image") && !backgroundImage.equalsIgnoreCase("none"))
				{
					Log.i("Backgound image", backgroundImage);
					hubBackgroundUrl = "http:" + backgroundImage;
					AppDetails.setBackgroundImage("http:" + backgroundImage);
				}
			} else{
				Log.d("Hubs Category Loader", "Failed to load categories: " + statusLine.getReasonPhrase());
				return -1;
			}
		}catch (Exception e) {
			//Try to salvage it by not updating the hubs feed.
			if(this.currentCategories != null && this.currentCategories.size() > 0 )
			{
				return 0;
			}
			// -2 covers both a failure before any category existed and a failure that left the
			// list empty.
			return -2;
		}

		return 1;
	}
	
	/**
	 * Returns the the count of current Categories.
	 * 
	 * @return int
	 */
	public int count()
	{
		return (this.currentCategories == null) ? 0 : this.currentCategories.size();
	}
	
	/**
	 * Returns all the current categories for this Hub.
	 * 
	 * @return ArrayList<HubsCategory>
	 */
	public ArrayList<HubsCategory> getCategories() {
		return this.currentCategories;
	}
	
	/**
	 * Will return the Category with the given id.
	 * 
	 * @param id
	 * @return HubsCategory
	 */
	public HubsCategory getCategoryWithId(String id)
	{
		// Matching ignores case and the first match in list order wins; null means no category has
		// that id.
		for (HubsCategory cat : this.currentCategories) {
			if(cat.getCategoryId().equalsIgnoreCase(id))
			{
				return cat;
			}
		}
		return null;
	}

	/**
	 * Will return the category at the given index.
	 * 
	 * @param index
	 * @return HubsCategory
	 */
	public HubsCategory getCategoryAtIndex(int index) {
		
		// Only the upper bound is checked here. For an empty list count()-1 is -1, so even index 0
		// throws. A negative index falls through to ArrayList.get, which throws
		// IndexOutOfBoundsException.
		if(index > this.count()-1)
		{
			throw new NullPointerException("You requested a category at index: " + index + ". But the Valid Indexes in this Publication are: 0 to " + (this.count()-1));
		}
		
		//reset the old category
		if(this.currentCat >= 0 && this.currentCat < this.count())
		{
			this.currentCategories.get(this.currentCat).reset();
		}
		
		this.currentCat = index;
		return this.currentCategories.get(index);
	}

	/**
	 * Returns the current index of the current category.
	 */
	public int getIndexOfCurrentCategory() {
		return this.currentCat;
	}
	
	/**
	 * Adds a category to this Hub's list of categories, or updates the existing one with the same id,
	 * together with the articles listed in its rows.
	 * 
	 * @param categoryJson
	 */
	private void addCategory(JSONObject categoryJson)
	{
		// Any missing required field below (id, title, capitalized_letter, color, article_count,
		// type) throws from JSONObject.get. The category is then logged and skipped, and the list
		// is left unchanged.
		try{

			JSONArray jsonItemArray;
			Boolean featured = false;
			JSONObject mainArticleJson = null;
			HubsArticle featuredArticle = null;
			
			//Featured?
			try
			{
				// A missing or non-boolean "featured" leaves the default false.
				featured = categoryJson.getBoolean("featured");
			}catch(Exception ex)
			{
				Log.e("Hub Controller", "Could not find feature: " + ex.toString());
			}
			

			
			String cat_id = categoryJson.get("id").toString();
			String title = categoryJson.get("title").toString();
			
			if(title.equalsIgnoreCase("The Verge"))
				Log.e("VERGE", categoryJson.toString());
			
			String cap_letter = categoryJson.get("capitalized_letter").toString();
			String color = categoryJson.get("color").toString();
			String numArts = categoryJson.get("article_count").toString();
			String type = categoryJson.get("type").toString();

			//Check if there are any articles recorded for the category
			ArrayList<HubsArticle> arts = new ArrayList<HubsArticle>();
			JSONArray jsonItems;
			JSONObject jsonItem;
			
			
			//Build the featured article
			if(featured)
			{
				try{
					// If articleFromJson returns null, the next line throws. The catch leaves
					// featuredArticle null and featureSection unchanged, so the category is stored
					// without a featured article.
					mainArticleJson = new JSONObject(categoryJson.getString("main_article"));
					featuredArticle = articleFromJson(mainArticleJson, type, color, true);
					featuredArticle.contentType = type;
					featuredArticle.categoryId = cat_id;
					this.featureSection = cat_id;
				}catch(Exception ex)
				{
					Log.e("Hub Controller", "There should be a featured article but we got an error: " + ex.toString());
				}
				
			}
			
			try
			{				
				// Items are nested as rows, then items. A failure partway keeps the articles
				// gathered so far, and missing rows give an empty list.
				jsonItemArray = categoryJson.getJSONArray("rows");
				for (int i = 0; i < jsonItemArray.length(); i++) {
					jsonItem = new JSONObject(jsonItemArray.getString(i));
					jsonItems = jsonItem.getJSONArray("items");
					for(int j = 0 ; j < jsonItems.length() ; j++){
						jsonItem = new JSONObject(jsonItems.getString(j));	
						HubsArticle articleToAdd = articleFromJson(jsonItem, type, color, false);
						//Do not add the article if it is null
						if(articleToAdd != null){
							articleToAdd.contentType = type;
							articleToAdd.categoryId = cat_id;
							arts.add(articleToAdd);
						}
					}
				}
			}catch(Exception ex)
			{
				
			}
			
			// An existing category with the same id is updated in place rather than duplicated.
			if(getCategoryWithId(cat_id) != null)
			{
				HubsCategory cat = getCategoryWithId(cat_id);
				cat.update(title, cap_letter, cat_id, color, numArts, arts, hubsUrl, hubsId, type, featuredArticle);
			}
			else{
				this.currentCategories.add(new HubsCategory(title, cap_letter, cat_id, color, numArts, arts, hubsUrl, hubsId,type, featuredArticle));
			}

		}catch(Exception ex){
			Log.e("Problem adding category to array", ex.toString() + "");
			Log.d("JSON ITEM:", categoryJson.toString());
		}
	}


	/**
	 * Will sort the categories with the first featured one at the top if it has one.
	 */
	public void sortCategories()
	{
		// A category counts as featured when getFeaturedArticle is non-null. For [A, B*, C, D*]
		// the result is [B*, A, C, D*]: only the first featured one moves to the front.
		ArrayList<HubsCategory> sorted = new ArrayList<HubsCategory>();
		//Put the first featured one at the front
		for (HubsCategory cat : this.currentCategories) {
			if(cat.getFeaturedArticle() != null)
			{
				sorted.add(cat);
				break;
			}
		}
		//Add the others to the end
		for (HubsCategory cat : this.currentCategories) {
			// The other categories keep their original relative order after the featured one.
			if(!sorted.contains(cat))
			{
				// Membership is tested with contains, so it relies on HubsCategory.equals.
				sorted.add(cat);
			}
		}
		
		// The index in currentCat is not remapped, so a selection made before sorting may now name
		// another category.
		currentCategories =sorted;
		
	}
	
	/**
	 * Constructs a HubsArticle from a JSON
	 * 
	 * @param jsonItem
	 * @return the article, or null if it could not be built
	 */
	public HubsArticle articleFromJson(JSONObject jsonItem, String type, String color, boolean featured)
	{
		HubsArticle articleToAdd = null;
		
		String imageURL = null;
		
		try{
			// Prefers the "image_w500" field; any failure leaves imageURL null and the "image"
			// fallback is tried.
			imageURL = jsonItem.get("image_w500").toString();
		}catch(Exception ex){
			
		}
		
		if(imageURL == null || imageURL.equalsIgnoreCase("")){
			// The cast throws for a non-string value, which is swallowed; imageURL then stays as
			// it was.
			try{imageURL = (String)jsonItem.get("image");}catch(Exception ex){}
		}
		
		// An empty string is passed to the constructor when neither image field was usable.
		if(imageURL == null) imageURL= "";
		
		
		try{
			// featured is tested before type, so a main article always reads title, article_id and
			// summaryText whatever the category type is.
			if(featured){
				// Color.parseColor throws IllegalArgumentException for an unrecognised colour
				// string, which lands in the catch and yields null. Prefixing "" turns a numeric
				// article_id into a string.
				articleToAdd =new HubsArticle(jsonItem.get("title").toString(), "", imageURL, "" + jsonItem.get("article_id"), Color.parseColor(color), jsonItem.get("summaryText").toString(), "");
			}
			else if(type.equalsIgnoreCase("articles")){
				articleToAdd =new HubsArticle(jsonItem.get("title").toString(), jsonItem.get("friendly_ts").toString(), imageURL, "" + jsonItem.get("article_id"), Color.parseColor(color), jsonItem.get("summaryText").toString(), "");
			}
			else if(type.equalsIgnoreCase("trending"))
			{
				String id = null;
				try {
					// The id comes from "rownum" and stays null if that field is absent; the title
					// is also passed as the text argument.
					id = jsonItem.get("rownum").toString();
				} catch (Exception ex) {
				}
				articleToAdd =new HubsArticle(jsonItem.get("title").toString(), jsonItem.get("date").toString(), imageURL, id, Color.parseColor(color), jsonItem.get("title").toString(), "");
				articleToAdd.optionUrl = jsonItem.get("link").toString();
			}
			else if(type.equalsIgnoreCase("twitter"))
			{
				// Twitter items get an empty title, with the tweet text passed in the later text
				// position.
				articleToAdd =new HubsArticle("", jsonItem.get("friendly_ts").toString(), imageURL, jsonItem.get("tweet_id").toString(), Color.parseColor(color), jsonItem.get("text").toString(), jsonItem.get("type").toString());
				articleToAdd.username = jsonItem.get("username").toString();
				articleToAdd.optionUrl = jsonItem.get("tweet_url").toString();
			}
			else if(type.equalsIgnoreCase("facebook"))
			{
				String id = null;
				try {
					id = jsonItem.get("id").toString();
				} catch (Exception ex) {
				}
				articleToAdd =new HubsArticle(jsonItem.get("text").toString(), jsonItem.get("ts").toString(), imageURL, id, Color.parseColor(color), jsonItem.get("fb_description").toString(), "");
				// Photo posts link through "fb_link_url"; every other status type uses "fb_url".
				if(jsonItem.get("fb_status_type").toString().equalsIgnoreCase("added_photos"))
				{		
					articleToAdd.optionUrl = jsonItem.get("fb_link_url").toString();
				}else{
					articleToAdd.optionUrl = jsonItem.get("fb_url").toString();
				}
				articleToAdd.username = jsonItem.get("username").toString();
				
				articleToAdd.type = jsonItem.get("fb_status_type").toString();
			}
			else if(type.equalsIgnoreCase("vimeo"))
			{
				articleToAdd =new HubsArticle(jsonItem.get("title").toString(), jsonItem.get("friendly_ts").toString(), imageURL, jsonItem.get("id").toString(), Color.parseColor(color), jsonItem.get("description").toString(), "");
				articleToAdd.username = jsonItem.get("username").toString();
				articleToAdd.optionUrl = jsonItem.get("video_url").toString();
				articleToAdd.videoId = jsonItem.get("video_id").toString();
			}
			else if(type.equalsIgnoreCase("flickr"))
			{
				articleToAdd =new HubsArticle(jsonItem.get("caption").toString(), jsonItem.get("friendly_ts").toString(), imageURL, jsonItem.get("id").toString(), Color.parseColor(color), "", jsonItem.get("type").toString());
				articleToAdd.username = jsonItem.get("username").toString();
				articleToAdd.optionUrl = jsonItem.get("link").toString();
			}
			else if(type.equalsIgnoreCase("tumblr"))
			{
				articleToAdd =new HubsArticle(jsonItem.get("tlr_text_body").toString(), jsonItem.get("friendly_ts").toString(), imageURL, jsonItem.get("id").toString(), Color.parseColor(color), "", jsonItem.get("tlr_type").toString());
				articleToAdd.username = jsonItem.get("tlr_name").toString();
				articleToAdd.optionUrl = jsonItem.get("tlr_post_url").toString();
			}
			else if(type.equalsIgnoreCase("youtube"))
			{
				articleToAdd =new HubsArticle(jsonItem.get("title").toString(), jsonItem.get("friendly_ts").toString(), imageURL, jsonItem.get("id").toString(), Color.parseColor(color), jsonItem.get("description").toString(), jsonItem.get("type").toString());
				articleToAdd.username = jsonItem.get("username").toString();
				articleToAdd.videoId = jsonItem.get("id").toString();
			}
			else if(type.equalsIgnoreCase("slideshare"))
			{
				articleToAdd =new HubsArticle(jsonItem.get("title").toString(), jsonItem.get("friendly_ts").toString(), imageURL, jsonItem.get("slide_id").toString(), Color.parseColor(color), jsonItem.get("description").toString(), jsonItem.get("type").toString());
				articleToAdd.username = jsonItem.get("username").toString();
				articleToAdd.optionUrl = jsonItem.get("url").toString();
			}
			else if(type.equalsIgnoreCase("google"))
			{
				articleToAdd =new HubsArticle(jsonItem.get("title").toString(), jsonItem.get("friendly_ts").toString(), imageURL, jsonItem.get("g_id").toString(), Color.parseColor(color), jsonItem.get("obj_content").toString(), jsonItem.get("g_kind").toString());
				articleToAdd.username = jsonItem.get("username").toString();
				articleToAdd.optionUrl = jsonItem.get("url").toString();
			}
			else if(type.equalsIgnoreCase("instagram"))
			{
				articleToAdd =new HubsArticle(jsonItem.get("caption").toString(), jsonItem.get("friendly_ts").toString(), imageURL, jsonItem.get("id").toString(), Color.parseColor(color), "", jsonItem.get("type").toString());
				articleToAdd.username = jsonItem.get("username").toString();
				articleToAdd.optionUrl = jsonItem.get("link").toString();
			}
			else if(type.equalsIgnoreCase("flipbook"))
			{
				// Flipbook items take their image from "flipbook_img_url" instead of the imageURL
				// chosen above.
				articleToAdd =new HubsArticle(jsonItem.get("flipbook_pub_name").toString(), jsonItem.get("flipbook_pub_date").toString(), jsonItem.get("flipbook_img_url").toString(), jsonItem.get("id").toString(), Color.parseColor(color), "", jsonItem.get("image_type").toString());
				articleToAdd.optionUrl = jsonItem.get("flipbook_pub_url").toString();
				articleToAdd.username = jsonItem.get("flipbook_url").toString();
			}else if(type.equalsIgnoreCase("email"))
			{
				articleToAdd =new HubsArticle(jsonItem.get("display_title").toString(), jsonItem.get("friendly_ts").toString(), imageURL, "" + jsonItem.get("article_id"), Color.parseColor(color), jsonItem.get("summaryText").toString(), "");

			}else if(type.equalsIgnoreCase("google-alerts"))
			{
				articleToAdd =new HubsArticle(jsonItem.get("display_title").toString(), jsonItem.get("friendly_ts").toString(), imageURL, "" + jsonItem.get("article_id"), Color.parseColor(color), jsonItem.get("summaryText").toString(), "");
				articleToAdd.optionUrl = jsonItem.get("url").toString();
			}
			
			
		}catch(Exception ex){
			Log.e("Problem parsing json item", ex.toString() + "");
		}

		// Null for any type not listed above, so addCategory drops such items.
		return articleToAdd;
	}

	/**
	 * Will query the JSON API for the body of the given article.
	 * 
	 * @param article
	 * @return the current category title, the article title and the article body as HTML, or null on failure
	 */
	public String[] getArticleText(HubsArticle article)
	{
		String[] articleText = new String[3];
		// This line runs outside the try, so with currentCat still -1 the get call throws instead
		// of returning null.
		articleText[0] = this.currentCategories.get(this.currentCat).getTitle();
		articleText[1] = article.getTitle();
		

		
		// Same base and hub id as the category load, with "/article/" and the article id inserted
		// before the query.
		String urlString = this.hubsUrl + this.hubsId + "/article/"+ article.getID() + "?appkey=YOUR_APP_KEY";
		try{
			URI url = new URI(urlString);
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);

			request.setHeader("Accept", "application/json");

			HttpResponse response = httpclient.execute(request);
			StatusLine statusLine = response.getStatusLine();
			if(statusLine.getStatusCode() == HttpStatus.SC_OK){
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader input = new BufferedReader(new InputStreamReader(is));
				String line = null;
				StringBuilder sb = new StringBuilder();
				while ((line = input.readLine()) != null)
				{
					sb.append(line + "\n");
				}


				String jsonString = sb.toString();
				Log.d("JSON2", jsonString);
				JSONObject jObject = new JSONObject(jsonString);
				JSONArray articlesArray = jObject.getJSONArray("article");
				// Only the first element of the "article" array is used; an empty array throws and
				// the method returns null.
				JSONObject jsonItem = new JSONObject(articlesArray.getString(0));
				
				// Wraps the "bodyz" HTML in a page whose CSS limits images to the view width. A
				// missing "bodyz" field throws and returns null.
				articleText[2] = "<html><head><style type='text/css'>img { max-width: 100%; width: auto; height: auto; }</style></head><font face='EuphemiaUCAS' size='3'><body>" + jsonItem.get("bodyz") + "</body></font></html>";
			} else{
				Log.d("NewsdeskArticleLoader", "Failed to load article: " + statusLine.getReasonPhrase());
				return null;
			}
		}catch (Exception e) {
			Log.d("Problem", "JOSN DID NOT LOAD: " + e.toString());
			return null;
		}

		return articleText;
	}
	
	/**
	 * Will set the background image in the application details.
	 */
	public void reloadBackgroundImage()
	{
		// Passes null when no load has supplied a background image.
		AppDetails.setBackgroundImage(hubBackgroundUrl);
	}
	
	
}
