/*
 * Gives every Robolectric test class a common start: before each test the copied database file is
 * deleted and the emulated wall clock is set to the host's time, so each test begins from the
 * bundled data on a real date. The helpers drive the app as a user would, then read views,
 * drawables and cursors back.
 */
package com.peldara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

/** What the tests share: a fresh database, the launcher's start and a few looks at the screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * One day in milliseconds, 24 × 60 × 60 × 1000, used to move stamps a day back or forward.
	 */
	static final long DAY = 86400000;
	Application app = RuntimeEnvironment.getApplication();

	/** DataBase.DB_PATH is fixed when the class loads, so a database that an earlier test left is removed. */
	@Before
	public void removeDatabase() throws Exception {
		// Deleting a file that isn't there only returns false, so the first test runs the same as
		// the later ones.
		databaseFile("facts_db.db").delete();
		// The emulated clock, which Time.setToNow reads, starts near 0; a device's shows the real time.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
	}

	static File databaseFile(String name) throws Exception {
		Field path = DataBase.class.getDeclaredField("DB_PATH");
		path.setAccessible(true);
		// The name is joined to DB_PATH as plain text, so it lands in that folder only when
		// DB_PATH ends with a separator.
		return new File(path.get(null) + name);
	}

	ListActivity start() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() takes the activity through create, start, post-create and resume, as a launch
		// from the home screen would.
		return Robolectric.buildActivity(ListActivity.class, launch).setup().get();
	}

	static <T extends Activity> T launch(Class<T> activity, Intent intent) {
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	void installer(String name) {
		app.getPackageManager().setInstallerPackageName(app.getPackageName(), name);
	}

	static void idle() {
		// Runs every task already queued on the main thread, such as list updates posted by a
		// click.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ListView list(Activity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	/** A view in an activity's window or under a view. */
	static View find(Object parent, int id) {
		return parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
	}

	static String text(Object parent, int id) {
		return ((TextView) find(parent, id)).getText().toString();
	}

	/** The drawable resource that an ImageView shows, or a view's background. */
	static int image(Object parent, int id) {
		View view = find(parent, id);
		return shadowOf(view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground()).getCreatedFromResId();
	}

	/** A finger lifted at x on a list row, as its touch listener sees it. */
	static void tap(View row, float x) {
		// Only an ACTION_UP at y = 1 is sent, with no down event before it, so only listeners that
		// act on the lift react.
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
		idle();
	}

	static int count(Cursor cursor) {
		int count = cursor.getCount();
		// Closing here lets a caller count a query in one expression without leaving the cursor
		// open.
		cursor.close();
		return count;
	}
}
