package com.peldavia.sdk.api.clients;

/**
 * Stand-in (stubs/) for the SDK's question types, by ordinal: 0 open answer, 1 pick list,
 * 2 typed answer with checks, 3 multiple pick list.
 */
public enum QuestionType {
    Open, Pick, Typed, PickMulti
}
