/*
 * Decodes with android.util.Base64 in DEFAULT mode. The IllegalArgumentException it throws on
 * malformed input becomes the checked Base64DecoderException, keeping the message.
 */
package com.renrevex.solver3.util;

/**
 * Base64 decoding for {@link Security}, handed on to the platform's Base64.
 */
public class Base64 {

    public static byte[] decode( String s ) throws Base64DecoderException {
        try {
            return android.util.Base64.decode( s, android.util.Base64.DEFAULT );
        } catch ( IllegalArgumentException e ) {
            throw new Base64DecoderException( e.getMessage() );
        }
    }
}
