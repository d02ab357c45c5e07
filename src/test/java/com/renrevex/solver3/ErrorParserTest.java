/*
 * Checks ErrorParser.parse for each reply shape: null, an empty array, single codes from 0 down to
 * -5, and an unlisted code.
 */
package com.renrevex.solver3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ErrorParserTest {

    @Test
    public void eachReplyHasItsMessage() {
        // A null reply is read as a network failure, while an empty array is an unknown error.
        assertEquals( "Network error", ErrorParser.parse( null ) );
        assertEquals( "Unknown error", ErrorParser.parse( new int[0] ) );
        assertEquals( "screenshot could not be recognized", ErrorParser.parse( new int[] { 0 } ) );
        assertEquals( "User not authenticated", ErrorParser.parse( new int[] { -1 } ) );
        assertEquals( "Incorrect input data - probable network problem", ErrorParser.parse( new int[] { -2 } ) );
        // Only the first element picks the message; the trailing 7 does not change it.
        assertEquals( "No moves available - wait tomorrow or buy extra moves", ErrorParser.parse( new int[] { -3, 7 } ) );
        assertEquals( "user cannot be identified", ErrorParser.parse( new int[] { -4 } ) );
        assertEquals( "No solution found", ErrorParser.parse( new int[] { -5 } ) );
        // A code with no known message, here 3, yields the generic text.
        assertEquals( "Unknown error code", ErrorParser.parse( new int[] { 3 } ) );
    }
}
