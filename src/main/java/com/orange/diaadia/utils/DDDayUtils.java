/*
 * Maps the weekday of a Calendar to the matching weekday drawable resource.
 */
package com.orange.diaadia.utils;

import com.orange.diaadia.R;

import java.util.Calendar;

/**
 * Utility class for day
 */
public class DDDayUtils {

    public static int getDayImageResource(Calendar cal) {

        // Monday's drawable is the fallback. The switch has a case for each of the seven Calendar
        // weekday values, so Monday is kept as a fallback only when DAY_OF_WEEK falls outside
        // SUNDAY to SATURDAY.
        int resourceID = R.drawable.weekday_monday_monthview;
        
        // Read in the calendar's own time zone; e.g. a calendar set to a Sunday yields
        // Calendar.SUNDAY and so the Sunday image.
        int dayWeek = cal.get(Calendar.DAY_OF_WEEK);
        
        switch (dayWeek) {
        
	        case Calendar.SUNDAY:
	            resourceID = R.drawable.weekday_sunday_monthview;
	            break;
	        case Calendar.MONDAY:
	            resourceID = R.drawable.weekday_monday_monthview;
	            break;
	        case Calendar.TUESDAY:
	            resourceID = R.drawable.weekday_tuesday_monthview;
	            break;
	        case Calendar.WEDNESDAY:
	            resourceID = R.drawable.weekday_wednesday_monthview;
	            break;
	        case Calendar.THURSDAY:
	            resourceID = R.drawable.weekday_thursday_monthview;
	            break;
	        case Calendar.FRIDAY:
	            resourceID = R.drawable.weekday_friday_monthview;
	            break;
	        case Calendar.SATURDAY:
	            resourceID = R.drawable.weekday_saturday_monthview;
	            break;
        }
        return resourceID;
    }
}
