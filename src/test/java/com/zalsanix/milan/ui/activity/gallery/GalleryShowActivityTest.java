/*
 * Robolectric tests for a store's photo gallery. The gallery is opened from the intent that store
 * 3001's gallery button starts, and its page dots are read through the drawable resource each dot
 * was created from. The main looper is advanced by hand so the timer that hides the dots, the
 * fade-in started by a touch, and selection callbacks all run at known moments. A configuration
 * change on the same controller checks the landscape layout. A second test opens a store with no
 * photos and uses the image adapter on its own.
 */
package com.zalsanix.milan.ui.activity.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsanix.milan.api.ServerTest;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.LocationShowActivityTest;
import com.zalsanix.milan.ui.adapters.LocationGalleryImagesAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** J51: a store's photos with their page dots, the header hidden in landscape. */
public class GalleryShowActivityTest extends ServerTest {

	private static int dot(LinearLayout dots, int i) {
		// Gives the drawable resource id behind the i-th dot's image, which the tests compare
		// against the selected and unselected dot drawables.
		return shadowOf(((ImageButton) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
	}

	private static void touch(View view, int action) {
		long t = SystemClock.uptimeMillis();
		// A single-pointer event at (10, 10) with no meta state, and with the down time and event
		// time equal, reaches the view's own touch handling.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
	}

	@Test
	public void browsesThePhotosByTheirDotsWhichHideAfterThreeSeconds() throws Exception {
		ActivityController<GalleryShowActivity> controller = Robolectric.buildActivity(GalleryShowActivity.class,
				LocationShowActivityTest.press(LocationShowActivityTest.openStore(app, 3001), R.id.locshow_button_gallery)).setup();
		GalleryShowActivity screen = controller.get();
		assertEquals("Lantern Pizza Gallery", ((TextView) screen.findViewById(R.id.titleBarTitle)).getText().toString());
		MilanGalleryScroller gallery = (MilanGalleryScroller) screen.findViewById(R.id.gallery_images_view);
		// Photos load in the background, so the test waits until the first page's image view holds
		// a loaded bitmap.
		waitFor(() -> ((ImageView) gallery.getChildAt(0).findViewById(R.id.idImage)).getDrawable() instanceof BitmapDrawable);
		LinearLayout dots = (LinearLayout) screen.findViewById(R.id.gallery_page_indicator);
		// One dot per photo: store 3001 has two photos, and the first dot starts out selected.
		assertEquals(2, dots.getChildCount());
		assertEquals(R.drawable.gallery_page_dot_selected, dot(dots, 0));
		dots.getChildAt(1).performClick();
		// The dot click changes the selection through posted work, and idling lets the gallery and
		// the dots update.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, gallery.getSelectedItemPosition());
		assertEquals(R.drawable.gallery_page_dot, dot(dots, 0));
		assertEquals(R.drawable.gallery_page_dot_selected, dot(dots, 1));

		View pages = screen.findViewById(R.id.sv_gallery_pages);
		// Four seconds passes the hide delay, so the dots are invisible by the next assert.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(View.INVISIBLE, pages.getVisibility());
		gallery.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("a selection shows the hidden dots", View.VISIBLE, pages.getVisibility());
		touch(gallery, MotionEvent.ACTION_MOVE);
		// A move while the dots are already visible must not start a fade-in animation on them.
		assertNull("a drag over shown dots fades nothing in", pages.getAnimation());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(View.INVISIBLE, pages.getVisibility());
		// A touch down on the hidden dots starts their fade-in. The move that follows must leave
		// that same animation object in place rather than start a new one.
		touch(gallery, MotionEvent.ACTION_DOWN);
		Animation fadeIn = pages.getAnimation();
		touch(gallery, MotionEvent.ACTION_MOVE);
		assertSame("nor restarts their fade-in", fadeIn, pages.getAnimation());
		// Idling lets the fade-in finish, and the dots end up visible.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, pages.getVisibility());

		// The copied configuration differs only in orientation, and configurationChange delivers
		// it to the same activity through its controller.
		Configuration turned = new Configuration(screen.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(turned);
		assertEquals(View.GONE, screen.findViewById(R.id.locshow_header).getVisibility());
		screen.findViewById(R.id.header_button_home).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aStoreWithoutPhotosOpensAnEmptyGalleryAndItsAdapterTakesMorePhotos() {
		// A store that has only a name and no photo list still opens, with zero dots.
		Loc bare = new Loc();
		bare.setName("Bare Shop");
		GalleryShowActivity screen = Robolectric.buildActivity(GalleryShowActivity.class,
				new Intent(app, GalleryShowActivity.class).putExtra("com.zalsanix.milan.api.pojos.Loc", bare)).setup().get();
		assertEquals(0, ((LinearLayout) screen.findViewById(R.id.gallery_page_indicator)).getChildCount());
		MilanGalleryScroller gallery = (MilanGalleryScroller) screen.findViewById(R.id.gallery_images_view);
		// The adapter starts with an empty list. set_imageUrls then replaces it with two entries,
		// so position 1 exists and inflates a row that holds the image view.
		LocationGalleryImagesAdapter photos = new LocationGalleryImagesAdapter(screen, new ArrayList<String>(), true, true);
		photos.set_imageUrls(new ArrayList<String>(Arrays.asList("images/store.png", "images/offer.png")));
		assertNotNull(photos.getView(1, null, gallery).findViewById(R.id.idImage));
	}
}
