/*
 * Drives the hub screens end to end on the phone layout. Each test opens a hub link through
 * TestApp.launch, then taps tiles, menu rows, grid cells and reader links, and checks the views
 * and the static AppDetails state those actions leave. The private helpers build on one another:
 * scrollTo clicks the side-menu row for a category, tapArticle scrolls first and then clicks a
 * cell in that category's first grid row, and readerHtml reads the last page the reader's WebView
 * was given. Most steps end with TestApp.idle so that posted main-thread work and background
 * results land before the asserts run.
 */
package com.evrelio.dissuehubhubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrelio.dissuehubhubs.activity.BaseViewActivity;
import com.evrelio.dissuehubhubs.content.AppDetails;
import com.evrelio.dissuehubhubs.fragments.PagerFragment;
import com.evrelio.dissuehubhubs.helper.MyWebView;
import com.evrelio.dissuehubhubs.hubs.HubsArticle;
import com.evrelio.dissuehubhubs.hubs.HubsCategory;
import com.evrelio.dissuehubhubs.hubs.ui.HubsArticleViewFragment;
import com.evrelio.dissuehubhubs.hubs.ui.HubsSectionedArrayAdapter;
import com.evrelio.dissuehubhubs.hubs.ui.HubsWebImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

/** The demo hub of stubs/hubs/demo.json, driven on a phone. */
@RunWith(RobolectricTestRunner.class)
public class HubTest {

	/**
	 * Set by openHub, or straight from a launch controller when a test needs the lifecycle.
	 * screen, articleList and the tap helpers all read it, so they only work after a launch.
	 */
	private BaseViewActivity activity;

	@Before
	public void setUp() throws Exception {
		// Runs before every test because every test reads and changes the same static AppDetails
		// fields.
		TestApp.newProcess();
	}

	private void openHub(String link) {
		activity = TestApp.launch(link, TestApp.PHONE).get();
	}

	private View screen() {
		// The decor view is the root of the whole window, so text searches from it reach the
		// pager, the side menu, the article list and the reader panels alike.
		return activity.getWindow().getDecorView();
	}

	private HubsCategory category(String id) {
		return AppDetails.hubsController.getCategoryWithId(id);
	}

	private ListView articleList() {
		// Each row of this list holds an articleGrid GridView with the cells of one category.
		return (ListView) activity.findViewById(R.id.hubs_article_grid);
	}

	/** Taps the category in the side menu, which scrolls the article list to it. */
	private void scrollTo(String id) {
		// The index in the side panel adapter is an adapter position, but getChildAt counts only
		// the rows on screen, so the first visible position is subtracted. For example, a category
		// at index 7 with the menu showing from position 5 clicks child 2.
		ListView menu = activity.listView;
		int position = AppDetails.sidePanelAdapter.objects.indexOf(category(id));
		menu.performItemClick(menu.getChildAt(position - menu.getFirstVisiblePosition()), position, 0);
		// The click scrolls the article list through posted work, so callers read the list only
		// after this idle.
		TestApp.idle();
	}

	/** Taps the article cell at index in the category's first grid row. */
	private void tapArticle(String id, int index) {
		scrollTo(id);
		ListView list = articleList();
		// firstIndexForCategory gives the list row where the category's cells begin. The same
		// subtraction turns it into a child index, which only holds because scrollTo has just
		// brought that row on screen.
		View row = list.getChildAt(AppDetails.articleGridAdapter.firstIndexForCategory(category(id)) - list.getFirstVisiblePosition());
		GridView grid = (GridView) row.findViewById(R.id.articleGrid);
		// index serves both as the grid child and as the adapter position, so this only matches
		// while the grid shows from its first cell.
		grid.performItemClick(grid.getChildAt(index), index, 0);
		TestApp.idle();
	}

	private WebView readerPage() {
		return AppDetails.hubsArticleFragment.articleViewer.webView;
	}

	private String readerHtml() {
		// The reader is filled through loadDataWithBaseURL, so the shadow's last recorded data is
		// the page markup. The javascript: URL that the up-next test reads comes from a separate
		// record.
		return shadowOf(readerPage()).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void hubLinkShowsATilePerCategoryAndTheBackground() {
		openHub("threedissuehub://demo");

		assertEquals("demo", AppDetails.hubsCode);
		// The demo hub has 15 categories. The pager spreads them over pages whose fragments each
		// carry a "categories" list in their arguments, so summing those sizes must give back all
		// 15.
		assertEquals(15, AppDetails.hubsController.count());
		ViewPager pager = AppDetails.pagerFragment.pager;
		int tiles = 0;
		for (int page = 0; page < pager.getAdapter().getCount(); page++) {
			tiles += ((java.util.List<?>) ((android.support.v4.app.Fragment) ((android.support.v4.app.FragmentStatePagerAdapter) pager
					.getAdapter()).getItem(page)).getArguments().getSerializable("categories")).size();
		}
		assertEquals(15, tiles);
		// The indicator row has one child per pager page.
		assertEquals(pager.getAdapter().getCount(), ((ViewGroup) activity.findViewById(R.id.indicatorLayout)).getChildCount());
		// icon by title, by type, else the capital letter
		assertTileIcon("news", true);
		assertTileIcon("tweets", true);
		assertTileIcon("trending", false);
		// the background comes through the image scaler at width 1920
		assertEquals(1920, ((BitmapDrawable) AppDetails.backgroundImage.getDrawable()).getBitmap().getWidth());
	}

	private void assertTileIcon(String title, boolean icon) {
		// The title text's parent is the tile cell. A tile shows either its image or its letter
		// icon, and never both.
		View cell = (View) TestApp.find(screen(), title).getParent();
		assertEquals(icon, cell.findViewById(R.id.homescreen_cell_image).getVisibility() == View.VISIBLE);
		assertEquals(!icon, cell.findViewById(R.id.letterIcon).getVisibility() == View.VISIBLE);
	}

	@Test
	public void withoutNetworkTheRetryButtonLoadsTheHubAndTheLibraries() {
		// The active network is saved and then cleared, so the launch sees no connection and loads
		// nothing. It is put back before the retry.
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		openHub("threedissuehub://demo");
		View panel = activity.findViewById(R.id.networkPanel);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(0, AppDetails.hubsController.count());

		// A library is registered while the app is offline, so the retry must load it as well as
		// the hub.
		AppDetails.evrelioController.addLibrary("http://library.example/library/library.xml", false);
		shadowOf(connectivity).setActiveNetworkInfo(network);
		activity.findViewById(R.id.btnHomeRetry).performClick();
		TestApp.idle();

		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(15, AppDetails.hubsController.count());
		assertFalse(AppDetails.evrelioController.getPublications().isEmpty());
	}

	@Test
	public void anAnswerThatIsNoHubShowsTheFailureToast() {
		// With this link the hub request is answered with something that is not a hub, and the app
		// reports that with a toast instead of tiles.
		openHub("threedissuehub://demo/article/100");

		assertEquals("Somthing went wrong, the hub failed to load", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aHubWithoutCategoriesShowsNoTiles() {
		openHub("threedissuehub://empty");

		// A hub with no categories leaves the pager with no pages, and the background image is
		// never set.
		assertEquals(0, AppDetails.pagerFragment.pager.getAdapter().getCount());
		assertNull(AppDetails.backgroundImage.getDrawable());
	}

	@Test
	public void aTileOpensTheArticleListAtItsCategoryWithACellLayoutPerType() throws Exception {
		openHub("threedissuehub://demo");
		// Tapping a tile puts the article fragment in hub mode, hides the pager panel and scrolls
		// the list so the tapped category's first row is the first one visible.
		TestApp.tap(screen(), "tweets");

		HubsArticleViewFragment list = AppDetails.hubsArticleFragment;
		assertTrue(list.isVisible() && list.hubMode());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.pagerPanel).getVisibility());
		HubsSectionedArrayAdapter rows = AppDetails.articleGridAdapter;
		assertEquals(rows.firstIndexForCategory(category("tweets")), articleList().getFirstVisiblePosition());
		// After that scroll, child 0 is the tweets row, so its type header must read Twitter.
		TextView typeHeader = (TextView) articleList().getChildAt(0).findViewById(R.id.typeHeader);
		assertEquals("Twitter", typeHeader.getText().toString());

		// Each key is a category id and a cell index. Each value is a view id that is only found
		// in the layout for that kind of post, so finding it shows which layout the adapter
		// picked. fb and alerts appear twice because their first two posts take different layouts.
		Map<String, Integer> cells = new LinkedHashMap<>();
		cells.put("news/0", R.id.general_article_title);
		cells.put("trend/0", R.id.trend_article_title);
		cells.put("tweets/0", R.id.twitter_summary);
		cells.put("fb/0", R.id.facebook_with_image_article_image);
		cells.put("fb/1", R.id.facebook_noimage_summary);
		cells.put("vimeo/0", R.id.vimeo_article_title);
		cells.put("flickr/0", R.id.flickr_article_title);
		cells.put("tumblr/0", R.id.tumblr_article_url);
		cells.put("youtube/0", R.id.youtube_article_title);
		cells.put("slides/0", R.id.slideshare_article_title);
		cells.put("google/0", R.id.google_without_image_summary);
		cells.put("insta/0", R.id.instagram_article_url);
		cells.put("flip/0", R.id.general_article_title);
		cells.put("mail/0", R.id.general_article_title);
		cells.put("alerts/0", R.id.alert_article_image);
		cells.put("alerts/1", R.id.alert_noimage_summary);
		for (Map.Entry<String, Integer> cell : cells.entrySet()) {
			String[] at = cell.getKey().split("/");
			// A null convertView makes the adapter inflate each row and cell afresh, whatever is
			// on screen.
			View row = rows.getView(rows.firstIndexForCategory(category(at[0])), null, articleList());
			GridView grid = (GridView) row.findViewById(R.id.articleGrid);
			View view = grid.getAdapter().getView(Integer.parseInt(at[1]), null, grid);
			assertNotNull(cell.getKey(), view.findViewById(cell.getValue()));
		}
		// a photo post's cell, recycled for a status post, takes the status layout
		View fbRow = rows.getView(rows.firstIndexForCategory(category("fb")), null, articleList());
		GridView fbGrid = (GridView) fbRow.findViewById(R.id.articleGrid);
		// The cell built for post 0 is passed in as the convertView for post 1. The adapter must
		// then switch layouts and still fill the status header with the post's own author.
		View status = fbGrid.getAdapter().getView(1, fbGrid.getAdapter().getView(0, null, fbGrid), fbGrid);
		assertEquals("Harbour Town", ((TextView) status.findViewById(R.id.facebook_noimage_header)).getText().toString());
		// cell images come through the image scaler into the memory and the disk cache
		assertNotNull(AppDetails.diskCache.getBitmap("http://img-scaler.example/imagescaler.php?src=http://hub.example/img/orange.png?w=350"));
		assertTrue(AppDetails.cache.size() > 0);
		// the featured article sits on top of the first row
		View first = rows.getView(0, null, articleList());
		assertEquals(View.VISIBLE, first.findViewById(R.id.featuredcell).getVisibility());
		assertEquals("Harbour reopens", ((TextView) first.findViewById(R.id.featured_title)).getText().toString());
	}

	@Test
	public void aRecycledTwitterCellShowsAndOpensItsOwnTweet() {
		openHub("threedissuehub://demo");
		TestApp.tap(screen(), "tweets");
		// Scrolling far away and back makes the list reuse its row views, so the tap lands on a
		// recycled cell. The external viewer must still load the tweet whose text was tapped, not
		// the item the cell held before.
		scrollTo("birds");
		scrollTo("alerts");
		scrollTo("tweets");

		TestApp.tap(screen(), "The harbour is open again.");

		assertEquals("http://example.org/tweet/501", shadowOf(AppDetails.hubsArticleFragment.externalArticleViewer.webView).getLastLoadedUrl());
	}

	@Test
	public void aRecycledRowHeadsItsCellsWithItsOwnCategory() {
		openHub("threedissuehub://demo");
		TestApp.tap(screen(), "tweets");
		// The alerts row is built from a view recycled from an earlier category, so its header
		// must be set again from the alerts category.
		scrollTo("alerts");

		View cell = (View) TestApp.find(screen(), "Harbour on the radio").getParent();
		assertEquals("Alerts", ((TextView) cell.findViewById(R.id.alert_noimage_header)).getText().toString());
	}

	@Test
	public void tweetAndPostDatesWithoutATimeShowAsReceived() {
		openHub("threedissuehub://demo");
		TestApp.tap(screen(), "tweets");

		// The birds and google categories hold posts whose dates have no time part. They must
		// still show in the long weekday form.
		scrollTo("birds");
		assertTrue(TestApp.shownTexts(articleList()).contains("Tuesday 8th December 2026"));
		scrollTo("google");
		assertTrue(TestApp.shownTexts(articleList()).contains("Friday 11th December 2026"));
	}

	@Test
	public void anImageViewShowsTheLastPictureItWasGivenAndKeepsIt() {
		openHub("threedissuehub://demo");
		List<Runnable> held = new ArrayList<>();
		// Background tasks are collected in held instead of running, so the test decides the order
		// in which the two image loads finish.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		AppDetails.diskCache = null; // a device whose disk cache could not be opened
		HubsWebImageView view = AppDetails.backgroundImage;

		// Two URLs are given in a row. The later task is run first and the earlier one last, so a
		// slow older response arrives after the newer picture.
		view.setImageUrl("http://hub.example/img/red.png", false, "red");
		view.setImageUrl("http://hub.example/img/green.png", false, "green");
		held.get(1).run();
		TestApp.idle();
		held.get(0).run();
		TestApp.idle();

		// Without a disk cache the picture still reaches the memory cache, under the scaler URL.
		Drawable green = AppDetails.cache.get("http://img-scaler.example/imagescaler.php?src=http://hub.example/img/green.png?w=350");
		assertNotNull(green);
		assertSame(green, view.getDrawable());
		// A placeholder set after an image has loaded must not replace that image.
		view.setPlaceholderImage(R.drawable.loading);
		assertSame(green, view.getDrawable());
	}

	@Test
	public void moreFetchesTheNextSixArticles() {
		openHub("threedissuehub://demo");
		TestApp.tap(screen(), "news");
		int rowCount = AppDetails.articleGridAdapter.getCount();
		// setSelection(2) brings the category's MORE IN NEWS button on screen so the text tap can
		// find it.
		articleList().setSelection(2);
		TestApp.idle();

		TestApp.tap(screen(), "MORE IN NEWS");

		// Six more articles bring news to nine and add two rows to the list, since each row takes
		// a group of cells.
		assertEquals(9, category("news").currentDownloadedArticles());
		assertEquals("Harbour project report 9", category("news").getArticle(8).getTitle());
		assertEquals(rowCount + 2, AppDetails.articleGridAdapter.getCount());

		// Google+ posts have no image
		scrollTo("google");
		// The same fetch is run for google, whose posts have no image, and it ends with seven
		// articles.
		articleList().setSelection(AppDetails.articleGridAdapter.firstIndexForCategory(category("google")) + 2);
		TestApp.idle();
		TestApp.tap(screen(), "MORE IN GOOGLE+");
		assertEquals(7, category("google").currentDownloadedArticles());
	}

	@Test
	public void anArticleOpensInTheReaderWithItsUpNextLinkAndCloses() {
		openHub("threedissuehub://demo");
		TestApp.tap(screen(), "news");
		TestApp.tap(screen(), "Harbour project report 2");

		assertTrue(AppDetails.showWebView);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.webViewPanel).getVisibility());
		// The page must carry the full text, the title, the formatted date, the stylesheet and
		// share script, the share panel, and the up-next link to article 102 with its title.
		String html = readerHtml();
		assertTrue(html.contains("Full text of harbour report 2"));
		assertTrue(html.contains("Harbour project report 2"));
		assertTrue(html.contains("Dec 8th 2026"));
		assertTrue(html.contains("mobile.css") && html.contains("share.js") && html.contains("id='sharePanel'"));
		assertTrue(html.contains("nexthub://102") && html.contains("Harbour project report 3"));

		// The floating button closes the reader: the viewer fragment is removed and the panel is
		// hidden.
		activity.findViewById(R.id.hubs_webview_floating_button).performClick();
		TestApp.idle();
		assertFalse(AppDetails.hubsArticleFragment.articleViewer.isAdded());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.webViewPanel).getVisibility());

		TestApp.tap(screen(), "Read more");
		assertTrue(readerHtml().contains("after two years of works"));
	}

	@Test
	public void anArticleThatFailsToLoadClosesTheReaderWithAToast() {
		openHub("threedissuehub://demo");
		TestApp.tap(screen(), "news");
		// After this change the reader's request no longer matches an article, so the load fails.
		category("news").getArticle(0).article_id = "999"; // gone from the server since the list loaded

		TestApp.tap(screen(), "Harbour project report 1");

		assertEquals("Sorry, the article failed to load", ShadowToast.getTextOfLatestToast());
		assertFalse(AppDetails.hubsArticleFragment.articleViewer.isAdded());
		assertFalse(AppDetails.showWebView);
	}

	@Test
	public void videoSlidesEmailAndAlertsOpenInTheReader() {
		openHub("threedissuehub://demo");
		TestApp.tap(screen(), "news");
		// Each of these kinds opens in the reader instead of the external viewer. The value is a
		// piece of text that only its page contains.
		Map<String, String> pages = new LinkedHashMap<>();
		pages.put("youtube", "youtube.com/embed/yt1video");
		pages.put("vimeo", "player.vimeo.com/video/70101");
		pages.put("slides", "The plan in slides.");
		pages.put("mail", "This week: the harbour reopened.");
		pages.put("alerts", "The paper's story.");
		for (Map.Entry<String, String> page : pages.entrySet()) {
			tapArticle(page.getKey(), 0);
			assertTrue(page.getKey(), readerHtml().contains(page.getValue()));
			// Back closes the reader, so the next tapArticle starts from the list again.
			activity.onBackPressed();
			TestApp.idle();
		}
	}

	@Test
	public void socialItemsOpenTheirLinkInTheExternalViewer() {
		openHub("threedissuehub://demo");
		TestApp.tap(screen(), "news");
		// Each of these kinds opens its own link in the external viewer. For flip that is the
		// flipbook page with a noapp query.
		Map<String, String> links = new LinkedHashMap<>();
		links.put("tweets", "http://example.org/tweet/501");
		links.put("trend", "http://example.org/ferry");
		links.put("fb", "http://example.org/fb/photos");
		links.put("flickr", "http://example.org/flickr/801");
		links.put("insta", "http://example.org/insta/1201");
		links.put("tumblr", "http://example.org/tumblr/901");
		links.put("google", "http://example.org/plus/1101");
		links.put("flip", "http://hub.example/flipbook/html5/index.html?noapp");
		for (Map.Entry<String, String> link : links.entrySet()) {
			tapArticle(link.getKey(), 0);
			WebView page = AppDetails.hubsArticleFragment.externalArticleViewer.webView;
			assertEquals(link.getKey(), link.getValue(), shadowOf(page).getLastLoadedUrl());
			// The expand button closes the external viewer and clears showWebView. The next pass
			// through the loop needs that.
			activity.findViewById(R.id.hubs_webview_expand_button).performClick();
			TestApp.idle();
			assertFalse(AppDetails.showWebView);
		}
	}

	@Test
	public void anOpenExternalItemShowsAgainWhenTheAppComesBack() {
		// The controller is kept so the test can walk the activity through leaving and coming
		// back.
		ActivityController<BaseViewActivity> controller = TestApp.launch("threedissuehub://demo", TestApp.PHONE);
		activity = controller.get();
		TestApp.tap(screen(), "tweets");
		TestApp.tap(screen(), "The harbour is open again.");

		// This goes through a full stop and restart. showWebView and the visible panel must
		// survive it.
		controller.pause().stop().restart().start().resume();
		TestApp.idle();

		assertTrue(AppDetails.showWebView);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.webViewPanel).getVisibility());
	}

	@Test
	public void linksInTheReaderOpenWhatTheyName() {
		openHub("threedissuehub://demo");
		TestApp.tap(screen(), "news");
		TestApp.tap(screen(), "Harbour project report 1");
		WebView page = readerPage();
		Map<String, String> opens = new LinkedHashMap<>();
		opens.put("tel:0123", Intent.ACTION_DIAL + " tel:0123");
		opens.put("fbshare://100", "https://www.facebook.com/sharer/sharer.php?u=http://hubs.example/demo/section/news/article/100");
		opens.put("tweet://100", "https://twitter.com/intent/tweet?text=Summary%20of%20harbour%20report%201.&url=http://hubs.example/demo/section/news/article/100");
		opens.put("threedissueinternal://example.org/report1", "http://example.org/report1");
		opens.put("http://www.youtube.com/watch?v=yt1", "http://www.youtube.com/watch?v=yt1");
		opens.put("http://player.vimeo.com/video/70101", "http://player.vimeo.com/video/70101");
		for (Map.Entry<String, String> link : opens.entrySet()) {
			// true means the WebView does not load the link itself. The app starts an activity for
			// it, which the next line picks up.
			assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.getKey()));
			Intent intent = shadowOf(activity).getNextStartedActivity();
			// For the dial entry, the action and the data are joined so that both are compared.
			// Every other entry compares only the data URI.
			String expected = link.getValue().startsWith(Intent.ACTION_DIAL) ? intent.getAction() + " " + intent.getData() : String.valueOf(intent.getData());
			assertEquals(link.getValue(), expected);
		}

		// the pinterest icon shares the link, the image and the summary
		java.util.regex.Matcher pin = java.util.regex.Pattern.compile("href='(http://pinterest.com[^']*)'").matcher(readerHtml());
		assertTrue(pin.find());
		Uri share = Uri.parse(pin.group(1));
		assertEquals("http://hub.example/img/red.png", share.getQueryParameter("media"));
		assertEquals("Summary of harbour report 1.", share.getQueryParameter("description"));
		// a web page whose address holds the word article keeps the reader open
		shadowOf(page).getWebViewClient().onPageStarted(page, "http://example.org/article/5", null);
		TestApp.idle();
		assertTrue(AppDetails.hubsArticleFragment.articleViewer.isAdded());

		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "nexthub://101");
		TestApp.idle();
		assertTrue(readerHtml().contains("Full text of harbour report 2"));

		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "article://105");
		TestApp.idle();
		assertTrue(readerHtml().contains("Full text of harbour report 6"));
	}

	@Test
	public void theLastLoadedArticleShowsItsUpNextLinkOnceMoreArticlesLoad() throws Exception {
		openHub("threedissuehub://demo");
		TestApp.tap(screen(), "news");

		// The article at index 5 is loaded straight into the reader, without a tap.
		AppDetails.hubsArticleFragment.loadArticle(category("news").getArticle(5));
		TestApp.idle();

		// The up-next link is set by a javascript: URL that assigns the upnext element's
		// innerHTML.
		String script = shadowOf(readerPage()).getLastLoadedUrl();
		String prefix = "javascript:document.getElementById('upnext').innerHTML = ";
		assertTrue(script, script.startsWith(prefix));
		// The text between the prefix and the script's last character is a JSON string literal,
		// and JSONTokener turns it back into the markup.
		Object markup = new org.json.JSONTokener(script.substring(prefix.length(), script.length() - 1)).nextValue();
		assertTrue(((String) markup).contains("nexthub://106"));
	}

	@Test
	public void theSideMenuOpensClosesAndScrollsToACategory() {
		openHub("threedissuehub://demo");
		TestApp.tap(screen(), "news");
		View sliding = activity.findViewById(R.id.slidingPanel);

		activity.findViewById(R.id.menu_title_frame).performClick();
		// Idling the looper for a second lets the slide animation finish before the margin is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(AppDetails.isExpanded);
		// When open, the sliding panel is pushed right by 80% of the screen width. On a screen
		// 1080 pixels wide that is 864.
		assertEquals((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.80), ((ViewGroup.MarginLayoutParams) sliding.getLayoutParams()).leftMargin);

		// Choosing a category closes the menu, puts the margin back to 0 and scrolls the list to
		// that category.
		scrollTo("vimeo");
		assertFalse(AppDetails.isExpanded);
		assertEquals(0, ((ViewGroup.MarginLayoutParams) sliding.getLayoutParams()).leftMargin);
		assertEquals(AppDetails.articleGridAdapter.firstIndexForCategory(category("vimeo")), articleList().getFirstVisiblePosition());
		// the menu highlights one category of those on screen
		int highlighted = 0;
		for (int i = 0; i < activity.listView.getChildCount(); i++) {
			if (((ColorDrawable) activity.listView.getChildAt(i).getBackground()).getColor() == 0x80000000) {
				highlighted++;
				HubsCategory shown = (HubsCategory) AppDetails.sidePanelAdapter.objects.get(i + activity.listView.getFirstVisiblePosition());
				int row = AppDetails.articleGridAdapter.firstIndexForCategory(shown);
				assertTrue(row + shown.indexesPerCell.size() > articleList().getFirstVisiblePosition() && row <= articleList().getLastVisiblePosition());
			}
		}
		assertEquals(1, highlighted);

		activity.findViewById(R.id.expand_button).performClick();
		assertTrue(AppDetails.isExpanded);
		// A swipe from right to left closes the menu, and one from left to right opens it again.
		swipe(300, 20);
		assertFalse(AppDetails.isExpanded);
		swipe(20, 300);
		assertTrue(AppDetails.isExpanded);
	}

	@Test
	public void aSwipeBeforeTheReaderHasItsViewOpensTheMenu() {
		openHub("threedissuehub://demo");
		TestApp.tap(screen(), "tweets");
		TestApp.tap(screen(), "The harbour is open again.");
		activity.findViewById(R.id.hubs_webview_expand_button).performClick();
		TestApp.idle();

		// No idle follows, so the reader has not built its view when the swipe arrives. The swipe
		// must still reach the menu.
		AppDetails.hubsArticleFragment.loadArticle(category("news").getArticle(0));
		swipe(20, 300);

		assertTrue(AppDetails.isExpanded);
	}

	/**
	 * Sends down, one move at the midpoint and up, 20 ms apart, along y 200. For example,
	 * swipe(20, 300) moves through 160.
	 */
	private void swipe(float fromX, float toX) {
		long down = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, toX, 200, 0));
		TestApp.idle();
	}

	@Test
	public void homeAndTheBackKeyStepBackToTheHomeScreenAndOut() {
		openHub("threedissuehub://demo");
		TestApp.tap(screen(), "news");
		activity.findViewById(R.id.home_frame).performClick();
		TestApp.idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pagerPanel).getVisibility());

		TestApp.tap(screen(), "news");
		TestApp.tap(screen(), "Harbour project report 1");
		activity.onBackPressed();
		TestApp.idle();
		assertFalse(AppDetails.showWebView);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.pagerPanel).getVisibility());
		activity.onBackPressed();
		TestApp.idle();
		assertTrue(((PagerFragment) activity.getSupportFragmentManager().findFragmentByTag("home_page")).isVisible());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void getArticleTextWrapsTheBodyOfTheSelectedCategorysArticle() {
		openHub("threedissuehub://demo");
		HubsCategory news = AppDetails.hubsController.getCategoryAtIndex(0);

		// The result holds the category title, the article title and the body wrapped in an HTML
		// page.
		String[] text = AppDetails.hubsController.getArticleText(news.getArticle(0));

		assertEquals("News", text[0]);
		assertEquals("Harbour project report 1", text[1]);
		assertTrue(text[2].startsWith("<html>") && text[2].contains("<p>Full text of harbour report 1."));
	}

	@Test
	public void sortCategoriesPutsTheFirstFeaturedCategoryFirstAndKeepsTheOthersInOrder() {
		openHub("threedissuehub://demo");
		ArrayList<HubsCategory> categories = AppDetails.hubsController.getCategories();
		// news is moved to the end, and a new category that shares news's featured article is
		// added after it. news is therefore the first featured category in the list, but not the
		// first entry.
		HubsCategory news = categories.remove(0);
		HubsCategory second = new HubsCategory("Second", "S", "second", "#000000", "0", new ArrayList<HubsArticle>(), "http://hub.example/", "demo", "articles", news.getFeaturedArticle());
		List<HubsCategory> others = new ArrayList<>(categories);
		categories.add(news);
		categories.add(second);
		others.add(second);

		AppDetails.hubsController.sortCategories();

		assertEquals(news, AppDetails.hubsController.getCategories().get(0));
		// The 16 categories after the sort are news followed by the 15 others, in the order they
		// had before.
		assertEquals(others, AppDetails.hubsController.getCategories().subList(1, 16));
	}

	@Test
	public void myWebViewBackIconReturnsToTheArticleList() {
		openHub("threedissuehub://demo");
		TestApp.tap(screen(), "news");
		// A MyWebView is added over the sliding panel. Its back icon must remove it and leave the
		// article list showing.
		MyWebView web = new MyWebView();
		activity.getSupportFragmentManager().beginTransaction().add(R.id.slidingPanel, web).commitNow();
		assertTrue(web.getView().findViewById(R.id.webView) instanceof WebView);

		web.getView().findViewById(R.id.backIcon).performClick();
		TestApp.idle();

		assertFalse(web.isAdded());
		assertTrue(AppDetails.hubsArticleFragment.isVisible());
	}
}
