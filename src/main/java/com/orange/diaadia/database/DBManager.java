/*
 * Stores diary entries and their linked people, places, images, audio and video in a SQLite
 * database, and loads them back. The constructor opens one writable handle, and every method uses
 * it. Entries sit in an entry table. People and places have their own tables and are tied to
 * entries by the entryPerson and entryPlace link tables, while image, audio and video rows carry
 * the owning idEntry directly. Reading an entry builds the whole object by running follow-up
 * queries for its media, its linked ids and then each linked person or place. Saving an existing
 * entry replaces its links and images rather than merging them, and most methods catch and log
 * failures instead of throwing.
 */
package com.orange.diaadia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.orange.diaadia.model.DDEntry;
import com.orange.diaadia.model.DDEntryAudio;
import com.orange.diaadia.model.DDEntryVideo;
import com.orange.diaadia.model.DDPerson;
import com.orange.diaadia.model.DDPicObject;
import com.orange.diaadia.model.DDPlace;

import java.util.ArrayList;

/**
 * Construct with a Context and the handle is open at once; it stays open until close, after which
 * open can build a fresh helper and handle.
 */
public class DBManager {
    /**
     * Static, so synchronized sections in every DBManager instance share one monitor. Java
     * monitors are reentrant, which lets a synchronized method such as addEntry call other
     * synchronized methods like addImage while it already holds the lock.
     */
    private static final Object lock = new Object();

    /**
     * Kept so that open can build a new helper after close.
     */
    private Context context;
    private DDSQLLiteHelper mDbHelper;
    /**
     * Stays null if open failed, because open only logs the exception.
     */
    private SQLiteDatabase mDb;

    public DBManager(Context context){
        this.context = context;
        open();
    }

    /**
     * Builds a new helper and handle on each call. Any earlier handle is not closed here, so close
     * should run first when reopening.
     */
    public void open() throws SQLException {
        try {
            synchronized (lock) {
                mDbHelper = new DDSQLLiteHelper(context);
                mDb = mDbHelper.getWritableDatabase();
            }
        } catch(Exception e){
            Log.e("DiaADia", e.getMessage());
        }
    }

    /**
     * Closes the handle before the helper. An exception from either is logged rather than thrown,
     * including the one from a null handle after a failed open.
     */
    public void close() {
        synchronized (lock) {
            try {
                mDb.close();
                mDbHelper.close();
            } catch (Exception e) {
                Log.e("DiaADia", "Error closing database: " + e.getMessage());
            }
        }
    }

    /**
     * Inserts the entry row first, because its generated id is the foreign key for every link,
     * image and media row written after it. Returns that id, or -1 if any step throws. Rows
     * written before the exception stay in place, since no transaction wraps these inserts.
     */
    public int addEntry(DDEntry entry) {
        synchronized (lock) {
            try {
                ContentValues cValues = new ContentValues();
                cValues.put("title", entry.getTitle());
                cValues.put("timeMark", entry.getTimeMark());
                cValues.put("dateCreated", entry.getDateCreated());
                cValues.put("dateSelected", entry.getDateSelected());
                // SQLiteDatabase.insert returns the new rowid as a long, or -1 when the insert
                // fails; the cast keeps only the low 32 bits.
                int id = (int)mDb.insert("entry", null, cValues);
                for (DDPerson p : entry.getPeople()) {
                    assignPersonToEntry(id, p.getId());
                }
                for (DDPlace p : entry.getPlaces()) {
                    assignPlaceToEntry(id, p.getId());
                }
                // The position in the list becomes displayOrder, so three images are stored as 0,
                // 1 and 2, and readEntryImages returns them in that same order.
                int i = 0;
                for (DDPicObject pic : entry.getImages()) {
                    addImage(id, pic, i++);
                }
                // Audio and video are optional: a null value writes no row.
                if (entry.getAudio() != null)
                    addAudio(id, entry.getAudio());
                if (entry.getVideo() != null)
                    addVideo(id, entry.getVideo());
                return id;
            } catch (Exception e) {
                Log.e("DiaADia", "Error in addEntry: " + e.getMessage());
            }
            return -1;
        }
    }

    /**
     * Writes one entryPlace link row. It takes no lock of its own because both callers already
     * hold it. Errors are logged and swallowed, so the caller goes on with the remaining links.
     */
    private void assignPlaceToEntry(int idEntry, int idPlace) {
        try {
            ContentValues cValues = new ContentValues();
            cValues.put("idEntry", idEntry);
            cValues.put("idPlace", idPlace);
            mDb.insert("entryPlace", null, cValues);
        } catch (Exception e) {
            Log.e("DiaADia", "Error in assignPlaceToEntry: " + e.getMessage());
        }
    }

    /**
     * Writes one entryPerson link row under the caller's lock. A failure is logged and does not
     * stop the caller's loop.
     */
    private void assignPersonToEntry(int idEntry, int idPerson) {
        try {
            ContentValues cValues = new ContentValues();
            cValues.put("idEntry", idEntry);
            cValues.put("idPerson", idPerson);
            mDb.insert("entryPerson", null, cValues);
        } catch (Exception e) {
            Log.e("DiaADia", "Error in assignPersonToEntry: " + e.getMessage());
        }
    }

    /**
     * Loads one entry, then fills its media, images, people and places with follow-up queries.
     * When no row has the id, the new DDEntry comes back unfilled rather than null; null is
     * returned only after an exception is caught.
     */
    public DDEntry readEntry(int id) {
        synchronized (lock) {
            Cursor mCur = null;
            DDEntry en = new DDEntry();
            try {
                String query = "SELECT id, title, timeMark, dateCreated, dateSelected " +
                        "FROM entry WHERE id = " + id;
                mCur = mDb.rawQuery(query, null);
                // An id matches at most one row, so only the first is read.
                if (mCur.moveToNext()) {
                    en.setId(mCur.getInt(mCur.getColumnIndex("id")));
                    en.setTimeMark(mCur.getInt(mCur.getColumnIndex("timeMark")));
                    en.setTitle(mCur.getString(mCur.getColumnIndex("title")));
                    en.setDateCreated(mCur.getLong(mCur.getColumnIndex("dateCreated")));
                    en.setDateSelected(mCur.getLong(mCur.getColumnIndex("dateSelected")));

                    // For an entry with two people and one place, this step and the loops below
                    // run eight more queries: audio, video, images, person ids, two persons, place
                    // ids and one place.
                    en.setAudio(readEntryAudio(en.getId()));
                    en.setVideo(readEntryVideo(en.getId()));
                    en.setImages(readEntryImages(en.getId()));

                    // people list
                    ArrayList<DDPerson> peopleList = new ArrayList<DDPerson>();
                    ArrayList<Integer> pL = readPeopleIdByEntry(en.getId());
                    for (int p: pL) {
                        // readPerson returns null for an id whose person row no longer exists, and
                        // such ids are left out of the list.
                        DDPerson person = readPerson(p);
                        if (person != null)
                            peopleList.add(person);
                    }
                    en.setPeople(peopleList);

                    // places list
                    ArrayList<DDPlace> placeList = new ArrayList<DDPlace>();
                    ArrayList<Integer> placeIds = readPlacesIdByEntry(en.getId());
                    for (int idPlace: placeIds) {
                        // Place ids with no matching place row give null and are skipped, like
                        // people above.
                        DDPlace place = readPlace(idPlace);
                        if (place != null)
                            placeList.add(place);
                    }
                    en.setPlaces(placeList);
                }
            } catch (Exception e) {
                Log.e("DiaADia", "Error in readEntry: " + e.getMessage());
                en = null;
            } finally {
                // The finally block closes the cursor even when mapping a column throws.
                if (mCur != null)
                    mCur.close();
            }
            return en;
        }
    }

    /**
     * Returns every entry, each assembled as in readEntry, in whatever order SQLite yields them,
     * since the query has no ORDER BY. If an exception is caught part way, the entries mapped so
     * far are still returned.
     */
    public ArrayList<DDEntry> readEntries() {
        synchronized (lock) {
            Cursor mCur = null;
            ArrayList<DDEntry> lst = new ArrayList<DDEntry>();
            try {
                String query = "SELECT id, title, timeMark, dateCreated, dateSelected " +
                        "FROM entry";
                mCur = mDb.rawQuery(query, null);
                DDEntry en = null;
                // moveToNext starts before the first row, so an empty table skips the loop and
                // returns an empty list.
                while (mCur.moveToNext()) {
                    en = new DDEntry();
                    en.setId(mCur.getInt(mCur.getColumnIndex("id")));
                    en.setTimeMark(mCur.getInt(mCur.getColumnIndex("timeMark")));
                    en.setTitle(mCur.getString(mCur.getColumnIndex("title")));
                    en.setDateCreated(mCur.getLong(mCur.getColumnIndex("dateCreated")));
                    en.setDateSelected(mCur.getLong(mCur.getColumnIndex("dateSelected")));

                    en.setAudio(readEntryAudio(en.getId()));
                    en.setVideo(readEntryVideo(en.getId()));
                    en.setImages(readEntryImages(en.getId()));
                    // people list
                    ArrayList<DDPerson> peopleList = new ArrayList<DDPerson>();
                    ArrayList<Integer> pL = readPeopleIdByEntry(en.getId());
                    for (int p: pL) {
                        DDPerson person = readPerson(p);
                        if (person != null)
                            peopleList.add(person);
                    }
                    en.setPeople(peopleList);

                    // places list
                    ArrayList<DDPlace> placeList = new ArrayList<DDPlace>();
                    ArrayList<Integer> placeIds = readPlacesIdByEntry(en.getId());
                    for (int id: placeIds) {
                        DDPlace place = readPlace(id);
                        if (place != null)
                            placeList.add(place);
                    }
                    en.setPlaces(placeList);

                    lst.add(en);
                }

            } catch (Exception e) {
                Log.e("DiaADia", "Error in readEntry: " + e.getMessage());
            } finally {
                if (mCur != null)
                mCur.close();
            }
            return lst;
        }
    }

    /**
     * Returns the person ids linked to one entry in entryPerson. The list is empty when there are
     * none or when the query fails. It runs under the lock its callers already hold, which the
     * reentrant monitor allows.
     */
    private ArrayList<Integer> readPeopleIdByEntry(int id) {
        synchronized (lock) {
            Cursor mCur = null;
            ArrayList<Integer> list = new ArrayList<Integer>();
            try {
                String query = "SELECT idPerson " +
                        "FROM entryPerson WHERE idEntry = " + id;

                mCur = mDb.rawQuery(query, null);
                while (mCur.moveToNext()) {
                    list.add(mCur.getInt(mCur.getColumnIndex("idPerson")));
                }
            } catch (Exception e) {
                Log.e("DiaADia", "Error in readEntry: " + e.getMessage());
            } finally {
                if (mCur != null)
                    mCur.close();
            }
            return list;
        }
    }

    /**
     * Same as readPeopleIdByEntry, but reads entryPlace and returns place ids.
     */
    private ArrayList<Integer> readPlacesIdByEntry(int id) {
        synchronized (lock) {
            Cursor mCur = null;
            ArrayList<Integer> list = new ArrayList<Integer>();
            try {
                String query = "SELECT idPlace " +
                        "FROM entryPlace WHERE idEntry = " + id;

                mCur = mDb.rawQuery(query, null);
                while (mCur.moveToNext()) {
                    list.add(mCur.getInt(mCur.getColumnIndex("idPlace")));
                }
            } catch (Exception e) {
                Log.e("DiaADia", "Error in readPlacesIdByEntry: " + e.getMessage());
            } finally {
                if (mCur != null)
                    mCur.close();
            }
            return list;
        }
    }

    /**
     * Both bounds are exclusive. With from 100 and to 200, an entry whose dateSelected is 150 is
     * kept, and entries at exactly 100 or 200 are left out.
     */
    public ArrayList<DDEntry> readEntriesByDates(long from, long to) {
        synchronized (lock) {
            Cursor mCur = null;
            ArrayList<DDEntry> lst = new ArrayList<DDEntry>();
            try {
                String query = "SELECT id, title, timeMark, dateCreated, dateSelected " +
                        "FROM entry WHERE dateSelected" +
                        " > " + from + " and dateSelected" +
                        " < " + to;
                mCur = mDb.rawQuery(query, null);
                DDEntry en = null;
                while (mCur.moveToNext()) {
                    en = new DDEntry();
                    en.setId(mCur.getInt(mCur.getColumnIndex("id")));
                    en.setTimeMark(mCur.getInt(mCur.getColumnIndex("timeMark")));
                    en.setTitle(mCur.getString(mCur.getColumnIndex("title")));
                    en.setDateCreated(mCur.getLong(mCur.getColumnIndex("dateCreated")));
                    en.setDateSelected(mCur.getLong(mCur.getColumnIndex("dateSelected")));
                    en.setAudio(readEntryAudio(en.getId()));
                    en.setVideo(readEntryVideo(en.getId()));
                    en.setImages(readEntryImages(en.getId()));

                    // people list
                    ArrayList<DDPerson> peopleList = new ArrayList<DDPerson>();
                    ArrayList<Integer> pL = readPeopleIdByEntry(en.getId());
                    for (int p: pL) {
                        DDPerson person = readPerson(p);
                        if (person != null)
                            peopleList.add(person);
                    }
                    en.setPeople(peopleList);

                    // places list
                    ArrayList<DDPlace> placeList = new ArrayList<DDPlace>();
                    ArrayList<Integer> placeIds = readPlacesIdByEntry(en.getId());
                    for (int id: placeIds) {
                        DDPlace place = readPlace(id);
                        if (place != null)
                            placeList.add(place);
                    }
                    en.setPlaces(placeList);
                    lst.add(en);
                }

            } catch (Exception e) {
                Log.e("DiaADia", "Error in readEntry: " + e.getMessage());
            } finally {
                if (mCur != null)
                    mCur.close();
            }
            return lst;
        }
    }

    /**
     * Works in two steps. The place filter first narrows the candidate entry ids, and the date
     * query then loads only those ids. The first step runs without taking the lock.
     */
    public ArrayList<DDEntry> readEntriesByDatesAndPlaces(long from, long to, ArrayList<Integer> idPlaces) {
        ArrayList<Integer> entryList = getPlacesEntryList(idPlaces);

        return readEntriesByDatesWithIdFilter(from, to, entryList);
    }

    /**
     * The same two steps, using the people filter in place of the place filter.
     */
    public ArrayList<DDEntry> readEntriesByDatesAndPeople(long from, long to, ArrayList<Integer> idPersons) {
        ArrayList<Integer> entryList = getPeopleEntryList(idPersons);

        return readEntriesByDatesWithIdFilter(from, to, entryList);
    }

    /**
     * Applies the place intersection alone, with no date bounds.
     */
    public ArrayList<DDEntry> readEntriesByPlaces(ArrayList<Integer> idPlaces) {
        ArrayList<Integer> entryList = getPlacesEntryList(idPlaces);

        return readEntriesWithIdFilter(entryList);
    }

    /**
     * Applies the people intersection alone, with no date bounds.
     */
    public ArrayList<DDEntry> readEntriesByPeople(ArrayList<Integer> idPersons) {
        ArrayList<Integer> entryList = getPeopleEntryList(idPersons);

        return readEntriesWithIdFilter(entryList);
    }

    // Keeps only the entries that are linked to every given person
    private ArrayList<Integer> getPeopleEntryList(ArrayList<Integer> idPersons) {
        // first makes the first person's entries the starting set, and each later person keeps
        // only ids already in entryList. For persons [3, 5], where 3 is linked to entries 1, 2 and
        // 4 and person 5 to 2, 4 and 7, the list goes to [1, 2, 4] and then to [2, 4]. An empty
        // idPersons gives an empty list.
        boolean first = true;
        ArrayList<Integer> entryList = new ArrayList<Integer>();
        for (Integer idPerson: idPersons) {
            Cursor mCur = null;
            try {
                String query = "SELECT idEntry " +
                        "FROM entryPerson" +
                        " WHERE idPerson" +
                        " = " + idPerson;
                mCur = mDb.rawQuery(query, null);
                ArrayList<Integer> entryIds = new ArrayList<Integer>();
                while (mCur.moveToNext()) {
                    Integer id = mCur.getInt(mCur.getColumnIndex("idEntry"));
                    // contains scans the whole current set, so each row costs one pass over
                    // entryList.
                    if (first || entryList.contains(id))
                        entryIds.add(id);
                }
                // The list is replaced rather than filtered in place, so an entry dropped for one
                // person cannot come back for a later person.
                entryList = entryIds;
                // Only reached when the query succeeded. If it throws, the empty catch leaves
                // entryList and first unchanged, so that person narrows nothing.
                first = false;
            } catch (Exception e) {
            } finally {
                if (mCur != null)
                    mCur.close();
            }
        }

        return entryList;
    }

    // Keeps only the entries that are linked to every given place
    private ArrayList<Integer> getPlacesEntryList(ArrayList<Integer> idPlaces) {
        // Same intersection as getPeopleEntryList, over entryPlace: places [2, 8] linked to
        // entries {5, 6} and {6, 9} leave [6].
        boolean first = true;
        ArrayList<Integer> entryList = new ArrayList<Integer>();
        for (Integer idPlace : idPlaces) {
            Cursor mCur = null;
            try {
                String query = "SELECT idEntry " +
                        "FROM entryPlace" +
                        " WHERE idPlace" +
                        " = " + idPlace;
                mCur = mDb.rawQuery(query, null);
                ArrayList<Integer> entryIds = new ArrayList<Integer>();
                while (mCur.moveToNext()) {
                    Integer id = mCur.getInt(mCur.getColumnIndex("idEntry"));
                    if (first || entryList.contains(id))
                    entryIds.add(id);
                }
                entryList = entryIds;
                first = false;
            } catch (Exception e) {
            } finally {
                if (mCur != null)
                    mCur.close();
            }
        }

        return entryList;
    }

    /**
     * Builds a literal IN list from the ids, so [4, 9, 12] becomes "e.id in (4,9,12)". Ids with no
     * entry row match nothing, and a duplicated id still gives one row per entry, because each row
     * is tested only once. Rows come back in SQLite's order, not in list order.
     */
    public ArrayList<DDEntry> readEntriesWithIdFilter(ArrayList<Integer> idEntries) {
        synchronized (lock) {
            Cursor mCur = null;
            ArrayList<DDEntry> lst = new ArrayList<DDEntry>();
            try {
                StringBuilder str = new StringBuilder();
                // A comma goes before every id except the first, which is detected by the builder
                // still being empty.
                for (Integer id : idEntries){
                    if (str.length() > 0)
                        str.append(",");
                    str.append(id);
                }
                String query = "SELECT e.id, e.title, e.timeMark, e.dateCreated, e.dateSelected " +
                        "FROM entry e " +
                        " WHERE e.id in (" + str.toString() + ")";
                mCur = mDb.rawQuery(query, null);
                DDEntry en = null;
                while (mCur.moveToNext()) {
                    en = new DDEntry();
                    en.setId(mCur.getInt(mCur.getColumnIndex("id")));
                    en.setTimeMark(mCur.getInt(mCur.getColumnIndex("timeMark")));
                    en.setTitle(mCur.getString(mCur.getColumnIndex("title")));
                    en.setDateCreated(mCur.getLong(mCur.getColumnIndex("dateCreated")));
                    en.setDateSelected(mCur.getLong(mCur.getColumnIndex("dateSelected")));
                    en.setAudio(readEntryAudio(en.getId()));
                    en.setVideo(readEntryVideo(en.getId()));
                    en.setImages(readEntryImages(en.getId()));

                    // people list
                    ArrayList<DDPerson> peopleList = new ArrayList<DDPerson>();
                    ArrayList<Integer> pL = readPeopleIdByEntry(en.getId());
                    for (int p: pL) {
                        DDPerson person = readPerson(p);
                        if (person != null)
                            peopleList.add(person);
                    }
                    en.setPeople(peopleList);

                    // places list
                    ArrayList<DDPlace> placeList = new ArrayList<DDPlace>();
                    ArrayList<Integer> placeIds = readPlacesIdByEntry(en.getId());
                    for (int id: placeIds) {
                        DDPlace place = readPlace(id);
                        if (place != null)
                            placeList.add(place);
                    }
                    en.setPlaces(placeList);
                    lst.add(en);
                }

            } catch (Exception e) {
                Log.e("DiaADia", "Error in readEntriesByDatesAndPeople: " + e.getMessage());
            } finally {
                if (mCur != null)
                    mCur.close();
            }
            return lst;
        }
    }

    /**
     * Joins the exclusive dateSelected bounds of readEntriesByDates and the IN list of
     * readEntriesWithIdFilter in one WHERE clause, so an entry must pass both tests. With ids [2,
     * 4] and only entry 4 inside the dates, only entry 4 is returned.
     */
    public ArrayList<DDEntry> readEntriesByDatesWithIdFilter(long from, long to,
                                                             ArrayList<Integer> idEntries) {
        synchronized (lock) {
            Cursor mCur = null;
            ArrayList<DDEntry> lst = new ArrayList<DDEntry>();
            try {
                StringBuilder str = new StringBuilder();
                for (Integer id : idEntries){
                    if (str.length() > 0)
                        str.append(",");
                    str.append(id);
                }
                String query = "SELECT e.id, e.title, e.timeMark, e.dateCreated, e.dateSelected " +
                        "FROM entry e " +
                        " WHERE e.dateSelected > " + from + " and e." +
                        "dateSelected < " + to + " and e.id" +
                        " in (" + str.toString() + ")";
                mCur = mDb.rawQuery(query, null);
                DDEntry en = null;
                while (mCur.moveToNext()) {
                    en = new DDEntry();
                    en.setId(mCur.getInt(mCur.getColumnIndex("id")));
                    en.setTimeMark(mCur.getInt(mCur.getColumnIndex("timeMark")));
                    en.setTitle(mCur.getString(mCur.getColumnIndex("title")));
                    en.setDateCreated(mCur.getLong(mCur.getColumnIndex("dateCreated")));
                    en.setDateSelected(mCur.getLong(mCur.getColumnIndex("dateSelected")));
                    en.setAudio(readEntryAudio(en.getId()));
                    en.setVideo(readEntryVideo(en.getId()));
                    en.setImages(readEntryImages(en.getId()));

                    // people list
                    ArrayList<DDPerson> peopleList = new ArrayList<DDPerson>();
                    ArrayList<Integer> pL = readPeopleIdByEntry(en.getId());
                    for (int p: pL) {
                        DDPerson person = readPerson(p);
                        if (person != null)
                            peopleList.add(person);
                    }
                    en.setPeople(peopleList);

                    // places list
                    ArrayList<DDPlace> placeList = new ArrayList<DDPlace>();
                    ArrayList<Integer> placeIds = readPlacesIdByEntry(en.getId());
                    for (int id: placeIds) {
                        DDPlace place = readPlace(id);
                        if (place != null)
                            placeList.add(place);
                    }
                    en.setPlaces(placeList);
                    lst.add(en);
                }

            } catch (Exception e) {
                Log.e("DiaADia", "Error in readEntriesByDatesAndPeople: " + e.getMessage());
            } finally {
                if (mCur != null)
                    mCur.close();
            }
            return lst;
        }
    }

    /**
     * An id of zero or less means the entry was never stored, so it goes through addEntry and the
     * new id is returned. Otherwise the row is updated and the entry's own id is returned, or -1
     * after any exception.
     */
    public int updateEntry(DDEntry entry) {
        synchronized (lock) {
            int retId = -1;
            try {
                ContentValues cValues = new ContentValues();
                cValues.put("title", entry.getTitle());
                cValues.put("timeMark", entry.getTimeMark());
                cValues.put("dateCreated", entry.getDateCreated());
                cValues.put("dateSelected", entry.getDateSelected());
                // cValues is built above for both branches but is used only by the update below;
                // addEntry builds its own.
                if (entry.getId() <= 0) {
                    retId = addEntry(entry);
                } else {
                    // Rewrites only the scalar columns. Links and media are replaced by the steps
                    // that follow.
                    mDb.update("entry", cValues, "id = " + entry.getId(), null);
                    // People and places are replaced, not merged. Every existing link row of the
                    // entry is deleted and the current lists are inserted again, so taking someone
                    // out of getPeople() removes that link.
                    clearEntryPerson(entry);
                    for (DDPerson p : entry.getPeople()) {
                        assignPersonToEntry(entry.getId(), p.getId());
                    }
                    clearEntryPlace(entry);
                    for (DDPlace p : entry.getPlaces()) {
                        assignPlaceToEntry(entry.getId(), p.getId());
                    }
                    // Images are also deleted and inserted again. They get new row ids, and
                    // displayOrder is renumbered from 0 in list order.
                    clearEntryImages(entry.getId());
                    int i = 0;
                    for (DDPicObject pic : entry.getImages()) {
                        addImage(entry.getId(), pic, i++);
                    }
                    // A null audio deletes any stored audio row for the entry. A non-null one goes
                    // through updateAudio, which inserts or updates depending on its id.
                    if (entry.getAudio() != null)
                        updateAudio(entry.getId(), entry.getAudio());
                    else
                        clearAudioEntry(entry.getId());
                    // Video follows the same rule as audio: null clears, non-null inserts or
                    // updates.
                    if (entry.getVideo() != null)
                        updateVideo(entry.getId(), entry.getVideo());
                    else
                        clearVideoEntry(entry.getId());
                    retId = entry.getId();
                }
            } catch (Exception e) {
                Log.e("DiaADia", "updateEntry error: " + e.getMessage());
                retId = -1;
            }
            return retId;
        }
    }

    /**
     * Deletes only the row in the entry table and takes no lock. Returns the number of rows
     * removed, 0 when no entry has the id, or -1 when an exception is caught.
     */
    public int deleteEntry(DDEntry entry) {
        int count = -1;
        try {
            count = mDb.delete("entry", "id = " + "'" + entry.getId() + "'", null);
        } catch(Exception e) {
            Log.e("DiaADia", "deleteEntry error: " + e.getMessage());
        }
        return count;
    }

    /**
     * Removes every entryPerson link of the entry and leaves the person rows themselves.
     * updateEntry calls it before inserting the current people again.
     */
    public void clearEntryPerson(DDEntry entry) {
        try {
            mDb.delete("entryPerson",
                    "idEntry = " + "'" + entry.getId() + "'", null);
        } catch (Exception e) {
            Log.e("DiaADia", "deleteEntry error: " + e.getMessage());
        }
    }

    /**
     * Removes every entryPlace link of the entry, keeping the place rows. updateEntry runs it
     * before re-linking places.
     */
    public void clearEntryPlace(DDEntry entry) {
        try {
            mDb.delete("entryPlace", "idEntry = '"
                    + entry.getId() + "'", null);
        } catch(Exception e) {
            Log.e("DiaADia", "deleteEntry error: " + e.getMessage());
        }
    }


    /**
     * Stores the place's file in the path column. Returns the new row id, or -1 on failure.
     */
    public int addPlace(DDPlace place) {
        synchronized (lock) {
            try {
                ContentValues cValues = new ContentValues();
                cValues.put("path", place.getFile());
                cValues.put("name", place.getName());
                return (int)mDb.insert("place", null, cValues);

            } catch (Exception e) {
                Log.e("DiaADia", "Error in addPlace: " + e.getMessage());
            }
            return -1;
        }
    }

    /**
     * An id of zero or less is inserted through addPlace, and the new row id is returned.
     * Otherwise the return is the number of rows updated: 1 normally, or 0 when no place has that
     * id. The same int thus holds a row id in one branch and a row count in the other.
     */
    public int updatePlace(DDPlace place) {
        synchronized (lock) {
            try {
                if (place.getId() <= 0) {
                    return addPlace(place);
                } else {
                    ContentValues cValues = new ContentValues();
                    cValues.put("path", place.getFile());
                    cValues.put("name", place.getName());
                    return mDb.update("place", cValues, "id = " + place.getId(), null);
                }
            } catch (Exception e) {
                Log.e("DiaADia", "Error in addPlace: " + e.getMessage());
            }
            return -1;
        }
    }

    /**
     * Returns null when no place has the id or the query fails. The entry readers use that null to
     * skip links to places that are gone.
     */
    public DDPlace readPlace(int id) {
        synchronized (lock) {
            Cursor mCur = null;
            DDPlace place = null;
            try {
                String query = "SELECT id, name, path " +
                        "FROM place where id=" + id;

                mCur = mDb.rawQuery(query, null);
                if (mCur.moveToNext()) {
                    place = new DDPlace();
                    place.setId(mCur.getInt(mCur.getColumnIndex("id")));
                    place.setName(mCur.getString(mCur.getColumnIndex("name")));
                    place.setFile(mCur.getString(mCur.getColumnIndex("path")));
                }
            } catch (Exception e) {
                Log.e("DiaADia", "Error in readEntry: " + e.getMessage());
                place = null;
            } finally {
                if (mCur != null)
                    mCur.close();
            }
            return place;
        }
    }

    /**
     * Returns every place. The list is empty when the table has no rows or the query fails.
     */
    public ArrayList<DDPlace> readPlaces() {
        synchronized (lock) {
            Cursor mCur = null;
            ArrayList<DDPlace> pList = new ArrayList<DDPlace>();
            try {
                String query = "SELECT id, name, path " +
                        "FROM place";

                mCur = mDb.rawQuery(query, null);
                while (mCur.moveToNext()) {
                    DDPlace place = new DDPlace();
                    place.setId(mCur.getInt(mCur.getColumnIndex("id")));
                    place.setName(mCur.getString(mCur.getColumnIndex("name")));
                    place.setFile(mCur.getString(mCur.getColumnIndex("path")));
                    pList.add(place);
                }
            } catch (Exception e) {
                Log.e("DiaADia", "Error in readEntry: " + e.getMessage());
            } finally {
                if (mCur != null)
                    mCur.close();
            }
            return pList;
        }
    }

    /**
     * Delegates by id. A null place throws inside this try and is logged here.
     */
    public void deletePlace(DDPlace place) {
        try {
            deletePlace(place.getId());
        } catch(Exception e) {
            Log.e("DiaADia", "deletePlace error: " + e.getMessage());
        }
    }

    /**
     * Removes the place and then every entryPlace link to it, so entries that referred to it no
     * longer list it. If the first delete throws, the second does not run.
     */
    public void deletePlace(int id) {
        try {
            mDb.delete("place", "id = " + "'" + id + "'", null);
            mDb.delete("entryPlace", "idPlace"+" = '"+id+"'", null);
        } catch(Exception e) {
            Log.e("DiaADia", "deletePlace error: " + e.getMessage());
        }
    }

    /**
     * Stores the person's file in the path column. Returns the new row id, or -1 on failure.
     */
    public int addPerson(DDPerson person) {
        synchronized (lock) {
            try {
                ContentValues cValues = new ContentValues();
                cValues.put("path", person.getFile());
                cValues.put("name", person.getName());
                return (int)mDb.insert("person", null, cValues);
            } catch (Exception e) {
                Log.e("DiaADia", "Error in addPerson: " + e.getMessage());
            }
            return -1;
        }
    }

    /**
     * Same insert-or-update rule as updatePlace. The result is a new row id after an insert and an
     * affected-row count after an update.
     */
    public int updatePerson(DDPerson person) {
        synchronized (lock) {
            try {
                if (person.getId() <= 0) {
                    return addPerson(person);
                } else {
                    ContentValues cValues = new ContentValues();
                    cValues.put("path", person.getFile());
                    cValues.put("name", person.getName());
                    return mDb.update("person", cValues,
                            "id = " + person.getId(), null);
                }
            } catch (Exception e) {
                Log.e("DiaADia", "Error in addPerson: " + e.getMessage());
            }
            return -1;
        }
    }

    /**
     * Returns null when no person has the id or the query fails. The entry readers rely on this to
     * drop stale links.
     */
    public DDPerson readPerson(int id) {
        synchronized (lock) {
            Cursor mCur = null;
            DDPerson person = null;
            try {
                String query = "SELECT id, name, path " +
                        "FROM person where id=" + id;

                mCur = mDb.rawQuery(query, null);
                if (mCur.moveToNext()) {
                    person = new DDPerson();
                    person.setId(mCur.getInt(mCur.getColumnIndex("id")));
                    person.setName(mCur.getString(mCur.getColumnIndex("name")));
                    person.setFile(mCur.getString(mCur.getColumnIndex("path")));
                }
            } catch (Exception e) {
                Log.e("DiaADia", "Error in readPerson: " + e.getMessage());
                person = null;
            } finally {
                if (mCur != null)
                    mCur.close();
            }
            return person;
        }
    }

    /**
     * Returns every person. The list is empty on no rows or failure.
     */
    public ArrayList<DDPerson> readPeople() {
        synchronized (lock) {
            Cursor mCur = null;
            ArrayList<DDPerson> pList = new ArrayList<DDPerson>();
            try {
                String query = "SELECT id, name, path " +
                        "FROM person";

                mCur = mDb.rawQuery(query, null);
                while (mCur.moveToNext()) {
                    DDPerson person = new DDPerson();
                    person.setId(mCur.getInt(mCur.getColumnIndex("id")));
                    person.setName(mCur.getString(mCur.getColumnIndex("name")));
                    person.setFile(mCur.getString(mCur.getColumnIndex("path")));
                    pList.add(person);
                }
            } catch (Exception e) {
                Log.e("DiaADia", "Error in readPerson: " + e.getMessage());
            } finally {
                if (mCur != null)
                    mCur.close();
            }
            return pList;
        }
    }

    /**
     * Delegates by id. A null person throws inside this try and is logged.
     */
    public void deletePerson(DDPerson person) {
        try {
            deletePerson(person.getId());
        } catch(Exception e) {
            Log.e("DiaADia", "deleteEntry error: " + e.getMessage());
        }
    }

    /**
     * Deletes the person row and then all of its entryPerson links. An exception in the first
     * delete skips the second.
     */
    public void deletePerson(int idPerson) {
        try {
            mDb.delete("person", "id = " + "'" + idPerson + "'", null);
            mDb.delete("entryPerson", "idPerson = " + "'" + idPerson + "'", null);
        } catch(Exception e) {
            Log.e("DiaADia", "deletePerson error: " + e.getMessage());
        }
    }

    /**
     * order is stored as displayOrder, the only column readEntryImages sorts on. The picture's
     * name goes into the description column.
     */
    public int addImage(int idEntry, DDPicObject pic, int order) {
        synchronized (lock) {
            try {
                ContentValues cValues = new ContentValues();
                cValues.put("idEntry", idEntry);
                cValues.put("path", pic.getFile());
                cValues.put("description", pic.getName());
                cValues.put("displayOrder", order);
                return (int)mDb.insert("image", null, cValues);
            } catch (Exception e) {
                Log.e("DiaADia", "Error in addImage: " + e.getMessage());
            }
            return -1;
        }
    }

    /**
     * Inserts when the picture has no id. Otherwise it updates that row, and because idEntry is
     * written too, the update can move the image to another entry. Returns a row id or a row count
     * in the same way as updatePlace.
     */
    public int updateImage(int idEntry, DDPicObject pic, int order) {
        synchronized (lock) {
            try {
                if (pic.getId() <= 0) {
                    return addImage(idEntry, pic, order);
                } else {
                    ContentValues cValues = new ContentValues();
                    cValues.put("idEntry", idEntry);
                    cValues.put("path", pic.getFile());
                    cValues.put("description", pic.getName());
                    cValues.put("displayOrder", order);
                    return mDb.update("image",
                            cValues, "id = " + pic.getId(), null);
                }
            } catch (Exception e) {
                Log.e("DiaADia", "Error in updateImage: " + e.getMessage());
            }
            return -1;
        }
    }

    /**
     * Returns the entry's pictures sorted by displayOrder, reading description back into the name
     * field to mirror addImage. Rows with equal displayOrder come back in an order SQLite chooses.
     */
    public ArrayList<DDPicObject> readEntryImages(int idEntry) {
        synchronized (lock) {
            Cursor mCur = null;
            ArrayList<DDPicObject> pList = new ArrayList<DDPicObject>();
            try {
                String query = "SELECT id, description, path " +
                        "FROM image where idEntry" +
                        " = " + idEntry + " order by displayOrder";

                mCur = mDb.rawQuery(query, null);
                while (mCur.moveToNext()) {
                    DDPicObject pic = new DDPicObject();
                    pic.setId(mCur.getInt(mCur.getColumnIndex("id")));
                    pic.setFile(mCur.getString(mCur.getColumnIndex("path")));
                    pic.setName(mCur.getString(mCur.getColumnIndex("description")));
                    pList.add(pic);
                }
            } catch (Exception e) {
                Log.e("DiaADia", "Error in readEntryImages: " + e.getMessage());
            } finally {
                if (mCur != null)
                    mCur.close();
            }
            return pList;
        }
    }

    /**
     * Deletes every image row of the entry. updateEntry runs it before adding the current list
     * again.
     */
    public void clearEntryImages(int idEntry) {
        synchronized (lock) {
            try {
                mDb.delete("image", "idEntry = " + idEntry, null);
            } catch (Exception e) {
                Log.e("DiaADia", "Error in clearEntryImages: " + e.getMessage());
            }
        }
    }

    /**
     * Inserts one audio row for the entry. Returns its row id, or -1 on failure.
     */
    public int addAudio(int idEntry, DDEntryAudio audio) {
        synchronized (lock) {
            try {
                ContentValues cValues = new ContentValues();
                cValues.put("idEntry", idEntry);
                cValues.put("path", audio.getPath());
                return (int)mDb.insert("audio", null, cValues);
            } catch (Exception e) {
                Log.e("DiaADia", "Error in addAudio: " + e.getMessage());
            }
            return -1;
        }
    }

    /**
     * With no stored id, any audio rows of the entry are deleted before the insert, which leaves
     * this insert as its only audio row. With an id, that row is updated in place, including its
     * idEntry. Returns a row id after an insert, a row count after an update, or -1.
     */
    public int updateAudio(int idEntry, DDEntryAudio audio) {
        synchronized (lock) {
            try {
                if (audio.getId() <= 0) {
                    clearAudioEntry(idEntry);
                    return addAudio(idEntry, audio);
                } else {
                    ContentValues cValues = new ContentValues();
                    cValues.put("idEntry", idEntry);
                    cValues.put("path", audio.getPath());
                    return mDb.update("audio", cValues,
                            "id = " + audio.getId(), null);
                }
            } catch (Exception e) {
                Log.e("DiaADia", "Error in updateAudio: " + e.getMessage());
            }
            return -1;
        }
    }

    /**
     * Deletes every audio row of the entry. updateEntry uses it when the entry's audio is null.
     */
    public void clearAudioEntry(int idEntry) {
        synchronized (lock) {
            try {
                mDb.delete("audio", "idEntry = " + idEntry, null);
            } catch (Exception e) {
                Log.e("DiaADia", "Error in clearAudioEntry: " + e.getMessage());
            }
        }
    }

    /**
     * Reads only the first matching audio row. Returns null when the entry has none or the query
     * fails, and readEntry stores that null as no audio.
     */
    public DDEntryAudio readEntryAudio(int idEntry) {
        synchronized (lock) {
            Cursor mCur = null;
            DDEntryAudio audio = null;
            try {
                String query = "SELECT id, path " +
                        "FROM audio where idEntry" +
                        " = " + idEntry;

                mCur = mDb.rawQuery(query, null);
                if (mCur.moveToNext()) {
                    audio = new DDEntryAudio();
                    audio.setId(mCur.getInt(mCur.getColumnIndex("id")));
                    audio.setPath(mCur.getString(mCur.getColumnIndex("path")));
                }
            } catch (Exception e) {
                Log.e("DiaADia", "Error in readPerson: " + e.getMessage());
                audio = null;
            } finally {
                if (mCur != null)
                    mCur.close();
            }
            return audio;
        }
    }

    /**
     * Inserts one video row for the entry. Returns its row id, or -1 on failure.
     */
    public int addVideo(int idEntry, DDEntryVideo video) {
        synchronized (lock) {
            try {
                ContentValues cValues = new ContentValues();
                cValues.put("idEntry", idEntry);
                cValues.put("path", video.getPath());
                return (int)mDb.insert("video", null, cValues);
            } catch (Exception e) {
                Log.e("DiaADia", "Error in addVideo: " + e.getMessage());
            }
            return -1;
        }
    }

    /**
     * Same rule as updateAudio: with no id, existing video rows are cleared and then one is
     * inserted; with an id, that row is updated. Returns a row id, a row count, or -1.
     */
    public int updateVideo(int idEntry, DDEntryVideo video) {
        synchronized (lock) {
            try {
                if (video.getId() <= 0) {
                    clearVideoEntry(idEntry);
                    return addVideo(idEntry, video);
                } else {
                    ContentValues cValues = new ContentValues();
                    cValues.put("idEntry", idEntry);
                    cValues.put("path", video.getPath());
                    return mDb.update("video", cValues,
                            "id = " + video.getId(), null);
                }
            } catch (Exception e) {
                Log.e("DiaADia", "Error in updateVideo: " + e.getMessage());
            }
            return -1;
        }
    }

    /**
     * Deletes every video row of the entry. updateEntry calls it when the entry's video is null.
     */
    public void clearVideoEntry(int idEntry) {
        synchronized (lock) {
            try {
                mDb.delete("video", "idEntry = " + idEntry, null);
            } catch (Exception e) {
                Log.e("DiaADia", "Error in clearVideoEntry: " + e.getMessage());
            }
        }
    }

    /**
     * Reads only the first matching video row. Returns null when there is none or the query fails.
     */
    public DDEntryVideo readEntryVideo(int idEntry) {
        synchronized (lock) {
            Cursor mCur = null;
            DDEntryVideo video = null;
            try {
                String query = "SELECT id, path " +
                        "FROM video where idEntry" +
                        " = " + idEntry;

                mCur = mDb.rawQuery(query, null);
                if (mCur.moveToNext()) {
                    video = new DDEntryVideo();
                    video.setId(mCur.getInt(mCur.getColumnIndex("id")));
                    video.setPath(mCur.getString(mCur.getColumnIndex("path")));
                }
            } catch (Exception e) {
                Log.e("DiaADia", "Error in readPerson: " + e.getMessage());
                video = null;
            } finally {
                if (mCur != null)
                    mCur.close();
            }
            return video;
        }
    }
}
