/*
 * Hosts the main screen with a left sliding menu of fact categories, and grants extra facts when
 * the user finishes a Pollfish survey or watches most of a Vungle video. onCreate loads saved
 * settings, runs a database update when the installed versionCode is newer than the stored
 * database version, opens the database and fills the menu from its categories cursor. Category
 * choices become an integer ID that setCategory sends to ListActivity. The survey and video
 * callbacks share the availability flags that moreFacts reads, and both reward paths write through
 * the same DataBase instance.
 */
package com.peldara;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity;
import com.pollfish.constants.Position;
import com.pollfish.interfaces.PollfishClosedListener;
import com.pollfish.interfaces.PollfishOpenedListener;
import com.pollfish.interfaces.PollfishSurveyCompletedListener;
import com.pollfish.interfaces.PollfishSurveyReceivedListener;
import com.pollfish.main.PollFish;
import com.vungle.sdk.VunglePub;

import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

public class SlidingMenuActivity extends SlidingActivity  implements PollfishSurveyCompletedListener, 
																	 PollfishClosedListener, 
																	 PollfishSurveyReceivedListener, 
																	 PollfishOpenedListener ,
																	 VunglePub.EventListener {
	
	/**
	 * The activity itself, kept so the anonymous click listeners can build dialogs with it.
	 */
	Context context;
	SlidingMenu menu;
	DataBase db;
	Cursor menuCursor;
	SimpleCursorAdapter scAdapter;
	ListView menuList;
	ImageView allFacts;
	ImageView moreFacts;
	ImageView favFacts;
	ImageView newFacts;
	TextView timer;
	CountDownTimer countDown;
	mTools mtools;
	/**
	 * version is the installed versionCode, left at 0 if the package lookup fails; databaseVersion
	 * is the versionCode whose data was last installed, persisted by SaveSettings.
	 */
	int version;
	int databaseVersion;
	/**
	 * Persisted under ItemsLock; within this class it is only loaded and saved.
	 */
	boolean isLocked = true;
	boolean checkUpdate = true;
	String LOG_TAG = "MyLog";

	/**
	 * Set by onPollfishSurveyReceived and cleared on survey completion; read by moreFacts and by
	 * the new-facts row check in onCreate.
	 */
	private boolean isSurveyAvailable = false;
	
	/**
	 * Refreshed from VunglePub on create, on resume, at ad end and after a rewarded view.
	 */
	boolean isVideoAvailable = false;

    @Override
    protected void onPause() {
        super.onPause();
        VunglePub.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
		Log.d("Pollfish","init (resume)");
		// Pollfish is initialised on every resume and hidden at once, so its panel stays out of
		// view until moreFacts calls show_forced_slide.
		PollFish.init(this, getResources().getString(R.string.key_pollfish), Position.BOTTOM_LEFT, 5);
		PollFish.hide();
		VunglePub.onResume();
        isVideoAvailable = VunglePub.isVideoAvailable(true);
    }
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        
        setBehindContentView(R.layout.activity_list);
		context = this;
		// mtools must exist before LoadSettings runs, because LoadSettings calls it.
		mtools = new mTools(this);
        // customize the SlidingMenu
        menu = getSlidingMenu();
        menu.setMode(SlidingMenu.LEFT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.shadow);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeDegree(0.35f);
        menu.setMenu(R.layout.sliding_menu);

		VunglePub.init(this, getResources().getString(R.string.key_vungle));
		VunglePub.setEventListener(this);
        isVideoAvailable = VunglePub.isVideoAvailable(true);
		
		LoadSettings();
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		db = new DataBase(this);
		// Example: stored databaseVersion 1 (the default) and installed versionCode 3 run
		// updateDatabase once; 3 is then saved and later launches skip this block.
		if(version>databaseVersion&checkUpdate){
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage("Updating. Please wait.");
			dialog.setCancelable(false);
			dialog.show();
			try {
				db.updateDatabase();
				// The stored version moves forward only when updateDatabase succeeds, so a failed
				// update is retried on the next launch.
				databaseVersion=version;
				SaveSettings();
			} catch (IOException e) {}
			dialog.hide();
		}
		
		// A fresh DataBase is created, and createDataBase then openDataBase run before the
		// categories query below.
		db = new DataBase(this);
		try {
			db.createDataBase();
			db.openDataBase();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		menuCursor = db.getCategories();
		startManagingCursor(menuCursor);
		// Maps each row's Name column into the category TextView of the sliding_menu_li row
		// layout.
		String[] from = new String[] { "Name" };
		int[] to = new int[] { R.id.category };                

		scAdapter = new MenuListCursorAdapter(this, R.layout.sliding_menu_li, menuCursor, from, to);  
		
		menuList = (ListView) findViewById(R.id.categories_list);
		menuList.setAdapter(scAdapter);
		
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Resolves the tapped row back to its ID by name: reads the displayed text, queries
			// getCategoryID and takes column 0 of whichever row comes first, so duplicate names
			// resolve to that first match.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {               
				TextView text = (TextView) view.findViewById (R.id.category);
				String Category = (String) text.getText();
				Cursor crs = db.getCategoryID (Category);
				crs.moveToFirst ();
				int CategoryID = crs.getInt (0);
				crs.close();
				setCategory(CategoryID);
				menu.toggle();
			}
		});
		allFacts = (ImageView) findViewById(R.id.category_all);
		allFacts.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	        	// Non-positive IDs select special lists in ListActivity: -1 here for all facts, 0
	        	// for favourites and -3 for new facts, while list rows pass the ID read from the
	        	// database.
	        	setCategory(-1);
				menu.toggle();
	         }
		});
		moreFacts = (ImageView) findViewById(R.id.more_facts);
		moreFacts.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	        	moreFacts();
				menu.toggle();
	         }
		});
		favFacts = (ImageView) findViewById(R.id.category_favorite);
		favFacts.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	        	setCategory(0);
				menu.toggle();
	         }
		});
		newFacts = (ImageView) findViewById(R.id.category_new);
		newFacts.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	        	 setCategory(-3);
	        	 menu.toggle();
	         }
		});
		timer = (TextView) findViewById(R.id.timer);
		timer.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	        	 AlertDialog.Builder alert = new AlertDialog.Builder(context);

					// Shows the countdown text as it stands at the tap, e.g. "New facts will be
					// available in 21:00:00".
					alert.setMessage("New facts will be available in " + timer.getText());
					alert.setIcon(R.drawable.ic_launcher);
					alert.setCancelable(false);
					alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
					        dialog.dismiss();
						}
					});	
					alert.show();
	         }
		});
        
		
		setTimer( timer);
		// The new-facts row is hidden when neither a survey nor a video is ready at creation;
		// nothing in this class makes it visible again.
		if (!isSurveyAvailable & !isVideoAvailable) findViewById(R.id.category_new_layout).setVisibility(View.GONE);
        menu.toggle();
    }
    


    /**
     * Counts down to 24 hours (86400000 ms) after the time stored under "Last time updated" in the
     * default shared preferences, which are separate from the activity preferences used by
     * LoadSettings. Example: an update 3 hours ago gives 86400000 - 10800000 = 75600000 ms, shown
     * as 21:00:00 and refreshed each second; with no stored time the full 24 hours is used.
     * onFinish does nothing, so the label keeps its last tick.
     */
    public void setTimer(final TextView timer){
		SharedPreferences lastTimePref = PreferenceManager.getDefaultSharedPreferences(this);
		long lastTime = lastTimePref.getLong("Last time updated", 0);
		long time;
		if(lastTime>0)time = 86400000-(System.currentTimeMillis()-lastTime);
		else time = 86400000;
		countDown = new CountDownTimer(time, 1000) {

		     public void onTick(long millisUntilFinished) {
		    	 timer.setText(formatInterval(millisUntilFinished));
		     }

		     public void onFinish() {

		     }
		  }.start();
    }

	/**
	 * Splits milliseconds into whole hours, then remaining minutes, then remaining seconds,
	 * dropping leftover milliseconds; hours are not wrapped at 24. Example: 3723500 ms gives 1 h,
	 * the remaining 123500 ms gives 2 min, the remaining 3500 ms gives 3 s, so "01:02:03".
	 */
	private static String formatInterval(final long l)
	{
	    final long hr = TimeUnit.MILLISECONDS.toHours(l);
	    final long min = TimeUnit.MILLISECONDS.toMinutes(l - TimeUnit.HOURS.toMillis(hr));
	    final long sec = TimeUnit.MILLISECONDS.toSeconds(l - TimeUnit.HOURS.toMillis(hr) - TimeUnit.MINUTES.toMillis(min));
	    return String.format("%02d:%02d:%02d", hr, min, sec);
	}

    /**
     * Picks one reward source: the video wins when both are ready, a forced survey slide is shown
     * when only the survey is ready, and nothing happens when neither is.
     */
    public void moreFacts(){

		if (isSurveyAvailable & isVideoAvailable) {
			VunglePub.displayIncentivizedAdvert(true);
		} else if (isSurveyAvailable) {
			PollFish.show_forced_slide();
		} else if (isVideoAvailable) {
			VunglePub.displayIncentivizedAdvert(true);
		}
    }
    
    /**
     * CLEAR_TOP removes activities above an existing ListActivity in the task instead of stacking
     * another copy on top of them; the category travels in the "ID" extra.
     */
    public void setCategory(int ID){
    	Intent intent = new Intent(getApplicationContext(), ListActivity.class);
		intent.putExtra("ID", ID);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
    }
    
    /**
     * Adds a 1-based row number on a coloured square to each category row, cycling through four
     * drawables. Example: position 5 shows 6 on colors.get(5 % 4 = 1), the yellow square.
     */
    private class MenuListCursorAdapter extends SimpleCursorAdapter {

        Cursor cursor;
        Context mContext;
    	LinkedList<Integer> colors = new LinkedList<Integer>();
    	
        @SuppressWarnings("deprecation")
		public MenuListCursorAdapter(Context context, int layout, Cursor c,
                String[] from, int[] to) {
            super(context, layout, c, from, to);
            mContext = context;
            this.cursor = c;
            
            colors.add(R.drawable.square_red);
            colors.add(R.drawable.square_yellow);
            colors.add(R.drawable.square_green);
            colors.add(R.drawable.square_blue);
        }
        
        public View getView (int position, View convertView, ViewGroup parent) {
        	View view = super.getView (position, convertView, parent);
        	TextView counter = (TextView)view.findViewById(R.id.category_counter);
        	counter.setText(""+(position+1));
        	counter.setBackgroundResource(colors.get(position%4));
        	return view;
        }
	}
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the countdown so it stops updating the label, then closes the database shared by
        // the menu and the reward callbacks.
        countDown.cancel();
        db.close();
    }
    
	@Override
	public void onPollfishSurveyCompleted() {
		Log.d("Pollfish","onPollfishSurveyCompleted");
		Log.d("Pollfish","init(complete)");
		// Initialises and hides Pollfish again as on resume, clears the survey flag and credits 59
		// facts stamped with the current time.
		PollFish.init(this, getResources().getString(R.string.key_pollfish), Position.BOTTOM_LEFT, 0);
		PollFish.hide();
		isSurveyAvailable = false;
		db.addAvailableFacts(59, System.currentTimeMillis());
	}
	
	@Override
	public void onPollfishClosed() {
		Log.d("Pollfish","onPollfishClosed");
		// Closing without completing leaves isSurveyAvailable set, so moreFacts can still offer
		// the survey.
		PollFish.init(this, getResources().getString(R.string.key_pollfish), Position.BOTTOM_LEFT, 0);
		PollFish.hide();
	}
	
	@Override
	public void onPollfishSurveyReceived() {
		Log.d("Pollfish","onPollfishSurveyReceived");
		// Only records availability and keeps the panel hidden; the survey appears when moreFacts
		// forces it.
		isSurveyAvailable = true;
		PollFish.hide();
	}
	
	@Override
	public void onPollfishOpened() {
		Log.d("Pollfish","onPollfishOpened()");
	}
	
	@Override
	public void onVungleAdEnd() {
		Log.i(LOG_TAG, "onVungleAdEnd");
        // Availability is queried again after each ad, so moreFacts sees the current state.
        isVideoAvailable = VunglePub.isVideoAvailable();
	}

	@Override
	public void onVungleAdStart() {
	}

	@Override 
	public void onVungleView(double watchedSeconds, double totalAdSeconds) {
		// share of the ad that was watched
        double watchedPercent = watchedSeconds / totalAdSeconds;
		Log.i(LOG_TAG, "onVungleView, %: " + watchedPercent);
		
        // watchedPercent is a fraction, not a percentage. Example: 24 of 30 seconds gives 0.8,
        // which credits 50 facts; 20 of 30 gives about 0.67 and credits nothing.
        if (watchedPercent >= 0.80) {
			// user watched at least 80% of the ad, grant the reward
			Log.i(LOG_TAG, "Vungle completed view");
	        isVideoAvailable = VunglePub.isVideoAvailable();
	        db.addAvailableFacts(50, System.currentTimeMillis());
		}
	}	
	
	/**
	 * Reads activity-private preferences with defaults ItemsLock true and databaseVersion 1, so a
	 * first launch of any build whose versionCode is above 1 runs the database update.
	 */
	private void LoadSettings(){
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		isLocked = settings.getBoolean("ItemsLock", true);
		databaseVersion = settings.getInt("databaseVersion", 1);
		mtools.getMarketURI();
	}
	
	private void SaveSettings(){
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("ItemsLock", isLocked);
		editor.putInt("databaseVersion", databaseVersion);

		// commit writes synchronously, so the new databaseVersion is stored before onCreate
		// continues.
		editor.commit();
	}
}
