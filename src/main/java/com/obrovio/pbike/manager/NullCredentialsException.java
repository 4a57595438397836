/*
 * Checked exception that carries only the message passed to its constructor, with no cause.
 */
package com.obrovio.pbike.manager;

public class NullCredentialsException extends java.lang.Exception {

    public NullCredentialsException(String message) {
        super(message);
    }
}
