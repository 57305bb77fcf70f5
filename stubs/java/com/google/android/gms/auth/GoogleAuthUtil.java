// Stand-in for com.google.android.gms.auth.GoogleAuthUtil (Google Play services, not served by any
// registry). The token for a Google account on the device is "google:" + its e-mail, which the
// backend replacement resolves back to that e-mail; an account not on the device gets none.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                return "google:" + account.name;
            }
        }
        throw new GoogleAuthException("BadUsername");
    }
}
