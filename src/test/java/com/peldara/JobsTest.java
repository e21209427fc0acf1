/*
 * Drives the app through Robolectric as a user would: each test starts from the launcher or from a
 * built intent, taps rows at chosen x positions, and clicks buttons and dialog buttons. It then
 * reads titles, list counts, row texts and drawable ids back. AppTest's setup gives each test a
 * freshly copied database with 12 open facts and 12 closed facts in each of three categories. The
 * helpers here read the action bar title, the latest alert dialog and the next activity that was
 * started.
 */
package com.peldara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** One test a job, from the launcher's start, then the branches that they rest on. */
public class JobsTest extends AppTest {

	static String title(SlidingMenuActivity activity) {
		return activity.getSupportActionBar().getTitle().toString();
	}

	static AlertDialog dialog() {
		// ShadowAlertDialog keeps the last dialog shown, so this reads whichever dialog the step
		// before opened.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static void press(int button) {
		// Idling after the click lets any work the button posted finish before the asserts.
		dialog().getButton(button).performClick();
		idle();
	}

	static Intent nextStarted(SlidingMenuActivity activity) {
		// Each call takes one intent off the shadow's queue, so a second call sees the next start,
		// or null.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void startCopiesTheDatabaseListsAvailableFactsAndOpensTheMenu() {
		ListActivity activity = start();
		assertEquals("Awesome Facts", title(activity));
		ListView facts = list(activity, R.id.main_list);
		assertEquals(12, facts.getCount());
		assertEquals("An octopus has three hearts and blue blood.", text(facts.getChildAt(0), R.id.fact_text));
		assertEquals("Encyclopaedia Britannica", text(facts.getChildAt(0), R.id.fact_author));
		// Row backgrounds repeat every four rows, so the fifth row is blue again, like the first.
		int[] backgrounds = {R.drawable.bg_blue_w, R.drawable.bg_yellow_w, R.drawable.bg_red_w, R.drawable.bg_green_w, R.drawable.bg_blue_w};
		for (int i = 0; i < backgrounds.length; i++)
			assertEquals(backgrounds[i], image(facts.getChildAt(i), R.id.fact_bg));
		// Starting the list screen also asked for the notification service, which shows here as
		// the next started service.
		assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// On this first start the sliding menu is open without any tap.
		assertEquals(View.VISIBLE, activity.menu.getVisibility());
	}

	@Test
	public void slidingMenuOpensCategoriesAndListsAndHomeTogglesIt() {
		ListActivity activity = start();
		ListView categories = list(activity, R.id.categories_list);
		assertEquals("Space", text(categories.getChildAt(1), R.id.category));
		assertEquals("2", text(categories.getChildAt(1), R.id.category_counter));
		assertEquals(R.drawable.square_yellow, image(categories.getChildAt(1), R.id.category_counter));
		// The click passes position 1 and id 2, the Space category's id, as a real list click
		// would.
		categories.performItemClick(categories.getChildAt(1), 1, 2);
		idle();
		assertEquals("Space", title(activity));
		assertEquals("A day on Venus is longer than its year.", text(list(activity, R.id.main_list).getChildAt(0), R.id.fact_text));
		assertEquals(View.GONE, activity.menu.getVisibility());

		int[] buttons = {R.id.category_favorite, R.id.category_new, R.id.category_all};
		String[] titles = {"Favorites", "New", "Awesome Facts"};
		// On a fresh start nothing is a favorite or newly opened, so Favorites and New are empty
		// while all 12 facts show.
		int[] counts = {0, 0, 12};
		for (int i = 0; i < buttons.length; i++) {
			// Home opens the menu, and each menu button closes it again after loading its list.
			activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
			assertEquals(View.VISIBLE, activity.menu.getVisibility());
			activity.findViewById(buttons[i]).performClick();
			idle();
			assertEquals(titles[i], title(activity));
			assertEquals(counts[i], list(activity, R.id.main_list).getCount());
			assertEquals(View.GONE, activity.menu.getVisibility());
		}

		// The fact screen starts with its menu closed, and home opens it there as well.
		FactActivity fact = launch(FactActivity.class, new Intent(app, FactActivity.class).putExtra("CategoryID", -1).putExtra("Position", "0"));
		assertEquals(View.GONE, fact.menu.getVisibility());
		fact.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		idle();
		assertEquals(View.VISIBLE, fact.menu.getVisibility());
		ListView factCategories = list(fact, R.id.categories_list);
		factCategories.performItemClick(factCategories.getChildAt(2), 2, 3);
		// A category picked on the fact screen starts the list screen with the category's id in
		// the ID extra: 3 for Human Body.
		Intent opened = nextStarted(fact);
		assertEquals(ListActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(3, opened.getIntExtra("ID", 0));
		assertEquals("Human Body", title(launch(ListActivity.class, opened)));
	}

	@Test
	public void timerCountsDownAndTellsTheTimeLeft() {
		ActivityController<ListActivity> controller = Robolectric.buildActivity(ListActivity.class).setup();
		TextView timer = (TextView) controller.get().findViewById(R.id.timer);
		String before = timer.getText().toString();
		// Five seconds of looper time take the countdown below its first value, which starts just
		// under 24 hours.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertTrue(timer.getText().toString().matches("23:59:[0-5]\\d"));
		assertTrue(timer.getText().toString().compareTo(before) < 0);
		timer.performClick();
		assertEquals("New facts will be available in " + timer.getText(), shadowOf(dialog()).getMessage().toString());

		// After destroy, more looper time leaves the text as it was, so the countdown stops with
		// the activity.
		controller.destroy();
		before = timer.getText().toString();
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(before, timer.getText().toString());
	}

	@Test
	public void countdownShowsHoursMinutesAndSecondsWithoutWrappingAtADay() {
		// 30 s beyond the shown minute leave room for the time that the start takes.
		String[] shown = {"01:02:[0-3]\\d", "25:00:[0-3]\\d"};
		// First case: a stamp a day less 3,750,000 ms ago leaves 3,750 s, shown as 01:02:30 and
		// falling. Second case: a stamp 3,630,000 ms ahead leaves a day plus 3,630 s, so the hours
		// read 25 rather than wrapping.
		long[] lastUpdated = {System.currentTimeMillis() - DAY + 3750000, System.currentTimeMillis() + 3630000};
		for (int i = 0; i < shown.length; i++) {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("Last time updated", lastUpdated[i]).commit();
			String timer = text(start(), R.id.timer);
			assertTrue(timer, timer.matches(shown[i]));
		}
	}

	@Test
	public void rightEdgeTapTogglesFavoriteAndFavoritesListShowsIt() {
		ListActivity activity = start();
		ListView facts = list(activity, R.id.main_list);
		View row = facts.getChildAt(1);
		// The row's last pixel is its right edge: the tap makes the flamingo fact a favorite, its
		// background goes from bg_yellow_w to bg_yellow_r, and no screen opens.
		tap(row, row.getWidth() - 1);
		assertEquals(R.drawable.bg_yellow_r, image(facts.getChildAt(1), R.id.fact_bg));
		assertNull(nextStarted(activity));
		activity.findViewById(R.id.category_favorite).performClick();
		idle();
		assertEquals(1, facts.getCount());
		assertEquals("A group of flamingos is called a flamboyance.", text(facts.getChildAt(0), R.id.fact_text));
		// A second right-edge tap in the favorites list removes the fact, and the list empties at
		// once.
		tap(facts.getChildAt(0), facts.getWidth() - 1);
		assertEquals(0, facts.getCount());
	}

	@Test
	public void rowTapOpensTheFactWhichPagesAndTogglesItsFavorite() {
		ListActivity activity = start();
		// x = 10 is at the left, away from the favorite edge, so the tap opens the fact screen at
		// row 1.
		tap(list(activity, R.id.main_list).getChildAt(1), 10);
		FactActivity fact = launch(FactActivity.class, nextStarted(activity));
		View prev = fact.findViewById(R.id.btn_prev), next = fact.findViewById(R.id.btn_next);
		assertEquals("A group of flamingos is called a flamboyance.", text(fact, R.id.fact_text_big));
		assertEquals("2/12", text(fact, R.id.fact_counter));
		// From 2/12, one step back reaches the first fact and the back button hides; 11 steps
		// forward reach 12/12 and the next button hides.
		prev.performClick();
		assertEquals(View.INVISIBLE, prev.getVisibility());
		for (int i = 0; i < 11; i++) next.performClick();
		assertEquals("12/12", text(fact, R.id.fact_counter));
		assertEquals("Encyclopaedia Britannica", text(fact, R.id.fact_author));
		assertEquals(View.INVISIBLE, next.getVisibility());

		// Tapping the card makes the 12th fact a favorite, then the 11th after one step back, so
		// the favorites below hold two.
		fact.findViewById(R.id.fact_bg).performClick();
		assertEquals(R.drawable.bg_fact_yellow_r, image(fact, R.id.fact_bg));
		prev.performClick();
		fact.findViewById(R.id.fact_bg).performClick();

		// In the favorites list, a removed favorite stays on screen until the next page turn.
		FactActivity favorites = launch(FactActivity.class, new Intent(app, FactActivity.class).putExtra("CategoryID", 0).putExtra("Position", "0"));
		assertEquals("1/2", text(favorites, R.id.fact_counter));
		favorites.findViewById(R.id.fact_bg).performClick();
		assertEquals(R.drawable.bg_fact_yellow_w, image(favorites, R.id.fact_bg));
		assertEquals("1/2", text(favorites, R.id.fact_counter));
		favorites.findViewById(R.id.btn_next).performClick();
		// After the turn only the other favorite is left, so the counter reads 1/1.
		assertEquals("1/1", text(favorites, R.id.fact_counter));
		assertEquals("The smallest bone in the body, the stapes, is in the middle ear.", text(favorites, R.id.fact_text_big));
	}

	@Test
	public void searchShowsMatchingFactsAndBackReturnsToAll() {
		ListActivity activity = start();
		View field = activity.getWindow().getDecorView().findViewById(R.id.abs__search_src_text);
		View search = field;
		while (!(search instanceof SearchView)) search = (View) search.getParent();
		((SearchView) search).setQuery("heart", true);
		idle();
		assertEquals("Search result", title(activity));
		ListView facts = list(activity, R.id.main_list);
		assertEquals(2, facts.getCount());
		assertEquals("The human heart beats about 100,000 times a day.", text(facts.getChildAt(1), R.id.fact_text));
		// Back from search results reloads all facts rather than asking to exit, so no dialog
		// appears.
		activity.onBackPressed();
		idle();
		assertEquals("Awesome Facts", title(activity));
		assertEquals(12, facts.getCount());
		assertNull(ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void exitDialogStaysEndsOrRatesOnce() {
		installer("com.android.vending");
		ListActivity activity = start();
		activity.onBackPressed();
		// With an installer set, the exit dialog offers rating, and its negative button keeps the
		// activity open.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		assertEquals(activity.getString(R.string.dlg_exit_msg), shadowOf(dialog()).getMessage().toString());
		press(DialogInterface.BUTTON_NEUTRAL);
		// With no app for the store's own links, the store's web page opens.
		assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.peldara"), nextStarted(activity).getData());
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		// Once rating has been offered and taken, the dialog shows the no-rate message and hides
		// its neutral button.
		assertEquals(activity.getString(R.string.dlg_exit_msg_norate), shadowOf(dialog()).getMessage().toString());
		assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
		// Only the positive button finishes the activity.
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rateOpensTheStoreFromBothScreensAndAfterPageTurns() {
		installer("com.amazon.venezia");
		ListActivity activity = start();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_rate_app));
		assertEquals(Uri.parse("amzn://apps/android?p=com.peldara"), nextStarted(activity).getData());

		FactActivity fact = launch(FactActivity.class, new Intent(app, FactActivity.class).putExtra("CategoryID", -1).putExtra("Position", "0"));
		// Nine page turns bring no dialog, and the tenth brings the rate prompt.
		for (int i = 0; i < 9; i++) fact.findViewById(R.id.btn_next).performClick();
		assertNull(ShadowAlertDialog.getLatestDialog());
		fact.findViewById(R.id.btn_next).performClick();
		assertEquals("Rate Awesome Facts", shadowOf(dialog()).getTitle().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Uri.parse("amzn://apps/android?p=com.peldara"), nextStarted(fact).getData());
		fact.onOptionsItemSelected(new RoboMenuItem(R.id.menu_rate_app));
		assertEquals(Uri.parse("amzn://apps/android?p=com.peldara"), nextStarted(fact).getData());
	}

	@Test
	public void shareSendsTheFactCardAsPngWithTheStoreLink() {
		installer("com.android.vending");
		FactActivity fact = launch(FactActivity.class, new Intent(app, FactActivity.class).putExtra("CategoryID", -1).putExtra("Position", "0"));
		fact.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share));
		Intent chooser = nextStarted(fact);
		// Sharing goes through a chooser that wraps an ACTION_SEND of a PNG, with the store link
		// as its text.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/png", share.getType());
		assertEquals("https://play.google.com/store/apps/details?id=com.peldara", share.getStringExtra(Intent.EXTRA_TEXT));
		Uri png = share.getParcelableExtra(Intent.EXTRA_STREAM);
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(png.getPath(), size);
		// With only the bounds decoded, the saved image is as wide as the fact card's layout.
		assertEquals(fact.findViewById(R.id.fact_layout).getWidth(), size.outWidth);

		// An image file that can't be written shares nothing.
		new File(png.getPath()).delete();
		// A folder with a child now sits at that path, so it can be neither deleted nor opened as
		// a file.
		new File(png.getPath(), "taken").mkdirs();
		fact.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share));
		assertNull(nextStarted(fact));
	}

	@Test
	public void moreFactsPlaysAVideoThatOpensFactsInEachCategory() {
		ListActivity activity = start();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.category_new_layout).getVisibility());
		activity.findViewById(R.id.more_facts).performClick();
		assertEquals(View.GONE, activity.menu.getVisibility());
		// The reward opens all 12 closed facts of each of the three categories: 12 + 36 = 48 open
		// facts, of which the 36 are new since a day ago.
		assertEquals(48, count(activity.db.getFacts()));
		assertEquals(36, count(activity.db.getNewFacts(System.currentTimeMillis() - DAY)));
	}

	@Test
	public void surveyRewardsWhenNoVideoIsAvailable() {
		ListActivity activity = start();
		// With no video, the survey path runs instead and ends with the same 48 facts.
		activity.isVideoAvailable = false;
		activity.findViewById(R.id.more_facts).performClick();
		assertEquals(48, count(activity.db.getFacts()));
	}

	@Test
	public void newerVersionMergesTheBundledFactsAndKeepsFavorites() throws Exception {
		ListActivity old = start();
		// Deleting the rows above id 40 makes the database look older, and the favorite marks data
		// that the merge must keep.
		old.db.db.delete("Facts", "_id > ?", new String[] {"40"});
		old.db.setFavorite("Saturn is less dense than water.");
		// Raising the package's versionCode to 2 makes the next start update the database.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.peldara").versionCode = 2;
		// An update that fails hides its progress and is tried again on the next start.
		File temp = databaseFile("facts_db.db_temp");
		// A folder with a child at the temp file's path makes the copy fail.
		new File(temp, "taken").mkdirs();
		ListActivity failed = start();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// databaseVersion stays 1 after the failure, so the next start tries the update again.
		assertEquals(1, failed.getPreferences(0).getInt("databaseVersion", 1));
		new File(temp, "taken").delete();
		ListActivity updated = start();
		// After the merge Human Body has 12 closed facts again, 12 facts are open, the favorite
		// remains and databaseVersion becomes 2.
		assertEquals(12, count(updated.db.getUnavailableFacts(3)));
		assertEquals(12, count(updated.db.getFacts()));
		assertTrue(updated.db.checkFavorite("Saturn is less dense than water."));
		assertEquals(2, updated.getPreferences(0).getInt("databaseVersion", 1));
	}
}
