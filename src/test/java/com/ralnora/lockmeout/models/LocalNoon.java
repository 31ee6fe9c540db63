package com.ralnora.lockmeout.models;

import org.junit.rules.ExternalResource;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Sets a default time zone without DST in which it is now just past 12:00, so schedules with
 * whole-hour clock times give the same results whenever the tests run.
 */
class LocalNoon extends ExternalResource {
    private static final long HOUR_MS = 60 * 60 * 1000L;
    private TimeZone savedZone;

    @Override
    protected void before() {
        savedZone = TimeZone.getDefault();
        long msOfDayUtc = System.currentTimeMillis() % (24 * HOUR_MS);
        TimeZone.setDefault(new SimpleTimeZone((int) (12 * HOUR_MS - msOfDayUtc), "LocalNoon"));
    }

    @Override
    protected void after() {
        TimeZone.setDefault(savedZone);
    }

    /** The given whole hour, days from today. */
    static long at(int days, int hour) {
        Calendar cal = new GregorianCalendar();
        cal.add(Calendar.DAY_OF_YEAR, days);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    static int dayOfWeek(int days) {
        Calendar cal = new GregorianCalendar();
        cal.add(Calendar.DAY_OF_YEAR, days);
        return cal.get(Calendar.DAY_OF_WEEK);
    }
}
