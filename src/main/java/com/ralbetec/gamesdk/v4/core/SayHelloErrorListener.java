/*
 * Failure path of the hello request: it logs the error under the SDK's error tag and calls
 * resetState, and unlike the success path it never registers a push token.
 */
package com.ralbetec.gamesdk.v4.core;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class SayHelloErrorListener implements Response.ErrorListener {
    final RalbetecGameSDK gameSdk;

    SayHelloErrorListener(RalbetecGameSDK sdk) {
        this.gameSdk = sdk;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // error must be non-null here; a missing message is logged as "No message" before
        // resetState.
        this.gameSdk.logger.error(this.gameSdk.errorTag, error.getMessage() == null?"No message":error.getMessage());
        this.gameSdk.resetState();
    }
}
