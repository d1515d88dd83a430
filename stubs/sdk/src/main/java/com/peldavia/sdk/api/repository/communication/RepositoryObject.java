package com.peldavia.sdk.api.repository.communication;

import org.json.JSONObject;

/**
 * Stand-in (stubs/) for the SDK's repository entry: id, name, whether it is a folder, its file
 * type (a digit) and its page count.
 */
public class RepositoryObject {
    private final int id;
    private final String name;
    private final int type;
    private final int pages;
    private boolean isFolder;

    public RepositoryObject(JSONObject json) {
        id = json.optInt("id");
        name = json.optString("name");
        type = json.optInt("type");
        pages = json.optInt("pages");
        isFolder = json.optBoolean("folder");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getPages() {
        return pages;
    }

    public boolean getIsFolder() {
        return isFolder;
    }

    public void setIsFolder(boolean isFolder) {
        this.isFolder = isFolder;
    }

    @Override
    public String toString() {
        return id + " " + name;
    }
}
