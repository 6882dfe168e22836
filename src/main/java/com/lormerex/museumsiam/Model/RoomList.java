/*
 * The Map image set plus the ordered Room list; MapActivity uses positions in that list as room
 * ids.
 */
package com.lormerex.museumsiam.Model;

import java.io.Serializable;
import java.util.List;

public class RoomList implements Serializable {
    public Map maps;
    public List<Room> rooms;
}
