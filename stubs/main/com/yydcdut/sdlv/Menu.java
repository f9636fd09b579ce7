/*
 * Stand-in for the SlideAndDragListView library (com.yydcdut.sdlv), which no registry serves: only the
 * members that ItemDragActivity calls, written from that caller.
 */
package com.yydcdut.sdlv;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons that sliding a row reveals.
 */
public class Menu {
    final boolean slideOver;
    final List<MenuItem> items = new ArrayList<>();

    /**
     * @param slideOver true lets the finger pull a row past its buttons; lifted, it settles at their width.
     */
    public Menu(boolean slideOver) {
        this.slideOver = slideOver;
    }

    public void addItem(MenuItem item) {
        items.add(item);
    }
}
