// Stand-in for com.google.android.gms.common.api.Scope (Google Play services, not served by any
// registry): an OAuth scope requested by a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Scope {

    public Scope(String scopeUri) {
    }
}
