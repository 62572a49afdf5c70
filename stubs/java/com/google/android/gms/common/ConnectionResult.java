// Stand-in for Google Play services' ConnectionResult (see README.md): the result that a failed
// GoogleApiClient connection reports.
package com.google.android.gms.common;

public class ConnectionResult {

    private final String errorMessage;

    public ConnectionResult(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
