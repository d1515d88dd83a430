package com.peldavia.tasks;

/**
 * Progress of an upload: a message without error is progress, neither is done, an error failed.
 */
public interface AsyncResponseLoading {
    void processUpdate(Integer pecentage_curr, int percentage_max, String message, String error);
}
