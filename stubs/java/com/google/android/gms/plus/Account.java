// Stand-in for com.google.android.gms.plus.Account (Google Play services, not served by any
// registry): the account a connected GoogleApiClient signed in with.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Account {
    Account() {
    }

    public String getAccountName(GoogleApiClient client) {
        return client.getSignedInAccount().name;
    }

    /** Each connect takes the device's account afresh, so no default is kept to clear. */
    public void clearDefaultAccount(GoogleApiClient client) {
    }
}
