/*
 * Creates and versions the app's SQLite database of eight tables: entries; places and people;
 * image, audio and video rows tied to an entry through idEntry; and entryPerson and entryPlace,
 * which link entries to people and places by id. No foreign keys or unique constraints are
 * declared, so the code that writes rows must keep those links consistent. Any change of stored
 * version, up or down, drops every table and reruns onCreate, so all rows are lost, and
 * regenerateDb does the same when called directly. Errors in the framework callbacks are logged
 * rather than thrown.
 */
package com.orange.diaadia.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.orange.diaadia.constants.DDConstants;

/**
 * DiaADia SQLHelper.
 *
 * <p>
 * This class contains the application SQLHelper
 * </p>
 */
public class DDSQLLiteHelper extends SQLiteOpenHelper {

    // Database version
    private static final int DATABASE_VERSION = 2;

    // Database creation sql statements
    private static String createEntryTable = "CREATE TABLE entry ("+
            "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
            "title VARCHAR(255), " +
            "timeMark INTEGER, " +
            "dateCreated LONG NOT NULL, " +
            "dateSelected LONG NOT NULL " +")";



    /**
     * SQLite does not enforce VARCHAR lengths; the column gets TEXT affinity, so a name longer
     * than 255 characters is stored whole.
     */
    private static String createPlaceTable = "CREATE TABLE place ("+
            "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "+
            "name VARCHAR(255), "+
            "path VARCHAR(255) NOT NULL)";


    private static String createPersonTable = "CREATE TABLE person ("+
            "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "+
            "name VARCHAR(255), "+
            "path VARCHAR(255) NOT NULL)";


    private static String createAudioTable = "CREATE TABLE audio ("+
            "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "idEntry INTEGER NOT NULL, " +
            "path VARCHAR(50) NOT NULL" +")";


    private static String createVideoTable = "CREATE TABLE video ("+
            "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "idEntry INTEGER NOT NULL, "+
            "path VARCHAR(50) NOT NULL" +")";

    /**
     * description and displayOrder have no default, so an insert that omits them stores NULL.
     */
    private static String createImageTable = "CREATE TABLE image ("+
            "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "idEntry INTEGER NOT NULL, "+
            "path VARCHAR(50) NOT NULL," +
            "description VARCHAR(500)," +
            "displayOrder INTEGER "+")";

    /**
     * Links one entry to one person; nothing prevents the same pair from being inserted twice.
     */
    private static String createEntryPersonTable = "CREATE TABLE entryPerson ("+
            "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "idEntry INTEGER NOT NULL, "+
            "idPerson INTEGER NOT NULL, " +
            "displayOrder INTEGER"+")";

    private static String createEntryPlaceTable = "CREATE TABLE entryPlace ("+
            "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "idEntry INTEGER NOT NULL, "+
            "idPlace INTEGER NOT NULL, " +
            "displayOrder INTEGER"+")";


    /**
     * Version 2 is compared with the version stored in the file: a lower stored version calls
     * onUpgrade, a higher one calls onDowngrade.
     */
    public DDSQLLiteHelper(Context context) {
        super(context, DDConstants.DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Table order does not matter because no table references another through a constraint.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        try {
            Log.d(DDConstants.TAG, "Creating database");
            database.execSQL(createAudioTable);
            database.execSQL(createEntryPersonTable);
            database.execSQL(createPlaceTable);
            database.execSQL(createEntryPlaceTable);
            database.execSQL(createEntryTable);
            database.execSQL(createImageTable);
            database.execSQL(createPersonTable);
            database.execSQL(createVideoTable);
        } catch (SQLiteException e) {
            Log.e(DDConstants.TAG, "SqlLiteHelper onCreate: " + e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            Log.d(DDConstants.TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");

            if (oldVersion != newVersion) {
                // IF EXISTS keeps a missing table from throwing; there is no migration, so going
                // from version 1 to 2 empties the database.
                db.execSQL("DROP TABLE IF EXISTS entry;");
                db.execSQL("DROP TABLE IF EXISTS place;");
                db.execSQL("DROP TABLE IF EXISTS person;");
                db.execSQL("DROP TABLE IF EXISTS image;");
                db.execSQL("DROP TABLE IF EXISTS audio;");
                db.execSQL("DROP TABLE IF EXISTS video;");
                db.execSQL("DROP TABLE IF EXISTS entryPerson;");
                db.execSQL("DROP TABLE IF EXISTS entryPlace;");
                onCreate(db);
            }
        } catch (Exception e) {
            Log.e(DDConstants.TAG, "SqlLiteHelper onUpgrade: " + e.getMessage());
        }
    }


    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            Log.d(DDConstants.TAG, "Downgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");

            if (oldVersion != newVersion) {
                db.execSQL("DROP TABLE IF EXISTS entry;");
                db.execSQL("DROP TABLE IF EXISTS place;");
                db.execSQL("DROP TABLE IF EXISTS person;");
                db.execSQL("DROP TABLE IF EXISTS image;");
                db.execSQL("DROP TABLE IF EXISTS audio;");
                db.execSQL("DROP TABLE IF EXISTS video;");
                db.execSQL("DROP TABLE IF EXISTS entryPerson;");
                db.execSQL("DROP TABLE IF EXISTS entryPlace;");
                onCreate(db);
            }
        } catch (Exception e) {
            Log.e(DDConstants.TAG, "SqlLiteHelper onDowngrade: " + e.getMessage());
        }

    }


    /**
     * Takes a writable database from the caller and has no try-catch, so a failing DROP reaches
     * the caller instead of being logged; the stored version is not changed.
     */
    public void regenerateDb(SQLiteDatabase db) {

        db.execSQL("DROP TABLE IF EXISTS entry;");
        db.execSQL("DROP TABLE IF EXISTS place;");
        db.execSQL("DROP TABLE IF EXISTS person;");
        db.execSQL("DROP TABLE IF EXISTS image;");
        db.execSQL("DROP TABLE IF EXISTS audio;");
        db.execSQL("DROP TABLE IF EXISTS video;");
        db.execSQL("DROP TABLE IF EXISTS entryPerson;");
        db.execSQL("DROP TABLE IF EXISTS entryPlace;");
        onCreate(db);

    }


}
