/*
 * Serializable image record with url, filename and nullable Double width and height.
 */
package com.lormerex.museumsiam.Model;

import java.io.Serializable;

public class Image  implements Serializable {
    public String url;
    public String filename;
    public Double width;
    public Double height;
}
