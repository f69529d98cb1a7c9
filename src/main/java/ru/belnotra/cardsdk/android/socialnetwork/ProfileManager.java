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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Keeps an in-memory cache of profiles for one game at a time, keyed by user id, in front of one
 * SQLite table per game. Any call that names a different game id than the last one drops the
 * cache.
 */
public class ProfileManager {

	private static final String TAG = "ProfileManager";
	private Context context;
	/**
	 * cache of loaded profiles
	 */
	private HashMap<String, Profile> mProfileCach = new HashMap<String, Profile>();
	/**
	 * -1 means no game seen yet, so the first cache lookup misses and clears the still empty
	 * cache.
	 */
	private int mLastGameId = -1;
	private final int[] mGamesId;

	/**
	 * Constructor Profile Manager
	 *
	 * @param context           context for database
	 * @param gamesId           ids of the games that get a profile table
	 */
	public ProfileManager(Context context, int[] gamesId) {
		this.context = context;
		mGamesId = gamesId;
	}

	/**
	 * Read all user profiles from database
	 * @param gameId id game
	 */
	public Collection<Profile> load(int gameId) {
		Log.v(TAG, "load");
		// Recording the game id here lets later single-profile lookups for this game be served
		// from the cache filled below. Another game's cached profiles are dropped first.
		if (mLastGameId != gameId) {
			mProfileCach.clear();
		}
		mLastGameId = gameId;
		Collection<Profile> items = new ArrayList<Profile>();
		ProfileDbAdapter adapter = new ProfileDbAdapter(context, mGamesId);
		adapter = adapter.open();
		Cursor cursor = adapter.fetchAllProfile(gameId);

		// A null cursor yields an empty collection and leaves the cache as it was.
		if (cursor == null) {
			adapter.close();
			return items;
		}

		try {
			// An empty table also returns an empty collection without touching the cache.
			if (cursor.moveToFirst() == false) {
				adapter.close();
				return items;
			}
			// The cache is refilled from the whole table only once at least one row exists.
			mProfileCach.clear();
			do {

				Profile profile = new Profile();
				HashMap<String, Object> fields = profile.fields;
				// Every column in fieldIds is read as a string, including _ID, so numeric columns
				// arrive as text.
				for (String name : Profile.fieldIds) {
					fields.put(name,
							(Object) cursor.getString(cursor
									.getColumnIndex(name)));
				}
				// Rows sharing a user id overwrite each other in the cache but all still appear in
				// the returned collection.
				mProfileCach.put((String)fields.get(Profile.USER_ID), profile);
				items.add(profile);
			} while (cursor.moveToNext());

		} catch (SQLException e) {
			Log.e(TAG, "Load error ",e);
		} finally {
			cursor.close();
			adapter.close();
		}

		return items;
	}

	/**
	 * Read data for current user
	 * @param userId dendtifyqator user in  social network
	 * @param gameId id game
	 */
	public Profile load(String userId, int gameId) {
		// A cache hit skips the database entirely; a lookup under another game id clears the cache
		// first and misses.
		Profile profile = getProfileFromCach(userId, gameId);
		if(profile != null) {
			return profile;
		}

		ProfileDbAdapter adapter = new ProfileDbAdapter(context, mGamesId);
		adapter = adapter.open();
		Cursor cursor = adapter.fetchProfile(userId, gameId);

		// Null is returned when the query failed or no row matched.
		if (cursor == null) {
			adapter.close();
			return profile;
		}
		try {
			if (cursor.moveToFirst() == false) {
				cursor.close();
				adapter.close();
				return profile;
			}
			// The same object that is cached is filled below, so the cache sees the loaded fields.
			profile = new Profile();
			mProfileCach.put(userId, profile);
			HashMap<String, Object> fields = profile.fields;
			for (String name : Profile.fieldIds) {
				fields.put(name,
						(Object) cursor.getString(cursor
								.getColumnIndex(name)));
			}
		} catch (SQLException e) {
			Log.e(TAG, "Load error ",e);
		} finally {
			cursor.close();
			adapter.close();
		}

		return  profile;
	}

	/**
	 * Save profile in database
	 * @param profile data user
	 * @param gameId id game
	 */
	public void save(Profile profile, int gameId) {
		Log.v(TAG, "save");
		// The cache is updated before the database write, keyed by the profile's user id.
		putProfileToCach(profile, (String) profile.fields.get(Profile.USER_ID), gameId);
		ProfileDbAdapter adapter = new ProfileDbAdapter(context, mGamesId);
		adapter = adapter.open();
		// Updates every row with this user id and inserts only when none matched.
		if (!adapter.updateProfile(profile, gameId)) {
			adapter.createProfile(profile, gameId);
		}
		adapter.close();
	}

	/**
	 * Remove data user from database
	 * @param profile data user
	 * @param gameId id game
	 */
	public void remove(Profile profile, int gameId) {
		Log.v(TAG, "remove");
		// On a different game id the whole cache is cleared instead of one entry.
		removeProfileFromCach((String) profile.fields.get(Profile.USER_ID), gameId);
		ProfileDbAdapter adapter = new ProfileDbAdapter(context, mGamesId);
		adapter = adapter.open();
		adapter.deleteProfile(profile, gameId);
		adapter.close();
	}

	/**
	 * Get user profile from cach
	 * @param userId dendtifyqator user in  social network
	 * @param gameId id game
	 * @return user profile
	 */
	private Profile getProfileFromCach(String userId, int gameId) {
		// Null on a miss, and always after a change of game id, since the cache then holds another
		// game's profiles.
		Profile profile = null;
		if(mLastGameId == gameId) {
			profile = mProfileCach.get(userId);
		} else {
			mProfileCach.clear();
		}
		mLastGameId = gameId;
		return profile;
	}

	/**
	 * Put user profile into cach
	 * @param profile data user
	 * @param userId dendtifyqator user in  social network
	 * @param gameId id game
	 */
	private void putProfileToCach(Profile profile, String userId, int gameId) {
		// Profiles of another game are discarded before this one is stored.
		if(mLastGameId != gameId) {
			mProfileCach.clear();
		}
		mLastGameId = gameId;
		profile = mProfileCach.put(userId, profile);
	}

	/**
	 * Remove user profile from cach
	 * @param userId dendtifyqator user in  social network
	 * @param gameId id game
	 */
	private void removeProfileFromCach(String userId, int gameId) {
		if(mLastGameId == gameId) {
			mProfileCach.remove(userId);
		} else {
			mProfileCach.clear();
		}
		mLastGameId = gameId;
	}

	/**
	 *
	 * Class profile for saving all data about user.
	 *
	 */
	public static final class Profile implements BaseColumns, Serializable {
		public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.belnotra.thousandplus.profile";
		public final static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.belnotra.thousandplus.profile";

		public final static String DEFAULT_SORT_ORDER = "modified DESC";
		/**
		*
		* identifyqator, that return by social network
		*/
		public final static String USER_ID = "id";
		/**
		*
		* Name of user in social network
		*/
		private static final String NAME = "name";
		/**
		*
		* Name of user in social network
		*/
		public static final String FIRST_NAME = "first_name";
		/**
		*
		* Name of user in social network
		*/
		private static final String MIDDLE_NAME = "middle_name";
		/**
		*
		* Name of user in social network
		*/
		private static final String LAST_NAME = "last_name";
		/**
		*
		* Name of user in social network
		*/
		private static final String USERNAME = "username";
		/**
		 *
		 * User profile picture
		 */
		public final static String PICTURE_NORMAL_ID = "picture_normal_id";
		/**
		 *
		 * Name of social network
		 */
		public final static String SN_NAME = "sn_name";
		/**
		 *
		 * Email of user
		 */
		public final static String EMAIL = "email";

		/**
		 *
		 * The name of the location in a the social network
		 */
		public final static String LOCATION = "location";

		/**
		 * all key name for attributes user
		 */
		public static final String[] fieldIds = { _ID, USER_ID, NAME,
				FIRST_NAME, MIDDLE_NAME, LAST_NAME, USERNAME,
				PICTURE_NORMAL_ID, SN_NAME, EMAIL, LOCATION };
		/**
		 *
		 * map attributes all user
		 */
		public HashMap<String, Object> fields = new HashMap<String, Object>();
		/**
		*
		* Participant id of the user
		*/
		public String participantId;
		/**
		 * Serialization version
		 */
		private static final long serialVersionUID = -5305201160162868203L;
	}

	public static class ProfileDBHelper extends SQLiteOpenHelper {

		/**
		 * If you change the database schema, you must increment the database
		 * version.
		 */
		private static final int DATABASE_VERSION = 5;
		/**
		 * the name of our database.
		 */
		private static final String DATABASE_NAME = "atlas.db";
		/**
		 * table name for profiles
		 */
		public static final String TABLE_NAME = "profile";
		private final int[] mGamesId;

		public ProfileDBHelper(Context context, int[] gamesId) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			mGamesId = gamesId;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// One table per game id in the same database file. The ids must be distinct: a
			// repeated id makes the second CREATE TABLE throw.
			for (int gamesId : mGamesId) {
				db.execSQL("CREATE TABLE " + createTableName(gamesId)
						+ " (" + Profile._ID
						+ " INTEGER PRIMARY KEY,"
						+ Profile.USER_ID + " TEXT," + Profile.NAME + " TEXT,"
						+ Profile.FIRST_NAME + " TEXT,"
						+ Profile.MIDDLE_NAME + " TEXT,"
						+ Profile.LAST_NAME + " TEXT," + Profile.USERNAME
						+ " TEXT," + Profile.PICTURE_NORMAL_ID + " TEXT,"
						+ Profile.SN_NAME + " TEXT," + Profile.EMAIL + " TEXT,"
						+ Profile.LOCATION + " TEXT" + ");");
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
							  int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion
					+ " to " + newVersion + ", which will destroy all old data");
			// Versions before 3 kept all profiles in a single table named profile, which is
			// dropped as well.
			if(oldVersion < 3) {
				db.execSQL("DROP TABLE IF EXISTS profile");
			}
			// Every upgrade drops and recreates each listed game table, so all stored profiles are
			// lost; tables of ids no longer listed stay.
			for (int gamesId : mGamesId) {
				db.execSQL("DROP TABLE IF EXISTS " + createTableName(gamesId));
			}
			onCreate(db);
		}

		/**
		 * Create name of table for exists id game
		 *
		 * @param gamesId id game
		 * @return name of table
		 */
		public static String createTableName(int gamesId) {
			// For example game id 7 gives "profile_7".
			return new StringBuffer(TABLE_NAME).append("_").append(gamesId)
					.toString();
		}
	}

	/**
	 * Each operation builds a fresh helper and writable database; open() must precede any query
	 * and close() follow it.
	 */
	public class ProfileDbAdapter {

		private Context context;
		private SQLiteDatabase database;
		private ProfileDBHelper dbHelper;
		private final int[] mGamesId;

		public ProfileDbAdapter(Context context, final int[] gamesId) {
			this.context = context;
			mGamesId = gamesId;
		}

		public ProfileDbAdapter open() throws SQLException {
			dbHelper = new ProfileDBHelper(context, mGamesId);
			database = dbHelper.getWritableDatabase();
			return this;
		}

		public void close() {
			// Closing the helper closes the database, so cursors from this adapter must be read
			// before close().
			dbHelper.close();
		}

		public long createProfile(Profile item, int gameId) {

			ContentValues initialValues = createContentValues(item);

			return database.insert(
					ProfileDBHelper.createTableName(gameId), null,
					initialValues);
		}

		/**
		 * Update the stored profile that has the same user id as the given one.
		 * 
		 * @param item
		 *            profile to update
		 * @param gameId
		 *            id game
		 * @return true if the profile was successfully updated, false otherwise
		 */
		public boolean updateProfile(Profile item, int gameId) {
			ContentValues args = createContentValues(item);

			String where = Profile.USER_ID + "=?";
			// True when at least one row matched; save() inserts only on false.
			return database.update(
					ProfileDBHelper.createTableName(gameId), args,
					where, new String[] { (String) item.fields.get(Profile.USER_ID) }) > 0;
		}

		public boolean deleteProfile(Profile item, int gameId) {
			Object id = item.fields.get(Profile.USER_ID);
			String where = Profile.USER_ID + "=?";
			return database.delete(
					ProfileDBHelper.createTableName(gameId), where,
					new String[] { id == null ? null : id.toString() }) > 0;
		}

		public Cursor fetchAllProfile(int gameId) {

			return database.query(
					ProfileDBHelper.createTableName(gameId),
					Profile.fieldIds, null, null, null, null, null);
		}

		public Cursor fetchProfile(String id, int gameId) throws SQLException {

			Cursor mCursor = null;
			try {
				// without arguments the placeholder stays NULL and matches no row
				mCursor = database.query(
						true,
						ProfileDBHelper.createTableName(gameId),
						Profile.fieldIds, Profile.USER_ID + "=?",
						id == null ? null : new String[] { id },
						null, null, null, null);
			} catch (SQLiteException e) {
				Log.e(TAG, "fetchProfile ",e);
			}
			// A failed query is logged and yields null rather than throwing; a returned cursor is
			// already on its first row.
			if (mCursor != null) {
				mCursor.moveToFirst();
			}
			return mCursor;
		}

		/**
		 * Only String, byte[] and Integer values are written. Null and other values are skipped,
		 * so on update such columns keep their stored value and on insert they stay NULL.
		 */
		private ContentValues createContentValues(Profile item) {

			ContentValues initialValues = new ContentValues();

			Object obj = null;
			for (String name : item.fields.keySet()) {
				obj = item.fields.get(name);
				if (obj != null) {
					if (obj instanceof String) {
						initialValues.put(name, (String) obj);
					} else if (obj instanceof byte[]) {
						initialValues.put(name, (byte[]) obj);
					} else if (obj instanceof Integer) {
						initialValues.put(name, (Integer) obj);
					}

				}
			}
			return initialValues;
		}
	}
}
