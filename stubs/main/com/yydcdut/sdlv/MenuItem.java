/*
 * Stand-in for the SlideAndDragListView library (com.yydcdut.sdlv), which no registry serves: only the
 * members that ItemDragActivity calls, written from that caller.
 */
package com.yydcdut.sdlv;

import android.graphics.drawable.Drawable;

/**
 * One button of a row's menu. Direction 1 puts it at the row's left edge, shown by sliding the row to the
 * right; -1 puts it at the right edge, shown by sliding to the left.
 */
public class MenuItem {
    int width;
    Drawable background;
    Drawable icon;
    int direction = 1;

    public static class Builder {
        private final MenuItem item = new MenuItem();

        public Builder setWidth(int width) {
            item.width = width;
            return this;
        }

        public Builder setBackground(Drawable background) {
            item.background = background;
            return this;
        }

        public Builder setIcon(Drawable icon) {
            item.icon = icon;
            return this;
        }

        public Builder setDirection(int direction) {
            item.direction = direction;
            return this;
        }

        public MenuItem build() {
            return item;
        }
    }
}
