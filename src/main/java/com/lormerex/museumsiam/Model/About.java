/*
 * Pairs a filename with its AboutLang details; data only.
 */
package com.lormerex.museumsiam.Model;

public class About {
    public String filename;
    public AboutLang aboutLang;
}
