/*
 * Checked exception storing only a message, handed on to Exception unchanged.
 */
package com.peldavia.exceptions;

public class UnknownVerificationException extends Exception {
    public UnknownVerificationException(String message) {
        super(message);
    }
}
