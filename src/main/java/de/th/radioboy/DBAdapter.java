/*
 * Wraps one SQLite table of radio stations, which in practice is keyed by SenderNummer rather than
 * by the _id row column. The constructor only creates the helper. open() must run before any query
 * or update, because every data method uses db, which stays null until then, and close() releases
 * the database through the helper. Insert and the three update methods fill ContentValues from
 * their arguments. The lookup methods return Cursors that the caller reads and closes, and most of
 * them are already moved to the first row.
 */
package de.th.radioboy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBAdapter {

    /**
     * Column names: they must match the literal names in DATABASE_CREATE exactly, since
     * projections, filters and ContentValues refer to columns only through these constants.
     */
    public static final String KEY_ROWID = "_id";
    public static final String KEY_SENDERNUMMER = "SenderNummer";
    public static final String KEY_SENDERNAME = "SenderName";
    public static final String KEY_SENDERURL = "SenderUrl";
    public static final String KEY_SENDERGENRE = "SenderGenre";
    public static final String KEY_SENDERLAND = "SenderLand";
    public static final String KEY_SENDERORT = "SenderOrt";
    public static final String KEY_SENDERSPRACHE = "SenderSprache";
    public static final String KEY_SENDERBITRATE = "SenderBitrate";
    public static final String KEY_SENDERLINK = "SenderLink";
    public static final String KEY_SENDERBILD = "SenderBild";
    public static final String KEY_SENDERISPRIVAT = "SenderIsPrivat";
    public static final String KEY_SENDERISFAVORIT = "SenderIsFavorit";
    public static final String KEY_SENDERABSENKUNG = "SenderAbsenkung";

    private static final String TAG = "DBAdapter";

    private static final String DATABASE_NAME = "radiostationen.db";
    private static final String DATABASE_TABLE = "connections";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, which drops and
     * recreates the table, so all stored stations are lost.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * SenderNummer carries no UNIQUE constraint, so several rows may share a number, and the
     * delete, update and lookup-by-number methods then act on all of them. Boolean columns hold
     * the 1 or 0 that Android binds for Boolean values, which is why the filters compare with =1.
     */
    private static final String DATABASE_CREATE = "CREATE TABLE connections (_id INTEGER PRIMARY KEY AUTOINCREMENT, SenderNummer INTEGER, SenderName TEXT, SenderUrl TEXT, SenderGenre TEXT, SenderLand TEXT, SenderOrt TEXT, SenderSprache TEXT, SenderBitrate TEXT, SenderLink TEXT, SenderBild TEXT, SenderIsPrivat BOOLEAN, SenderIsFavorit BOOLEAN, SenderAbsenkung INTEGER);";

    private final Context context;

    private DatabaseHelper DBHelper;
    private SQLiteDatabase db;

    public DBAdapter(Context ctx){
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }

    /**
     * Creates the table on first access and rebuilds it from scratch whenever DATABASE_VERSION is
     * higher than the version stored in the file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context){
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db){
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            // The drop has to come before onCreate because CREATE TABLE without IF NOT EXISTS
            // would fail on the table that still exists.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(db);
        }
    }

    public DBAdapter open() throws SQLException {
        // getWritableDatabase creates or upgrades the file on its first call through onCreate or
        // onUpgrade, and it throws if the database cannot be opened. Returning this lets callers
        // chain new DBAdapter(ctx).open().
        db = DBHelper.getWritableDatabase();
        return this;
    }

    public void close(){
        // Closes the database opened by open(), but db keeps its old reference, so open() must be
        // called again before any further data method.
        DBHelper.close();
    }

    // ---Daten erzeugen---
    public long insertSender(Integer SenderNummer,
                             String SenderName,
                             String SenderUrl,
                             String SenderGenre,
                             String SenderLand,
                             String SenderOrt,
                             String SenderSprache,
                             String SenderBitrate,
                             String SenderLink,
                             String SenderBild,
                             Boolean SenderIsPrivat,
                             Boolean SenderIsFavorit,
                             Integer SenderAbsenkung)
    {
        // SenderNummer is supplied by the caller, not generated; getLetzteSendernummer reports the
        // current highest value. insert returns the new _id, or -1 if the row could not be
        // written.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_SENDERNUMMER, SenderNummer);
        initialValues.put(KEY_SENDERNAME, SenderName);
        initialValues.put(KEY_SENDERURL, SenderUrl);
        initialValues.put(KEY_SENDERGENRE, SenderGenre);
        initialValues.put(KEY_SENDERLAND, SenderLand);
        initialValues.put(KEY_SENDERORT, SenderOrt);
        initialValues.put(KEY_SENDERSPRACHE, SenderSprache);
        initialValues.put(KEY_SENDERBITRATE, SenderBitrate);
        initialValues.put(KEY_SENDERLINK, SenderLink);
        initialValues.put(KEY_SENDERBILD, SenderBild);
        initialValues.put(KEY_SENDERISPRIVAT, SenderIsPrivat);
        initialValues.put(KEY_SENDERISFAVORIT, SenderIsFavorit);
        initialValues.put(KEY_SENDERABSENKUNG, SenderAbsenkung);
        return db.insert(DATABASE_TABLE, null, initialValues);
    }

    // ---Datensatz loeschen---
    public boolean deleteSender(long SenderNummer){
        // Matches on SenderNummer, not _id, so every row carrying that number is removed. true
        // means at least one row was deleted, and false means none matched.
        return db.delete(DATABASE_TABLE, KEY_SENDERNUMMER + "=" + SenderNummer, null) > 0;
    }

    // ---Alle Saetze loeschen---
    public int deleteAll(){
        // A null where clause deletes every row, and the return value is the number of rows
        // removed, for example 0 on an empty table.
        return db.delete(DATABASE_TABLE, null, null);
    }

    // ---letzte Sendernummer---
    public Cursor getLetzteSendernummer() {
        // Descending order puts the highest SenderNummer in the first row: numbers 3, 7 and 5 come
        // back as 7, 5, 3. The cursor is returned unpositioned, so the caller must call
        // moveToFirst and handle the empty table, where that move returns false.
        String sortOrder = KEY_SENDERNUMMER + " DESC";
        return db.query(DATABASE_TABLE, new String[] {KEY_SENDERNUMMER}, null,
                null, null, null, sortOrder);
    }

    // ---alle Sender---
    public Cursor getAllSender(){
        // NOCASE compares ASCII letters without regard to case, so 'antenne' sorts before 'Bayern'
        // instead of after every capitalised name.
        String sortOrder = KEY_SENDERNAME + " Collate NOCASE ASC";
        return db.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_SENDERNUMMER, KEY_SENDERNAME, KEY_SENDERURL, KEY_SENDERGENRE, KEY_SENDERLAND, KEY_SENDERORT, KEY_SENDERSPRACHE, KEY_SENDERBITRATE, KEY_SENDERLINK, KEY_SENDERBILD, KEY_SENDERISPRIVAT, KEY_SENDERISFAVORIT, KEY_SENDERABSENKUNG},
                null, null, null, null, sortOrder);
    }

    // ---Datensaetze nach Sendernummer abrufen---
    public Cursor getSucheSenderNummer(Integer Suchstring) throws SQLException{
        // The number is concatenated into the SQL text. A null Integer produces
        // 'SenderNummer=null', which matches no row because a comparison with NULL is never true.
        String WhereClause = "SELECT * FROM connections WHERE SenderNummer="+Suchstring;
        Cursor mCursor = db.rawQuery(WhereClause, null);
        if (mCursor != null) {
            // On an empty result moveToFirst returns false and leaves no row to read, so callers
            // should check getCount before reading columns. The same holds for every method here
            // that positions its cursor.
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    // ---Datensaetze mit Privaten Sender abrufen---
    public Cursor getSuchePrivate() throws SQLException{
        // SELECT * returns every column in table order rather than the explicit projection used
        // elsewhere, so column indexes should be looked up by name.
        String WhereClause = "SELECT * FROM connections WHERE SenderIsPrivat=1";
        Cursor mCursor = db.rawQuery(WhereClause, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    // ---Datensaetze mit Favoriten Sender abrufen---
    public Cursor getSucheFavoriten() throws SQLException{
        String WhereClause = "SELECT * FROM connections WHERE SenderIsFavorit=1";
        Cursor mCursor = db.rawQuery(WhereClause, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    // ---Datensaetze nach Suchstring abrufen---
    public Cursor getSucheInAllSendern(String Suchstring, String Feld) throws SQLException{
        String WhereClause_name = "";
        String WhereClause_ort = "";
        String WhereClause_genre = "";
        String WhereClause_land = "";
        String WhereClause_sprache = "";
        String WhereClause_private = "";
        String WhereClause_favorit = "";
        // Suchstring wird als Parameter gebunden, nicht in das SQL eingesetzt
        String[] WhereArgs = null;
        // Feld must not be null, since equals is called on it. The five KEY_ constants and the two
        // literals are all different, so at most one branch fires and the concatenation below
        // yields a single clause. The search text is wrapped in % wildcards, so 'rock' becomes
        // '%rock%' and matches 'Classic Rock', because SQLite LIKE ignores ASCII case by default.
        if (Feld.equals(KEY_SENDERNAME)) {WhereClause_name = "SenderName LIKE ?"; WhereArgs = new String[] {"%"+Suchstring+"%"};}
        if (Feld.equals(KEY_SENDERORT)) {WhereClause_ort = "SenderOrt LIKE ?"; WhereArgs = new String[] {"%"+Suchstring+"%"};}
        if (Feld.equals(KEY_SENDERGENRE)) {WhereClause_genre = "SenderGenre LIKE ?"; WhereArgs = new String[] {"%"+Suchstring+"%"};}
        if (Feld.equals(KEY_SENDERLAND)) {WhereClause_land = "SenderLand LIKE ?"; WhereArgs = new String[] {"%"+Suchstring+"%"};}
        if (Feld.equals(KEY_SENDERSPRACHE)) {WhereClause_sprache = "SenderSprache LIKE ?"; WhereArgs = new String[] {"%"+Suchstring+"%"};}
        // The two flag filters take no bound value, so WhereArgs stays null for them, matching
        // their placeholder-free clauses.
        if (Feld.equals("Private")) {WhereClause_private = "SenderIsPrivat=1";}
        if (Feld.equals("Favoriten")) {WhereClause_favorit = "SenderIsFavorit=1";}
        // If Feld matches none of the cases, Where is the empty string and the query builder adds
        // no WHERE clause, so every station is returned.
        String Where = WhereClause_name + WhereClause_ort + WhereClause_genre + WhereClause_land + WhereClause_sprache + WhereClause_private + WhereClause_favorit;
        String sortOrder = KEY_SENDERNAME + " Collate NOCASE ASC";
        // The leading true requests SELECT DISTINCT, but _id is part of the projection, so every
        // row is already unique and none are merged.
        Cursor mCursor = db.query(true, DATABASE_TABLE, new String[] {KEY_ROWID, KEY_SENDERNUMMER, KEY_SENDERNAME, KEY_SENDERURL, KEY_SENDERGENRE, KEY_SENDERLAND, KEY_SENDERORT, KEY_SENDERSPRACHE, KEY_SENDERBITRATE, KEY_SENDERLINK, KEY_SENDERBILD, KEY_SENDERISPRIVAT, KEY_SENDERISFAVORIT, KEY_SENDERABSENKUNG},
                Where, WhereArgs, null, null, sortOrder, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    // ---Daten mit Nummer abrufen---
    public Cursor getSender(long SenderNummer) throws SQLException
    {
        // Selects by SenderNummer with the full column list. With duplicate numbers the cursor
        // holds several rows and is positioned on the first.
        Cursor mCursor =
                db.query(true, DATABASE_TABLE, new String[] {KEY_ROWID, KEY_SENDERNUMMER, KEY_SENDERNAME, KEY_SENDERURL, KEY_SENDERGENRE, KEY_SENDERLAND, KEY_SENDERORT, KEY_SENDERSPRACHE, KEY_SENDERBITRATE, KEY_SENDERLINK, KEY_SENDERBILD, KEY_SENDERISPRIVAT, KEY_SENDERISFAVORIT, KEY_SENDERABSENKUNG},
                        KEY_SENDERNUMMER + "=" + SenderNummer, null, null, null, null, null);
        if (mCursor != null)
        {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    // ---Datensatz aendern---
    public boolean updateAll(Integer SenderNummer,
                             String SenderName,
                             String SenderUrl,
                             String SenderGenre,
                             String SenderLand,
                             String SenderOrt,
                             String SenderSprache,
                             String SenderBitrate,
                             String SenderLink,
                             String SenderBild,
                             Boolean SenderIsPrivat,
                             Boolean SenderIsFavorit,
                             Integer SenderAbsenkung)
    {
        // SenderNummer serves only as the match key and is not written, so this method cannot
        // change a station's number. Null arguments are stored as SQL NULL.
        ContentValues args = new ContentValues();
        args.put(KEY_SENDERNAME, SenderName);
        args.put(KEY_SENDERURL, SenderUrl);
        args.put(KEY_SENDERGENRE, SenderGenre);
        args.put(KEY_SENDERLAND, SenderLand);
        args.put(KEY_SENDERORT, SenderOrt);
        args.put(KEY_SENDERSPRACHE, SenderSprache);
        args.put(KEY_SENDERBITRATE, SenderBitrate);
        args.put(KEY_SENDERLINK, SenderLink);
        args.put(KEY_SENDERBILD, SenderBild);
        args.put(KEY_SENDERISPRIVAT, SenderIsPrivat);
        args.put(KEY_SENDERISFAVORIT, SenderIsFavorit);
        args.put(KEY_SENDERABSENKUNG, SenderAbsenkung);
        // Returns true if at least one row with that number was changed.
        return db.update(DATABASE_TABLE, args, KEY_SENDERNUMMER + "=" + SenderNummer, null) > 0;
    }

    // ---Datensatz aendern ohne Favoriten und Absenkung---
    public boolean updateOhneFavAbs(Integer SenderNummer,
                                    String SenderName,
                                    String SenderUrl,
                                    String SenderGenre,
                                    String SenderLand,
                                    String SenderOrt,
                                    String SenderSprache,
                                    String SenderBitrate,
                                    String SenderLink,
                                    String SenderBild,
                                    Boolean SenderIsPrivat)
    {
        // SenderIsFavorit and SenderAbsenkung are left out of the values, so editing the station
        // data keeps those two columns as they were.
        ContentValues args = new ContentValues();
        args.put(KEY_SENDERNAME, SenderName);
        args.put(KEY_SENDERURL, SenderUrl);
        args.put(KEY_SENDERGENRE, SenderGenre);
        args.put(KEY_SENDERLAND, SenderLand);
        args.put(KEY_SENDERORT, SenderOrt);
        args.put(KEY_SENDERSPRACHE, SenderSprache);
        args.put(KEY_SENDERBITRATE, SenderBitrate);
        args.put(KEY_SENDERLINK, SenderLink);
        args.put(KEY_SENDERBILD, SenderBild);
        args.put(KEY_SENDERISPRIVAT, SenderIsPrivat);
        return db.update(DATABASE_TABLE, args, KEY_SENDERNUMMER + "=" + SenderNummer, null) > 0;
    }

    // ---Favoriten und Absenkung---
    public boolean updateFavAbs(Integer SenderNummer,
                                Boolean SenderIsFavorit,
                                Integer SenderAbsenkung)
    {
        // Writes only the two columns that updateOhneFavAbs leaves out, so every descriptive field
        // stays as it is.
        ContentValues args = new ContentValues();
        args.put(KEY_SENDERISFAVORIT, SenderIsFavorit);
        args.put(KEY_SENDERABSENKUNG, SenderAbsenkung);
        return db.update(DATABASE_TABLE, args, KEY_SENDERNUMMER + "=" + SenderNummer, null) > 0;
    }

    // ---Anzahl der Eintraege zurueckgeben---
    public long DBcount(){
        // queryNumEntries runs a COUNT(*) over the whole table, so rows that share a SenderNummer
        // are each counted.
        long count = DatabaseUtils.queryNumEntries(db, DATABASE_TABLE);
        return count;
    }

}
