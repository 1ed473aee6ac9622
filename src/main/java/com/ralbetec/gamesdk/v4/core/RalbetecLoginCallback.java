/*
 * Login attempts report back here: success carries the parsed user, error carries a message.
 */
package com.ralbetec.gamesdk.v4.core;

import com.ralbetec.gamesdk.v4.model.RalbetecUserLoginResult;

/**
 * The game's callback for the login result.
 */
public interface RalbetecLoginCallback {
    void onUserLoginSuccess(RalbetecUserLoginResult result);

    void onUserLoginError(String message);
}
