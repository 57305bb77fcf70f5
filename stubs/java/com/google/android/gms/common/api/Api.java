// Stand-in for com.google.android.gms.common.api.Api (Google Play services, not served by any
// registry): the key of an API added to a GoogleApiClient, typed by its options.
package com.google.android.gms.common.api;

public final class Api<O> {

    public Api(String name) {
    }
}
