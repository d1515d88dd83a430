package com.peldavia.sdk.api.clients;

/** Stand-in (stubs/) for the SDK's kinds of client. */
public enum ClientTypes {
    Mobile
}
