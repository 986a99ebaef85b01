/*
 * Checks that the radius is 10 with nothing saved, that a saved radius reads back, and that a new
 * LocationLoader starts with the saved radius.
 */
package com.zalsanix.milan.api.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zalsanix.milan.api.location.LocationLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RadiusSettingsPersistorTest {

	@Test
	public void savedRadiusIsRestoredAndStartsTheLocationLoader() {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(10, RadiusSettingsPersistor.restoreRadius(app));

		assertTrue(RadiusSettingsPersistor.saveRadius(app, 25));
		assertEquals(25, RadiusSettingsPersistor.restoreRadius(app));

		// Only a loader made after the save reads the saved radius; it is dropped again so later
		// tests do not start at 25.
		LocationLoader.destroyInstance();
		assertEquals(25, LocationLoader.getInstance(app).getRadius());
		LocationLoader.destroyInstance();
	}
}
