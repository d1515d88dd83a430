package com.peldavia.sdk.api.repository.communication;

import org.json.JSONObject;

/** Stand-in (stubs/) for the SDK's repository file. */
public class RepositoryFile extends RepositoryObject {
    public RepositoryFile(JSONObject json) {
        super(json);
    }
}
