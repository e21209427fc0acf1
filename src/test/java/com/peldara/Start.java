/*
 * Starts the app on the host: it builds whichever activity the launcher intent names, starts the
 * service that this activity asked for and runs the main looper. It then prints the title, the
 * fact rows and the menu rows, and draws the window into target/start.png.
 */
package com.peldara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The host's part of starting the app: the launcher's intent as a fresh start, the service that the
 * app asked for, then what the window shows, printed and saved as target/start.png. Run by the
 * README's start command; its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		// The emulated clock starts near 0; the host sets it to the real time, as a device's is.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		Intent service = shadowOf(app).getNextStartedService();
		// The run fails here if the start asked for no service, since getNextStartedService then
		// returns null.
		Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
				.create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Title: " + ((ListActivity) activity).getSupportActionBar().getTitle());
		print("Rows", (ListView) activity.findViewById(R.id.main_list), 2);
		print("Menu", (ListView) activity.findViewById(R.id.categories_list), 1);

		View decor = activity.getWindow().getDecorView();
		// Native graphics mode makes draw() put real pixels in the bitmap, and the decor must be
		// laid out with a nonzero size for createBitmap.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The target folder must already exist, or opening the stream fails.
		try (OutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/start.png");
	}

	private static void print(String heading, ListView list, int columns) {
		System.out.println(heading + ":");
		Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Cursor row = (Cursor) adapter.getItem(i);
			// Prints column 1 of each row and, for two columns, column 2 in parentheses.
			System.out.println("  " + row.getString(1) + (columns > 1 ? " (" + row.getString(2) + ")" : ""));
		}
	}
}
