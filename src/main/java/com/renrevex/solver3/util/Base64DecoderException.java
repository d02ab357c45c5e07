/*
 * A checked exception carrying only a message, thrown by Base64.decode for malformed input.
 */
package com.renrevex.solver3.util;

/**
 * Thrown when a string can't be decoded as Base64.
 */
public class Base64DecoderException extends Exception {

    public Base64DecoderException( String message ) {
        super( message );
    }
}
