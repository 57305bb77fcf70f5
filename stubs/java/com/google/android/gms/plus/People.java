// Stand-in for com.google.android.gms.plus.People (Google Play services, not served by any
// registry). The current person is built from the signed-in device account; the stand-in has no
// circles, so the visible people come back empty.
package com.google.android.gms.plus;

import android.accounts.AccountManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.plus.model.people.Person;

public final class People {
    People() {
    }

    public Person getCurrentPerson(GoogleApiClient client) {
        android.accounts.Account account = client.getSignedInAccount();
        return new Person(AccountManager.get(client.getContext()), account);
    }

    public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, String pageToken) {
        return new PendingResult<>(new LoadPeopleResult());
    }

    /** An empty page of visible people. */
    public static final class LoadPeopleResult {
        LoadPeopleResult() {
        }
    }
}
