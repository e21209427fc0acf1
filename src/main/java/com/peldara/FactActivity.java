package com.peldara;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows one fact at a time from a cursor chosen by CategoryID, with paging, a favorite toggle and
 * image sharing.
 */
public class FactActivity extends SlidingMenuActivity
{
	int CategoryID = 0;
	String searchText;
	Cursor cursor;
	int position;
	TextView factText, authorText, counter;
	ImageView btnNext, btnPrev, factBG;
	int maxPosition;
	ColorMatrix matrix = new ColorMatrix();
	ColorMatrixColorFilter cf;
	boolean fav, update = false;
	static FactActivity activity;
	int timeToRate;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Set before super.onCreate so the value is already in place while the base class runs
		// onCreate.
		checkUpdate = false;
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_fact);
		
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_top));
		
		getSupportActionBar().setHomeButtonEnabled(true);
		
		LoadSettings();
		activity = this;

		
		matrix.setSaturation(0);
		cf = new ColorMatrixColorFilter(matrix);
		
		Bundle extras = this.getIntent().getExtras();
		// CategoryID codes, as used by initCursor: -3 new facts, -2 search, -1 all facts, 0
		// favorites, a positive value is a category.
		CategoryID = extras.getInt("CategoryID");
		if(CategoryID == -2)
			searchText = extras.getString("Search");
		// Position arrives as a string extra. A non-numeric value throws NumberFormatException.
		position = Integer.parseInt(extras.getString("Position"));
		
		initCursor();	
		
		cursor.moveToPosition(position);
		
		startManagingCursor(cursor);
		// Used by the counter: 12 rows at position 0 shows "1/12".
		maxPosition = cursor.getCount();
		cursor.moveToPosition(position);
		
		factText = (TextView) findViewById(R.id.fact_text_big);
		authorText = (TextView) findViewById(R.id.fact_author);
		counter = (TextView) findViewById(R.id.fact_counter);
		btnNext = (ImageView) findViewById(R.id.btn_next);
		btnPrev = (ImageView) findViewById(R.id.btn_prev);
		factBG = (ImageView) findViewById(R.id.fact_bg);
		
		initUI();
		
		btnNext.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				// After a toggle in the favorites list, the cursor is reloaded and position is
				// kept, so a row removed at p leaves the following row at p.
				if(update){
					updateCursor();
				}else{
					position++;
					cursor.moveToPosition(position);
				}
				initUI();
				if(isLocked)
				{
					Log.w("123", "pos:" + timeToRate);
					// Counts page turns while locked. At 0, a DLG_RETURN_YES from showRateDialog
					// unlocks; any other result restarts the count at 50. Both outcomes are saved.
					timeToRate--;
					if(timeToRate == 0)
					{
						if(mtools.showRateDialog() == mTools.DLG_RETURN_YES){
							isLocked = false;
							SaveSettings();
						}else{
							timeToRate = 50;
							SaveSettings();
						}
					}	
				}
			}
		});
		
		btnPrev.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				if(update)
					updateCursor();
				position--;
				cursor.moveToPosition(position);
				initUI();
				if(isLocked)
				{
					Log.w("123", "pos:" + timeToRate);
					timeToRate--;
					if(timeToRate == 0)
					{
						if(mtools.showRateDialog() == mTools.DLG_RETURN_YES){
							isLocked = false;
							SaveSettings();
						}else{
							timeToRate = 50;
							SaveSettings();
						}
					}	
				}
				
			}
		});
		
		factBG.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				cursor.moveToNext();
				cursor.moveToPrevious();
				// The row read below is the one set by this last move.
				cursor.moveToPosition(position);
				
				db.setFavorite(cursor.getString(1));
				
				initUI();
				// Only the favorites list needs a reload. It waits until the next page turn so the
				// current fact stays on screen.
				if(CategoryID == 0)
					update = true;
			}
		});
	}
	
	public void updateCursor(){
		if(CategoryID == 0){
			cursor = db.getFavorites();
			startManagingCursor(cursor);
			maxPosition = cursor.getCount();
			cursor.moveToPosition(position);
			update = false;
		}
	}
	
	public void initCursor(){
		
		if(CategoryID == -3)
			cursor = db.getNewFacts(System.currentTimeMillis() - 86400000);
		else if(CategoryID == -2)
			cursor = db.getFacts(searchText);
		else if(CategoryID == -1)
			cursor = db.getFacts();
		else if(CategoryID == 0)
			cursor = db.getFavorites();
		else
			cursor = db.getFacts(CategoryID);
		
		startManagingCursor(cursor);
		
	}
	
	public void initUI()
	{
		// Column 1 is the fact text and column 2 the author in every cursor initCursor can return.
		factText.setText(cursor.getString(1));
		authorText.setText(cursor.getString(2));
		counter.setText((position + 1) + "/" + maxPosition);
		
		// Hiding the buttons at the ends keeps position within 0 to maxPosition-1.
		if(cursor.isFirst())
			btnPrev.setVisibility(View.INVISIBLE);
		else
			btnPrev.setVisibility(View.VISIBLE);
		
		if(cursor.isLast())
			btnNext.setVisibility(View.INVISIBLE);
		else
			btnNext.setVisibility(View.VISIBLE);
		
		fav = db.checkFavorite(cursor.getString(1));
		if(fav)
			factBG.setImageResource(R.drawable.bg_fact_yellow_r);
		else
			factBG.setImageResource(R.drawable.bg_fact_yellow_w);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.fact_activity_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean result = true;
		switch (item.getItemId())
		{
			case android.R.id.home:
				menu.toggle();
				break;
			case R.id.menu_rate_app:
				if(isLocked)
				{
					isLocked = false;
					SaveSettings();
				}
				mtools.openRateApp();
				break;
			case R.id.menu_share:
				shareFact();
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
 	}
	
	protected void shareFact()
	{
		RelativeLayout fact_layout = (RelativeLayout) findViewById(R.id.fact_layout);
		fact_layout.setDrawingCacheEnabled(true);
		fact_layout.buildDrawingCache();
		
		final Intent share = new Intent(Intent.ACTION_SEND);
		
		share.setType("image/png");
		
		File path;
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			path = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		} else {
			path = getFilesDir();
		}
		if (!path.exists()) {
			path.mkdir();
		}
		// The name is fixed, so each share overwrites the previous image.
		File file = new File(path + "/peldaRa.png");

		if (file.exists()) {
			file.delete();
		}

		try {
			file.createNewFile();
		} catch (IOException e1) {

			e1.printStackTrace();
		}

		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(file);
		} catch (FileNotFoundException e) {

			e.printStackTrace();
			return;
		}
		BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
		// PNG is lossless, so the quality value 80 has no effect.
		fact_layout.getDrawingCache().compress(Bitmap.CompressFormat.PNG, 80, bos);

		try {
			bos.close();
		} catch (Exception e) {
		}

		Uri uri = Uri.parse("file://" + file.getAbsolutePath());

		share.putExtra(Intent.EXTRA_STREAM, uri);

		share.putExtra(Intent.EXTRA_TEXT, mtools.getMarketURI());
		startActivity(Intent.createChooser(share, "Share Image"));
	}
	
	private void LoadSettings()
	{
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		isLocked = settings.getBoolean("ItemsLock", true);
		// Defaults are locked and 10 page turns before the first rating prompt.
		timeToRate = settings.getInt("timeToRate", 10);
		mtools.getMarketURI();
	}
	
	private void SaveSettings()
	{
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("ItemsLock", isLocked);
		editor.putInt("timeToRate", timeToRate);
		editor.commit();
	}

}
