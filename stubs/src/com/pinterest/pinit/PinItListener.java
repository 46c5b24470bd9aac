// Stand-in for the Pinterest PinIt SDK's PinItListener, written for this project; only the members the app uses.
package com.pinterest.pinit;

public abstract class PinItListener {

    public void onStart() {
    }

    public abstract void onComplete(boolean completed);

    public void onException(Exception e) {
    }
}
