/*
 * Reads and writes the app's settings as single keys in the default SharedPreferences of the given
 * Context. Each method gets those preferences from the Context and needs no setup or call order.
 * Getters return a built-in default when the key is absent. Setters stage one value, or several
 * for the entry view order, on an Editor and finish with commit(). A getter called after its
 * setter therefore sees the new value. The key strings are what tie the data on disk to this code.
 * Month images and entry view slots build their keys by adding a number to a prefix.
 */
package com.orange.diaadia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.orange.diaadia.constants.DDConstants;

import java.util.ArrayList;

public class PreferenceUtil {	
	
	/**
	 * Prefix only: the month number is appended, so month 3 is stored under
	 * "diaadia_month_image3". No range is enforced on the month.
	 */
	public static final String PREF_MONTH_IMAGE = "diaadia_month_image";
	public static final String PREF_PERS_PIC = "diaadia_personal_pic";
	public static final String PREF_PERS_NAME = "diaadia_personal_name";
	public static final String PREF_SETTINGS_CHILDREN_COVER = "diaadia_settings_children_cover";
	public static final String PREF_SETTINGS_PEOPLE = "diaadia_settings_people";
	public static final String PREF_SETTINGS_PLACES = "diaadia_settings_places";
	public static final String PREF_SETTINGS_FIELD_MOMENT = "diaadia_settings_field_moment";
	public static final String PREF_SETTINGS_FIELD_TEXT = "diaadia_settings_field_text";
	public static final String PREF_SETTINGS_FIELD_AUDIO = "diaadia_settings_field_audio";
	public static final String PREF_SETTINGS_FIELD_VIDEO = "diaadia_settings_field_video";	
	public static final String PREF_SETTINGS_VIEW_YEAR = "diaadia_settings_view_year";
	public static final String PREF_SETTINGS_VIEW_MONTH = "diaadia_settings_view_month";
	public static final String PREF_SETTINGS_VIEW_WEEK = "diaadia_settings_view_week";
	/**
	 * The string ends in "view_day" while the field says LIST. Only the string identifies the
	 * stored value. Changing any key string here leaves values saved under the old string unread.
	 */
	public static final String PREF_SETTINGS_VIEW_LIST = "diaadia_settings_view_day";
	public static final String PREF_SETTINGS_EDIT = "diaadia_settings_edit";
	public static final String PREF_SETTINGS_ACCESS = "diaadia_settings_access";
	public static final String PREF_SETTINGS_PASSWORD = "diaadia_settings_password";
	/**
	 * Prefix for the entry view order slots: getEntryViewsOrder reads suffixes 0 to 6, and
	 * setEntryViewsOrder writes one suffix per list element.
	 */
	public static final String PREF_ENTRY_VIEWS_ORDER = "diaadia_entry_view_order_";
	public static final String PREF_TABLET = "diaadia_is_tablet";
	public static final String PREF_CONFIG_MARKER = "diaadia_marker";
	
	/**
	 * Returns 0 until setMarker has stored a value. Like every getInt here, it throws
	 * ClassCastException if the key holds a non-int value.
	 */
	public static int getMarker(Context c) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		return mySharedPrefs.getInt(PREF_CONFIG_MARKER, 0);
	}

	/**
	 * commit() writes to storage before returning, so this blocks the calling thread for the
	 * write.
	 */
	public static void setMarker(Context c, int marker) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = mySharedPrefs.edit();
		editor.putInt(PREF_CONFIG_MARKER, marker);
		editor.commit();
	}
	
	/**
	 * Builds the key the same way as setMonthImage, e.g. 3 gives "diaadia_month_image3". A null
	 * Integer concatenates to a key ending in "null".
	 */
	public static void removeMonthImage(Context c, Integer month) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = mySharedPrefs.edit();
		editor.remove(PREF_MONTH_IMAGE + month);
		editor.commit();
	}
	
	/**
	 * SharedPreferences treats putString with a null file as a removal, so passing null clears the
	 * month image like removeMonthImage does.
	 */
	public static void setMonthImage(Context c, int month, String file) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = mySharedPrefs.edit();
		editor.putString(PREF_MONTH_IMAGE + month, file);
		editor.commit();
	}
	
	/**
	 * Returns null when no image was stored for that month or it was removed, so callers must
	 * handle null.
	 */
	public static String getMonthImage(Context c, int month) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		return mySharedPrefs.getString(PREF_MONTH_IMAGE + month, null);
	}
	
	/**
	 * After this, getPersonalPic returns null again.
	 */
	public static void removePersonalPic(Context c) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = mySharedPrefs.edit();
		editor.remove(PREF_PERS_PIC);
		editor.commit();
	}
	
	public static void setPersonalPic(Context c, String file) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = mySharedPrefs.edit();
		editor.putString(PREF_PERS_PIC, file);
		editor.commit();
	}
	
	/**
	 * Null means no picture has been set, or it has been removed.
	 */
	public static String getPersonalPic(Context c) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		return mySharedPrefs.getString(PREF_PERS_PIC, null);
	}
	
	public static void removePersonalName(Context c) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = mySharedPrefs.edit();
		editor.remove(PREF_PERS_NAME);
		editor.commit();
	}
	
	public static void setPersonalName(Context c, String name) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = mySharedPrefs.edit();
		editor.putString(PREF_PERS_NAME, name);
		editor.commit();
	}
	
	/**
	 * Null means no name has been set, or it has been removed.
	 */
	public static String getPersonalName(Context c) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		return mySharedPrefs.getString(PREF_PERS_NAME, null);
	}
	
	/**
	 * Every feature switch from here through getAccessSettingsAllowed defaults to true. A fresh
	 * install sees every option enabled until a setter stores false.
	 */
	public static boolean getChildrenCoverActive(Context c) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		return mySharedPrefs.getBoolean(PREF_SETTINGS_CHILDREN_COVER, true);
	}
	
	/**
	 * Each setter stages and commits only its own key, so toggling one switch leaves the others
	 * untouched.
	 */
	public static void setChildrenCoverActive(Context c, boolean active) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = mySharedPrefs.edit();
		editor.putBoolean(PREF_SETTINGS_CHILDREN_COVER, active);
		editor.commit();
	}
	
	/**
	 * Defaults to true while the people setting has never been stored.
	 */
	public static boolean getPeopleActive(Context c) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		return mySharedPrefs.getBoolean(PREF_SETTINGS_PEOPLE, true);
	}
	
	public static void setPeopleActive(Context c, boolean active) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = mySharedPrefs.edit();
		editor.putBoolean(PREF_SETTINGS_PEOPLE, active);
		editor.commit();
	}
	
	public static boolean getPlacesActive(Context c) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		return mySharedPrefs.getBoolean(PREF_SETTINGS_PLACES, true);
	}
	
	public static void setPlacesActive(Context c, boolean active) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = mySharedPrefs.edit();
		editor.putBoolean(PREF_SETTINGS_PLACES, active);
		editor.commit();
	}
	
	/**
	 * The field, view, edit and access getters below follow the same pattern: one boolean key,
	 * defaulting to true.
	 */
	public static boolean getFieldMomentActive(Context c) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		return mySharedPrefs.getBoolean(PREF_SETTINGS_FIELD_MOMENT, true);
	}
	
	public static void setFieldMomentActive(Context c, boolean active) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = mySharedPrefs.edit();
		editor.putBoolean(PREF_SETTINGS_FIELD_MOMENT, active);
		editor.commit();
	}
	
	public static boolean getFieldTextActive(Context c) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		return mySharedPrefs.getBoolean(PREF_SETTINGS_FIELD_TEXT, true);
	}
	
	public static void setFieldTextActive(Context c, boolean active) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = mySharedPrefs.edit();
		editor.putBoolean(PREF_SETTINGS_FIELD_TEXT, active);
		editor.commit();
	}
	
	public static boolean getFieldAudioActive(Context c) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		return mySharedPrefs.getBoolean(PREF_SETTINGS_FIELD_AUDIO, true);
	}
	
	public static void setFieldAudioActive(Context c, boolean active) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = mySharedPrefs.edit();
		editor.putBoolean(PREF_SETTINGS_FIELD_AUDIO, active);
		editor.commit();
	}
	
	public static boolean getFieldVideoActive(Context c) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		return mySharedPrefs.getBoolean(PREF_SETTINGS_FIELD_VIDEO, true);
	}
	
	public static void setFieldVideoActive(Context c, boolean active) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = mySharedPrefs.edit();
		editor.putBoolean(PREF_SETTINGS_FIELD_VIDEO, active);
		editor.commit();
	}
	
	public static boolean getViewYearActive(Context c) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		return mySharedPrefs.getBoolean(PREF_SETTINGS_VIEW_YEAR, true);
	}
	
	public static void setViewYearActive(Context c, boolean active) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = mySharedPrefs.edit();
		editor.putBoolean(PREF_SETTINGS_VIEW_YEAR, active);
		editor.commit();
	}
	
	public static boolean getViewMonthActive(Context c) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		return mySharedPrefs.getBoolean(PREF_SETTINGS_VIEW_MONTH, true);
	}
	
	public static void setViewMonthActive(Context c, boolean active) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = mySharedPrefs.edit();
		editor.putBoolean(PREF_SETTINGS_VIEW_MONTH, active);
		editor.commit();
	}
	
	public static boolean getViewWeekActive(Context c) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		return mySharedPrefs.getBoolean(PREF_SETTINGS_VIEW_WEEK, true);
	}
	
	public static void setViewWeekActive(Context c, boolean active) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = mySharedPrefs.edit();
		editor.putBoolean(PREF_SETTINGS_VIEW_WEEK, active);
		editor.commit();
	}
	
	/**
	 * Reads the key stored under "diaadia_settings_view_day" and defaults to true.
	 */
	public static boolean getViewListActive(Context c) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		return mySharedPrefs.getBoolean(PREF_SETTINGS_VIEW_LIST, true);
	}
	
	public static void setViewListActive(Context c, boolean active) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = mySharedPrefs.edit();
		editor.putBoolean(PREF_SETTINGS_VIEW_LIST, active);
		editor.commit();
	}
	
	/**
	 * Defaults to true, so editing stays allowed until setEditingAllowed(c, false) is committed.
	 */
	public static boolean getEditingAllowed(Context c) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		return mySharedPrefs.getBoolean(PREF_SETTINGS_EDIT, true);
	}
	
	public static void setEditingAllowed(Context c, boolean active) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = mySharedPrefs.edit();
		editor.putBoolean(PREF_SETTINGS_EDIT, active);
		editor.commit();
	}
	
	/**
	 * Defaults to true, so access to the settings stays open until false is stored.
	 */
	public static boolean getAccessSettingsAllowed(Context c) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		return mySharedPrefs.getBoolean(PREF_SETTINGS_ACCESS, true);
	}
	
	public static void setAccessSettingsAllowed(Context c, boolean active) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = mySharedPrefs.edit();
		editor.putBoolean(PREF_SETTINGS_ACCESS, active);
		editor.commit();
	}
	
	/**
	 * The password that opens the settings while they are protected. DDConstants.SETTINGS_PASSWORD
	 * until another one is stored under PREF_SETTINGS_PASSWORD.
	 */
	public static String getSettingsPassword(Context c) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		return mySharedPrefs.getString(PREF_SETTINGS_PASSWORD, DDConstants.SETTINGS_PASSWORD);
	}
	
	/**
	 * Builds a seven-element list from the slots stored under PREF_ENTRY_VIEWS_ORDER plus index. A
	 * slot that was never saved falls back to its own index. Nothing checks that the stored values
	 * are distinct or in range. After setEntryViewsOrder(c, [3, 1]), slots 0 and 1 hold 3 and 1,
	 * and the result is [3, 1, 2, 3, 4, 5, 6].
	 */
	public static ArrayList<Integer> getEntryViewsOrder(Context c) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		
		// Seven is only the initial capacity. The list holds exactly seven elements because of the
		// seven adds below.
		ArrayList<Integer> views = new ArrayList<Integer>(7);
		
		// Each default equals its index, so with nothing stored the result is [0, 1, 2, 3, 4, 5,
		// 6].
		views.add(0, mySharedPrefs.getInt(PREF_ENTRY_VIEWS_ORDER + 0, 0));
		views.add(1, mySharedPrefs.getInt(PREF_ENTRY_VIEWS_ORDER + 1, 1));
		views.add(2, mySharedPrefs.getInt(PREF_ENTRY_VIEWS_ORDER + 2, 2));
		views.add(3, mySharedPrefs.getInt(PREF_ENTRY_VIEWS_ORDER + 3, 3));
		views.add(4, mySharedPrefs.getInt(PREF_ENTRY_VIEWS_ORDER + 4, 4));
		views.add(5, mySharedPrefs.getInt(PREF_ENTRY_VIEWS_ORDER + 5, 5));
		views.add(6, mySharedPrefs.getInt(PREF_ENTRY_VIEWS_ORDER + 6, 6));
		
		return views;
	}
	
	/**
	 * Writes element i under PREF_ENTRY_VIEWS_ORDER + i for every element of the list. A list
	 * shorter than seven leaves the higher slots with their earlier values. Elements past index 6
	 * are stored but never read by getEntryViewsOrder. A null element throws NullPointerException
	 * when it is unboxed for putInt.
	 */
	public static void setEntryViewsOrder(Context c, ArrayList<Integer> views) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = mySharedPrefs.edit();
		
		for (int i = 0; i < views.size(); i++) {
			editor.putInt(PREF_ENTRY_VIEWS_ORDER + i, views.get(i));
		}
		
		// The single commit applies all slots at once, so a later read never sees a half-written
		// order.
		editor.commit();
	}
	
	/**
	 * Stores the flag that getTablet returns.
	 */
	public static void setTablet(Context c, boolean isTablet) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = mySharedPrefs.edit();
		editor.putBoolean(PREF_TABLET, isTablet);
		editor.commit();
	}
	
	/**
	 * Defaults to false, so the device counts as a non-tablet until setTablet has stored true.
	 */
	public static boolean getTablet(Context c) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		return mySharedPrefs.getBoolean(PREF_TABLET, false);
	}
}
