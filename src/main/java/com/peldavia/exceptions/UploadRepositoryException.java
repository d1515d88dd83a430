/*
 * Checked exception with a message and nothing else; callers must handle it.
 */
package com.peldavia.exceptions;

public class UploadRepositoryException extends Exception {
    public UploadRepositoryException(String message) {
        super(message);
    }
}
