/*
 * Pairs a response code with a message that has the code's name appended; success means exactly
 * code 0.
 */
package com.renrevex.solver3.util;

/**
 * The result of an in-app billing operation: the billing service's response code and a
 * readable message.
 */
public class IabResult {

    // the billing service's response codes, 0 to 8
    private static final String[] RESPONSES = { "OK", "User canceled", "Service unavailable",
            "Billing unavailable", "Item unavailable", "Developer error", "Error",
            "Item already owned", "Item not owned" };

    int mResponse;
    String mMessage;

    public IabResult( int response, String message ) {
        mResponse = response;
        // Codes outside 0 to 8 get a generic name. For example, new IabResult(7, "Unable to buy
        // x") reads "Unable to buy x (response: Item already owned)", while code -1 gives "...
        // (response: Unknown response -1)".
        String description = response >= 0 && response < RESPONSES.length
                ? RESPONSES[response] : "Unknown response " + response;
        mMessage = message + " (response: " + description + ")";
    }

    public boolean isSuccess() {
        // Only 0 counts as success; isFailure is its negation.
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage;
    }
}
