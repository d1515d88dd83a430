/*
 * Checked exception whose only content is the message passed at construction.
 */
package com.peldavia.exceptions;

public class UnknownRepositoryException extends Exception {
    public UnknownRepositoryException(String message) {
        super(message);
    }
}
