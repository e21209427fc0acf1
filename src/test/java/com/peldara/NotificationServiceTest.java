/*
 * Runs NotificationService with a real java.util.Timer, whose checks run on its own thread, so
 * each test polls until the expected stamp, thread count or notification appears. A first run only
 * stamps the time, a restart keeps a single timer, and a stamp over a day old opens new facts
 * behind a notification.
 */
package com.peldara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.function.BooleanSupplier;

public class NotificationServiceTest extends AppTest {
	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
	ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

	/** The service's Timer makes its first check at once, on a thread of its own. */
	static void startServiceAndWaitFor(BooleanSupplier done) throws InterruptedException {
		Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
		waitFor(done);
	}

	@Test
	public void firstCheckOnlyStampsTheTime() throws Exception {
		startServiceAndWaitFor(() -> settings.getLong("Last time updated", 0) != 0);
		assertTrue(Math.abs(settings.getLong("Last time updated", 0) - System.currentTimeMillis()) < 60000);
		assertEquals(0, notifications.size());
		// The first check also leaves the database copied, with 12 open facts.
		DataBase db = new DataBase(app);
		db.openDataBase();
		assertEquals(12, count(db.getFacts()));
	}

	static long timers() {
		// java.util.Timer names its threads Timer-0, Timer-1 and so on, so this counts the live
		// timers in the whole JVM.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 100 times at 100 ms, about ten seconds, then returns either way; the asserts
		// that follow decide.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(100);
	}

	@Test
	public void aNewStartReplacesTheTimerAndStoppingEndsIt() throws Exception {
		long before = timers();
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1).startCommand(0, 2);
		// Two start commands leave only one timer thread more than before, so the second start
		// replaced the first timer.
		waitFor(() -> timers() == before + 1);
		assertEquals(before + 1, timers());
		service.destroy();
		waitFor(() -> timers() == before);
		assertEquals(before, timers());
	}

	@Test
	public void aDayAfterTheStampTenFactsACategoryOpenAndTheNotificationShowsThem() throws Exception {
		// A stamp one day and one minute old makes the first check due at once.
		long stamp = System.currentTimeMillis() - DAY - 60000;
		settings.edit().putLong("Last time updated", stamp).commit();
		startServiceAndWaitFor(() -> notifications.size() > 0);
		assertTrue(settings.getLong("Last time updated", 0) > stamp + DAY);
		Notification notification = notifications.getAllNotifications().get(0);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		ListActivity activity = launch(ListActivity.class, open);
		assertEquals("New", activity.getSupportActionBar().getTitle());
		// Ten facts open in each of three categories: 30 new rows, and 12 + 30 = 42 in all.
		assertEquals(30, list(activity, R.id.main_list).getCount());
		assertEquals(42, count(activity.db.getFacts()));
	}
}
