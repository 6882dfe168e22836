/*
 * Serializable contact and visiting details, all kept as strings, including lat and lng
 * coordinates as text.
 */
package com.lormerex.museumsiam.Model;

import java.io.Serializable;

public class AboutLang implements Serializable {
    public String website;
    public String name;
    public String address;
    public String lat;
    public String lng;
    public String official_time;
    public String ticket_price;
    public String tel;
    public String facebook;
}
