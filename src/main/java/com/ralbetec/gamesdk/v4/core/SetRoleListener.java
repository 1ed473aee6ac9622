/*
 * Paired with SetRoleErrorListener; a reply never changes SDK state, so the SDK test checks only
 * what the request sent.
 */
package com.ralbetec.gamesdk.v4.core;

import android.util.Log;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Success listener for the SetRole request; it only logs the body and skips null responses.
 */
final class SetRoleListener implements Response.Listener<JSONObject> {
    final RalbetecGameSDK gameSdk;

    SetRoleListener(RalbetecGameSDK sdk) {
        this.gameSdk = sdk;
    }

    @Override
    public void onResponse(JSONObject response) {
        if(response != null) {
            Log.d("SetRole", response.toString());
        }

    }
}
