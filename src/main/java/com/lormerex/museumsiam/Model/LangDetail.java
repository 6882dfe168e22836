/*
 * Serializable per-language content: a name, a description, and lists of Video and Audio items.
 */
package com.lormerex.museumsiam.Model;

import java.io.Serializable;
import java.util.List;

public class LangDetail implements Serializable {
    public String name;
    public String description;
    public List<Video> videos;
    public List<Audio> audios;
}
