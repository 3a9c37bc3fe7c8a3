package com.taldemex.usims.helpers;

import java.util.ArrayList;
import java.util.Calendar;

public class TimeIntervalHelper {

    /**
     * Appends half-hour labels such as "9:00AM", "9:30AM" from timeStart up to timeEnd into slots.
     * timeStart is an hour of the day; timeEnd is on the 12-hour clock, so timeEnd 12 is treated as
     * hour 0.
     */
    public static void generateTimeInterval(ArrayList<String> slots, int timeStart, boolean isHalfHour, int timeEnd, boolean isEndHalfHour) {
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.set(Calendar.HOUR_OF_DAY, timeStart);
        startCalendar.set(Calendar.MINUTE, (isHalfHour ? 30 : 0));
        startCalendar.set(Calendar.SECOND, 0);
        startCalendar.set(Calendar.MILLISECOND, 0);

        int endHour = (timeEnd == 12 ? 0 : timeEnd);

        // Each getInterval call moves the calendar forward 30 minutes. The loop stops at the first
        // slot whose hour equals endHour, so start 9, end 11 yields 9:00 through 10:30.
        while (startCalendar.get(Calendar.HOUR) != endHour) {
            slots.add(getInterval(startCalendar));
        }
        //Add The last time interval
        slots.add(getInterval(startCalendar));
        // The extra call adds the end half-hour slot, for example "11:30".
        if(isEndHalfHour) slots.add(getInterval(startCalendar));
    }

    public static void generateTimeInterval(ArrayList<String> slots, int timeStart, int timeEnd){
        generateTimeInterval(slots, timeStart, false, timeEnd, false);
    }

    /**
     * Returns the current slot label and, as a side effect, moves the calendar 30 minutes forward.
     */
    private static String getInterval(Calendar startCalendar){
        String hours = String.format("%d:%02d", startCalendar.get(Calendar.HOUR) == 0 ? 12 : startCalendar.get(Calendar.HOUR), startCalendar.get(Calendar.MINUTE));
        String displayHour = hours + ((startCalendar.get(Calendar.AM_PM) == Calendar.AM) ? "AM" : "PM");
        startCalendar.add(Calendar.MINUTE, 30);
        return displayHour;
    }
}
