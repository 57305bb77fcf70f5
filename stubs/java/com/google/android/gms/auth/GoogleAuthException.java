// Stand-in for com.google.android.gms.auth.GoogleAuthException (Google Play services, not served by
// any registry): a token could not be issued.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
