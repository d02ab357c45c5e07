// Stand-in for Google sign-in (Play services auth): no sign-in service can be reached here.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException( String message ) {
        super( message );
    }
}
