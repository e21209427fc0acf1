package com.peldara;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helper around a prebuilt SQLite file shipped in the assets as DB_NAME. The file is copied to
 * DB_PATH and opened directly by path, so onCreate and onUpgrade stay empty.
 */
public class DataBase extends SQLiteOpenHelper 
{
	/**
	 * Every open, check and copy appends DB_NAME to this value, so it must end with a slash:
	 * ".../databases/" + "facts_db.db".
	 */
	private static String DB_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/com.peldara/databases/";
	private static final String DB_NAME = "facts_db.db";
	SQLiteDatabase db;
	SQLiteDatabase tempdb = null;
	private final Context context;
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "Name";
	public static final String COLUMN_AVAILABLE = "Available";
	public static final String COLUMN_AUTHOR = "Author";
	public static final String COLUMN_CATEGORY_ID = "CategoryID";
	public static final String COLUMN_FACT_ID = "FactID";
	public static final String COLUMN_SORT_ID = "SortID";
	public static final String COLUMN_COLOR = "Color";
	public static final String COLUMN_DATE = "dateAdded";
	
	private static final String DB_TABLE_CATEGORY = "Category";
	private static final String DB_TABLE_FACTS = "Facts";
	private static final String DB_TABLE_FAVORITES = "Favorites";
	
	public DataBase(Context context) 
	{
		// At version 1, with empty onCreate and onUpgrade, the helper never builds or migrates the
		// schema itself.
		super(context,DB_NAME,null, 1);
        this.context = context;
    }	
	
	/**
	 * Copies the asset only when no database opens at the path. An existing file, favorites
	 * included, is left untouched.
	 */
	public void createDataBase() throws IOException
	{
		boolean dbExist = checkDataBase();
 
    	if(dbExist)
    	{
    	}
    	else
    	{
    		// This opens the helper's own database in the app's database directory, not the file
    		// at DB_PATH. The copy below writes to DB_PATH either way.
    		this.getReadableDatabase();

    		try 
    		{
    			copyDataBase();
    		}
    		catch (IOException e) 
    		{
    			// A failed copy is only printed and the method returns normally. A later
    			// openDataBase then throws if no file was written.
    			e.printStackTrace();
        	}
    	}
	}
	
	/**
	 * Returns true only if the file opens read-only. A missing or unreadable file raises
	 * SQLiteException, which gives false. The handle is closed at once.
	 */
	private boolean checkDataBase()
	{
		SQLiteDatabase checkDB = null;
		try
		{
			String myPath = DB_PATH + DB_NAME;
			checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
		}
		catch(SQLiteException e)
		{
		}
		if(checkDB != null)
		{
			checkDB.close();
		}
		return checkDB != null;
	}
	
	/**
	 * Streams the asset in 1 KB chunks, overwriting any existing file. The directories are created
	 * first because FileOutputStream does not create parent directories.
	 */
	private void copyDataBase() throws IOException
	{
		InputStream myInput = context.getAssets().open(DB_NAME);
		String outFileName = DB_PATH + DB_NAME;
		File file = new File(DB_PATH);
        if (!file.exists()) {
        	file.mkdirs();
        }

		OutputStream myOutput = new FileOutputStream(outFileName);
		byte[] buffer = new byte[1024];
		int length;
		// read blocks until at least one byte arrives or the stream ends, so the loop stops only
		// at end of stream.
		while ((length = myInput.read(buffer))>0)
		{
			myOutput.write(buffer, 0, length);
		}
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}
	
	@Override
	public synchronized void close() 
	{
		// db is assigned only by openDataBase and may still be null here.
		if(db != null)
			db.close();
		super.close();
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) 
	{

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{

	}

	/**
	 * Must run before any query method, since they all use db. A missing file throws here.
	 */
	public void openDataBase() throws SQLException
	{
		String myPath = DB_PATH + DB_NAME;
		db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
	}
	
	/**
	 * If a database exists, copies the bundled asset beside it as a temp file and inserts that
	 * file's Category and Facts rows into db. Otherwise this behaves like createDataBase.
	 */
	public void updateDatabase() throws IOException
	{
		boolean dbExist = checkDataBase();
 
    	if(dbExist)
    	{
    		InputStream myInput = context.getAssets().open(DB_NAME);
    		// For example ".../databases/facts_db.db_temp".
    		String outFileName = DB_PATH + DB_NAME + "_temp";
    		File file = new File(outFileName);
    		if(file.exists())
    			file.delete();

    		OutputStream myOutput = new FileOutputStream(outFileName);
    		byte[] buffer = new byte[1024];
    		int length;
    		while ((length = myInput.read(buffer))>0)
    		{
    			myOutput.write(buffer, 0, length);
    		}
    		myOutput.flush();
    		myOutput.close();
    		myInput.close();
    		
    		// Insert
    		openDataBase();
    		tempdb = SQLiteDatabase.openDatabase(outFileName, null, SQLiteDatabase.OPEN_READWRITE);
    		
    		String[] columns = new String[] {COLUMN_ID, COLUMN_NAME, COLUMN_SORT_ID};
    		Cursor newCursor = tempdb.query(DB_TABLE_CATEGORY, columns, null, null, null, null, COLUMN_SORT_ID);
    		
    		// The do-while reads the first row before any check, so each source table needs at
    		// least one row, or getInt throws.
    		newCursor.moveToFirst();
    		do{
    			ContentValues values = new ContentValues();
				values.put(COLUMN_ID, newCursor.getInt(0));
				values.put(COLUMN_NAME, newCursor.getString(1));
				values.put(COLUMN_SORT_ID, newCursor.getInt(2));
				
				// If a row breaks a table constraint, insert returns -1 instead of throwing, and
				// that row is not added.
				db.insert(DB_TABLE_CATEGORY, null, values);
    		}while(newCursor.moveToNext());
    		newCursor.close();
    		
    		// Facts rows are copied without Available or dateAdded, so those columns take the
    		// table's defaults.
    		String[] columns_facts = new String[] {COLUMN_ID, COLUMN_CATEGORY_ID, COLUMN_NAME, COLUMN_AUTHOR};
    		newCursor = tempdb.query(DB_TABLE_FACTS, columns_facts, null, null, null, null, null);
    		
    		newCursor.moveToFirst();
    		do{
    			ContentValues values = new ContentValues();
				values.put(COLUMN_ID, newCursor.getInt(0));
				values.put(COLUMN_CATEGORY_ID, newCursor.getInt(1));
				values.put(COLUMN_NAME, newCursor.getString(2));
				values.put(COLUMN_AUTHOR, newCursor.getString(3));
				
				db.insert(DB_TABLE_FACTS, null, values);
    		}while(newCursor.moveToNext());
    		newCursor.close();
    		tempdb.close();
    		file.delete();
    	}
    	else
    	{
    		this.getReadableDatabase();

    		try 
    		{
    			copyDataBase();
    		}
    		catch (IOException e) 
    		{
    			e.printStackTrace();
        	}
    	}
	}
	
	public Cursor getCategories()
	{
		String[] columns = new String[] {COLUMN_ID, COLUMN_NAME};
		return db.query(DB_TABLE_CATEGORY, columns, null, null, null,
				null, COLUMN_SORT_ID);
	}
	
	public Cursor getCategoryID(String name)
	{
		String[] columns = new String[] {COLUMN_ID};
		String[] arg = new String[]{name};
		String where = COLUMN_NAME + "=(?)";
		return db.query(DB_TABLE_CATEGORY, columns, where, arg, null,
				null, COLUMN_SORT_ID);
	}
	
	public Cursor getNewFacts(long date)
	{
		String[] columns = new String[] {COLUMN_ID, COLUMN_NAME, COLUMN_AUTHOR};
		String[] arg = new String[]{""+date, "1"};
		String where = COLUMN_DATE + " > (?) AND " + COLUMN_AVAILABLE + "=(?)";
		return db.query(DB_TABLE_FACTS, columns, where, arg, null,
				null, null);
	}
	
	public Cursor getFacts()
	{
		String[] columns = new String[] {COLUMN_ID, COLUMN_NAME, COLUMN_AUTHOR};
		String[] arg = new String[]{"1"};
		String where = COLUMN_AVAILABLE + "=(?)";
		return db.query(DB_TABLE_FACTS, columns, where, arg, null,
				null, null);
	}
	
	public Cursor getFacts(String search)
	{
		String[] columns = new String[] {COLUMN_ID, COLUMN_NAME, COLUMN_AUTHOR};
		// Wraps the search in % for a substring match, e.g. "cat" becomes "%cat%". Any % or _ in
		// the input still acts as a wildcard.
		String[] arg = new String[]{"%"+search+"%", "1"};
		String where = COLUMN_NAME + " LIKE (?) AND " + COLUMN_AVAILABLE + "=(?)";
		return db.query(DB_TABLE_FACTS, columns, where, arg, null,
				null, null);
	}
	
	public Cursor getFacts(Integer CategoryID)
	{
		String[] columns = new String[] {COLUMN_ID, COLUMN_NAME, COLUMN_AUTHOR};
		String[] arg = new String[]{CategoryID.toString(), "1"};
		String where = COLUMN_CATEGORY_ID + "=(?) AND " + COLUMN_AVAILABLE + "=(?)";
		return db.query(DB_TABLE_FACTS, columns, where, arg, null,
				null, null);
	}
	
	public Cursor getUnavailableFacts(Integer CategoryID)
	{
		String[] columns = new String[] {COLUMN_ID, COLUMN_NAME, COLUMN_AUTHOR};
		String[] arg = new String[]{CategoryID.toString(), "false"};
		String where = COLUMN_CATEGORY_ID + "=(?) AND " + COLUMN_AVAILABLE + "=(?)";
		return db.query(DB_TABLE_FACTS, columns, where, arg, null,
				null, null);
	}
	
	public Cursor getFavorites()
	{
		String tabels = DB_TABLE_FAVORITES + " inner join " + DB_TABLE_FACTS + " on " +
				DB_TABLE_FACTS + "." + COLUMN_ID + " = " + DB_TABLE_FAVORITES + "." + COLUMN_FACT_ID;
		String[] columns = new String[] {DB_TABLE_FACTS + "." + COLUMN_ID, DB_TABLE_FACTS + "." + COLUMN_NAME, DB_TABLE_FACTS + "." + COLUMN_AUTHOR, DB_TABLE_FAVORITES + "." + COLUMN_COLOR};
		String where = DB_TABLE_FACTS + "." + COLUMN_ID + "=" + DB_TABLE_FAVORITES + "." + COLUMN_FACT_ID;
		
		return db.query(tabels, columns, where, null, null,
				null, null);
	}
	
	public boolean checkFavorite(String fact)
	{
		String tabels = DB_TABLE_FAVORITES + " inner join " + DB_TABLE_FACTS + " on " +
				DB_TABLE_FACTS + "." + COLUMN_ID + " = " + DB_TABLE_FAVORITES + "." + COLUMN_FACT_ID;
		String[] columns = new String[] {DB_TABLE_FAVORITES + "." + COLUMN_FACT_ID};
		String where = COLUMN_NAME + "=(?)";
		String[] arg = new String[]{fact};
		
		Cursor c = db.query(tabels, columns, where, arg, null, null, null);
		
		if(c == null)
			return false;
		
		boolean found = c.getCount() != 0;
		c.close();
		return found;
	}
	
	/**
	 * Returns the _id of the first fact with exactly this name. With no match, getInt throws
	 * CursorIndexOutOfBoundsException.
	 */
	public Integer getID(String name)
	{
		String[] columns = new String[] {COLUMN_ID};
		String where = COLUMN_NAME + "=(?)";
		String[] arg = new String[]{name};
		Cursor c = db.query(DB_TABLE_FACTS, columns, where, arg, null, null, null);
		c.moveToFirst();
		int id = c.getInt(0);
		c.close();
		return id;
	}
	
	/**
	 * Toggles the favorite. If present, it is removed and false is returned. If absent, it is
	 * added with Color -1 and true is returned.
	 */
	public boolean setFavorite(String fact)
	{
		if(checkFavorite(fact)){
			String where = COLUMN_FACT_ID + "=(?)";
			String[] arg = new String[]{getID(fact).toString()};
			db.delete(DB_TABLE_FAVORITES, where, arg);
			
			return false;
		}else{
			ContentValues values = new ContentValues();
			values.put(COLUMN_FACT_ID, getID(fact));
			values.put(COLUMN_COLOR, -1);
			db.insert(DB_TABLE_FAVORITES, null, values);
			
			return true;
		}
	}
	
	public boolean setColor(String fact, int color)
	{
		String[] arg = new String[]{getID(fact).toString()};
		String where = COLUMN_FACT_ID + "=(?)";
		ContentValues values = new ContentValues();
		values.put(COLUMN_COLOR, color);
		db.update(DB_TABLE_FAVORITES, values, where, arg);
		
		return true;
	}
	
	public boolean setAvailable(int factID, long date)
	{
		String[] arg = new String[]{factID+""};
		String where = COLUMN_ID + "=(?)";
		ContentValues values = new ContentValues();
		values.put(COLUMN_AVAILABLE, "1");
		// getNewFacts later compares this stamp against its cutoff.
		values.put(COLUMN_DATE, date);
		db.update(DB_TABLE_FACTS, values, where, arg);
		
		return true;
	}
	
	/**
	 * Marks at most num unavailable facts per category as available, stamped with date. The
	 * category cursor must not be empty.
	 */
	public boolean addAvailableFacts(int num, long date)
	{
		boolean isDone = true;
		Cursor categories = getCategories();
		categories.moveToFirst();
		Cursor c;
		do{
			int i;
			int last = 0;
			int CatID = categories.getInt(0);
			
			c = getUnavailableFacts(CatID);
			for(i=0;i<num;i++){
				// last follows the successful updates, so isDone becomes false when a category
				// opens at most one fact.
				if(c.moveToNext()){
					setAvailable(c.getInt(0), date);
					last = i;
				}
			}
			c.close();
			if(last == 0)
				isDone = false;
		}while(categories.moveToNext());
		categories.close();
		
		return isDone;
	}
}
