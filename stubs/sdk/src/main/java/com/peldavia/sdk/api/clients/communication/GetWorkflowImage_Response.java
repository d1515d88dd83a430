package com.peldavia.sdk.api.clients.communication;

/** Stand-in (stubs/) for the SDK's answer holding a workflow's icon. */
public class GetWorkflowImage_Response {
    private final byte[] icon;

    public GetWorkflowImage_Response(byte[] icon) {
        this.icon = icon;
    }

    public byte[] getIcon() {
        return icon;
    }
}
