/*
 * Checks that mTools builds its store link from the installer recorded for the app, and with a
 * developer name a link to that developer's apps.
 */
package com.peldara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;

/** mTools' store link, by the installer that the package manager names. */
public class MarketTest extends AppTest {
	mTools tools = new mTools(app);

	@Test
	public void storeLinkFollowsTheInstaller() {
		// With no installer set, the link is empty and rating starts nothing.
		assertEquals("", tools.getMarketURI());
		tools.openRateApp();
		assertNull(shadowOf(app).getNextStartedActivity());
		installer("com.android.vending");
		assertEquals("https://play.google.com/store/apps/details?id=com.peldara", tools.getMarketURI());
		installer("com.amazon.venezia");
		assertEquals("amzn://apps/android?p=com.peldara", tools.getMarketURI());
		// With a developer name, the amzn link adds showAll=1.
		assertEquals("amzn://apps/android?p=com.peldara&showAll=1", tools.getMarketURI("Peldara"));
	}

	@Test
	public void developerLinkSearchesTheStoreOrFallsBackToTheWeb() {
		installer("com.google.android.packageinstaller");
		// An installer that is no store gets the web details page, even for a developer link.
		assertEquals("https://play.google.com/store/apps/details?id=com.peldara", tools.getMarketURI("Peldara"));
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.android.vending";
		store.activityInfo.name = "Store";
		// Once some app answers the market-scheme details link, the developer link becomes a
		// publisher search and the plain link uses that scheme.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.peldara")), store);
		assertEquals("https://play.google.com/store/search?q=pub:\"Peldara\"", tools.getMarketURI("Peldara"));
		assertEquals("market://details?id=com.peldara", tools.getMarketURI());
	}
}
