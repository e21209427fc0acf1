/*
 * Checks DataBase against the bundled facts: when the file is copied, what the category, search
 * and new-fact queries return, how favorites and their colors toggle, and how a batch of facts
 * opens in each category.
 */
package com.peldara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowCloseGuard;

public class DataBaseTest extends AppTest {
	static final String FACT = "Saturn is less dense than water.";
	DataBase db;

	@Before
	public void open() throws Exception {
		db = new DataBase(app);
		db.createDataBase();
		db.openDataBase();
	}

	@Test
	public void bundledFileIsCopiedOnlyWhenNoDatabaseOpens() throws Exception {
		db.setFavorite(FACT);
		db.close();
		DataBase again = new DataBase(app);
		again.createDataBase();
		again.openDataBase();
		// The favorite outlives reopening, so createDataBase left the existing database in place.
		assertTrue(again.checkFavorite(FACT));

		removeDatabase();
		DataBase fresh = new DataBase(app);
		// With the file gone, updateDatabase copies the bundled data again: 12 open facts and no
		// favorite.
		fresh.updateDatabase();
		fresh.openDataBase();
		assertEquals(12, count(fresh.getFacts()));
		assertFalse(fresh.checkFavorite(FACT));
	}

	@Test
	public void queriesKeepToAvailableFactsOfACategoryASearchOrTheLastDay() {
		Cursor categories = db.getCategories();
		categories.moveToPosition(2);
		assertEquals("Human Body", categories.getString(1));
		Cursor space = db.getCategoryID("Space");
		space.moveToFirst();
		assertEquals(2, space.getInt(0));
		assertEquals(4, count(db.getFacts(2)));
		assertEquals(12, count(db.getUnavailableFacts(2)));
		assertEquals(2, count(db.getFacts("heart")));

		long now = System.currentTimeMillis();
		assertEquals(0, count(db.getNewFacts(now - DAY)));
		// Fact 25 opens now, so it counts as new since a day ago and takes Space from 4 to 5 open
		// facts.
		db.setAvailable(25, now);
		assertEquals(1, count(db.getNewFacts(now - DAY)));
		assertEquals(5, count(db.getFacts(2)));
		// A stamp equal to the given time isn't counted, so the new-fact query takes only strictly
		// later stamps.
		assertEquals(0, count(db.getNewFacts(now)));
	}

	@Test
	public void favoriteTogglesAndTakesAColor() {
		assertTrue(db.setFavorite(FACT));
		int open = ShadowCloseGuard.getErrors().size();
		assertTrue(db.checkFavorite(FACT));
		// The check, run for each row and page shown, leaves no cursor open.
		assertEquals(open, ShadowCloseGuard.getErrors().size());
		Cursor favorites = db.getFavorites();
		favorites.moveToFirst();
		// A favorite with no color set reads -1 in column 3.
		assertEquals(-1, favorites.getInt(3));
		db.setColor(FACT, 2);
		favorites = db.getFavorites();
		favorites.moveToFirst();
		assertEquals(FACT, favorites.getString(1));
		assertEquals(2, favorites.getInt(3));
		assertFalse(db.setFavorite(FACT));
		assertEquals(0, count(db.getFavorites()));
	}

	@Test
	public void addAvailableFactsOpensAtMostTheNumberInEachCategory() {
		// Each category starts with 12 closed facts: 10 open here and 2 stay closed, so the second
		// call can open only those 2.
		db.addAvailableFacts(10, 1);
		for (int category = 1; category <= 3; category++)
			assertEquals(2, count(db.getUnavailableFacts(category)));
		db.addAvailableFacts(10, 2);
		for (int category = 1; category <= 3; category++)
			assertEquals(0, count(db.getUnavailableFacts(category)));
	}
}
