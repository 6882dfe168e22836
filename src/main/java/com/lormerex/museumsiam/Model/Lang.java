/*
 * Holds the same LangDetail content in two languages, under en and th.
 */
package com.lormerex.museumsiam.Model;

import java.io.Serializable;

public class Lang implements Serializable {
    public LangDetail en;
    public LangDetail th;
}
