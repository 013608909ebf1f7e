/*
 * Fragment that shows an article in a JavaScript-enabled WebView with a back icon. Tapped links
 * are loaded inside the same WebView. The back icon swaps the sliding panel back to the shared
 * hubs article fragment and then blanks the page. CatLoader fetches an article's JSON on a
 * background thread through gethtml, then on the UI thread wraps the body in headerString and
 * endString and loads it against AppDetails.baseURL.
 */
package com.evrelio.dissuehubhubs.helper;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.evrelio.dissuehubhubs.R;
import com.evrelio.dissuehubhubs.content.AppDetails;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
public class MyWebView extends Fragment {

	private ImageView backButton;
	private WebView webView;
	private String headerString;
	private String endString;

	private Boolean externalLink;

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        View view = inflater.inflate(R.layout.hubs_web_view_article_reader, container, false);
        
        Log.d("Called","on Create View");
        
        // Enables the Up affordance in the action bar when the activity has one.
        ActionBar actionBar = getActivity().getActionBar();
		if(actionBar!=null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		return view;

	}	
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		backButton = (ImageView) view.findViewById(R.id.backIcon);
		backButton.setOnClickListener(backClick);
		
		webView = (WebView) view.findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);

		webView.setWebViewClient(new WebViewClient() {

		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	if(url.contains("hubsite.example")){
		    		externalLink=false;
		    	}else{
		    		externalLink=true;
		    	}
				return false;
		    }

		});

	    // Loading the URL here and returning true keeps followed links inside this WebView instead
	    // of handing them elsewhere.
	    webView.setWebViewClient(new WebViewClient() {
	    	@Override
	    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    		view.loadUrl(url);
	    		return true;
	    	}

	    });
	}

	@Override  
	public boolean onOptionsItemSelected(android.view.MenuItem item) {  
	    switch (item.getItemId()) 
	    {
		    // Respond to the action bar's Up/Home button
		    case android.R.id.home:
		    	// The Up/Home press is consumed here without navigating; other items go to the
		    	// superclass.
		    	return true;
		    default:
	    }
		return super.onOptionsItemSelected(item);
	}
	
	private View.OnClickListener backClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			goBack();
			
		}
	};
	
	// Replaces whatever is in slidingPanel with AppDetails.hubsArticleFragment under the tag hubs,
	// then blanks this page.
	public void goBack() {
		getFragmentManager().beginTransaction().replace(R.id.slidingPanel,AppDetails.hubsArticleFragment,"hubs").commit();
		clearWebView();
	}

	public void clearWebView() {
		try {
			// Loading about:blank drops the article; an exception, such as webView still being
			// null before onViewCreated, is only logged.
			webView.loadUrl("about:blank");
		} catch (Exception e) {
			Log.d("Exception in Detail View",e.toString());
		}
	}

	private void loadUpWebView(String baseHTML) {
		// Null or empty HTML is ignored, leaving the current page; relative links and resources in
		// the HTML resolve against AppDetails.baseURL.
		if (baseHTML != null && !(baseHTML.equalsIgnoreCase(""))) {
			String encoding = "UTF8";
			String mimeType = "text/html";
			Log.i("HTML String", "" + baseHTML);
			webView.loadDataWithBaseURL(AppDetails.baseURL, baseHTML, mimeType, encoding, null);
		}

	}

	private class CatLoader extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			// params[0] is the article URL; the network read runs off the UI thread.
			String html = gethtml(params[0]);
			return html;
		}

		protected void onPostExecute(String p) {

			// Runs on the UI thread, where the WebView may be touched; a null result, from any
			// failure in gethtml, loads nothing.
			if (p != null && !p.equalsIgnoreCase("")) {
				loadUpWebView(headerString + p + endString);
			}
		}
	}

	// Fetches the URL with a GET that asks for JSON and returns article.bodyZ from the response; a
	// non-200 status, an empty or null body, or any exception gives null. For
	// {"article":{"bodyZ":"Hello"}} it returns Hello.
	private String gethtml(String urlString)
	{
		try {
			URI url = new URI(urlString);


			HttpClient httpclient = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			request.setHeader("Accept","application/json");

			HttpResponse response = httpclient.execute(request);

			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){

				InputStream is = response.getEntity().getContent();
				BufferedReader input = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line = null;

				while ((line = input.readLine()) != null) {
					// readLine strips line endings, so each line gets a newline back before the
					// text is parsed.
					sb.append(line + "\n");
				}

				String jsonString = sb.toString();

				JSONObject jObject = new JSONObject(jsonString);

				JSONObject articleJson = (JSONObject) jObject.get("article");
				// A JSON null body counts as empty.
				String html = articleJson.isNull("bodyZ") ? "" : (articleJson.get("bodyZ").toString());

				if(html.equalsIgnoreCase("")){
					return null;
				}else{
					return html;
				}

			}else{
				Log.d("PressjackCategoryLoader","Failed to load Article html");
				return null;
			}

		}catch(Exception e){
			return null;
		}

	}
}
