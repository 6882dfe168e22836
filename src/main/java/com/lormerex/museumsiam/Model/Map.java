/*
 * Holds four map Image variants; MapActivity picks ipadv, ipadh or iphonev according to device
 * type and orientation.
 */
package com.lormerex.museumsiam.Model;

import java.io.Serializable;

public class Map implements Serializable {
    public Image iphonev;
    public Image ipadv;
    public Image ipadh;
    public Image minimap;
}
