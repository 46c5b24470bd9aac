package com.valnelor.catalogs.utils;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Receives InstanceID token refreshes. The refreshed token is fetched but not stored or sent
 * anywhere here.
 */
public class FireBaseInstanceIDService extends FirebaseInstanceIdService {
	
	private static final String TAG = "MyFirebaseIIDService";

    /**
     * Called when the InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token; its value is kept out of the log.
        FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token");
    }
}
