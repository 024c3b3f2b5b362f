/*
 * Runs DBManager under Robolectric, with a manager opened before each test and closed after it.
 * Helpers store people, places and entries through the manager and write the returned ids back
 * into the model objects, so later filters and assertions can refer to them. The tests check
 * several things: entries round-trip with their pictures, people, places, audio and video; updates
 * replace rather than add; date windows exclude both bounds; people and place filters demand every
 * given id; deleting a person or place unlinks it from entries.
 */
package com.orange.diaadia.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.orange.diaadia.model.DDEntry;
import com.orange.diaadia.model.DDEntryAudio;
import com.orange.diaadia.model.DDEntryVideo;
import com.orange.diaadia.model.DDPerson;
import com.orange.diaadia.model.DDPicObject;
import com.orange.diaadia.model.DDPlace;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

    private DBManager db;

    @Before
    public void open() {
        db = new DBManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() {
        db.close();
    }

    /**
     * The name is the upper-cased file, so a read-back can tell the name column from the file
     * column ("/i/c" is stored with name "/I/C").
     */
    private static DDPicObject pic(String file) {
        DDPicObject pic = new DDPicObject();
        pic.setFile(file);
        pic.setName(file.toUpperCase());
        return pic;
    }

    /**
     * Stores the person at once and keeps the id addPerson returns, so the object can be linked to
     * entries and passed to id filters.
     */
    private DDPerson person(String name) {
        DDPerson p = new DDPerson();
        p.setName(name);
        p.setFile("/p/" + name);
        p.setId(db.addPerson(p));
        return p;
    }

    private DDPlace place(String name) {
        DDPlace p = new DDPlace();
        p.setName(name);
        p.setFile("/l/" + name);
        p.setId(db.addPlace(p));
        return p;
    }

    /**
     * Each entry gets one picture whose file ends in its date, so a read-back can be matched to
     * the entry it came from (date 150 gives "/i/150"). The entry is stored and its new id is set
     * on it.
     */
    private DDEntry entry(long date, DDPerson[] people, DDPlace[] places) {
        DDEntry e = new DDEntry();
        e.setDateSelected(date);
        e.setImages(new ArrayList<>(Arrays.asList(pic("/i/" + date))));
        e.getPeople().addAll(Arrays.asList(people));
        e.getPlaces().addAll(Arrays.asList(places));
        e.setId(db.addEntry(e));
        return e;
    }

    /**
     * Keeps the result order, so comparing with a list checks both which entries came back and in
     * what order.
     */
    private static ArrayList<Integer> ids(ArrayList<DDEntry> entries) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (DDEntry e : entries)
            ids.add(e.getId());
        return ids;
    }

    /**
     * Covers a full round trip: add, read, update with removals, then delete.
     */
    @Test
    public void entryIsStoredReadUpdatedAndDeleted() {
        DDPerson ana = person("ANA");
        DDPlace beach = place("BEACH");
        DDEntry e = new DDEntry();
        e.setTitle("HOLIDAY");
        e.setTimeMark(2);
        e.setDateSelected(5000L);
        // The pictures are given out of alphabetical order (b, a, c), so the reads below prove the
        // stored order is kept rather than sorted.
        e.setImages(new ArrayList<>(Arrays.asList(pic("/i/b"), pic("/i/a"), pic("/i/c"))));
        e.getPeople().add(ana);
        e.getPlaces().add(beach);
        DDEntryAudio audio = new DDEntryAudio();
        audio.setPath("/a/1.3gp");
        e.setAudio(audio);
        DDEntryVideo video = new DDEntryVideo();
        video.setPath("/v/1.mp4");
        e.setVideo(video);
        int id = db.addEntry(e);

        DDEntry read = db.readEntry(id);
        assertEquals("HOLIDAY", read.getTitle());
        assertEquals(2, read.getTimeMark());
        assertEquals(5000L, read.getDateSelected());
        assertEquals("/i/b", read.getImages().get(0).getFile());
        assertEquals("/i/a", read.getImages().get(1).getFile());
        assertEquals("/I/C", read.getImages().get(2).getName());
        assertEquals("ANA", read.getPeople().get(0).getName());
        assertEquals("BEACH", read.getPlaces().get(0).getName());
        assertEquals("/a/1.3gp", read.getAudio().getPath());
        assertEquals("/v/1.mp4", read.getVideo().getPath());

        // reordered images keep the new order; a null audio and video are cleared
        read.setImages(new ArrayList<>(Arrays.asList(read.getImages().get(2), read.getImages().get(0))));
        // Nulling audio and video and emptying people must remove those links on update, while the
        // untouched place link survives.
        read.setAudio(null);
        read.setVideo(null);
        read.getPeople().clear();
        assertEquals(id, db.updateEntry(read));
        DDEntry updated = db.readEntry(id);
        assertEquals(2, updated.getImages().size());
        assertEquals("/i/c", updated.getImages().get(0).getFile());
        assertEquals("/i/b", updated.getImages().get(1).getFile());
        assertNull(updated.getAudio());
        assertNull(updated.getVideo());
        assertTrue(updated.getPeople().isEmpty());
        assertEquals(1, updated.getPlaces().size());

        // deleteEntry reports one removed row. Reading the deleted id afterwards gives an entry
        // whose id is 0, not null.
        assertEquals(1, db.deleteEntry(updated));
        assertEquals(0, db.readEntry(id).getId());
        assertTrue(db.readEntries().isEmpty());
    }

    /**
     * With no id set, updateEntry inserts and returns a new positive id. A second audio on a later
     * update replaces the first rather than adding beside it.
     */
    @Test
    public void updateInsertsAnEntryWithoutIdAndReplacesItsAudio() {
        DDEntry e = new DDEntry();
        e.setDateSelected(1L);
        int id = db.updateEntry(e);
        assertTrue(id > 0);
        DDEntry read = db.readEntry(id);
        DDEntryAudio first = new DDEntryAudio();
        first.setPath("/a/first");
        read.setAudio(first);
        db.updateEntry(read);
        DDEntryAudio second = new DDEntryAudio();
        second.setPath("/a/second");
        read.setAudio(second);
        db.updateEntry(read);
        assertEquals("/a/second", db.readEntryAudio(id).getPath());
        // After clearAudioEntry, readEntryAudio returns null for that entry.
        db.clearAudioEntry(id);
        assertNull(db.readEntryAudio(id));
    }

    @Test
    public void entriesAreReadByDateWithBothBoundsStrict() {
        DDEntry atFrom = entry(100L, new DDPerson[0], new DDPlace[0]);
        DDEntry inside = entry(150L, new DDPerson[0], new DDPlace[0]);
        DDEntry atTo = entry(200L, new DDPerson[0], new DDPlace[0]);
        // Both bounds are exclusive: 100..200 keeps only 150. Widening the window to 99..201
        // returns all three entries in date order.
        assertEquals(Arrays.asList(inside.getId()), ids(db.readEntriesByDates(100L, 200L)));
        assertEquals(Arrays.asList(atFrom.getId(), inside.getId(), atTo.getId()),
                ids(db.readEntriesByDates(99L, 201L)));
        assertEquals("/i/150", db.readEntriesByDates(100L, 200L).get(0).getImages().get(0).getFile());
    }

    @Test
    public void entriesAreFilteredByEveryGivenPlaceAndPerson() {
        DDPerson ana = person("ANA");
        DDPerson luis = person("LUIS");
        DDPlace home = place("HOME");
        DDPlace park = place("PARK");
        DDEntry both = entry(10L, new DDPerson[]{ana, luis}, new DDPlace[]{home, park});
        DDEntry anaHome = entry(20L, new DDPerson[]{ana}, new DDPlace[]{home});
        entry(30L, new DDPerson[]{luis}, new DDPlace[]{park});

        // ANA alone matches two entries, but ANA plus LUIS matches only the entry holding both.
        // The filter needs every id, not any of them, and the order of the ids does not matter.
        assertEquals(Arrays.asList(both.getId(), anaHome.getId()),
                ids(db.readEntriesByPeople(new ArrayList<>(Arrays.asList(ana.getId())))));
        assertEquals(Arrays.asList(both.getId()),
                ids(db.readEntriesByPeople(new ArrayList<>(Arrays.asList(ana.getId(), luis.getId())))));
        assertEquals(Arrays.asList(both.getId()),
                ids(db.readEntriesByPlaces(new ArrayList<>(Arrays.asList(park.getId(), home.getId())))));
        // An empty id list yields no entries rather than all of them.
        assertTrue(db.readEntriesByPlaces(new ArrayList<Integer>()).isEmpty());

        // the date range applies on top of the filter
        assertEquals(Arrays.asList(anaHome.getId()),
                ids(db.readEntriesByDatesAndPlaces(10L, 30L, new ArrayList<>(Arrays.asList(home.getId())))));
        assertEquals(Arrays.asList(both.getId()),
                ids(db.readEntriesByDatesAndPeople(0L, 20L, new ArrayList<>(Arrays.asList(ana.getId())))));
    }

    @Test
    public void placesAndPeopleAreAddedUpdatedAndDeleted() {
        DDPlace beach = place("BEACH");
        DDPerson ana = person("ANA");
        DDEntry e = entry(10L, new DDPerson[]{ana}, new DDPlace[]{beach});

        beach.setName("COAST");
        beach.setFile("/l/coast");
        // updatePlace returns the number of rows changed, here 1.
        assertEquals(1, db.updatePlace(beach));
        assertEquals("COAST", db.readPlace(beach.getId()).getName());
        assertEquals("/l/coast", db.readPlaces().get(0).getFile());
        ana.setName("ANNA");
        db.updatePerson(ana);
        assertEquals("ANNA", db.readPeople().get(0).getName());

        DDPerson luis = new DDPerson();
        luis.setName("LUIS");
        luis.setFile("/p/luis");
        // A person without an id is inserted by updatePerson, and gets an id above the one already
        // stored.
        assertTrue(db.updatePerson(luis) > ana.getId());

        // Deleting the place and the person also removes their links, so the entry reads back with
        // neither, and filtering by the removed place id finds nothing. readPlace and readPerson
        // return null for the missing ids.
        db.deletePlace(beach);
        db.deletePerson(ana.getId());
        assertNull(db.readPlace(beach.getId()));
        assertNull(db.readPerson(ana.getId()));
        assertEquals(1, db.readPeople().size());
        DDEntry read = db.readEntry(e.getId());
        assertTrue(read.getPlaces().isEmpty());
        assertTrue(read.getPeople().isEmpty());
        assertTrue(db.readEntriesByPlaces(new ArrayList<>(Arrays.asList(beach.getId()))).isEmpty());
    }
}
