/*
 * Keeps every value in the private "ralbetec_sdk" SharedPreferences file, with one key per setter.
 * Writes use apply(), so they are visible to reads at once and reach disk asynchronously.
 */
package com.ralbetec.gamesdk.v4.commons;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralbetec.gamesdk.v4.model.RalbetecUserLoginResult;

/**
 * The SDK's saved settings: the server's domain, the check-in configuration, the device's
 * activation and the logged-in user.
 */
public class RalbetecPreferences {
    /**
     * Other instances built on the same context read and write the same file.
     */
    private final SharedPreferences preferences;

    public RalbetecPreferences(Context context) {
        preferences = context.getSharedPreferences("ralbetec_sdk", Context.MODE_PRIVATE);
    }

    /**
     * Generic reader for keys written by the setters below, for example "payment_url" or
     * "languages".
     */
    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    private void putString(String key, String value) {
        // Each setter commits its own edit, so a failure midway through a caller's sequence leaves
        // the earlier keys written.
        preferences.edit().putString(key, value).apply();
    }

    public void setDomain(String domain) {
        putString("domain", domain);
    }

    public void setPaymentUrl(String paymentUrl) {
        putString("payment_url", paymentUrl);
    }

    public void setPirateId(String pirateId) {
        putString("pirate_id", pirateId);
    }

    public void setSupportPhone(String phone) {
        putString("support_phone", phone);
    }

    public void setPaymentConfigUrl(String paymentConfigUrl) {
        putString("payment_config_url", paymentConfigUrl);
    }

    public void setCountryCode(String countryCode) {
        putString("country_code", countryCode);
    }

    public void setGaId(String gaId) {
        putString("ga_id", gaId);
    }

    public void setPaymentMethods(String paymentMethods) {
        putString("payment_methods", paymentMethods);
    }

    public void setPaymentConfig(String paymentConfig) {
        putString("payment_config", paymentConfig);
    }

    public void setLanguages(String languages) {
        putString("languages", languages);
    }

    public void setLanguage(String language) {
        putString("language", language);
    }

    public void setDebugEnabled(boolean enabled) {
        preferences.edit().putBoolean("debug", enabled).apply();
    }

    public boolean isDebugEnabled() {
        // Defaults to false, so RalbetecLogger is silent until a check-in sets the flag.
        return preferences.getBoolean("debug", false);
    }

    public void setDeviceActive() {
        // Only ever set to true; nothing in this class clears device_active, not even clearLogin.
        preferences.edit().putBoolean("device_active", true).apply();
    }

    public boolean isActivated() {
        return preferences.getBoolean("device_active", false);
    }

    /**
     * The three keys go into one edit and are applied together.
     */
    public void saveLoginResult(RalbetecUserLoginResult result) {
        preferences.edit()
                .putString("user_id", result.userId)
                .putString("access_token", result.accessToken)
                .putString("login_type", result.login_type)
                .apply();
    }

    public void clearLogin() {
        // Removes only the login keys; domain, configuration and activation survive a logout.
        preferences.edit().remove("user_id").remove("access_token").remove("login_type").apply();
    }
}
