package com.dorlafen.global;

import java.util.Calendar;
import java.util.Date;

/**
 * Time source of the sessions and tables. timestamp(skip) is a coarse clock for idle checks that
 * are called very often: it reads the system clock only on every skip-th call and otherwise
 * returns the last time read, so it may lag behind by the time of skip-1 calls.
 */
public final class Clock {

    private static final Object lock = new Object();
    private static long lastTime = System.currentTimeMillis();
    private static int callsSinceRead;

    private Clock() {
    }

    /** The current time in milliseconds. */
    public static long timestamp() {
        long t = System.currentTimeMillis();
        synchronized (lock) {
            lastTime = t;
            callsSinceRead = 0;
        }
        return t;
    }

    /** The current time, read from the system at most on every skip-th call; skip <= 1 always reads. */
    public static long timestamp(int skip) {
        synchronized (lock) {
            if (++callsSinceRead >= skip) {
                callsSinceRead = 0;
                lastTime = System.currentTimeMillis();
            }
            return lastTime;
        }
    }

    public static long now() {
        return timestamp();
    }

    public static long currentTime() {
        return timestamp();
    }

    /** A calendar of the local time zone, set to now. */
    public static Calendar getCalendar() {
        return Calendar.getInstance();
    }

    /** The date's time in milliseconds; null gives 0. */
    public static long toMillis(Date date) {
        return date == null ? 0L : date.getTime();
    }
}
