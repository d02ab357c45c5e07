// Stand-in for Google sign-in (Play services auth): no sign-in service can be reached here.
package com.google.android.gms.auth;

public class GooglePlayServicesAvailabilityException extends GoogleAuthException {

    public GooglePlayServicesAvailabilityException( String message ) {
        super( message );
    }
}
