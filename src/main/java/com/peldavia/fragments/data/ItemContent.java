package com.peldavia.fragments.data;

import android.graphics.drawable.Drawable;

/**
 * Rows of the workflow list.
 */
public class ItemContent {

    public static class Item {
        // the workflow id as text
        public final String id;
        public final String name;
        public final Drawable icon;

        public Item(String id, String name, Drawable icon) {
            this.id = id;
            this.name = name;
            this.icon = icon;
        }
    }
}
