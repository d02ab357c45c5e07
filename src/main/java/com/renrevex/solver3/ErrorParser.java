/*
 * Turns a server reply whose first element is an error code into a message the user can read. Only
 * element 0 is read, so any parameters after it never change the result.
 */
package com.renrevex.solver3;

public class ErrorParser {
    
    private static final String NETWORK_ERROR = "Network error";
    private static final String UNKNOWN_ERROR = "Unknown error";
    private static final String NO_SOLUTION_FOUND = "No solution found";
    private static final String UNKNOWN_ERROR_CODE = "Unknown error code";
    private static final String INCORRECT_INPUT_DATA_PROBABLE_NETWORK_PROBLEM = "Incorrect input data - probable network problem";
    
    private static final String NO_MOVES_AVAILABLE = "No moves available - wait tomorrow or buy extra moves";
    
    private static final String USER_CANNOT_BE_IDENTIFIED = "user cannot be identified";
    
    private static final String SCREENSHOT_NOT_RECOGNIZED = "screenshot could not be recognized";
    
    // User is not authenticated
    private static final String USER_NOT_AUTHENTICATED = "User not authenticated";
    

    /**
     * Parses the given int array in the format [errorCode,param1,param2,...]
     * @param errorCodeAndParams the response int array
     * @return <li> the network error message if the given array is <b>null</b>
     *         <li> the unknown error message if the given array is <b>empty</b>
     *         <li> The error message according to <b>errorCodeAndParams[0]</b>
     */
    public static String parse( int[] errorCodeAndParams ) {
        String result;
        int errorCode;
        // The null check has to come before the length check, because reading length on a null
        // array would throw.
        if ( errorCodeAndParams == null ) {
            result = ErrorParser.NETWORK_ERROR;
        } else if ( errorCodeAndParams.length == 0 ) {
            result = ErrorParser.UNKNOWN_ERROR;
        } else {
            // Example: the array [-3, 5] reads only -3 and yields the no-moves message; the 5 is
            // ignored.
            errorCode = errorCodeAndParams[0];
            switch (errorCode) {
            // Code 0 is treated as a failure too (the screenshot was not recognized); it does not
            // mean success.
            case 0:
                result = ErrorParser.SCREENSHOT_NOT_RECOGNIZED;
                break;
            case -1:
                result = ErrorParser.USER_NOT_AUTHENTICATED;
                break;
            case -2:
                result = ErrorParser.INCORRECT_INPUT_DATA_PROBABLE_NETWORK_PROBLEM;
                break;
            case -3:
                result = ErrorParser.NO_MOVES_AVAILABLE;
                break;
            case -4:
                result = ErrorParser.USER_CANNOT_BE_IDENTIFIED;
                break;
            case -5:
                result = ErrorParser.NO_SOLUTION_FOUND;
                break;
            // Any code outside 0 to -5 lands here, for example 1 or -6.
            default:
                result = ErrorParser.UNKNOWN_ERROR_CODE;
                break;
            }
            
        }
        return result;
    }
}
