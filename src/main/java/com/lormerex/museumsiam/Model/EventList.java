/*
 * Wraps past, now and upcoming events in ListData, and each getter returns the inner list. A
 * wrapper left null makes its getter throw NullPointerException.
 */
package com.lormerex.museumsiam.Model;

import java.util.List;

public class EventList {
    private ListData<Event> past;
    private ListData<Event> now;
    private ListData<Event> upcoming;

    public List<Event> getPast() {
        return past.data;
    }

    public List<Event> getNow() {
        return now.data;
    }

    public List<Event> getUpcoming() {
        return upcoming.data;
    }
}
