/*
 * Success path of the hello request: it adopts a domain sent by the server, clears sayingHello and
 * then registers the push token, which goes through post and so reaches the new domain.
 */
package com.ralbetec.gamesdk.v4.core;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

final class SayHelloListener implements Response.Listener<JSONObject> {
    final RalbetecGameSDK gameSdk;

    SayHelloListener(RalbetecGameSDK sdk) {
        this.gameSdk = sdk;
    }

    @Override
    public void onResponse(JSONObject response) {
        this.handleSayHelloResponse(response);
    }

    private void handleSayHelloResponse(JSONObject response) {
        this.gameSdk.logger.info("sayHelloSuccess", response.toString());
        // Falls back to an empty string when no registration_id is stored, and that empty value is
        // still sent to registerPushToken.
        String registrationId = this.gameSdk.preferences.getString("registration_id", "");
        if(response.has("domain")) {
            try {
                // The domain is static, so every SDK instance switches; saving it lets the SDK
                // test see a later SDK keep it over its constructor URL.
                RalbetecGameSDK.domain = response.getString("domain");
                this.gameSdk.preferences.setDomain(RalbetecGameSDK.domain);
            } catch (JSONException e) {
                // On failure the previous domain stays in use.
                e.printStackTrace();
            }
        }

        // Cleared even when domain is absent or fails to parse, so the push token is always
        // registered.
        this.gameSdk.sayingHello = false;
        this.gameSdk.requestManager.registerPushToken("CLTTRT", registrationId, this.gameSdk.apiKey, this.gameSdk.getDeviceId(), this.gameSdk.getDeviceName());
    }
}
