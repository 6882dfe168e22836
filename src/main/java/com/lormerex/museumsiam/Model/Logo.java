/*
 * Holds the iphone and ipad Image variants of one logo.
 */
package com.lormerex.museumsiam.Model;

import java.io.Serializable;

public class Logo implements Serializable {
    public Image iphone;
    public Image ipad;
}
