/*
 * Keeps one SQLite database, settingsDB at schema version 1, with two tables. DownloadedIssues
 * holds one row per Issue, looked up by an issue_item_key string; UserDateRanges holds date ranges
 * as strings per username. Writers copy Issue fields into ContentValues and then insert, update or
 * delete by key. Readers turn cursor rows into HashMaps of strings. Each read or write opens the
 * database through SQLiteOpenHelper for a single statement, and the single instance is built at
 * class load from NRApplication's context.
 */
package com.valredor.nr.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valredor.nr.NRApplication;
import com.valredor.nr.biz.Issue;

import java.util.HashMap;

public class DatabaseHelper extends SQLiteOpenHelper {
    // fields
    static final String dbName = "settingsDB";
    /**
     * Passed to insert as the nullColumnHack argument, which Android uses only when the
     * ContentValues is empty.
     */
    static final String nullColumnHack = "DeptID";

    /**
     * Singleton
     */
    private static DatabaseHelper instance = new DatabaseHelper(
            NRApplication.getAppContext());

    /**
     * Version 1 fixes the schema. SQLiteOpenHelper calls onCreate when the database is first
     * opened, not in this constructor.
     */
    public DatabaseHelper(Context context) {
        super(context, dbName, null, 1);
    }

    /**
     * Gets the single instance.
     * 
     * @return single instance of DatabaseHelper
     */
    public static synchronized DatabaseHelper getInstance() {
        if (instance == null) {
            instance = new DatabaseHelper(NRApplication.getAppContext());
        }
        return instance;
    }

    public DatabaseHelper clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException(); // Singleton
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // issueID is an INTEGER PRIMARY KEY, so SQLite fills it from the rowid. Rows are found by
        // issue_item_key, which has no uniqueness constraint.
        String sqlQuery = new StringBuilder()
                .append("CREATE TABLE DownloadedIssues (issue_item_key TEXT, ")
                .append("metadataUrl TEXT, ")
                .append("downloadStatus NUMERIC, ")
                .append("numberOfPages NUMERIC, ")
                .append("lastPageRead NUMERIC, ")
                .append("currentlyDownloadedSize NUMERIC, ")
                .append("estimatedDownloadSize NUMERIC, ")
                .append("coverAuthor TEXT, ").append("tocPagenum NUMERIC, ")
                .append("coverTitle TEXT, ").append("coverURL TEXT, ")
                .append("url TEXT, ").append("ebscoPDFURL TEXT, ")
                .append("articleInfoID NUMERIC, ")
                .append("issueDescription TEXT, ").append("isEbsco BLOB, ")
                .append("isISO NUMERIC, ").append("isQueued NUMERIC, ")
                .append("isDownloaded NUMERIC, ").append("dateString TEXT, ")
                .append("issueID INTEGER PRIMARY KEY);").toString();

        db.execSQL(sqlQuery);

        // Holds one row per range, so a user may have several; the table has no link to
        // DownloadedIssues.
        String dateRangeQuery = new StringBuilder()
                .append("CREATE TABLE UserDateRanges (earliestDateString TEXT, ")
                .append("expireDateString TEXT, ")
                .append("username TEXT, ")
                .append("userdDateRangeID INTEGER PRIMARY KEY);").toString();

        db.execSQL(dateRangeQuery);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Returns every row as a map from column name to the value read as a string, with numeric
     * columns in their text form, keyed by issue_item_key. When two rows share a key, only the
     * later one is kept.
     */
    public HashMap<String, HashMap<String, String>> getIssuesFromDB() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM DownloadedIssues", null);
        // allocate the hashmap that will be returned
        HashMap<String, HashMap<String, String>> m = new HashMap<String, HashMap<String, String>>();
        int issueKeyColumnIndex = c.getColumnIndexOrThrow("issue_item_key");
        // move the cursor to the first element
        c.moveToFirst();
        // check that the Cursor is valid
        if (c.isFirst()) {
            do { // extract java dictionary
                HashMap<String, String> rowMap = new HashMap<String, String>();
                String issueKey = c.getString(issueKeyColumnIndex);
                // add the values to the map
                for (int i = 0; i < c.getColumnCount(); i++) {
                    rowMap.put(c.getColumnName(i), c.getString(i));
                }
                m.put(issueKey, rowMap);
            } while (c.moveToNext());
        }
        // close the cursor and the database
        c.close();
        db.close();
        return m;
    }

    public void addDateRange(String earlistDateString, String expireDateString,
            String userName) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("earliestDateString", earlistDateString);
        cv.put("expireDateString", expireDateString);
        cv.put("username", userName);
        db.insert("UserDateRanges", nullColumnHack, cv);
        db.close();
    }

    /**
     * Maps each earliestDateString to its expireDateString for the given user. Ranges with the
     * same earliest date collapse to the last row read, and an unknown user yields an empty map.
     */
    public HashMap<String, String> getDateRangesFromDB(String userName) {
        HashMap<String, String> m = new HashMap<String, String>();

        SQLiteDatabase db = this.getReadableDatabase();
        // String.valueOf turns a null userName into the text "null", so a string is always bound
        // to the parameter.
        Cursor c = db.rawQuery("SELECT * FROM UserDateRanges where userName = ?",
                new String[] { String.valueOf(userName) });

        int idxEarliestDateString = c
                .getColumnIndexOrThrow("earliestDateString");
        int idxExpireDateString = c.getColumnIndexOrThrow("expireDateString");
        // move the cursor to the first element
        c.moveToFirst();
        // check that the Cursor is valid
        if (c.isFirst()) {
            do { // extract java dictionary

                // add the values to the map
                    String earliestDateString = c.getString(idxEarliestDateString);
                    String expireDateString = c.getString(idxExpireDateString);

                    m.put(earliestDateString, expireDateString);
            } while (c.moveToNext());
        }
        // close the cursor and the database
        c.close();
        db.close();
        return m;
    }

    /**
     * Inserts a new row even when a row with the same key exists. isISO is stored as false and
     * currentlyDownloadedSize starts at 0. estimatedDownloadSize must be non-null because toString
     * is called on it.
     */
    public void addIssue(String key, Issue issue) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("issue_item_key", key);
        cv.put("dateString", issue.dateString);
        cv.put("isDownloaded", issue.isDownloaded);
        cv.put("isQueued", issue.isQueued);
        cv.put("isISO", false);
        cv.put("isEbsco", issue.isEbsco);
        cv.put("issueDescription", issue.issueDescription);
        cv.put("articleInfoID", issue.articleInfoID);
        cv.put("ebscoPDFURL", issue.ebscoPDFURL);
        cv.put("url", issue.url);
        cv.put("coverURL", issue.coverURL);
        cv.put("lastPageRead", issue.lastPageRead);
        cv.put("coverTitle", issue.coverTitle);
        cv.put("tocPagenum", issue.tocPagenum);
        cv.put("coverAuthor", issue.coverAuthor);
        cv.put("estimatedDownloadSize", issue.estimatedDownloadSize.toString());
        cv.put("currentlyDownloadedSize", 0);
        cv.put("numberOfPages", issue.numberOfPages);
        cv.put("downloadStatus", issue.downloadStatus);
        cv.put("metadataUrl", issue.metadataUrl);
        
        db.insert("DownloadedIssues", nullColumnHack, cv);
        db.close();

    }

    /**
     * Changes only the progress column of rows matching key; an unknown key updates nothing and
     * raises no error.
     */
    public void updateDownloadProgress(String key, Integer currentlyDownloadedSize) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("currentlyDownloadedSize", currentlyDownloadedSize);
        db.update("DownloadedIssues", cv, "issue_item_key == ?",
                new String[] { key });
        db.close();
    }
    
    /**
     * Removes every row with this key; the issue argument is not read.
     */
    public void deleteIssue(String key, Issue issue) {
        // remove from database
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("DownloadedIssues", "issue_item_key == ?",
                new String[] { key });
    }
    
    


    /**
     * Rewrites all listed columns of rows matching key from issue. currentlyDownloadedSize is set
     * back to 0, so calling this after updateDownloadProgress discards the recorded progress, and
     * estimatedDownloadSize must be non-null.
     */
    public void updateIssue(String key, Issue issue) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("issue_item_key", key);
        cv.put("dateString", issue.dateString);
        cv.put("isDownloaded", issue.isDownloaded);
        cv.put("isQueued", issue.isQueued);
        cv.put("isISO", false);
        cv.put("isEbsco", issue.isEbsco);
        cv.put("issueDescription", issue.issueDescription);
        cv.put("articleInfoID", issue.articleInfoID);
        cv.put("ebscoPDFURL", issue.ebscoPDFURL);
        cv.put("lastPageRead", issue.lastPageRead);
        cv.put("url", issue.url);
        cv.put("coverURL", issue.coverURL);
        cv.put("coverTitle", issue.coverTitle);
        cv.put("tocPagenum", issue.tocPagenum);
        cv.put("coverAuthor", issue.coverAuthor);
        cv.put("estimatedDownloadSize", issue.estimatedDownloadSize.toString());
        cv.put("currentlyDownloadedSize", 0);
        cv.put("numberOfPages", issue.numberOfPages);
        cv.put("downloadStatus", issue.downloadStatus);
        cv.put("metadataUrl", issue.metadataUrl);
        db.update("DownloadedIssues", cv, "issue_item_key == ?",
                new String[] { key });
        db.close();
    }

}
