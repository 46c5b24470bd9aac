// Stand-in for Firebase's FirebaseInstanceId, written for this project; only the members the app uses.
package com.google.firebase.iid;

import java.util.UUID;

/** The token is random, made on first use and kept for the process. */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String mToken;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Never null here, unlike the library, which gives null until a token has been registered.
     */
    public synchronized String getToken() {
        if (mToken == null) {
            mToken = UUID.randomUUID().toString().replace("-", "");
        }
        return mToken;
    }
}
