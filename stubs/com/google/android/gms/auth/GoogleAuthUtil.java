// Stand-in for Google sign-in (Play services auth): no sign-in service can be reached here, so a
// token is made on the device from the account and the scope, the same each time for the same
// account, and refused for an account that the device does not hold.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public final class GoogleAuthUtil {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken( Context context, Account account, String scope )
            throws IOException, GoogleAuthException {
        // No main-thread check here, unlike Play services, whose getToken throws
        // IllegalStateException on the main thread.
        if ( !Arrays.asList( AccountManager.get( context ).getAccountsByType( GOOGLE_ACCOUNT_TYPE ) )
                .contains( account ) ) {
            throw new GoogleAuthException( "BadUsername" );
        }
        return UUID.nameUUIDFromBytes( ( account.name + " " + scope ).getBytes() ).toString();
    }

    public static void clearToken( Context context, String token )
            throws GooglePlayServicesAvailabilityException, GoogleAuthException, IOException {
        // nothing is cached on the device: the next getToken makes the token again
    }
}
