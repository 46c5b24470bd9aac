/*
 * Fetches a URL with an HTTP GET and hands the outcome to a handler the caller supplies.
 * getRequest stores the handler and starts GetTask, whose background step calls webGet without
 * credentials. webGet packs its outcome into one string: a status character, '1' or '0', followed
 * by the body or an error message. GetTask's completion step splits off that character, and
 * sendWebserviceResult passes the rest to onWebSuccess or onWebFailure.
 */
package com.valnelor.catalogs.web;

import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class WebService {
	private WebResultsHandler mWebResultsHandler;
	private String mURL;

	public WebService(){
		
	}
	
	public WebService(String url){
		this();
		mURL = url;
	}
	
	public abstract class WebResultsHandler{
		protected abstract void onWebSuccess(String result);
		protected abstract void onWebFailure(String result);
	}

	public void setWebResultsHandler(WebResultsHandler wrh){
		mWebResultsHandler = wrh;
	}
	
	// A leading '0' marks a failure, anything else a success.
	private void sendWebserviceResult(char status, String result){
		if(null == mWebResultsHandler)
			return;
		if(status == '0')
			mWebResultsHandler.onWebFailure(result);
		else
			mWebResultsHandler.onWebSuccess(result);
	}
	
	public void getRequest(WebResultsHandler wrh){
		mWebResultsHandler = wrh;
		new GetTask().execute();
	}
	
	private class GetTask extends AsyncTask<Void, Void, String> {
		protected void onPostExecute(String result) {
			// webGet always prepends one status character, so charAt(0) is valid and substring(1)
			// leaves only the body or the message.
			sendWebserviceResult(result.charAt(0), result.substring(1));
		}

		@Override
		protected String doInBackground(Void... params) {
			return webGet(null, null);
		}
	}
	
	public String webGet(String user, String password){
		HttpResponse response;
		HttpClient httpclient = new DefaultHttpClient();

		// Credentials are set only when both values are non-null, and they then apply to any host
		// and port.
		if (user != null && password != null) {
			UsernamePasswordCredentials creds = new UsernamePasswordCredentials(
					user, password);
			
			((AbstractHttpClient) httpclient).getCredentialsProvider().setCredentials(
					new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
					creds);
		}
		try {
			HttpGet httpget = new HttpGet(mURL);
			response = httpclient.execute(httpget);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			// A char plus a String concatenates, so a null message yields the text 0null.
			return '0' + e.getLocalizedMessage(); 
		} catch (IOException e) {
			e.printStackTrace();
			return '0' + e.getLocalizedMessage();
		}

		String result = "";
		try {
			result = EntityUtils.toString(response.getEntity());
		} catch (ParseException e) {
			e.printStackTrace();
			return '0' + e.getLocalizedMessage();
		} catch (IOException e) {
			e.printStackTrace();
			return '0' + e.getLocalizedMessage();
		} finally {
			// This runs whether reading the body succeeded or threw; the status line checked below
			// is already held in response.
			httpclient.getConnectionManager().shutdown();
		}

		// An error status, such as 404 or 500, is a failure whatever its body holds.
		if (response.getStatusLine().getStatusCode() / 100 != 2) {
			// Integer division groups codes by hundreds: 204/100 = 2 passes, while 301/100 = 3
			// fails.
			return '0' + response.getStatusLine().toString();
		}
		return '1' + result;
	}
}
