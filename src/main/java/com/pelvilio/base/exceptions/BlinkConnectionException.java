/*
 * Checked exception that carries a status code alongside its message; the one-argument constructor
 * sets the code to 0.
 */
package com.pelvilio.base.exceptions;

public class BlinkConnectionException extends Exception {

    private int statusCode;

    public BlinkConnectionException(String message) {
        this(message, 0);
    }

    public BlinkConnectionException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
