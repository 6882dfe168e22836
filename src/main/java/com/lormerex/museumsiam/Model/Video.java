/*
 * Serializable video record holding video_id, url and vid strings.
 */
package com.lormerex.museumsiam.Model;

import java.io.Serializable;

public class Video implements Serializable {
    public String video_id;
    public String url;
    public String vid;
}
