/*
 * Checked exception holding only the message its caller passes in.
 */
package com.peldavia.exceptions;

public class LoginException extends Exception {
    public LoginException(String message) {
        super(message);
    }
}
