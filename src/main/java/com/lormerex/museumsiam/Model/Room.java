/*
 * Serializable room record with name_en and name_th, its Obj list, beacon identifiers, and x/y
 * positions stored as strings for each map variant. MapActivity parses those positions as numbers,
 * halves them and scales them, and gives no tap target to a room whose pair for the current layout
 * is null or empty.
 */
package com.lormerex.museumsiam.Model;

import java.io.Serializable;
import java.util.List;

public class Room implements Serializable {
    public String room_id;
    public int object_count;
    public Logo logo;
    public String name_en;
    public String name_th;
    public String url;
    public String ranking;
    public String position_iphonev_x;
    public String position_iphonev_y;
    public String position_ipadv_x;
    public String position_ipadv_y;
    public String position_ipadh_x;
    public String position_ipadh_y;
    public String position_minimap_x;
    public String position_minimap_y;
    public String beacon_major;
    public String beacon_minor;
    public String beacon_uuid;
    public List<Obj> objects;
}
