/*
 * Reads a document from JSON with absent fields as empty strings or zero; equality and hash use
 * only name and path.
 */
package com.peldavia.sdk.api.verification.communication;

import org.json.JSONObject;

/**
 * Stand-in (stubs/) for the SDK's document waiting for verification. Two are equal when they name
 * the same document (name and path).
 */
public class VerificationDocument {
    private final String id;
    private final String name;
    private final String path;
    private final String fileName;
    private final String workflowId;
    private final int pages;

    public VerificationDocument(JSONObject json) {
        id = json.optString("id");
        name = json.optString("name");
        path = json.optString("path");
        fileName = json.optString("fileName");
        workflowId = json.optString("workflowId");
        pages = json.optInt("pages");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getFileName() {
        return fileName;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public int getPages() {
        return pages;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof VerificationDocument && name.equals(((VerificationDocument) other).name)
                && path.equals(((VerificationDocument) other).path);
    }

    @Override
    public int hashCode() {
        return (path + "/" + name).hashCode();
    }
}
