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
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.function.BooleanSupplier;

public class NotificationServiceTest extends AppTest {
	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
	ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

	/** The service's Timer makes its first check at once, on a thread of its own. */
	static void startServiceAndWaitFor(BooleanSupplier done) throws InterruptedException {
		Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(100);
	}

	@Test
	public void firstCheckOnlyStampsTheTime() throws Exception {
		startServiceAndWaitFor(() -> settings.getLong("Last time updated", 0) != 0);
		assertTrue(Math.abs(settings.getLong("Last time updated", 0) - System.currentTimeMillis()) < 60000);
		assertEquals(0, notifications.size());
		DataBase db = new DataBase(app);
		db.openDataBase();
		assertEquals(12, count(db.getFacts()));
	}

	@Test
	public void aDayAfterTheStampTenFactsACategoryOpenAndTheNotificationShowsThem() throws Exception {
		long stamp = System.currentTimeMillis() - DAY - 60000;
		settings.edit().putLong("Last time updated", stamp).commit();
		startServiceAndWaitFor(() -> notifications.size() > 0);
		assertTrue(settings.getLong("Last time updated", 0) > stamp + DAY);
		Notification notification = notifications.getAllNotifications().get(0);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		ListActivity activity = launch(ListActivity.class, open);
		assertEquals("New", activity.getSupportActionBar().getTitle());
		assertEquals(30, list(activity, R.id.main_list).getCount());
		assertEquals(42, count(activity.db.getFacts()));
	}
}
