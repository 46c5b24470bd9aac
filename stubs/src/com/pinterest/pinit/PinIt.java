// Stand-in for the Pinterest PinIt SDK's PinIt, written for this project; only the members the app uses.
package com.pinterest.pinit;

import android.content.Context;

/**
 * Holds the pin's details. There is no pin service here, so doPinIt reports a pin that did not
 * complete.
 */
public class PinIt {

    private static String sPartnerId;

    private String mImageUrl;
    private String mDescription;
    private String mUrl;
    private PinItListener mListener;

    public static void setPartnerId(String partnerId) {
        sPartnerId = partnerId;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setListener(PinItListener listener) {
        mListener = listener;
    }

    /**
     * Ignores the context and the pin details; the SDK opens Pinterest to make the pin.
     */
    public void doPinIt(Context context) {
        if (mListener != null) {
            mListener.onStart();
            mListener.onComplete(false);
        }
    }
}
