package com.peldavia.sdk.api.verification.communication;

import org.json.JSONObject;

/**
 * Stand-in (stubs/) for the SDK's variable of a verification document: a user variable (filled
 * in when the document was captured) or a server variable.
 */
public class VerificationVariable {
    private final String key;
    private final String name;
    private String value;
    private final boolean user;

    public VerificationVariable(JSONObject json) {
        key = json.optString("key");
        name = json.optString("name");
        value = json.isNull("value") ? null : json.optString("value");
        user = json.optBoolean("user");
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean getUser() {
        return user;
    }
}
