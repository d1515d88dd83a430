package com.peldavia.sdk.api.repository;

/** Stand-in (stubs/) for the SDK's formats of repository images and print documents. */
public enum ImageFormat {
    Jpg, Png, Pdf
}
