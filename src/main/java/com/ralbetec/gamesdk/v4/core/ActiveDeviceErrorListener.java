/*
 * Handles the failure callback of the device activation request: it re-enables the SDK's
 * activation button and shows the failure as a short toast in the SDK's context.
 */
package com.ralbetec.gamesdk.v4.core;

import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class ActiveDeviceErrorListener implements Response.ErrorListener {
    final RalbetecGameSDK gameSdk;

    ActiveDeviceErrorListener(RalbetecGameSDK sdk) {
        this.gameSdk = sdk;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The button is re-enabled on failure too, but only while the activity is running.
        if(this.gameSdk.activeButton != null && this.gameSdk.isActivityRunning()) {
            this.gameSdk.activeButton.setEnabled(true);
        }

        String message;
        // Falls back from the error text to the HTTP status to a fixed text; that fixed case is
        // toasted but not logged.
        if(error != null && error.getMessage() != null) {
            message = error.getMessage();
            // Logged through RalbetecLogger, so the line appears only while the debug flag is on.
            this.gameSdk.logger.error("activeDeviceError", error.getMessage());
        } else if(error != null && error.networkResponse != null) {
            message = "Status code : " + error.networkResponse.statusCode;
            this.gameSdk.logger.error("activeDeviceError", message);
        } else {
            message = "Status error:Unknown";
        }

        Toast.makeText(this.gameSdk.context, message, Toast.LENGTH_SHORT).show();
    }
}
