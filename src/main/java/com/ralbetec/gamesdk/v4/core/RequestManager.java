/*
 * Queues form-encoded POST requests on one Volley queue and hands the JSON replies to the caller's
 * listeners. Path-based calls go through post, which puts the SDK's static domain in front of the
 * path, while requestPaymentConfig uses a full URL; both end in send, which adds the pirate id
 * once setPirateId has run.
 */
package com.ralbetec.gamesdk.v4.core;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the SDK's requests: form POSTs whose replies are JSON objects, to the SDK's server address
 * plus a path, or to a URL that the server gave.
 */
public class RequestManager {
    private final RalbetecGameSDK sdk;
    private final RequestQueue queue;
    /**
     * While null, send adds no pirate_id field.
     */
    private String pirateId;

    RequestManager(RalbetecGameSDK sdk) {
        this.sdk = sdk;
        this.queue = Volley.newRequestQueue(sdk.appContext);
    }

    /** Every later request carries this id. */
    public void setPirateId(String pirateId) {
        this.pirateId = pirateId;
    }

    /**
     * The URL is used as given, not joined to the domain.
     */
    public void requestPaymentConfig(String tag, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(tag, url, form("sdk_key", sdk.sdkKey), listener, errorListener);
    }

    /**
     * The SDK test expects comma-joined lists here, e.g. packages a,b,c with states 0,1,0.
     */
    public void sendVerifyApps(String tag, String sdkKey, String packages, String states, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post(tag, "verifyapps", form("sdk_key", sdkKey, "packages", packages, "states", states), listener, errorListener);
    }

    public void sendTrackingEvent(String trackingId, String eventName) {
        post("EVENT", "event", form("id", trackingId, "name", eventName), sdk.createLogListener("EVENT"), sdk.createErrorListener("EVENT"));
    }

    public void registerPushToken(String tag, String registrationId, String apiKey, String deviceId, String deviceName) {
        post(tag, "push", form("registration_id", registrationId, "api_key", apiKey, "device_id", deviceId, "device_name", deviceName),
                sdk.createLogListener(tag), sdk.createErrorListener(tag));
    }

    /**
     * The domain is read on each call, so once the hello reply replaces it, later posts follow it,
     * e.g. a domain ending in v2/ plus push gives a URL ending in v2/push.
     */
    void post(String tag, String path, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(tag, RalbetecGameSDK.domain + path, params, listener, errorListener);
    }

    private void send(String tag, String url, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The id goes into the caller's map itself.
        if (pirateId != null) {
            params.put("pirate_id", pirateId);
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            public String getBodyContentType() {
                // Overrides JsonObjectRequest's JSON body type so the server reads a URL-encoded
                // form.
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            public byte[] getBody() {
                StringBuilder body = new StringBuilder();
                try {
                    for (Map.Entry<String, String> param : params.entrySet()) {
                        if (body.length() > 0) {
                            body.append('&');
                        }
                        // A null value becomes an empty field, e.g. name=.
                        String value = param.getValue() == null ? "" : param.getValue();
                        body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
                    }
                    return body.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        request.setTag(tag);
        queue.add(request);
    }

    /** A form of the given keys and values, in pairs. */
    static Map<String, String> form(String... keysAndValues) {
        // An odd count makes the last key read past the array and throw; a repeated key keeps its
        // last value.
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }
}
