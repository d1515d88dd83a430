/*
 * Checked exception with no state beyond the message given to it.
 */
package com.peldavia.exceptions;

public class RegularExpressionException extends Exception {
    public RegularExpressionException(String message) {
        super(message);
    }
}
