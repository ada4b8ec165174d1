/*
 * Each call opens the SQLite file afresh, creates the readed table if it is absent, works on the
 * row for one title and user pair, and closes the file again. setContext must run before either
 * method, because dbPath reads the static context and a null one would throw.
 */
package cn.seldato.tron.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Stores one string of read items for each title and user in a SQLite file in the app's data
 * folder. AppContext hands over the application context at start.
 */
public class DBHelper {
    private static Context context;
    private static final String DB_FILE_NAME = "readed.sqlite";

    public static void setContext(Context context) {
        DBHelper.context = context;
    }

    private static String dbPath() {
        return context.getApplicationInfo().dataDir + "/" + DB_FILE_NAME;
    }

    /**
     * Looks up the pair first, then either updates that row or inserts a new one, so saving again
     * for the same pair overwrites items rather than adding a second row.
     */
    public static void saveReadedItemsIntoDb(String title, String items, String uid) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath(), null);
        String sql = "CREATE TABLE IF NOT EXISTS readed ( userID integer,title text ,items text )";
        db.execSQL(sql);
        Cursor c = db.rawQuery("SELECT items FROM readed where title = ? and userID = ?", new String[]{title, uid});
        if (c.getCount() > 0) {
            db.execSQL("UPDATE readed SET items = ?  WHERE title = ? and userID = ?", new String[]{items, title, uid});
        } else {
            db.execSQL("INSERT INTO readed (items, title, userID) VALUES (?, ?, ?)", new String[]{items, title, uid});
        }
        c.close();
        db.close();
    }

    /**
     * Returns "" when no row matches; otherwise it returns column index 2 of the first row, which
     * is items by the column order in CREATE TABLE.
     */
    public static String getReadedItemsFromDb(String title, String uid) {
        String result = "";
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath(), null);
        // Both methods create the table, so either one can be the first call on a new file.
        String sql = "CREATE TABLE IF NOT EXISTS readed ( userID integer,title text ,items text )";
        db.execSQL(sql);
        Cursor c = db.rawQuery("SELECT * FROM readed where title = ? and userID = ?", new String[]{title, uid});
        if (c.moveToNext()) {
            result = c.getString(2);
        }
        c.close();
        db.close();
        return result;
    }

}
