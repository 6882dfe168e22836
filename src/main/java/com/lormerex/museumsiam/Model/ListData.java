/*
 * Generic wrapper whose data list starts as an empty LinkedList rather than null.
 */
package com.lormerex.museumsiam.Model;

import java.util.LinkedList;
import java.util.List;

public class ListData<T> {

    public List<T> data = new LinkedList<T>();
}
