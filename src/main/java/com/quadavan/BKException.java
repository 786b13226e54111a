/*
 * A checked exception that keeps its own copy of the message and returns it from both getMessage
 * and toString, so printing it shows no class-name prefix.
 */
package com.quadavan;

/**
 * BKException</p>
 * Exception raised by the SDK
 * ******************************************************************************/
public class BKException extends Exception {

    private String message = null;

    public BKException(String message)
    {
        super(message);
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {

        return message;
    }
}
