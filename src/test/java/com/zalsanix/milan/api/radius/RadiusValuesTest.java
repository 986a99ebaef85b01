/*
 * Checks that the radius choices shown in the UI read as number and unit, singular for 1 and
 * plural otherwise, in the order of the values.
 */
package com.zalsanix.milan.api.radius;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RadiusValuesTest {

	@Test
	public void labelsFollowTheValuesWithTheUnitInTheRightNumber() throws Exception {
		assertArrayEquals(new String[] { "1 mile", "5 miles", "10 miles", "25 miles", "50 miles" },
				RadiusValues.getRadiusValuesForUi(RuntimeEnvironment.getApplication()));
	}
}
