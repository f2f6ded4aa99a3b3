package com.valrirel.miops.utils;

/**
 * An error with a technical message (getMessage) and a description meant for the user.
 */
public class MyException extends Exception {
    private final String description;

    /**
     * Either string may be null; getDescription returns it as given.
     */
    public MyException(String message, String description) {
        super(message);
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
