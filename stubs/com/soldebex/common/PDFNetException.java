// Replacement of the outside PDF SDK (com.soldebex) for this build: the SDK's error type.
package com.soldebex.common;

/**
 * Raised by every SDK call that fails. Unchecked, because the app catches it around calls that
 * declare nothing and also calls the SDK from methods with no throws clause.
 */
public class PDFNetException extends RuntimeException {

    public PDFNetException(String message) {
        super(message);
    }

    public PDFNetException(String message, Throwable cause) {
        super(message, cause);
    }
}
