/*
 * Keeps chat messages per game: addMessage buffers them in memory, save writes the buffer into
 * that game's SQLite table and trims it, and getMessages combines the newest stored rows with
 * buffered ones. Each database operation opens a fresh helper and closes it when done. Tables
 * exist only for the game ids passed in when the database is first created, one table per id.
 * addMessage, save and getMessages are synchronized on the manager.
 */
package ru.belnotra.cardsdk.android.socialnetwork;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class MessageManager {
	private static final String TAG = "MessageManager";
	
	/**
	 * Unsaved messages keyed by game id, in the order they were added; getMessagesFromList creates
	 * an empty list on first use.
	 */
	private SparseArray<List<ContentValues>> mMessagesList;
	
	private Context mContext;
	
	private final int[] mGamesId;
	
	/**
	 * Trim limit per game table, applied on each save.
	 */
	private int mMaxItems = 1000;
	
	public MessageManager(Context ctx, final int[] gamesId) {
		mContext = ctx;
		mGamesId = gamesId;
		mMessagesList = new SparseArray<List<ContentValues>>(gamesId.length);
	}
	
	public void setMaxItems(int value) {
		mMaxItems = value;
	}

	public synchronized void addMessage(int level,
			String fromName,
			String text, 
			boolean incoming, 
			long date,
			int gameId) {
		// Nothing reaches the database until save is called for this game.
		List<ContentValues> messageList = getMessagesFromList(gameId);
		
		ContentValues cv = createContentValues(level, fromName, text, incoming, date);
		
		messageList.add(cv);
	}
	
	public synchronized void save(final int gameId) {
		Log.d(TAG, "save");
		
		// On an exception before the clear, the buffer is not cleared, so the next save writes all
		// of it again.
		try {
			MessageDbAdapter adapter = new MessageDbAdapter(mContext, mGamesId);
			adapter.open();
			
			List<ContentValues> messageList = getMessagesFromList(gameId);
			for (int i = 0; i < messageList.size(); i++) {
				ContentValues cv = messageList.get(i);
				adapter.createItem(cv, gameId);
			}
			
			// Trimming runs after the inserts, so the new messages count toward the limit.
			adapter.trimTable(mMaxItems, gameId);
			
			messageList.clear();
			
			adapter.close();
		}
		catch (Exception e) {
			Log.e(TAG, "save error ", e);
		}
	}
	
	/**
	 * Fills up to count messages at the given level, taking buffered ones first from the oldest
	 * and the rest from the newest stored rows. For count 10 with 3 matching buffered messages, 7
	 * rows come from the database, and the result is those 7 followed by the 3.
	 */
	public synchronized List<ContentValues> getMessages(int level, int count, final int gameId) {
		Log.d(TAG, "getMessagesFromList count " + count);
		
		ArrayList<ContentValues> fromList = new ArrayList<ContentValues>();
		int localCount = count;
		
		{
			List<ContentValues> addList = getMessagesFromList(gameId);
			ContentValues cv;
			for (int i = 0; i < addList.size() && localCount > 0; i++) {
				cv = addList.get(i);
				
				if (level == MessageItem.ALL) {
					fromList.add(cv);
					localCount--;
				}
				else {
					int l = cv.getAsInteger(Item.LEVEL);
					
					if (l == level) {
						fromList.add(cv);
						localCount--;
					}
				}
			}
		}
		
		ArrayList<ContentValues> finalList =
				new ArrayList<ContentValues>();
		
		// stored messages come first, unsaved ones after them
		if (localCount > 0) {
			List<ContentValues> base = getMessagesFromBase(level, localCount, gameId);
			if (base != null && base.size() > 0) {
				finalList.addAll(base);
			}
		}
		
		if (fromList.size() > 0) {
			finalList.addAll(fromList);
		}
		
		return finalList;
	}
	
	private List<ContentValues> getMessagesFromList(final int gameId) {
		List<ContentValues> list = mMessagesList.get(gameId);
		
		if (list == null) {
			list = new ArrayList<ContentValues>();
			mMessagesList.put(gameId, list);
		}
		
		return list;
	}
	
	/**
	 * Returns the last count matching rows in table order, or null if the cursor is null or empty
	 * or an exception occurs.
	 */
	private List<ContentValues> getMessagesFromBase(int level, int count, final int gameId) {
		Log.d(TAG, "getMessagesFromBase count " + count);
		try {
			List<ContentValues> messageItems = null;
			
			MessageDbAdapter adapter = new MessageDbAdapter(mContext, mGamesId);
			adapter.open();
			
			Cursor cursor = adapter.fetchItem(level, gameId);
			if (cursor == null) {
				adapter.close();
			}
			else {
				int cursorCount = cursor.getCount();
				int start = 0;
				// read only the last count rows
				if (cursorCount > count) {
					// With 50 rows and count 20, reading starts at row 30 and takes rows 30 to 49.
					start = cursorCount - count;
					cursorCount = count;
				}
				if (!cursor.moveToPosition(start)) {
					cursor.close();
					adapter.close();
					return null;
				}
				int ixFrom = cursor.getColumnIndex(Item.FROM);
				int ixText = cursor.getColumnIndex(Item.TEXT);
				int ixLevel = cursor.getColumnIndex(Item.LEVEL);
				int ixIncoming = cursor.getColumnIndex(Item.INCOMING);
				int ixDate = cursor.getColumnIndex(Item.DATE);
				
				messageItems = new ArrayList<ContentValues>(cursorCount);
				do {
					ContentValues cv = 
							createContentValues(
									cursor.getInt(ixLevel), 
									cursor.getString(ixFrom),
									cursor.getString(ixText),
									cursor.getInt(ixIncoming) != 0,
									cursor.getLong(ixDate));
					messageItems.add(cv);
				}
				while (cursor.moveToNext());
				cursor.close();
				adapter.close();
			}
			
			return messageItems;
		}
		catch (Exception e) {
			Log.e(TAG, "getMessagesFromBase error ", e);
		}
		
		return null;
	}
	
	/**
	 * Empties both the game's table and its buffer.
	 */
	public void deleteAllMessage(final int gameId) {
		MessageDbAdapter dbAdapter = new MessageDbAdapter(mContext, mGamesId);
		dbAdapter.open();
		dbAdapter.deleteAllItem(gameId);
		dbAdapter.close();
		
		List<ContentValues> list = getMessagesFromList(gameId);
		list.clear();
	}
	
	/**
	 * open must be called before any query, insert or delete; close releases the helper.
	 */
	public class MessageDbAdapter {
		private MessageDBHelper dbHelper;
		
		private SQLiteDatabase database;
		
		private Context mContext;
		
		private final int[] mGamesId;
		
		public MessageDbAdapter(Context context, final int[] gamesId) {
			mContext = context;
			mGamesId = gamesId;
		}

		public MessageDbAdapter open() throws SQLException {
			dbHelper = new MessageDBHelper(mContext, mGamesId);
			database = dbHelper.getWritableDatabase();
			return this;
		}
		
		public void close() {
			dbHelper.close();
		}
		
		public long createItem(final ContentValues cv, final int gameId) {
			return database.insert(MessageDBHelper.createTableName(gameId), null, cv);
		}
		
		
		public boolean deleteAllItem(int gameId) {
			return database.delete(MessageDBHelper.createTableName(gameId), null, null) > 0;
		}
		
		/**
		 * Counts distinct date values, not rows: with 1005 dates and max 1000, the first five
		 * dates from the cursor are collected and every row with one of them is deleted. Returns
		 * true once the deletes have run, and false when there is no excess or on error.
		 */
		public boolean trimTable(int max, final int gameId) {
			try {
				Cursor c = database.query(
						true, 
						MessageDBHelper.createTableName(gameId), 
						new String[] { Item.DATE }, 
						null, 
						null, 
						null, 
						null, 
						null, 
						null);
				
				if (c == null)
					return false;
				
				if (!c.moveToFirst()) {
					c.close();
					return false;
				}
				
				int cursorCount = c.getCount();
				
				if (cursorCount <= max) {
					c.close();
					return false;
				}
				
				int deleteCount = cursorCount - max;
				
				ArrayList<String> list = new ArrayList<String>(deleteCount);
				
				int ixDate = c.getColumnIndex(Item.DATE);
				
				String where;
				
				for (int i = 0; i < deleteCount; i++) {
					long date = c.getLong(ixDate);
					where = Item.DATE + "=" + date;
					list.add(where);
					
					if (!c.moveToNext())
						break;
				}
				
				c.close();
				
				for (String WHERE : list) {
					database.delete(MessageDBHelper.createTableName(gameId), WHERE, null);
				}
				
				return true;
			}
			catch (Exception e) {
				Log.e(TAG, "Trim table error. gameId=" + gameId, e);
			}
			
			return false;
		}
		
		/**
		 * Returns a distinct query over all columns, filtered by level unless ALL, or null if the
		 * query throws SQLiteException.
		 */
		public Cursor fetchItem(int level, int gameId) throws SQLException {		
			Cursor cursor = null;
			
			try {
				String where = null;
				
				if (level != MessageItem.ALL)
					where = Item.LEVEL + "=" + level;
				
				cursor = database.query(
						true, 
						MessageDBHelper.createTableName(gameId), 
						null, 
						where, 
						null, 
						null, 
						null, 
						null, 
						null);
			}
			catch (SQLiteException e) {
				Log.e(TAG, "fetchProfile ", e);				
			}
			
			return cursor;
		}
	}
	
	public static class MessageDBHelper extends SQLiteOpenHelper {
		public static final String TABLE_NAME = "message_items";
		
		private final int[] mGamesId;
		
		/**
		 * For game id 7 the table is message_items_7.
		 */
		public static String createTableName(int gameId) {
			StringBuffer buffer = new StringBuffer(TABLE_NAME);
			buffer.append("_").append(gameId);
			return buffer.toString();
		}
		
		private static final String DATABASE_NAME = "atlas_chat.db";
		
		private static final int DATABASE_VERSION = 1;
		
		/**
		 * gamesId decides which tables onCreate and onUpgrade create or drop.
		 */
		public MessageDBHelper(Context context, final int[] gamesId) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			
			mGamesId = gamesId;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// one table per game
			for (int gameId : mGamesId) {
				db.execSQL(
						"CREATE TABLE " + createTableName(gameId) 
						+ " (_id INTEGER PRIMARY KEY" 
						+ "," + Item.FROM + " TEXT"
						+ "," + Item.TEXT + " TEXT"
						+ "," + Item.INCOMING + " INTEGER"
						+ "," + Item.LEVEL + " INTEGER"
						+ "," + Item.DATE + " INTEGER"
						+ ");");
			}
		}
		
		/**
		 * Any version change drops every listed game's table and recreates it empty.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {			
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			
			for (int gameId : mGamesId) {
				database.execSQL("DROP TABLE IF EXISTS " + createTableName(gameId));
			}
			
			onCreate(database);
		}
	}
	
	/**
	 * Column names; DATE is stored in the column named data.
	 */
	public class Item implements BaseColumns {
		public static final String FROM = "from_text";
		public static final String TEXT = "text";
		public static final String INCOMING = "incoming";
		public static final String LEVEL = "level";
		public static final String DATE = "data";
	}
	
	/**
	 * Builds the row values; incoming is stored as 1 or 0 and read back as true for any nonzero
	 * value.
	 */
	private static ContentValues createContentValues(int level, 
			String fromName,
			String text, 
			boolean incoming, 
			long date) {
		ContentValues cv = new ContentValues();
		
		cv.put(Item.FROM, fromName);
		cv.put(Item.TEXT, text);
		cv.put(Item.INCOMING, incoming ? 1 : 0);
		cv.put(Item.LEVEL, level);
		cv.put(Item.DATE, date);
		
		return cv;
	}
}
