/*
 * Keeps one hub category's loaded articles and pages in more of them from a JSON web service as
 * the list is read. The list grows only at its end: getMoreArticles asks the server for the items
 * after the last loaded article's ID, turns each JSON item into a HubsArticle according to the
 * category's type, and appends it. getArticles hands out fixed batches by moving the
 * currentArticle cursor forward. getArticle(position, view) starts a background CatLoader near the
 * end of the list and uses the working flag so that only one such load runs at a time. update
 * replaces the category data and resets the cursor.
 */
package com.evrelio.dissuehubhubs.hubs;

import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.evrelio.dissuehubhubs.content.AppDetails;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class HubsCategory implements HubsCategoryInterface, Serializable {

	private static final long serialVersionUID = 137051112912395802L;

	// Number of articles handed out per call to getArticles
	private static final int NUM_TO_LOAD = 6;

	// Category Data Values
	public String title; // This is the hub title
	private String cap_latter;
	private String cat_id;
	private String pub_id;
	public String hubId;
	/**
	 * Packed color int from Color.parseColor, set from the same argument as colorString.
	 */
	private int color;
	public String colorString;
	/**
	 * Total article count given at construction or update; canLoadMore and getArticle compare the
	 * loaded list size against it to decide whether more can be fetched.
	 */
	public int numArticles;

	public String type;

	// Article Array
	private ArrayList<HubsArticle> articles;

	// Featured Section Article
	private HubsArticle featuredArticle;

	// Other Data Values
	private int currentArticle;

	// loading view queue
	private ArrayList<WeakReference<View>> viewQueue = new ArrayList<WeakReference<View>>();
	public String hubsUrl;
	private Boolean working = false;

	public ArrayList<ArrayList<Integer>> indexesPerCell;

	// Initializing the category
	public HubsCategory(String title, String cap_letter, String cat_id,
			String color, String numArts, ArrayList<HubsArticle> arts,
			String hubsUrl, String hubId, String type, HubsArticle featured) {

		this.title = title;
		this.cap_latter = cap_letter;
		this.cat_id = cat_id;
		// Integer.parseInt throws NumberFormatException for a non-numeric count, and
		// Color.parseColor throws IllegalArgumentException for an unrecognised color string, so
		// construction fails on either.
		this.numArticles = Integer.parseInt(numArts);
		this.articles = arts;
		this.colorString = color;
		this.color = Color.parseColor(color);
		this.hubsUrl = hubsUrl;
		this.hubId = hubId;
		this.type = type;
		// A cursor of -1 means nothing has been handed out yet, so the first getArticles batch
		// starts at index 0.
		this.currentArticle = -1;
		this.featuredArticle = featured;
	}

	public HubsArticle getFeaturedArticle() {

		return featuredArticle;
	}

	public void removeFeaturedArticle(){
		this.featuredArticle = null;
	}
	
	public long CountArticles() {
		return articles.size();
	}

	public HubsArticle getArticleWithId(String id) {
		HubsArticle ret = null;
		for (HubsArticle article : articles) {

			if (article.getID().equalsIgnoreCase(id)) {
				ret = article;
				break;
			}
		}
		return ret;
	}

	// Updating the category values incase of any changes
	public void update(String title, String cap_letter, String cat_id,
			String color, String numArts, ArrayList<HubsArticle> arts,
			String hubsUrl, String hubId, String type, HubsArticle featured) {
		this.title = title;
		this.cap_latter = cap_letter;
		this.cat_id = cat_id;
		this.numArticles = Integer.parseInt(numArts);
		this.articles = arts;
		this.colorString = color;
		this.color = Color.parseColor(color);
		this.hubsUrl = hubsUrl;
		this.hubId = hubId;
		this.type = type;
		this.currentArticle = -1;
		// The featured article is replaced only when this category is the controller's feature
		// section; otherwise the previous one is kept.
		if (AppDetails.hubsController.featureSection != null) {
			if (AppDetails.hubsController.featureSection.equals(cat_id)) {
				this.featuredArticle = featured;
			}
		}
	}

	
	
	public Boolean canLoadMore() {
		// True while fewer articles are loaded than the total, e.g. 12 loaded of 30 gives true.
		if (articles.size() < this.numArticles) {
			return true;
		}
		else
			return false;
	}
	
	public HubsArticle nextArticle(HubsArticle current){
		HubsArticle ret=null;
		// indexOf gives -1 when current is not in the list, so in that case the first article
		// (index 0) is returned if the list is non-empty. For the last article, null is returned.
		int index = articles.indexOf(current);
		if (articles.size() > index+1){
			ret = articles.get(index+1);
		}
		return ret;
	}
	
	@Override
	public int numToLoad() {
		if (this.articles == null)
			return 0;
		else
			return this.articles.size();
	}

	public String getCategoryId() {
		return cat_id;
	}

	@Override
	public String getTitle() {
		return this.title;
	}

	@Override
	public String getCapitalLetter() {
		return this.cap_latter;
	}

	public String getCategoryID() {
		return this.cat_id;
	}

	public String getPublicationID() {
		return this.pub_id;
	}

	@Override
	public int getColor() {
		return this.color;
	}

	public int getNumArticles() {
		return this.numArticles;
	}

	public void reset() {
		this.currentArticle = -1;
	}

	public int currentDownloadedArticles() {
		return this.articles.size();
	}

	public HubsArticle[] getArticles() {
		HubsArticle[] arts;
		try {
			// The fetch condition reduces to currentArticle >= 0. Right after reset the cursor is
			// -1, and -1 + 6 = 5 is not above 5, so no request is made. At 5 the sum is 11 > 5,
			// and getMoreArticles runs on the calling thread before the batch is copied.
			arts = new HubsArticle[NUM_TO_LOAD];
			// Need to get more articles before we get close to running out
			if (currentArticle + NUM_TO_LOAD > NUM_TO_LOAD - 1)
				getMoreArticles();
			for (int i = 0; i < arts.length; i++) {
				// Example: a cursor of -1 copies indexes 0..5 and leaves the cursor at 5. If the
				// list runs short, get throws and the batch becomes null, but the cursor keeps the
				// steps it already made.
				arts[i] = this.articles.get(currentArticle + 1);
				currentArticle += 1;
			}
		} catch (Exception e) {
			Log.e("Hubs Category",
					"Problem loading articles for category " + e.toString());
			arts = null;
		}
		return arts;
	}

	public HubsArticle[] getArticles(int position) {
		HubsArticle[] arts;
		// The cursor is set to position, so the batch covers position + 1 through position + 6;
		// any position of 0 or more triggers a fetch first.
		this.currentArticle = position;

		try {
			arts = new HubsArticle[NUM_TO_LOAD];
			// Need to get more articles before we get close to running out
			if (currentArticle + NUM_TO_LOAD > NUM_TO_LOAD - 1)

				getMoreArticles();

			for (int i = 0; i < arts.length; i++) {

				arts[i] = this.articles.get(currentArticle + 1);
				currentArticle += 1;
			}
		} catch (Exception e) {
			Log.e("Pressjack Category", "Problem loading articles for category "
					+ e.toString());
			arts = null;
		}

		return arts;

	}

	public int positionOfArticle(HubsArticle article) {
		int ret;
		ret = articles.indexOf(article);
		return ret;
	}

	public HubsArticle getArticle(int position) {
		if (position >= 0 && articles != null && position < articles.size()) {
			return articles.get(position);
		} else {
			return null;
		}
	}

	public HubsArticle getArticle(int position, WeakReference<View> view) {

		// Example with 12 loaded articles and numberOfColumnsInArticleFragment of 2: positions 9
		// and above fall in the last loading page. If no load is running and the total exceeds 12,
		// the view is queued, a CatLoader starts and null is returned, even for loaded positions
		// 9..11. Outside that window a loaded position returns its article, and any other position
		// only queues the view.
		HubsArticle result = null;
		// if it is in the last loading page
		if (position >= articles.size()
				- (AppDetails.numberOfColumnsInArticleFragment + 1)
				&& !working
				&& (articles.size() < numArticles)) {
			this.viewQueue.add(view);
			working = true;
			// The load runs on a background thread, so this call returns before any new article is
			// appended.
			new CatLoader().execute();
		} else if (position < articles.size()) {
			result = articles.get(position);
		}else{
			//just wait for articles to load
			this.viewQueue.add(view);

		}

		return result;
	}

	
	
	/**
	 * Fetches the articles after the last loaded one and appends them. It returns "" on success,
	 * the HTTP reason phrase for a non-200 status, or the exception text if the request or parsing
	 * fails. Items appended before a failure stay in the list.
	 */
	public String getMoreArticles() {
		String result = null;

		// The URL is built outside the try, so the list must hold at least one article; on an
		// empty list articles.get(-1) throws out of this method. The path ends with the last
		// article's ID and a count of 6.
		String url = this.hubsUrl
				+ this.hubId
				+ "/category/"
				+ this.cat_id
				+ "/articles/"
				+ articles.get(articles.size() - 1).getID()
				+ "/6?appkey=YOUR_APP_KEY";

		try {
			URI uri = new URI(url);
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet request = new HttpGet(uri);
			request.setHeader("Accept", "application/json");

			HttpResponse response = httpclient.execute(request);

			// Get the status of the request.
			StatusLine status = response.getStatusLine();

			// Only a 200 response is parsed; anything else is reported back.
			if (status.getStatusCode() == HttpStatus.SC_OK) {

				// Now we get a stream from whence to read the JSON-formatted
				// response body.
				InputStream is = response.getEntity().getContent();

				BufferedReader input = new BufferedReader(
						new InputStreamReader(is));

				StringBuilder sb = new StringBuilder();
				String line = null;

				// This will read every line of characters from the input;
				// one line at a time; until the input is out.
				while ((line = input.readLine()) != null) {
					sb.append(line + "\n");
				}

				// Having received the entire JSON formatted response as
				// a string, we now construct our JSONObject from this
				// response and perform the (crucial) next steps.
				String resp = sb.toString();

				// The body must be an object whose "rows" array holds objects, each with an
				// "items" array; every item yields at most one article.
				JSONObject jObject = new JSONObject(resp);
				// getting the json objects
				JSONArray rows = jObject.getJSONArray("rows");

				for (int i = 0; i < rows.length(); i++) {

					// Each row and item is read as a string and parsed again into a JSONObject.
					JSONObject row = new JSONObject(rows.getString(i));

					JSONArray items = row.getJSONArray("items");

					for (int k = 0; k < items.length(); k++) {

						JSONObject item = new JSONObject(items
								.getString(k));

						String imURL = null;

						// The image key is optional. A missing key leaves imURL null, then
						// optString supplies "" for it, and the check below guarantees a non-null
						// value for the constructor.
						try {
							imURL = item.get("image").toString();
						} catch (Exception e) {

						}

						if (imURL == null || imURL.equalsIgnoreCase("")) {
							imURL = item.optString("image");
						}
						if (imURL == null) {
							imURL = "";
						}

						HubsArticle art = null;
						// Keys read directly in this outer try are required for the branch: a
						// missing one throws JSONException, art stays null, and the item is logged
						// and skipped. Keys read in each inner try are extras: the first missing
						// one stops the rest of that inner try, but the article is still kept. A
						// type that matches no branch leaves art null for every item.
						try {
							
							// Build the article according to the category's content type

							if (type.equalsIgnoreCase("articles")) {
								art = new HubsArticle(item.get("title").toString(),
										item.get("friendly_ts").toString(), imURL,
										item.get("article_id") + "", this.color, item
												.get("summaryText").toString(),
										"");
							} else if (type.equalsIgnoreCase("trending")) {

								String id = null;
								try {
									// Trending items take their ID from rownum, which stays null
									// when absent; the title also serves as the summary.
									id = item.get("rownum").toString();
								} catch (Exception e3) {

								}
								art = new HubsArticle(item.get("title").toString(),
										item.get("date").toString(), imURL, id,
										this.color, item.get("title").toString(),
										"");
								try {
									art.optionUrl = item.get("link").toString();
								} catch (Exception e2) {
									Log.e("Problem parsing json item", e2.toString() + "");
								}

							} else if (type.equalsIgnoreCase("twitter")) {
								art = new HubsArticle("",
										item.get("friendly_ts").toString(), imURL,
										item.get("tweet_id").toString(),
										this.color, item.get("text").toString(),
										item.get("type").toString());
								try {
									art.username = item.get("username").toString();
									art.optionUrl = item.get("tweet_url")
											.toString();
								} catch (Exception e2) {
									Log.e("Problem parsing json item", e2.toString() + "");
								}

							} else if (type.equalsIgnoreCase("facebook")) {

								String id = null;
								try {
									id = item.get("id").toString();
								} catch (Exception e2) {

								}

								art = new HubsArticle(item.get("text").toString(),
										item.get("ts").toString(), imURL, id,
										this.color,
										item.get("fb_description").toString(), "");

								try {
									// Photo posts link to fb_link_url and other posts to fb_url;
									// type is then overwritten with the status type.
									if (item.get("fb_status_type").toString()
											.equalsIgnoreCase("added_photos")) {
										art.optionUrl = item.get("fb_link_url")
												.toString();
									} else
										art.optionUrl = item.get("fb_url").toString();
									art.username = item.get("username").toString();
									art.type = item.get("fb_status_type")
											.toString();

								} catch (Exception e3) {
									Log.e("Problem parsing json item", e3.toString() + "");
								}

							}

							else if (type.equalsIgnoreCase("vimeo")) {

								art = new HubsArticle(item.get("title").toString(),
										item.get("friendly_ts").toString(), imURL,
										item.get("id").toString(), this.color, item
												.get("description").toString(),
										"");

								try {
									art.username = item.get("username").toString();
									art.optionUrl = item.get("video_url")
											.toString();

									art.videoId = item.get("video_id").toString();
								} catch (Exception e2) {
									Log.e("Problem parsing json item", e2.toString() + "");
								}
							}

							else if (type.equalsIgnoreCase("flickr")) {

								art = new HubsArticle(item.get("caption").toString(),
										item.get("friendly_ts").toString(), imURL,
										item.get("id").toString(), this.color, "", item
												.get("type").toString());

								try {
									art.username = item.get("username").toString();
									art.optionUrl = item.get("link").toString();
								} catch (Exception e2) {
									Log.e("Problem parsing json item", e2.toString() + "");
								}
							}

							else if (type.equalsIgnoreCase("tumblr")) {

								art = new HubsArticle(item.get("tlr_text_body")
										.toString(),
										item.get("friendly_ts").toString(), imURL,
										item.get("id").toString(), this.color, "",
										item.get("tlr_type").toString());

								try {
									art.username = item.get("tlr_name").toString();
									art.optionUrl = item.get("tlr_post_url")
											.toString();
								} catch (Exception e2) {
									Log.e("Problem parsing json item", e2.toString() + "");
								}
							}

							else if (type.equalsIgnoreCase("youtube")) {

								art = new HubsArticle(item.get("title").toString(),
										item.get("friendly_ts").toString(), imURL,
										item.get("id").toString(), this.color, item
												.get("description").toString(), item
												.get("type").toString());

								try {
									art.username = item.get("username").toString();
									art.videoId = item.get("id").toString();
								} catch (Exception e2) {
									Log.e("Problem parsing json item", e2.toString() + "");
								}
							}

							else if (type.equalsIgnoreCase("slideshare")) {

								art = new HubsArticle(item.get("title").toString(),
										item.get("friendly_ts").toString(), imURL,
										item.get("slide_id").toString(), this.color,
										item.get("description").toString(), item
												.get("type").toString());

								try {

									art.username = item.get("username").toString();
									art.optionUrl = item.get("url").toString();
								} catch (Exception e2) {
									Log.e("Problem parsing json item", e2.toString() + "");
								}
							}

							else if (type.equalsIgnoreCase("google")) {

								art = new HubsArticle(item.get("title").toString(),
										item.get("friendly_ts").toString(), imURL,
										item.get("g_id").toString(), this.color, item
												.get("obj_content").toString(), item
												.get("g_kind").toString());

								try {

									art.username = item.get("username").toString();
									art.optionUrl = item.get("url").toString();
								} catch (Exception e2) {
									Log.e("Problem parsing json item", e2.toString() + "");
								}
							}

							else if (type.equalsIgnoreCase("instagram")) {

								art = new HubsArticle(item.get("caption").toString(),
										item.get("friendly_ts").toString(), imURL,
										item.get("id").toString(), this.color, "", item
												.get("type").toString());

								try {
									art.username = item.get("username").toString();
									art.optionUrl = item.get("link").toString();
								} catch (Exception e2) {
									Log.e("Problem parsing json item", e2.toString() + "");
								}
							}

							else if (type.equalsIgnoreCase("flipbook")) {

								// Flipbook items take their image from flipbook_img_url instead of
								// imURL, and store flipbook_url in username.
								art = new HubsArticle(item.get("flipbook_pub_name")
										.toString(), item.get("flipbook_pub_date")
										.toString(), item.get("flipbook_img_url")
										.toString(), item.get("id").toString(),
										this.color, "", item.get("image_type")
												.toString());

								try {
									art.optionUrl = item.get("flipbook_pub_url")
											.toString();
									art.username = item.get("flipbook_url")
											.toString();
								} catch (Exception e2) {
									Log.e("Problem parsing json item", e2.toString() + "");
								}
							}

							else if (type.equalsIgnoreCase("email")) {
								art = new HubsArticle(item.get("display_title")
										.toString(),
										item.get("friendly_ts").toString(), imURL,
										item.get("article_id") + "", this.color, item
												.get("summaryText").toString(),
										""); // email
							} else if (type.equalsIgnoreCase("google-alerts")) {
								art = new HubsArticle(item.get("display_title")
										.toString(),
										item.get("friendly_ts").toString(), imURL,
										item.get("article_id") + "", this.color, item
												.get("summaryText").toString(),
										""); // google alerts
								try {
									art.optionUrl = item.get("url").toString();
								} catch (Exception e2) {
									Log.e("Problem parsing json item", e2.toString() + "");
								}
							}

						} catch (Exception e) {
							Log.e("Problem parsing json item", e.toString() + "");
						}

						// Each appended article is tagged with this category's type and ID.
						if (art != null) {
							art.contentType = type;
							art.categoryId = cat_id;
							articles.add(art);
						} else {
							Log.e("Problem parsing json item", item.toString() + "");
						}
					}
				}

				result = "";

			} else {
				Log.e("PressjackCategory", "Failed to download more articles: "
						+ status.getReasonPhrase());

				result = status.getReasonPhrase();
			}

		} catch (Exception e) { // If it does not accept this JSON object as an
								// object or reach an object to accept, this
								// could go wrong.
			Log.e("Problem", "JOSN DID NOT LOAD: " + e.toString());
			result = e.toString();

		}
		return result;
	}

	private void deQueue() {
	}

	private class CatLoader extends AsyncTask<String, Integer, Boolean> {

		protected Boolean doInBackground(String... count) {

			// working is set by getArticle before it starts this load, and here, and cleared in
			// onPostExecute. getArticle starts no new load while it is true. The fetch result is
			// ignored.
			working = true;
			// Runs on a worker thread, appending to the same articles list that the getters read.
			getMoreArticles();
			return true;
		}

		/**
		 * Runs on the UI thread after the fetch ends, whatever its result, so getArticle can start
		 * the next load.
		 */
		protected void onPostExecute(Boolean bool) {
			working = false;
			deQueue();
		}
	}

	@Override
	public String getType() {
		return type;
	}
}
