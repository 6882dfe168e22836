/*
 * Serializable audio item with a url and a filename.
 */
package com.lormerex.museumsiam.Model;

import java.io.Serializable;

public class Audio implements Serializable {
    public String url;
    public String filename;
}
