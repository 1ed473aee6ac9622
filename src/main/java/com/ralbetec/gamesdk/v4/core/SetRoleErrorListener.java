/*
 * Failure path of the SetRole request; it only logs and changes no SDK state.
 */
package com.ralbetec.gamesdk.v4.core;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class SetRoleErrorListener implements Response.ErrorListener {
    final RalbetecGameSDK gameSdk;

    SetRoleErrorListener(RalbetecGameSDK sdk) {
        this.gameSdk = sdk;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        String message = "";
        // Prefers the error's own message, then the HTTP status, and logs an empty string when
        // neither exists.
        if(error.getMessage() != null) {
            message = error.getMessage();
        } else if(error.networkResponse != null) {
            // E.g. a reply with status 500 and no message logs response http status:500.
            message = "response http status:" + error.networkResponse.statusCode;
        }

        // Logged under the same SetRole tag that SetRoleListener uses.
        Log.e("SetRole", message);
    }
}
