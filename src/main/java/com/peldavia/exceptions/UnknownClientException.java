/*
 * Checked exception carrying just a message; callers must declare or catch it.
 */
package com.peldavia.exceptions;

public class UnknownClientException extends Exception {
    public UnknownClientException(String message) {
        super(message);
    }
}
