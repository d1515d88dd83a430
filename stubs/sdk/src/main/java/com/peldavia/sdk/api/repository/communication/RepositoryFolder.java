package com.peldavia.sdk.api.repository.communication;

import org.json.JSONObject;

/** Stand-in (stubs/) for the SDK's repository folder. */
public class RepositoryFolder extends RepositoryObject {
    public RepositoryFolder(JSONObject json) {
        super(json);
    }
}
