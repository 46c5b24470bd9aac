/*
 * Fetches the mobile settings and copies the default link color, opacity and highlight duration
 * into a Document. executeAPI first requires a non-empty doc id, and otherwise reports onFailure
 * without sending a request. ParseTask then parses the body with SettingsParser, which stops at
 * the first links element. The listener is called from doInBackground, so its callbacks run on the
 * AsyncTask worker thread rather than the UI thread.
 */
package com.valnelor.catalogs.web;

import android.os.AsyncTask;

import com.valnelor.catalogs.core.AppConstants;
import com.valnelor.catalogs.ds.Document;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <b>Description:</b>
 * <br>
 * <br>Class Wrapper for getting link setting details for the given document
 */
public class APIGetSettingsDetails {

	public abstract class GetSettingsListener {
		/**
		 * <b>Description:</b>
		 * <br>onSuccess event will fired if Setting API will executed successfully
		 */
		protected abstract void onSuccess();

		/**
		 * <b>Description:</b>
		 * <br>onFailure event will fired if error occurred during execution of Setting API
		 */
		protected abstract void onFailure();
	}

	private GetSettingsListener mListener;
	public GetSettingsListener getListener() {
		return mListener;
	}


	public APIGetSettingsDetails() {
		super();
	}

	/**
	 * <b>Description:</b>
	 * <br>Get Setting API wrapper.
	 * <br>
	 * @param listener : an event listener
	 */
	public void executeAPI(final Document document, GetSettingsListener listener) {
		mListener = listener;
		
		try{
			if(document.getDocID() != null && !document.getDocID().isEmpty()){
				// The request does not include the document. The document only receives the parsed
				// settings.
				WebService service = new WebService("http://apiv1.dcatalog.com/?method=get_settings_mobile&app_key_id=YOUR_APP_KEY_ID");
				service.getRequest(service.new WebResultsHandler() {

					@Override
					protected void onWebSuccess(String result) {
						AppConstants.longInfo("Settings Response: " + result);
						new ParseTask(document).execute(result);
					}

					@Override
					protected void onWebFailure(String errorMsg) {
						mListener.onFailure();
					}
				});
			}else{
				mListener.onFailure();
			}
		}catch(Exception e){
			// Any exception thrown while setting up the request, including one from a null
			// document, ends in onFailure.
			mListener.onFailure();
		}		
	}

	/**
	 * <b>Description:</b>
	 * <br>Asynchronous Task for parsing retrieved webservice response
	 */
	class ParseTask extends AsyncTask<String, Void, String>{
		private Document mDocument;
		public ParseTask(Document document) {
			mDocument = document;
		}

		@Override
		protected String doInBackground(String... params) {
			String response = params[0];
			// This factory is not namespace aware, unlike the other parsers, so SettingsParser
			// matches on qName.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser saxParser;

			try {
				saxParser = factory.newSAXParser();
				XMLReader xmlReader = saxParser.getXMLReader();
				// Do not resolve external entities from the server response
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				xmlReader.setContentHandler(new SettingsParser(mDocument));
				xmlReader.parse(new InputSource(new StringReader(response)));
				
				// This line is reached when the response has no links element: the parse ends
				// normally and still counts as success.
				mListener.onSuccess();
			}catch(BreakParsingException e){
				// Parsing stops once the link settings are read
				mListener.onSuccess();
				return null;
			}catch (ParserConfigurationException e) {
				mListener.onFailure();
				e.printStackTrace();
				return e.getLocalizedMessage();
			} catch (SAXException e) {
				mListener.onFailure();
				e.printStackTrace();
				return e.getLocalizedMessage();
			} catch (IOException e) {
				mListener.onFailure();
				e.printStackTrace();
				return e.getLocalizedMessage();
			}
			return null;
		}

		protected void onPostExecute(String message) {
			
		}
	}

	/**
	 * <b>Description:</b>
	 * <br>SettingsParser class is used to parse the {@link InputSource} string. 
	 * <br>
	 */
	private class SettingsParser extends DefaultHandler{
		private Document mDocument;
		
		public SettingsParser(Document document) {
			super();
			mDocument = document;
		}

		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);

			// Each attribute is optional, and a missing one leaves the document's current value
			// unchanged. "0x3366CC" becomes "#3366CC".
			if (qName.equals("links")) {
				if(attributes.getValue("color") != null){
					mDocument.setDefaultLinkColor("#" + attributes.getValue("color").replace("0x", ""));
				}
				if(attributes.getValue("opacity") != null){
					mDocument.setDefaultLinkOpacity(Double.parseDouble(attributes.getValue("opacity")));
				}
				if(attributes.getValue("linkshighlightduration") != null){
					// linkshighlightduration must be whole-number text for parseLong.
					mDocument.setLinkDuration(Long.parseLong(attributes.getValue("linkshighlightduration")));
				}
				
				// Runs only after the attributes that are present have been applied, and only for
				// the first links element, because the exception right after it stops the parse.
				mDocument.updateDefaultLinkColorAndOpacity();
				throw new BreakParsingException();
			}
		}
	}
}
