package com.peldavia.sdk.api.repository.communication;

/** Stand-in (stubs/) for the SDK's answer holding a repository image. */
public class GetFileThumbnail_Response {
    private final byte[] data;

    public GetFileThumbnail_Response(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
