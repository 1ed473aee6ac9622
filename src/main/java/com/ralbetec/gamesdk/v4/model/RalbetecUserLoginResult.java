/*
 * Handed to RalbetecLoginCallback.onUserLoginSuccess; callers read the public fields directly.
 */
package com.ralbetec.gamesdk.v4.model;

/**
 * A logged-in user, as the login reply gives it; login_type is the SDK's own login type.
 */
public class RalbetecUserLoginResult {
    public String userId;
    public String accessToken;
    public String login_type;
}
