/*
 * Handles push messages for the app and sends this device's current push token to the catalog
 * service through APIRegisterPushToken. The outcome is only written to the log.
 */
package com.valnelor.catalogs.utils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.valnelor.catalogs.core.AppConstants;
import com.valnelor.catalogs.web.APIRegisterPushToken;

/**
 * Receives push messages and registers this device's push token with the catalog service.
 */
public class AppFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Static, so any class can call it without a service instance; each call reads the token at
     * that moment and sends it once.
     */
    public static void refreshTokenOnServer() {
        String token = FirebaseInstanceId.getInstance().getToken();
        APIRegisterPushToken api = new APIRegisterPushToken();
        api.executeAPI(token, api.new GetRegisterPushTokenListener() {
            @Override
            protected void onSuccess() {
                AppConstants.longInfo("push token registered");
            }

            @Override
            protected void onFailure() {
                AppConstants.longInfo("push token not registered");
            }
        });
    }
}
