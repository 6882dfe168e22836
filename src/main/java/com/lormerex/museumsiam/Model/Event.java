/*
 * Serializable event record: id, links, a cover image with integer width and height, start and end
 * times as strings, and per-language text in Lang.
 */
package com.lormerex.museumsiam.Model;

import java.io.Serializable;

public class Event implements Serializable {
    public String event_id;
    public String website;
    public Lang languages;
    public String url;
    public String cover;
    public String start_time;
    public String end_time;
    public int cover_width;
    public int cover_height;
}
