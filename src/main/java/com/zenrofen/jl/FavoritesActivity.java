/*
 * Lists the user's saved favorites from the database and lets each one be played, mailed or
 * deleted. onCreate opens FavoritesAdapter, and it has to be open before fillFavorites binds a
 * name-sorted cursor to the list. onDestroy closes it again. A tap opens PlayEffectActivity in
 * player mode for that row's file. A long press opens a context menu: mailing sends the file as an
 * audio/wav attachment, and deleting removes the file and its row, then reloads the list.
 */
package com.zenrofen.jl;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * Activity for the Favorites Page - Which contains a list of all favorites that have been chosen
 * by the user.  Each item in the list can be deleted or played directly from this page.
 *
 */
public class FavoritesActivity extends ListActivity {
	/**
	 * Every lookup and delete goes through this adapter, so it is valid only between open() in
	 * onCreate and close() in onDestroy.
	 */
	private FavoritesAdapter m_FavsAdapter;		 // Adapter for the SQL database
	/**
	 * Rebuilt by each fillFavorites call; the mail action indexes it by list position, so it must
	 * be the same cursor the list is showing.
	 */
	private Cursor m_FavsCursor;				// Cursor into all favorite rows
	/**
	 * Both ids are offsets from Menu.FIRST, and onContextItemSelected dispatches on them.
	 */
	private static final int DELETE_MENU_ID = Menu.FIRST;
	private static final int MAIL_FAV_ID = Menu.FIRST + 1;
	
	/**
	 * Stores each item in the list of favorites on this page.
	 */
	private final class ViewHolder
	{
		public TextView m_Name;
		public Button m_DeleteBtn;
	}
	
	/**
	 * Inner class responsible for managing all favorites contained in {@link FavoritesAdapter}.
	 *
	 */
	private class FavoritesCursorAdapter extends CursorAdapter 
	{
		private Cursor m_Cursor;
		private LayoutInflater m_Inflater;
		private int m_NameIndex;
		private int m_IdIndex;
		
		public FavoritesCursorAdapter(Context context, Cursor cursor) 
		{
			super(context, cursor);
			m_Cursor = cursor;
			
			m_Inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Column indices are looked up once here and reused for every row; a missing column
			// throws IllegalArgumentException.
			m_NameIndex = m_Cursor.getColumnIndexOrThrow(FavoritesAdapter.COL_NAME);
			m_IdIndex = m_Cursor.getColumnIndexOrThrow(FavoritesAdapter.COL_ROWID);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) 
		{
			ViewHolder holder = (ViewHolder)view.getTag();
			
			holder.m_Name.setText(cursor.getString(m_NameIndex));

			// The row id travels on the button's tag, so the click listener can tell which
			// favorite to delete without holding the cursor.
			holder.m_DeleteBtn.setTag(Long.valueOf(cursor.getLong(m_IdIndex)));
			holder.m_DeleteBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					long id = (Long)v.getTag();
					
					deleteFavorite(id);
				}
				
			});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) 
		{
			ViewHolder holder = new ViewHolder();
			View v = m_Inflater.inflate(R.layout.favs_row, null);
			
			if (v != null)
			{
				holder.m_Name = (TextView)v.findViewById(R.id.favorites_name);
				v.setTag(holder);
			}
			
			return v;
		}
	}

	/**
	 * The file on disk is deleted first and its result is not checked, so the return value
	 * reflects only whether the database row was removed.
	 */
	private boolean deleteFavorite(long id)
	{
		// Find the filepath and name for this item, delete the file and
		// remove the item from the database.
		boolean bResult = false;
		
		Cursor cursor = m_FavsAdapter.getFavorite(id);
		
		if (cursor != null)
		{
			// Hands the cursor to the activity, which then closes it with its own lifecycle.
			startManagingCursor(cursor);
			
			String name = cursor.getString(cursor.getColumnIndexOrThrow(FavoritesAdapter.COL_NAME));
			String path = cursor.getString(cursor.getColumnIndexOrThrow(FavoritesAdapter.COL_PATH));
			File f = new File(path);
			f.delete();
			
			bResult = m_FavsAdapter.removeFavorite(id);
			
			if (bResult)
			{
				Toast.makeText(this, getString(R.string.fav_removed_fmt, name), Toast.LENGTH_SHORT).show();
			}
		}
		
		return bResult;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean bResult = false;
		
		if(item.getItemId() == DELETE_MENU_ID)
		{
		    // info.id is the _id of the long-pressed row, because the list's cursor includes
		    // COL_ROWID.
		    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		    
		    deleteFavorite(info.id);
		    
			// Need to update the list now
		    fillFavorites();
		    
			bResult = true;
		}
		else if (item.getItemId() == MAIL_FAV_ID)
		{
		    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		    // The position from the menu info lines up with m_FavsCursor only because that cursor
		    // backs the current list.
		    m_FavsCursor.moveToPosition(info.position);

			String name = m_FavsCursor.getString(m_FavsCursor.getColumnIndex(FavoritesAdapter.COL_NAME));
			String name_path = m_FavsCursor.getString(m_FavsCursor.getColumnIndex(FavoritesAdapter.COL_PATH));

			// Create the intent to send the message
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("audio/wav");
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, name);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.created_with_note));

		    // Embed the file as an attachment
			File attachment = new File(name_path);
			Uri uri = Uri.fromFile(attachment);
			emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
			 
			// Send the file
			try {
				startActivity(emailIntent);
			}
			catch(ActivityNotFoundException ex) {
				// There is no app to handle the send intent
			}

			bResult = true;
		}
		else
		{
			bResult = super.onContextItemSelected(item);
		}
		
		return bResult;
	}

	private void fillFavorites()
	{
		m_FavsCursor = m_FavsAdapter.getAllFavorites();
		startManagingCursor(m_FavsCursor);
		
		String[] from = new String[] {FavoritesAdapter.COL_NAME};
		int[] to = new int[] {R.id.favorites_name};
		
		// SimpleCursorAdapter needs an _id column, and getAllFavorites selects COL_ROWID for it.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.favs_row, m_FavsCursor, from, to);
		this.setListAdapter(adapter);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_FavsAdapter = new FavoritesAdapter(this);
		m_FavsAdapter.open();
		
		setContentView(R.layout.favorites);
		
		fillFavorites();
		// Without this, a long press would never reach onCreateContextMenu.
		registerForContextMenu(this.getListView());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// Mail is added before delete, so it appears first in the menu.
		menu.add(0, MAIL_FAV_ID, 0, R.string.mail_fav);
		menu.add(0, DELETE_MENU_ID, 0, R.string.menu_delete);
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		m_FavsAdapter.close();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);
		
		// id is the row's _id supplied by the list adapter, so it can be used directly as the
		// database key.
		Cursor favorite = m_FavsAdapter.getFavorite(id);
		startManagingCursor(favorite);
		
		String name = favorite.getString(favorite.getColumnIndexOrThrow(FavoritesAdapter.COL_NAME));
		String path = favorite.getString(favorite.getColumnIndexOrThrow(FavoritesAdapter.COL_PATH));
		
		Intent i = new Intent(this, PlayEffectActivity.class);
		i.putExtra("source_path", path);
		i.putExtra("effect_name", name);
		i.putExtra("in_player_mode", true);
		
		startActivity(i);
	}
}
