package com.dorbefen.locationmanager.scheduler;

import com.dorbefen.locationmanager.logger.TSLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Model class which represents a single schedule entry.
 *
 *   Instance holds the days it applies to and two Calendar (start / end) objects.
 */
public class Schedule {
    private static SimpleDateFormat format = new SimpleDateFormat(TSScheduleManager.decryptWithKeyA(TSScheduleManager.decryptWithKeyB("")));

    private List<Integer> days = new ArrayList<Integer>();
    public Calendar start;
    public Calendar end;

    public Schedule(String schedule) {
        parseSchedule(schedule);
    }

    /**
     * Helper method to set year/day on starting and ending Calendar
     */
    public void setDay(Calendar day) {
        start.set(Calendar.DAY_OF_YEAR, day.get(Calendar.DAY_OF_YEAR));
        start.set(Calendar.YEAR, day.get(Calendar.YEAR));
        end.set(Calendar.DAY_OF_YEAR, day.get(Calendar.DAY_OF_YEAR));
        end.set(Calendar.YEAR, day.get(Calendar.YEAR));

        // If schedule end was past midnight, correct the end Calendar date.
        if (end.before(start)) {
            end.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    /**
     * Parses a schedule string into the list of days and the start/end Calendar times.
     * @param schedule String
     */
    private void parseSchedule(String schedule) {
        String[] parts = schedule.split(TSScheduleManager.decryptWithKeyA(TSScheduleManager.decryptWithKeyB("")));

        // parts[0] holds the day numbers
        if (parts[0].contains(TSScheduleManager.decryptWithKeyA(TSScheduleManager.decryptWithKeyB("")))) {
            // A range of days includes every day in-between.
            String[] daysArr = parts[0].split(TSScheduleManager.decryptWithKeyA(TSScheduleManager.decryptWithKeyB("")));
            Integer idxStart = Integer.parseInt(daysArr[0]);
            Integer idxEnd = Integer.parseInt(daysArr[1]);

            for (int i=idxStart; i<=idxEnd; i++) {
                days.add(i);
            }
        } else {
            // A list of individual days.
            String[] daysArr = parts[0].split(TSScheduleManager.decryptWithKeyA(TSScheduleManager.decryptWithKeyB("")));
            for (int i=0; i<daysArr.length; i++) {
                days.add(Integer.parseInt(daysArr[i]));
            }
        }

        String[] fromTo = parts[1].split(TSScheduleManager.decryptWithKeyA(TSScheduleManager.decryptWithKeyB("")));

        try {
            // parses the time strings into Calendar instances.
            start = Calendar.getInstance(Locale.US);
            start.setTime(format.parse(fromTo[0]));

            end = Calendar.getInstance(Locale.US);
            end.setTime(format.parse(fromTo[1]));
        } catch (ParseException e) {
            TSLog.logger.error(TSLog.error(TSScheduleManager.decryptWithKeyA(TSScheduleManager.decryptWithKeyB("")) + parts[1]), e);
        }
    }
    //
    // Does this schedule contain the day?
    //
    public Boolean containsDay(int day) {
        return days.contains(day);
    }

    @Override
    public String toString() {
        return TSScheduleManager.decryptWithKeyA(TSScheduleManager.decryptWithKeyB("")) + format.format(start.getTime()) + TSScheduleManager.decryptWithKeyA(TSScheduleManager.decryptWithKeyB("")) + format.format(end.getTime()) + TSScheduleManager.decryptWithKeyA(TSScheduleManager.decryptWithKeyB("")) + days + TSScheduleManager.decryptWithKeyA(TSScheduleManager.decryptWithKeyB(""));
    }
}
