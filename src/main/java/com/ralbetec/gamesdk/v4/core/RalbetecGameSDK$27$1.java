package com.ralbetec.gamesdk.v4.core;

final class RalbetecGameSDK$27$1 implements Runnable {
    final RalbetecGameSDK$27 this$1;

    RalbetecGameSDK$27$1(RalbetecGameSDK$27 outer) {
        this.this$1 = outer;
    }

    @Override
    public void run() {
        // Shows the login dialog of the outer SDK; nothing else happens here.
        RalbetecGameSDK.showLogin(RalbetecGameSDK$27.getSdk(this.this$1));
    }
}
