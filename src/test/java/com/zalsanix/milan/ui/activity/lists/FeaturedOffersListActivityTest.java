/*
 * Checks the featured-offers slideshow against the replacement server's default town. Each check
 * opens the screen with Robolectric and waits until the campaign-picture load has ended and the
 * page-indicator dots match the expected slide count. It then drives the gallery, the dots, the
 * header buttons or the main looper's clock. The held picture list is emptied before each check,
 * so every screen loads its slides anew instead of reusing an earlier one's, and the out-of-area
 * check is shared with the guide list's tests.
 */
package com.zalsanix.milan.ui.activity.lists;

import static com.zalsanix.milan.ui.activity.lists.GuideListActivityTest.assertOutOfArea;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsanix.milan.api.ServerTest;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.CampaignPicturesManager;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import replacement.ReplacementServer;

/** J75, J76: the campaign's slides near the device (two of three; the third belongs to a far store). */
public class FeaturedOffersListActivityTest extends ServerTest {

	/**
	 * Kept so the slideshow check can pause and resume the screen.
	 */
	private ActivityController<FeaturedOffersListActivity> screen;
	private FeaturedOffersListActivity featured;
	private Gallery slides;
	private LinearLayout dots;

	@Before
	public void noSlidesYet() {
		CampaignPicturesManager.getInstance().setCampaignPictureList(null);
		CampaignPicturesManager.getInstance().isUpdated();
	}

	/**
	 * There is one dot per slide, so the dot count shows the loaded slides have been laid out, and
	 * the task flag shows no load is still running.
	 */
	private void openWhenLoaded(int count) throws Exception {
		screen = Robolectric.buildActivity(FeaturedOffersListActivity.class).setup();
		featured = screen.get();
		slides = featured.findViewById(R.id.gallery_images_view);
		dots = featured.findViewById(R.id.gallery_page_indicator);
		waitFor(() -> !MilanTaskRunnerManager.getInstance(app).isLoadingCampaignPictures() && dots.getChildCount() == count);
	}

	/**
	 * Advances the paused main looper by the given seconds and runs every posted task that falls
	 * due, which is how the slideshow's timer is stepped.
	 */
	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void slideshowLoadsAdvancesAndRefreshes() throws Exception {
		openWhenLoaded(2);
		assertEquals("Featured offers", ((TextView) featured.findViewById(R.id.titleBarTitle)).getText().toString());
		assertEquals(2, slides.getCount());
		assertTrue(featured.findViewById(R.id.footer_button_menu).isShown());
		ImageView first = slides.getChildAt(0).findViewById(R.id.idImage);
		waitFor(() -> first.getDrawable() instanceof BitmapDrawable);
		// With two slides each step fits one advance: 11 s moves to slide 1, and 10 s more wraps
		// back to slide 0.
		idle(11);
		assertEquals(1, slides.getSelectedItemPosition());
		idle(10);
		assertEquals(0, slides.getSelectedItemPosition());
		// While paused the timer must not move the gallery; after resuming, 11 s moves it on
		// again.
		screen.pause();
		idle(11);
		assertEquals(0, slides.getSelectedItemPosition());
		screen.resume();
		idle(11);
		assertEquals(1, slides.getSelectedItemPosition());

		featured.findViewById(R.id.header_button_refresh).performClick();
		// The refresh click starts the load at once, so the flag is already set when the click
		// returns.
		assertTrue(MilanTaskRunnerManager.getInstance(app).isLoadingCampaignPictures());
		waitFor(() -> !MilanTaskRunnerManager.getInstance(app).isLoadingCampaignPictures());
		assertEquals(2, dots.getChildCount());
	}

	@Test
	public void openAFeaturedOffersLink() throws Exception {
		openWhenLoaded(2);
		// Tapping the second dot selects the second slide, and clicking that slide starts the web
		// viewer with its link as the URL extra.
		dots.getChildAt(1).performClick();
		assertEquals(1, slides.getSelectedItemPosition());
		slides.performItemClick(slides.getSelectedView(), 1, 0);
		assertEquals("http://lantern-pizza.example/slices", shadowOf(featured).getNextStartedActivity().getStringExtra(WebSiteViewerActivity.URL));
	}

	@Test
	public void slideWithoutLinkOpensNothing() throws Exception {
		// A town with a single slide that has no link, so clicking it must start nothing.
		ReplacementServer.load("<town><slide id=\"1\" position=\"1\" url=\"\" image_url=\"images/slide.png\"/></town>");
		openWhenLoaded(1);
		slides.performItemClick(slides.getSelectedView(), 0, 0);
		assertNull(shadowOf(featured).getNextStartedActivity());
	}

	@Test
	public void loadErrorIsToastedAndEndsTheProgress() throws Exception {
		// Without a location loader the picture load fails on the missing location, and its
		// message is toasted once the main looper runs. The next-page row and the progress bar
		// must both end hidden.
		LocationLoader.destroyInstance();
		featured = Robolectric.buildActivity(FeaturedOffersListActivity.class).setup().get();
		waitFor(() -> !MilanTaskRunnerManager.getInstance(app).isLoadingCampaignPictures());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast("Error: Cannot invoke \"android.location.Location.getLatitude()\" because \"myLocation\" is null"));
		assertEquals(View.GONE, featured.findViewById(R.id.lyNextPage).getVisibility());
		assertEquals(View.GONE, featured.findViewById(R.id.progress_bar).getVisibility());
	}

	@Test
	public void noSlideInTheAreaOpensOutOfArea() throws Exception {
		// An empty town gives no slide in the area, so the screen finishes and hands over to the
		// out-of-area screen with the featured title.
		ReplacementServer.load("<town/>");
		featured = Robolectric.buildActivity(FeaturedOffersListActivity.class).setup().get();
		waitFor(() -> featured.isFinishing());
		assertOutOfArea(featured, R.string.title_featured_offers);
	}
}
