/*
 * Checks under Robolectric that the three m overloads of zzc$$ExternalSyntheticApiModelOutline0
 * pass their arguments through to platform objects: a route discovery preference builder, a
 * delegate-last class loader and a view's system gesture exclusion rects. Each check reads the
 * value back from the resulting object rather than trusting the helper's return.
 */
package com.google.android.gms.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.media.RouteDiscoveryPreference;

import com.google.android.exoplayer2.ui.DefaultTimeBar;

import dalvik.system.DelegateLastClassLoader;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiModelOutlineTest
{
	@Test
	public void helpersBuildAndSetTheNewerPlatformObjects()
	{
		List<String> features = Collections.singletonList("android.media.route.feature.LIVE_AUDIO");
		RouteDiscoveryPreference preference = zzc$$ExternalSyntheticApiModelOutline0.m(features, true).build();
		assertEquals(features, preference.getPreferredFeatures());
		// The true argument is expected to come back as the active-scan flag of the built
		// preference.
		assertTrue(preference.shouldPerformActiveScan());
		
		ClassLoader parent = getClass().getClassLoader();
		DelegateLastClassLoader loader = zzc$$ExternalSyntheticApiModelOutline0.m("", parent);
		// Only the parent is asserted; the loader's path argument is not inspected.
		assertSame(parent, loader.getParent());
		
		// DefaultTimeBar needs a real context, so a set-up Robolectric activity supplies one, and
		// the attribute set is null.
		DefaultTimeBar timeBar = new DefaultTimeBar(Robolectric.buildActivity(Activity.class).setup().get(), null);
		List<Rect> rects = Collections.singletonList(new Rect(0, 0, 40, 10));
		zzc$$ExternalSyntheticApiModelOutline0.m(timeBar, rects);
		assertEquals(rects, timeBar.getSystemGestureExclusionRects());
	}
}
