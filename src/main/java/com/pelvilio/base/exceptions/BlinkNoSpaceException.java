/*
 * Checked exception holding only a message; getMessage returns the constructor's message
 * unchanged.
 */
package com.pelvilio.base.exceptions;

public class BlinkNoSpaceException extends Exception {

    public BlinkNoSpaceException(String message) {
        super(message);
    }

    @Override
    public String getMessage() {
        return super.getMessage();
    }
}
