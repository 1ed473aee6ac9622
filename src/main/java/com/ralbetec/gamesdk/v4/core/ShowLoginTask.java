package com.ralbetec.gamesdk.v4.core;

final class ShowLoginTask implements Runnable {
    final CheckinListener this$1;

    ShowLoginTask(CheckinListener outer) {
        this.this$1 = outer;
    }

    @Override
    public void run() {
        // Shows the login dialog of the outer SDK; nothing else happens here.
        RalbetecGameSDK.showLogin(CheckinListener.getSdk(this.this$1));
    }
}
