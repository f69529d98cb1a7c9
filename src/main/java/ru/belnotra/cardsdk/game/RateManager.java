/*
 * Keeps per-player rating records for one game in a map keyed by player id and persists them in a
 * SQLite table through the nested helper and adapter. init sizes the map and, on first use, fills
 * it with blank records for consecutive ids from firstSmartId. load then overlays the rows stored
 * for gameId, and save writes every record back, updating or inserting. Sorted views order records
 * by total score, highest first. context and gameId are transient, so after deserialization they
 * are null and 0 while the map and sizes survive.
 */
package ru.belnotra.cardsdk.game;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.SortedSet;
import java.util.TreeSet;

import ru.belnotra.cardsdk.client.controller.GameScreenController;

public class RateManager implements Serializable {

    private static final long serialVersionUID = 531397364386295311L;

    private static final String TAG = "RateManager";

    /**
     * Holds one Rate per id, with the key equal to Rate.id.
     */
    private HashMap<Integer, Rate> rateMap;
    private int size, firstSmartId;

    protected transient int gameId;
    protected transient Context context;

    public RateManager(GameScreenController gsc) {
        this(gsc.getActivity(), gsc.getGameId());
    }

    public RateManager(Context context, int gameId) {
        this.context = context;
        this.gameId = gameId;
    }

    /**
     * The map is built and reset only when absent, so a deserialized or already initialized
     * manager keeps its records while size and firstSmartId are replaced. Must run before load,
     * putRate or reset, which use the map.
     */
    public void init(int firstSmartId, int size) {
        this.size = size;
        this.firstSmartId = firstSmartId;

        if (rateMap == null) {
            rateMap = new HashMap<>(size);
            reset();
        }
    }

    /**
     * Reads all rows for gameId and replaces map entries by player id, also adding ids outside the
     * initial range. A null cursor closes the database and leaves the map untouched.
     */
    public synchronized void load() {
        Log.v(TAG, "load");

        RatesDbAdapter rda = new RatesDbAdapter(context);
        rda.open();

        Cursor cursor = rda.fetchAllRates(gameId);
        if (cursor == null) {
            rda.close();
            return;
        }

        if (cursor.moveToFirst()) {

            int ixPlayerId = cursor.getColumnIndex(Rates.PLAYER_ID),
                    ixTotalScore = cursor.getColumnIndex(Rates.TOTAL_SCORE),
                    ixTotalGame = cursor.getColumnIndex(Rates.TOTAL_GAME),
                    ixTotalGameAlt = cursor.getColumnIndex(Rates.TOTAL_GAME_ALT),
                    ixWinning = cursor.getColumnIndex(Rates.WINNING),
                    ixLeaderboardScore = cursor.getColumnIndex(Rates.TOTAL_BOLTS);

            do {
                String playerId = cursor.getString(ixPlayerId);

                // player_id is stored as text, so it is parsed back to an int, and a non-numeric
                // value throws NumberFormatException.
                Rate rate = new Rate(Integer.parseInt(playerId));

                rate.totalScore = cursor.getInt(ixTotalScore);
                rate.totalGame = cursor.getInt(ixTotalGame);
                rate.totalGameAlt = cursor.getInt(ixTotalGameAlt);
                rate.winning = cursor.getInt(ixWinning);
                // getColumnIndex gives -1 when the column is absent, and that case reads as 0.
                rate.totalBolts = ixLeaderboardScore == -1 ? 0 : cursor.getInt(ixLeaderboardScore);

                putRate(rate);
            } while (cursor.moveToNext());
        }

        cursor.close();

        rda.close();
    }

    /**
     * Tries an update first and inserts only when no row matched the player and gameId, so
     * repeated saves keep one row per player and game.
     */
    public synchronized void save() {
        Log.v(TAG, "save");

        RatesDbAdapter rda = new RatesDbAdapter(context);
        rda.open();

        SortedSet<Rate> rates = getRatesAll();
        for (Rate rate : rates) {
            boolean insertOrUpdate = rda.updateRate(gameId, rate);
            if (!insertOrUpdate) {
                rda.createRate(gameId, rate);
            }
        }

        rda.close();
    }

    public int getSize() {
        return size;
    }

    public int getFirstSmartId() {
        return firstSmartId;
    }

    public void reset() {
        rateMap.clear();
        // For example, firstSmartId 2 and size 3 give blank records for ids 2, 3 and 4.
        for (int i = 0, id = firstSmartId; i < size; i++, id++) {
            rateMap.put(id, createRate(id));
        }
    }

    public void putRate(Rate rate) {
        rateMap.put(rate.id, rate);
    }

    /**
     * Returns defRate, which may be null, when the id has no record.
     */
    public Rate getRate(int id, Rate defRate) {
        Rate rate = rateMap.get(id);
        return rate == null ? defRate : rate;
    }

    /**
     * Returns a new set on each call. Records with equal ids collapse into one because the
     * comparator returns 0 for them.
     */
    public SortedSet<Rate> getRatesAll() {
        TreeSet<Rate> ship = new TreeSet<>(createRateComparator());
        ship.addAll(rateMap.values());

        return ship;
    }

    /**
     * Every id in players needs a record, since a null element cannot be compared in the TreeSet.
     */
    public SortedSet<Rate> getRates(Collection<Integer> players) {
        TreeSet<Rate> ship = new TreeSet<>(createRateComparator());
        for (int player : players) {
            ship.add(rateMap.get(player));
        }

        return ship;
    }

    protected Comparator<Rate> createRateComparator() {
        return new RateComparator();
    }

    /**
     * Subclasses can override this to supply a different blank record for reset.
     */
    protected Rate createRate(int id) {
        return new Rate(id, 0, 0);
    }

    /**
     * TOTAL_BOLTS maps to the leaderboard_score column.
     */
    public static final class Rates implements BaseColumns {
        private Rates() {
        }

        public static final String GAME_ID = "game_id", PLAYER_ID = "player_id", TOTAL_SCORE = "total_score",
                TOTAL_GAME = "total_game", TOTAL_GAME_ALT = "total_game_alt",
                WINNING = "winning", DEFAULT_SORT_ORDER = "modified DESC", TOTAL_BOLTS = "leaderboard_score";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.belnotra.thousandplus.rate",
                CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.belnotra.thousandplus.rate";
    }

    /**
     * Schema version 3. A version 2 database gains the leaderboard_score column in place, while
     * any other older version loses all rows as the table is dropped and recreated, and a
     * downgrade does the same.
     */
    public class RatesDBHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "thousand_plus.db";
        private static final int DATABASE_VERSION = 3;
        public static final String TABLE_NAME = "rates";

        public RatesDBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String sql = "CREATE TABLE rates (_id INTEGER PRIMARY KEY,game_id INTEGER,player_id TEXT not null,total_score INTEGER,leaderboard_score INTEGER,total_game INTEGER,total_game_alt INTEGER,winning INTEGER);";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // do migrate
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion);

            switch (oldVersion) {
                case 2:
                    String sql = "ALTER TABLE rates ADD COLUMN " + Rates.TOTAL_BOLTS + " INTEGER";
                    database.execSQL(sql);

                    break;
                default:
                    database.execSQL("DROP TABLE IF EXISTS rates");
                    onCreate(database);
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS rates");
            onCreate(db);
        }
    }

    /**
     * Полностью абстрагирует детали доступа к источнику данных. Приложение не должно ничего знать о
     * том, что конкретно за источник данных. Класс предоставляет интерфейс доступа фиксированности структуры данных.
     */
    public class RatesDbAdapter {

        private SQLiteDatabase database;
        private RatesDBHelper dbHelper;
        private Context context;

        public RatesDbAdapter(Context context) {
            this.context = context;
        }

        /**
         * Открываем БД.
         */
        public RatesDbAdapter open() throws SQLException {
            dbHelper = new RatesDBHelper(context);
            database = dbHelper.getWritableDatabase();

            return this;
        }

        /**
         * Закрываем БД.
         */
        public void close() {
            dbHelper.close();
        }

        /**
         * Создаем запись. Если вставка прошла успешно, то возвращается rowId вставленной записи, иначе -1.
         */
        public long createRate(int gameId, Rate rate) {
            ContentValues initialValues = createContentValues(gameId, rate);

            return database.insert(RatesDBHelper.TABLE_NAME, null, initialValues);
        }

        /**
         * True when at least one row for this player and game changed; save inserts when this is
         * false.
         */
        public boolean updateRate(int gameId, Rate rate) {
            ContentValues updateValues = createContentValues(gameId, rate);
            String where = Rates.PLAYER_ID + "=" + rate.id + " AND "
                    + Rates.GAME_ID + "=" + gameId;
            return database.update(RatesDBHelper.TABLE_NAME, updateValues, where,
                    null) > 0;
        }

        /**
         * Удаляем запись по player_id.
         */
        public boolean deleteRate(int gameId, String playerId) {
            // The player id is bound as an argument, while gameId is concatenated as an integer.
            String where = Rates.PLAYER_ID + "=? AND "
                    + Rates.GAME_ID + "=" + gameId;
            return database.delete(RatesDBHelper.TABLE_NAME, where, new String[]{playerId}) > 0;
        }

        /**
         * Извлекаем все записи.
         */
        public Cursor fetchAllRates() {
            // Reads rows of every game and leaves out leaderboard_score.
            return database.query(RatesDBHelper.TABLE_NAME, new String[]{Rates._ID, Rates.GAME_ID, Rates.PLAYER_ID, Rates.TOTAL_SCORE,
                            Rates.TOTAL_GAME, Rates.TOTAL_GAME_ALT, Rates.WINNING}, null,
                    null, null, null, null);
        }

        public Cursor fetchAllRates(int gameId) {
            return database.query(RatesDBHelper.TABLE_NAME, new String[]{Rates._ID, Rates.GAME_ID, Rates.PLAYER_ID, Rates.TOTAL_SCORE,
                            Rates.TOTAL_GAME, Rates.TOTAL_GAME_ALT, Rates.WINNING, Rates.TOTAL_BOLTS},
                    Rates.GAME_ID + "=?", new String[]{String.valueOf(gameId)}, null, null, null);
        }

        /**
         * Возвращает запись по _ID.
         */
        public Cursor fetchRate(long rowId) throws SQLException {
            // Positions the cursor on its first row before returning it, and an empty result
            // leaves it on no row.
            Cursor mCursor = database.query(true, RatesDBHelper.TABLE_NAME,
                    new String[]{Rates._ID, Rates.GAME_ID, Rates.PLAYER_ID, Rates.TOTAL_SCORE,
                            Rates.TOTAL_GAME, Rates.TOTAL_GAME_ALT, Rates.WINNING}, Rates._ID + "="
                            + rowId, null, null, null, null, null);

            if (mCursor != null)
                mCursor.moveToFirst();

            return mCursor;
        }

        /**
         * Создаем значение для добавления.
         */
        private ContentValues createContentValues(int gameId, Rate rate) {
            ContentValues values = new ContentValues();

            values.put(Rates.GAME_ID, gameId);
            // The player id goes in as text to match the TEXT column.
            values.put(Rates.PLAYER_ID, String.valueOf(rate.id));
            values.put(Rates.TOTAL_SCORE, rate.totalScore);
            values.put(Rates.TOTAL_GAME, rate.totalGame);
            values.put(Rates.TOTAL_GAME_ALT, rate.totalGameAlt);
            values.put(Rates.WINNING, rate.winning);
            values.put(Rates.TOTAL_BOLTS, rate.totalBolts);

            return values;
        }

    }

    public static class RateComparator implements Comparator<Rate>, Serializable {

        private static final long serialVersionUID = 3046863444086141004L;

        @Override
        public int compare(Rate rate1, Rate rate2) {
            // Orders by totalScore descending, then by id descending, and treats equal ids as
            // equal. For example, scores 10 and 20 give 1, so the 20 comes first, and equal scores
            // with ids 3 and 5 put 5 first.
            return rate1.id == rate2.id ? 0 : (rate1.totalScore < rate2.totalScore ? 1
                    : rate1.totalScore == rate2.totalScore && rate1.id < rate2.id ? 1 : -1);
        }

    }

    public static class Rate implements Serializable {

        private static final long serialVersionUID = -8667231150738522736L;
        /**
         * Only id, totalScore, totalGame, totalGameAlt, winning and totalBolts are written to the
         * database, so score and rating do not survive a save and load.
         */
        public int id, totalScore, score, rating, totalGame, totalGameAlt, winning, totalBolts;

        public Rate(int id) {
            this.id = id;
        }

        public Rate(int id, int totalScore, int score) {
            this.id = id;
            this.totalScore = totalScore;
            this.score = score;
        }

    }

}
