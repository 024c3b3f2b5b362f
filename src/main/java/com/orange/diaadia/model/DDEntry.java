/*
 * Holds one diary entry: a title, a time-of-day mark, creation and selected dates in milliseconds,
 * lists of people, places and images, and optional audio and video. The constructor sets the mark
 * to morning and creates empty lists, leaving title, audio and video null until they are set.
 * Getters return the stored objects themselves. Entries are ordered by time mark alone.
 */
package com.orange.diaadia.model;

import com.orange.diaadia.constants.DDConstants;

import java.util.ArrayList;

/**
 * Contains data for a single entry.
 */
public class DDEntry implements Comparable<DDEntry> {
	
	private int id;
	
	private String title;
	
	/*
	 * 0 - morning
	 * 1 - afternoon
	 * 2 - night
	 */
	private int timeMark;
	
	private long dateCreated;
	
	private long dateSelected;
	
	private ArrayList<DDPerson> people;
	
	private ArrayList<DDPlace> places;
	
	private DDEntryAudio audio;
	
	private DDEntryVideo video;
	
	private ArrayList<DDPicObject> images;
	
	/**
	 * Default constructor
	 */
	public DDEntry() {	
		// Morning is the default mark, so an entry never given a mark still sorts and renders as
		// morning.
		this.timeMark = DDConstants.TIME_MORNING;
		this.people = new ArrayList<DDPerson>();
		this.places = new ArrayList<DDPlace>();
		this.images = new ArrayList<DDPicObject>();
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getTimeMark() {
		return timeMark;
	}

	public void setTimeMark(int timeMark) {
		this.timeMark = timeMark;
	}

	public long getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(long dateCreated) {
		this.dateCreated = dateCreated;
	}

	public long getDateSelected() {
		return dateSelected;
	}

	public void setDateSelected(long dateSelected) {
		this.dateSelected = dateSelected;
	}

	public ArrayList<DDPerson> getPeople() {
		return people;
	}

	public void setPeople(ArrayList<DDPerson> people) {
		this.people = people;
	}

	public ArrayList<DDPlace> getPlaces() {
		return places;
	}

	public void setPlaces(ArrayList<DDPlace> places) {
		this.places = places;
	}

	public DDEntryAudio getAudio() {
		return audio;
	}

	public void setAudio(DDEntryAudio audio) {
		this.audio = audio;
	}

	public DDEntryVideo getVideo() {
		return video;
	}

	public void setVideo(DDEntryVideo video) {
		this.video = video;
	}

	public ArrayList<DDPicObject> getImages() {
		return images;
	}

	public void setImages(ArrayList<DDPicObject> images) {
		this.images = images;
	}

	@Override
	public int compareTo(DDEntry another) {
		// Only timeMark decides order, following the numeric values of the time constants. Two
		// entries with the same mark compare as 0 whatever their dates or titles, so a stable sort
		// keeps their earlier relative order.
		Integer val = new Integer(this.timeMark);
		Integer valAnother = new Integer(another.getTimeMark());
		return val.compareTo(valAnother);
	}
}
