package com.peldavia.tasks;

/**
 * Result of a background task: output tells success, scope which task finished.
 */
public interface AsyncResponse {
    void processFinish(Boolean output, int scope, String error);
}
