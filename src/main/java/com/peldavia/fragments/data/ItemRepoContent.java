/*
 * Immutable row data for the repository list, one Item per RepositoryObject, read by the
 * repository adapter when it binds a row.
 */
package com.peldavia.fragments.data;

/**
 * Rows of the repository list.
 */
public class ItemRepoContent {

    public static class Item {
        public final int id;
        public final String name;
        public final boolean isFolder;
        /**
         * The page count exactly as the repository object reports it.
         */
        public final int pages;
        // the file type as digits
        public final String type;

        public Item(int id, String name, boolean isFolder, int pages, String type) {
            this.id = id;
            this.name = name;
            this.isFolder = isFolder;
            this.pages = pages;
            this.type = type;
        }
    }
}
