/*
 * Groups the entries of one day under a millisecond date and orders days chronologically by that
 * date.
 */
package com.orange.diaadia.model;

import java.util.ArrayList;
import java.util.Date;

/**
 * Contains data for a day entry.
 */
public class DDDayEntry implements Comparable<DDDayEntry> {

	/**
	 * Date selected in database format, millseconds since Epoch
	 */
	private long dateSelected;
	
	/**
	 * Entries for the day.
	 */
	private ArrayList<DDEntry> entries;

    public long getDateSelected() {
        return dateSelected;
    }

    public void setDateSelected(long dateSelected) {
        this.dateSelected = dateSelected;
    }

    public DDDayEntry() {
        // Starts with an empty list, and getEntries hands back this same list, so a caller's
        // additions change the day directly.
        entries = new ArrayList<DDEntry>();
    }

    public ArrayList<DDEntry> getEntries() {
        return entries;
    }

    public void setEntries(ArrayList<DDEntry> entries) {
        this.entries = entries;
    }

    @Override
    public int compareTo(DDDayEntry another) {

        // Comparing as Dates compares the raw millisecond values, so 1000 sorts before 2000 and
        // equal dates give 0.
        Date date1 = new Date(getDateSelected());
        Date date2 = new Date(another.getDateSelected());

        return date1.compareTo(date2);
    }
}
