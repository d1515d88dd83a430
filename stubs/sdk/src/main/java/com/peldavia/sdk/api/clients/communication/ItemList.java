package com.peldavia.sdk.api.clients.communication;

/** Stand-in (stubs/) for the SDK's pick list entry: the key is stored, the value is shown. */
public class ItemList {
    private final String key;
    private final String value;

    public ItemList(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
