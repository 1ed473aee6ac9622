package com.ralbetec.gamesdk.v4.core;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

final class SayHelloListener implements Response.Listener<JSONObject> {
    final RalbetecGameSDK this$0;

    SayHelloListener(RalbetecGameSDK sdk) {
        this.this$0 = sdk;
    }

    @Override
    public void onResponse(JSONObject response) {
        this.handleSayHelloResponse(response);
    }

    private void handleSayHelloResponse(JSONObject response) {
        this.this$0.logger.info("sayHelloSuccess", response.toString());
        // Falls back to an empty string when no registration_id is stored, and that empty value is
        // still sent to registerPushToken.
        String registrationId = this.this$0.preferences.getString("registration_id", "");
        if(response.has("domain")) {
            try {
                RalbetecGameSDK.domain = response.getString("domain");
                this.this$0.preferences.setDomain(RalbetecGameSDK.domain);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Cleared even when domain is absent or fails to parse, so the push token is always
        // registered.
        this.this$0.sayingHello = false;
        this.this$0.requestManager.registerPushToken("CLTTRT", registrationId, this.this$0.apiKey, this.this$0.getDeviceId(), this.this$0.getDeviceName());
    }
}
