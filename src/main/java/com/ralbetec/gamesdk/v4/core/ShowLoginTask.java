/*
 * Runnable that opens the login dialog for the SDK held by a CheckinListener, so that step can be
 * queued and run later.
 */
package com.ralbetec.gamesdk.v4.core;

final class ShowLoginTask implements Runnable {
    final CheckinListener checkinListener;

    ShowLoginTask(CheckinListener outer) {
        this.checkinListener = outer;
    }

    @Override
    public void run() {
        // Shows the login dialog of the outer SDK; nothing else happens here.
        RalbetecGameSDK.showLogin(CheckinListener.getSdk(this.checkinListener));
    }
}
