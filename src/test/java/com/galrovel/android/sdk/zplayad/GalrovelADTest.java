/*
 * Checks that init reads the channel and the screen size, and checks what doInitStuff answers
 * against the test server, waiting for its asynchronous callback.
 */
package com.galrovel.android.sdk.zplayad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galrovel.android.sdk.zplayad.utils.support.AdUtils;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class GalrovelADTest extends SdkTestCase {

	private Boolean initStuff(String appKey) throws Exception {
		AtomicReference<Boolean> result = new AtomicReference<>();
		// result::set serves as the one-method init callback. result stays null until the answer
		// arrives.
		GalrovelAD.doInitStuff(activity, appKey, GalrovelAD.appChannel, result::set);
		assertTrue(await(() -> result.get() != null));
		return result.get();
	}

	@Test
	public void initReadsTheChannelAndObtainsAUuid() throws Exception {
		GalrovelAD.init(activity, "init-test");
		assertEquals("demo", GalrovelAD.appChannel);
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels, GalrovelAD.screenWidth);

		assertTrue(initStuff(GalrovelAD.appKey));
		// A uuid granted by the server has the 32 characters that hasUuid requires.
		assertEquals(32, AdUtils.getUuidOrEmpty(activity).length());
	}

	@Test
	public void refusedInitAnswersFalse() throws Exception {
		GalrovelAD.init(activity, "");
		// An empty app key is refused, and the fresh app has no stored uuid to fall back on.
		assertFalse(initStuff(""));
		assertFalse(AdUtils.hasUuid(activity));
	}
}
