/*
 * Wraps the Facebook SDK session for a BaseActivity and drives one share flow: login, then a
 * publish_actions permission request, then a feed dialog showing the message and image with a link
 * to the app's store page. The activity is expected to forward onCreate, onResume, onPause,
 * onSaveInstanceState, onDestroy and onActivityResult so UiLifecycleHelper can track the session,
 * and onCreate must come first because it sets mBaseActivity and completes mAppURL. Login and
 * permission failures go to mHandler, while the dialog's outcome is shown only as toasts.
 */
package com.valnelor.catalogs.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.valnelor.catalogs.R;
import com.valnelor.catalogs.activities.BaseActivity;
import com.valnelor.catalogs.activities.DocumentViewerActivity;
import com.valnelor.catalogs.core.AppConstants;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.util.Arrays;
import java.util.List;

public class FacebookUtils {

	/**
	 * Store link prefix; each onCreate call appends the package name to it again.
	 */
	private String mAppURL = "http://play.google.com/store/apps/details?id=";
	private String mCaption = "I would like for you to view this digital edition." +
			"In order to download the app click here.";
	private String mDescription = "I would like for you to view this digital edition." +
			"In order to download the app click here.";
	private String mMessage = "I would like for you to view this digital edition. In order to download the app click <a href=" + 
							mAppURL + ">here</a>.";
	
	private BaseActivity mBaseActivity;
	
	private FacebookConnectHandler mHandler;
	
	private String mURL;
	
	private UiLifecycleHelper uiHelper;
	
	public void onCreate(Context context, Bundle savedInstanceState) {
		
		// The context must be a BaseActivity; it opens sessions, builds dialogs and shows toasts.
		mBaseActivity = (BaseActivity) context;
		
		mAppURL = mAppURL + mBaseActivity.getPackageName();
		
		this.uiHelper = new UiLifecycleHelper(mBaseActivity, null);
		uiHelper.onCreate(savedInstanceState);
		
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Login and permission screens report back through here; without this forwarding the
		// session would not reach OPENED or OPENED_TOKEN_UPDATED and the share chain would stall.
		// The dialog callback itself only logs.
		uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
		
			@Override
		    public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
		        
				Log.e("Activity", String.format("Error: %s", error.toString()));
		
		    }
			
			@Override
		    public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
		        
				Log.i("Activity", "Success!");
		
		    }
		});
		
	}
	
	public void onResume() {
		
		uiHelper.onResume();
		
	}
	
	public void onSaveInstanceState(Bundle outState) {
		
		uiHelper.onSaveInstanceState(outState);
		
	}
	
	public void onPause() {
		
		uiHelper.onPause();
		
	}
	
	public void onDestroy() {
		
		uiHelper.onDestroy();
		
	}
	
	public void setHandler(FacebookConnectHandler handler) {
		
		mHandler = handler;
		
	}
	
	/**
	 * Starts the chain of login, then publish permission, then feed dialog. message becomes the
	 * shared description and imageURL the shared picture, and handler receives login and
	 * permission failures.
	 */
	public void postFacebookMessage(String message, String imageURL, FacebookConnectHandler handler) {
		
		// This handler replaces any set earlier through setHandler.
		mHandler = handler;
		
		mURL = imageURL;
		
		// The message replaces the default description for this and every later dialog.
		mDescription = message;
		
		connectFacebookAccount();
		
	}
	
	private void connectFacebookAccount() {
		
		// allowLoginUI true lets the SDK show its login screen; mLoginCallback continues the chain
		// once the session opens.
		Session.openActiveSession(mBaseActivity, true, mLoginCallback);
		
	}
	
	Session.StatusCallback mLoginCallback = new Session.StatusCallback() {
		
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			
			// A plain CLOSED is ignored; only CLOSED_LOGIN_FAILED reaches the handler, and states
			// such as OPENING just wait for the next call.
			if (state.equals(SessionState.CLOSED) || state.equals(SessionState.CLOSED_LOGIN_FAILED)) {
				
				if (state.equals(SessionState.CLOSED_LOGIN_FAILED))
					mHandler.onFailure("Failed to login to Facebook");
				
			} else if (state.equals(SessionState.OPENED)) {
				
				AppConstants.longInfo("session opened");
				
				getPermission();
				
			}
			
		}
	};
	
	private void getPermission() {
		
		List<String> permissions_required = Arrays.asList("publish_actions");
		
		// If the active session already holds publish_actions it shares at once, otherwise it asks
		// for the permission.
		if (Session.getActiveSession().getPermissions() != null && Session.getActiveSession().getPermissions().containsAll(permissions_required))
			shareToFacebook(mURL);
		else {
		
			// Removing mLoginCallback first means only the permission callback below reacts to the
			// session changes the request triggers.
			Session.getActiveSession().removeCallback(mLoginCallback);
			Session.getActiveSession().addCallback(new Session.StatusCallback() {
				
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					
					// Intermediate states keep this callback registered; it removes itself and
					// shares only on a token update that carries the permission, and removes
					// itself and reports failure on an exception or closed session.
					if (exception == null && !state.equals(SessionState.CLOSED) && !state.equals(SessionState.CLOSED_LOGIN_FAILED)) {
						
						if (state.equals(SessionState.OPENED_TOKEN_UPDATED) && session.getPermissions().containsAll(permissions_required)) {
							
							session.removeCallback(this);
							shareToFacebook(mURL);
							
						}
						
					} else {
						
						session.removeCallback(this);
						AppConstants.longInfo("" + session.getState());
						// The exception's message is preferred; a fixed text is used when the
						// session closed without one.
						mHandler.onFailure(exception != null? exception.getLocalizedMessage() : "Failed to get permission");
						
					}
					
				}
				
			});
			
			// The request code tags the permission screen's result, which must come back through
			// onActivityResult.
			Session.getActiveSession().requestNewPublishPermissions(
					new Session.NewPermissionsRequest(mBaseActivity, permissions_required)
					.setRequestCode(DocumentViewerActivity.FACEBOOK_AUTH_REQUEST_CODE));
		
		}
		
	}
	
	public void shareToFacebook(final String imageURL) {
		
		AppConstants.longInfo("getting to share dialog");
		
		// Opens the session when it is missing or closed, since shareToFacebook is public and can
		// be called outside the login chain; the dialog is shown only once the state is OPENED.
		if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened())
			Session.openActiveSession(mBaseActivity, true, new Session.StatusCallback() {
				
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					
					if (state.equals(SessionState.OPENED))
						publishFeedDialog(imageURL);
					
				}
				
			});
		else
			publishFeedDialog(imageURL);
		
	}
	
	private void publishFeedDialog(String imageURL) {
		
		Bundle params = new Bundle();
		// Feed fields: app name as title, message as description, store link, and imageURL as
		// picture.
		params.putString("name", mBaseActivity.getResources().getString(R.string.app_name));
		params.putString("caption", "");
		params.putString("description", mDescription);
		params.putString("link", mAppURL);
		params.putString("picture", imageURL);

		new WebDialog.FeedDialogBuilder(mBaseActivity,
		        Session.getActiveSession(),
		        params).setOnCompleteListener(new WebDialog.OnCompleteListener() {

		    @Override
		    public void onComplete(Bundle values, FacebookException error) {
		        // Outcomes go only to toasts; mHandler is never called from the dialog, so callers
		        // learn nothing of a cancelled or failed post.
		        if (error == null) {
		            // When the story is posted, echo the success.
		            final String postId = values.getString("post_id");
		            if (postId != null) {
		                Toast.makeText(mBaseActivity, "Successfully posted to Facebook ", Toast.LENGTH_SHORT).show();
		            } else {
		                // User clicked the Cancel button
		                Toast.makeText(mBaseActivity.getApplicationContext(), 
		                    "Failed to post : User cancelled the action", Toast.LENGTH_SHORT).show();
		            }
		        } else if (error instanceof FacebookOperationCanceledException) {
		            // User clicked the "x" button
		            Toast.makeText(mBaseActivity.getApplicationContext(), 
		                "Failed to post : User cancelled the action", Toast.LENGTH_SHORT).show();
		        } else {
		            // Generic, ex: network error
		        	Toast.makeText(mBaseActivity.getApplicationContext(), 
        					"Failed to post", Toast.LENGTH_SHORT).show();
		        }
		    }

		})
		.build()
		.show();
		
	}
	
	private void postToWall() {
		
		Bundle params = new Bundle();
		params.putString("message", mMessage);
		params.putString("picture", mURL);
		
		Request request = new Request(Session.getActiveSession(), "me/feed", params, 
									HttpMethod.POST, new Request.Callback() {
			
			@Override
			public void onCompleted(Response response) {
				
				FacebookRequestError error = response.getError();
				
				String failureMsg = "Failed to post to Facebook";
				
				// A response with no error but also no graph object still counts as a failure.
				if (error != null || response.getGraphObject() == null) {
					
					mHandler.onFailure(response.getError() != null? response.getError().getErrorMessage() : failureMsg);
					
				} else {
					
					final Object postId = response.getGraphObject().getProperty("id");
					
					// Success requires a non-empty string id; anything else reports the generic
					// failure message.
					if (postId == null || !(postId instanceof String) || TextUtils.isEmpty((String) postId))
						mHandler.onFailure(failureMsg);
					else
						mHandler.onSuccess();
					
				}
				
			}
		});
		
		request.executeAsync();
		
	}

	/**
	 * Non-static inner class, so instances must be created through an enclosing FacebookUtils, as
	 * in utils.new FacebookConnectHandler() { ... }.
	 */
	public abstract class FacebookConnectHandler {
		
		protected abstract void onSuccess();
		protected abstract void onFailure(String msg);
		
	}
}
