package com.cynelor.keyboard.inputeventmodel.handlers;

/**
 * Thrown by a handler that was given an event it cannot apply.
 */
public class UnhandledInputEventException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnhandledInputEventException(String message) {
        super(message);
    }
}
