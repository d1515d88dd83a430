package com.peldavia.sdk.api.verification;

/** Stand-in (stubs/) for the SDK's formats of verification page images. */
public enum ImageFormat {
    Jpg, Png
}
