/*
 * Handles the success callback of the device activation request. A reply with status true and
 * error_code 0 marks the device active, closes the activation dialog and, when awaitingActive is
 * set, goes on to login. Any other reply only shows its message.
 */
package com.ralbetec.gamesdk.v4.core;

import android.widget.Toast;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

final class ActiveDeviceListener implements Response.Listener<JSONObject> {
    final RalbetecGameSDK gameSdk;

    ActiveDeviceListener(RalbetecGameSDK sdk) {
        this.gameSdk = sdk;
    }

    @Override
    public void onResponse(JSONObject response) {
        this.handleActiveDeviceResponse(response);
    }

    private void handleActiveDeviceResponse(JSONObject response) {
        // Logged at error level, but only while the debug flag is on.
        this.gameSdk.logger.error("activeDeviceSuccess", response.toString());
        // Re-enables the active button on every success response, but only while the activity is
        // still running.
        if(this.gameSdk.activeButton != null && this.gameSdk.isActivityRunning()) {
            this.gameSdk.activeButton.setEnabled(true);
        }

        String message = "Active fail";
        boolean status = false;
        int errorCode = 0;
        // error_code is read only when status exists. If status is true but error_code is missing,
        // getInt throws after status is set, so errorCode stays 0 and this counts as success.
        if(response.has("status")) {
            try {
                status = response.getBoolean("status");
                errorCode = response.getInt("error_code");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(response.has("message")) {
            try {
                message = response.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Either way the toast shows the server message, or "Active fail" when none is given.
        if(status && errorCode == 0) {
            Toast.makeText(this.gameSdk.context, message, Toast.LENGTH_SHORT).show();
            // Saved so that later check-ins find isActivated true and go to login instead of
            // activation.
            this.gameSdk.preferences.setDeviceActive();
            if(this.gameSdk.activeDialog != null && this.gameSdk.activeDialog.isShowing()) {
                this.gameSdk.activeDialog.dismiss();
            }

            // Resumes only a pending activation; skipUi is set to the opposite of isTestMode
            // before showLogin runs.
            if(RalbetecGameSDK.awaitingActive) {
                // Cleared before showLogin, so a second success reply does not open login again.
                RalbetecGameSDK.awaitingActive = false;
                if(!RalbetecGameSDK.isTestMode) {
                    RalbetecGameSDK.skipUi = true;
                } else {
                    RalbetecGameSDK.skipUi = false;
                }

                RalbetecGameSDK.showLogin(this.gameSdk);
            }
        } else {
            Toast.makeText(this.gameSdk.context, message, Toast.LENGTH_SHORT).show();
        }

    }
}
