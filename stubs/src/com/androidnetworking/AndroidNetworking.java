// Stand-in for the Fast Android Networking library's AndroidNetworking, written for this project; only the members the app uses.
package com.androidnetworking;

import android.content.Context;

/** Only keeps the context it is initialized with. */
public final class AndroidNetworking {

    private static Context sContext;

    private AndroidNetworking() {
    }

    public static void initialize(Context context) {
        sContext = context;
    }
}
