/*
 * Serializable holder of ipad and iphone strings, each with a matching _data string.
 */
package com.lormerex.museumsiam.Model;

import java.io.Serializable;

public class AboutFile implements Serializable {
    public String ipad;
    public String ipad_data;
    public String iphone;
    public String iphone_data;
}
