/*
 * Serializable object record: id, ranking and code strings, its list of Image items, and
 * per-language text in Lang.
 */
package com.lormerex.museumsiam.Model;

import java.io.Serializable;
import java.util.List;

public class Obj implements Serializable {
    public String object_id;
    public String ranking;
    public String object_code;
    public List<Image> images;
    public Lang languages;
}
