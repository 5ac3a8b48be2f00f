/*
 * Stores favorites as name and file-path rows in a local SQLite table. open() creates the helper
 * and gets a writable database, and it has to be called before any insert, query or delete.
 * close() releases the helper. Lookup methods hand back live cursors that the caller must manage
 * or close. The one exception is isFavoriteFile, which closes its own cursor.
 */
package com.zenrofen.jl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Class that manages the database that stores all of the user's favorites.
 *
 */
public class FavoritesAdapter 
{
	/**
	 * "_id" is the column name Android's cursor adapters require.
	 */
	public static final String COL_ROWID = "_id";
	public static final String COL_NAME = "name";
	public static final String COL_PATH = "path";
	
	private static final String DATABASE_CREATE =
        "CREATE TABLE favorites (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, path TEXT NOT NULL);";

    private static final String DATABASE_NAME = "favorites.sqlite";
    private static final String DATABASE_TABLE = "favorites";
    /**
     * onUpgrade does nothing, so when this version is raised an existing table is kept exactly as
     * it was.
     */
    private static final int DATABASE_VERSION = 2;
    
    private DatabaseHelper m_DbHelper;
    private SQLiteDatabase m_Db;
    private final Context m_Context;
	
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context) 
		{
	        super(context, DATABASE_NAME, null, DATABASE_VERSION);
	    }

		@Override
		public void onCreate(SQLiteDatabase db) 
		{
            // Runs only when the database file does not exist yet.
            db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
		}		
	}
	
	public FavoritesAdapter(Context context)
	{
		m_Context = context;
	}
	
	public void close()
	{
		m_DbHelper.close();
		// After this, open() must be called again before any other method is used.
		m_DbHelper = null;
	}
	
	public boolean createFavorite(String name, String path)
	{
		ContentValues initialValues = new ContentValues();
		
		initialValues.put(COL_NAME, name);
		initialValues.put(COL_PATH, path);
		
		long result = m_Db.insert(DATABASE_TABLE, null, initialValues);
		
		// SQLiteDatabase.insert returns -1 on failure; any other value is the new row id.
		return result != -1;
	}

	public Cursor getAllFavorites()
	{
		return m_Db.query(DATABASE_TABLE, new String[] {COL_ROWID, COL_NAME, COL_PATH},
				null, null, null, null, "NAME ASC");
	}

	public Cursor getFavorite(long rowId)
	{
		// The row id is a long, so it is concatenated into the WHERE clause. Moving to the first
		// row lets callers read columns right away; an unknown id leaves the cursor empty.
		Cursor mCursor = m_Db.query(true, DATABASE_TABLE, new String[] {COL_ROWID, COL_NAME, COL_PATH}, 
				COL_ROWID + "=" + rowId, null, null, null, null, null);
		
		if (mCursor != null) 
		{
            mCursor.moveToFirst();
        }
        
        return mCursor;
	}
	
	public boolean isFavoriteFile(String sFile)
	{
		boolean bResult = false;

		Cursor mCursor = m_Db.query(true, DATABASE_TABLE, new String[] {COL_ROWID, COL_NAME, COL_PATH}, "path=?",
				new String[] { String.valueOf(sFile) }, null, null, null, null);
		
		if (mCursor != null) 
		{
			// True when at least one row's path matches sFile exactly.
			bResult = mCursor.getCount() > 0;
			
			mCursor.close();
        }
		
        return bResult;
		
	}
	
	public FavoritesAdapter open() throws SQLException
	{
        m_DbHelper = new DatabaseHelper(m_Context);
        m_Db = m_DbHelper.getWritableDatabase();
        return this;
	}
	
	public boolean removeFavorite(long mRowId) 
	{
		// True only when exactly one row was deleted; an unknown id deletes zero rows and gives
		// false.
		return m_Db.delete(DATABASE_TABLE, COL_ROWID  + "=?", new String[] { String.valueOf(mRowId) }) == 1;
	}
}
