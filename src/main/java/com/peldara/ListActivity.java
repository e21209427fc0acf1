/*
 * Shows a list of facts for one view (all facts, a category, favorites, search results or facts
 * added in the last day) and lets the user open a fact or toggle it as a favorite. The view is
 * chosen by CategoryID: initializeList sets the title, asks updateCursor for matching rows from db
 * and binds them through MainListCursorAdapter. A search query, setCategory or a back press from
 * search results changes CategoryID and rebuilds the list. The activity also starts
 * NotificationService and keeps a rate-app flag in its private preferences.
 */
package com.peldara;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

import java.util.LinkedList;

public class ListActivity extends SlidingMenuActivity {
	SimpleCursorAdapter adapter;
	ListView mainList;
	/**
	 * Holds the latest created instance.
	 */
	static ListActivity activity;
	Cursor cursor;
	/**
	 * Selects what the list shows: -3 new facts, -2 search results, -1 all facts, 0 favorites, and
	 * a positive value is a category.
	 */
	int CategoryID = -1;
	/**
	 * Stays true until the user chooses to rate the app; while true the exit dialog offers a rate
	 * button.
	 */
	boolean isLocked = true;
	/**
	 * True when the starting intent carried extras, which onPostCreate uses to keep the sliding
	 * menu closed.
	 */
	private boolean launchFromApp;
	/**
	 * Query used when CategoryID is -2; it is also passed on to FactActivity.
	 */
	String searchText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.activity_list);

		// Started on every create; NotificationService cancels its previous timer when it receives
		// another start command, so repeats do not stack.
		startService(new Intent(this, NotificationService.class));
		LoadSettings();

		activity = this;
		// An intent with an "ID" extra, such as the one from the new-facts notification with -3,
		// opens that view directly.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			CategoryID = extras.getInt("ID");
			launchFromApp = true;
		}
		else{
			launchFromApp = false;
		}

		initializeList(); 

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_top));
		getSupportActionBar().setHomeButtonEnabled(true);

		setTitleColor(Color.WHITE);
	}

	@Override
	public void onResume() {
		super.onResume();
		updateCursor();
	}

	/**
	 * Switches the list to another view; the adapter is rebuilt instead of only swapping the
	 * cursor.
	 */
	public void setCategory(int ID) {
		this.CategoryID = ID;
		initializeList();
	}

	/**
	 * setTitle runs first because for a category it briefly points the cursor field at the
	 * categories query; updateCursor then replaces it with the list rows before the adapter is
	 * built.
	 */
	private void initializeList() {
		setTitle(); // Set title of activity
		updateCursor(); // Get an updated cursor.

		// Set array to bind values from columns to necessary views.
		String[] colNamesTo = new String[] {
				"Name", "Author" };
		// Ids of views where information from database must be bound.
		int[] IdsTo = new int[] {
				R.id.fact_text, R.id.fact_author };

		// Creating own custom adapter, passing resource layout, cursor and all
		// others required parameters.
		adapter = new MainListCursorAdapter(this,
				R.layout.main_list_li, cursor, colNamesTo, IdsTo);

		// Finding list view in the activity layout.
		mainList = (ListView) findViewById(R.id.main_list);

		// Setting a new adapter for ListView
		mainList.setAdapter(adapter);
	}

	public void updateCursor() {
		// -3 passes the time one day ago: 1000 * 60 * 60 * 24 = 86,400,000 ms before now.
		if (CategoryID == -3) cursor = db.getNewFacts(System.currentTimeMillis() - (1000 * 60 * 60 * 24));
		else if (CategoryID == -2) cursor = db.getFacts(searchText);
		else if (CategoryID == -1) cursor = db.getFacts();
		else if (CategoryID == 0) cursor = db.getFavorites();
		else cursor = db.getFacts(CategoryID);

		// The activity handles the cursor's lifecycle, deactivating and requerying it with the
		// activity's stop and restart.
		startManagingCursor(cursor); 
	}

	public void setTitle() {
		// Categories are read by position, so CategoryID 3 takes the name in column 1 of row 2;
		// this assumes category ids run 1, 2, 3 in query order.
		if (CategoryID > 0) { // Set category's title.
			cursor = db.getCategories();
			cursor.moveToFirst();
			cursor.moveToPosition(CategoryID - 1);
			this.setTitle(cursor.getString(1));
			cursor.close();
		}
		else if (CategoryID == 0) { // Set title for favorites.
			this.setTitle("Favorites");
		}
		else if (CategoryID == -1) { // Set title for general list.
			this.setTitle("Awesome Facts");
		}
		else if (CategoryID == -2) {
			this.setTitle("Search result");
		}
		else if (CategoryID == -3) {
			this.setTitle("New");
		}
	}

	@Override
	public void onBackPressed() {
		// Back from search results returns to the full list rather than exiting.
		if(CategoryID == -2)
			setCategory(-1);
		else{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(getResources().getString(R.string.dlg_exit_title));
			alert.setIcon(R.drawable.ic_launcher);
			alert.setCancelable(false);
			if(isLocked)
				alert.setMessage(getResources().getString(R.string.dlg_exit_msg));
			else
				alert.setMessage(getResources().getString(R.string.dlg_exit_msg_norate));

			// Only "yes" finishes the activity; "no" has an empty listener and just closes the
			// dialog.
			alert.setPositiveButton(getResources().getString(R.string.dlg_btn_yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			});
			if(isLocked){
				alert.setNeutralButton(getResources().getString(R.string.dlg_btn_rate), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Clearing the flag and saving it before opening the rating page keeps the
						// rate button out of later exit dialogs.
						isLocked = false;
						SaveSettings();
						mtools.openRateApp();
					}
				});
			}
			alert.setNegativeButton(getResources().getString(R.string.dlg_btn_no),  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			});

			alert.show(); 
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflating menu resources.
		getSupportMenuInflater().inflate(R.menu.list_activity_menu, menu);

		// Assigning the search view for searching input.
		SearchView SearchV = (SearchView) menu.findItem(R.id.menuSearch).getActionView();

		TextView searchField = (TextView) SearchV.findViewById(R.id.abs__search_src_text);
		searchField.setTextColor(Color.WHITE);

		SearchV.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			// When a query is submitted - switch the list to search results.
			public boolean onQueryTextSubmit(String query) {
				// Submitting a query switches to search mode and rebuilds the list; returning
				// false leaves the default submit handling in place.
				CategoryID = -2;
				searchText = query;
				initializeList();
				return false;
			}
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			menu.toggle();
			break;
		case R.id.menu_rate_app:
			// The rate page opens every time; the flag is only saved the first time.
			if(isLocked){
				isLocked = false;
				SaveSettings();
			}
			mtools.openRateApp();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {

		// On a fresh start not opened with extras, a bundle that marks the sliding menu as open is
		// handed to the superclass so the menu starts open.
		if (savedInstanceState == null & !launchFromApp) {
			savedInstanceState = new Bundle();   
			savedInstanceState.putBoolean("SlidingActivityHelper.open", true);
		}
		super.onPostCreate(savedInstanceState);
	}
	private void LoadSettings() {
		// Activity-private preferences. They hold ItemsLock and databaseVersion, which
		// SaveSettings writes back.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		isLocked = settings.getBoolean("ItemsLock", true);
		databaseVersion = settings.getInt("databaseVersion", 1);
		mtools.getMarketURI();
	}

	private void SaveSettings() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("ItemsLock", isLocked);
		editor.putInt("databaseVersion", databaseVersion);
		editor.commit();
	}

	/**
	 * Binds Name and Author to each row and adds a row counter, a color background and a touch
	 * handler.
	 */
	private class MainListCursorAdapter extends SimpleCursorAdapter {
		View.OnTouchListener btnFavoriteListener = new FavoriteListener();
		/**
		 * Four backgrounds in the same color order for normal rows and for favorite rows.
		 */
		LinkedList<Integer> colors = new LinkedList<Integer>();
		LinkedList<Integer> colorsFav = new LinkedList<Integer>();
		public MainListCursorAdapter(Context context, int layout, Cursor c, 
				String[] from, int[] to) {
			super(context, layout, c, from, to);
			// Points the activity's cursor field at the cursor this adapter was built with.
			cursor = c;
			colors.add(R.drawable.bg_blue_w);
			colors.add(R.drawable.bg_yellow_w);
			colors.add(R.drawable.bg_red_w);
			colors.add(R.drawable.bg_green_w);

			colorsFav.add(R.drawable.bg_blue_r);
			colorsFav.add(R.drawable.bg_yellow_r);
			colorsFav.add(R.drawable.bg_red_r);
			colorsFav.add(R.drawable.bg_green_r);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = super.getView(position, convertView, parent);
			TextView counter = (TextView) itemView.findViewById(R.id.counter);
			// The counter holds the row position, which the touch handler later sends as the
			// "Position" extra.
			counter.setText(position + "");
			TextView fact = (TextView) itemView.findViewById(R.id.fact_text);
			String str = (String) fact.getText();
			ImageView image = (ImageView) itemView.findViewById(R.id.fact_bg);
			// Backgrounds repeat every four rows: position 5 gives index 1, the yellow drawable,
			// or its favorite variant when db reports the text as a favorite.
			if(db.checkFavorite(str)) image.setImageResource(colorsFav.get(position % 4));
			else image.setImageResource(colors.get(position % 4));

			itemView.setOnTouchListener(btnFavoriteListener);
			return itemView;
		}

		private class FavoriteListener implements View.OnTouchListener{

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = true;
				// Other actions such as ACTION_DOWN return true, which keeps the gesture going so
				// the ACTION_UP reaches this listener.
				if(event.getAction() == MotionEvent.ACTION_UP){

					// A tap on the right edge toggles the favorite, elsewhere opens the fact.
					if(event.getX() > v.getWidth() * 0.8){

						TextView factText = (TextView) v.findViewById(R.id.fact_text);
						String str = (String) factText.getText();
						db.setFavorite(str);
						// Reloads the rows, so a fact unfavorited in the favorites list leaves it.
						adapter.getCursor().requery();
						adapter.notifyDataSetChanged();
						result = false;
					}
					else{
						// The intent passes the view, query and position so FactActivity can open
						// the same list at the tapped fact.
						updateCursor();
						TextView counter = (TextView) v.findViewById(R.id.counter);
						Intent intent = new Intent(getApplicationContext(), FactActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("CategoryID", CategoryID);
						intent.putExtra("Search", searchText);
						CharSequence position = counter.getText();
						intent.putExtra("Position", position);
						startActivity(intent);
						result = false;
					}
				}

				return result;
			}

		}
	}
}
