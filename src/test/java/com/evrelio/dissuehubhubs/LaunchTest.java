/*
 * Starts the activity with no link, once on the phone and once on the tablet configuration, and
 * checks that both reach the home pager with the side menu and background image taken from that
 * layout's own views. assertHome takes the view ids to expect, so one check serves both layouts.
 * setUp runs TestApp.newProcess before each test because isTablet and the other AppDetails fields
 * are static.
 */
package com.evrelio.dissuehubhubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.evrelio.dissuehubhubs.activity.BaseViewActivity;
import com.evrelio.dissuehubhubs.content.AppDetails;
import com.evrelio.dissuehubhubs.fragments.PagerFragment;
import com.evrelio.dissuehubhubs.hubs.ui.HubsWebImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app starts on the phone or the tablet layout with its home screen and side menu. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Before
	public void setUp() throws Exception {
		TestApp.newProcess();
	}

	@Test
	public void phoneStartsOnTheHomeScreenWithTheSideMenu() {
		BaseViewActivity activity = TestApp.launch(null, TestApp.PHONE).get();

		assertFalse(AppDetails.isTablet);
		assertHome(activity, R.id.pagerPanel, R.id.left_drawer, R.id.backgroundImage);
		assertTrue(TestApp.shownTexts(activity.findViewById(R.id.menuPanel)).containsAll(java.util.Arrays.asList("Categories", "Home")));
	}

	@Test
	public void tabletStartsOnTheTabletLayout() {
		BaseViewActivity activity = TestApp.launch(null, TestApp.TABLET).get();

		assertTrue(AppDetails.isTablet);
		assertHome(activity, R.id.tablet_pagerPanel, R.id.tablet_left_drawer, R.id.tablet_backgroundImage);
	}

	private static void assertHome(BaseViewActivity activity, int pagerPanel, int menuList, int background) {
		PagerFragment home = (PagerFragment) activity.getSupportFragmentManager().findFragmentByTag("home_page");
		assertTrue(home.isVisible());
		// The home fragment's view must sit in the pager panel of the layout in use.
		assertEquals(pagerPanel, ((View) home.getView().getParent()).getId());
		// activity.listView and AppDetails.backgroundImage must be the very views of this layout,
		// so later code acts on what is on screen.
		assertTrue(activity.listView == activity.findViewById(menuList) && activity.listView instanceof ListView);
		assertTrue(AppDetails.backgroundImage == activity.findViewById(background) && AppDetails.backgroundImage instanceof HubsWebImageView);
	}
}
