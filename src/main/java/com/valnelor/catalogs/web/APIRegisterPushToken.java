/*
 * Sends a device push token to a registration web service and reports the outcome to a listener.
 * executeAPI stores the listener, issues a GET request with the token as device_id, and on a
 * successful response starts ParseTask. ParseTask SAX-parses the XML reply in the background into
 * a new DefaultAPIResponse through DefaultResponseParser. A network failure or any caught parse
 * exception calls onFailure, and a parse that completes calls onSuccess.
 */
package com.valnelor.catalogs.web;

import android.os.AsyncTask;

import com.valnelor.catalogs.core.AppConstants;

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

public class APIRegisterPushToken {

    public GetRegisterPushTokenListener getListener() {
        return mListener;
    }

    /**
     * Set by executeAPI and read later by the web callbacks and by ParseTask, so a second
     * executeAPI call before the first reply arrives sends the first reply's outcome to the new
     * listener.
     */
    private GetRegisterPushTokenListener mListener;

    public APIRegisterPushToken() {
    }

    public void executeAPI(String pushToken, GetRegisterPushTokenListener listener) {
        mListener = listener;
        String methodURL = "http://apiv1.service.example/AglService.ashx?method=register_push_notification&app_id=YOUR_APP_ID&device_id=" + pushToken + "&device_type=1";

        AppConstants.longInfo("requestPath: " + methodURL);
        WebService service = new WebService(methodURL);
        service.getRequest(service.new WebResultsHandler() {
            @Override
            protected void onWebSuccess(String result) {
                AppConstants.longInfo("Push Notifications response: " + result);

                // Each reply gets a new response object, which the parser fills during ParseTask.
                final DefaultAPIResponse responseObject = new DefaultAPIResponse();
                new ParseTask(responseObject).execute(result);
            }

            @Override
            protected void onWebFailure(String result) {
                mListener.onFailure();
            }
        });
    }

    /**
     * An inner class, so instances are made through an APIRegisterPushToken, e.g. api.new
     * GetRegisterPushTokenListener() { ... }.
     */
    public abstract class GetRegisterPushTokenListener {
        protected abstract void onSuccess();

        protected abstract void onFailure();
    }

    /**
     * The listener is called from doInBackground, so onSuccess and onFailure run on the worker
     * thread; the returned message goes to an empty onPostExecute.
     */
    class ParseTask extends AsyncTask<String, Void, String> {
        private DefaultAPIResponse mResponseObject;

        public ParseTask(DefaultAPIResponse responseObject) {
            mResponseObject = responseObject;
        }

        @Override
        protected String doInBackground(String... params) {
            String xml = params[0];
            SAXParserFactory factory = SAXParserFactory.newInstance();
            try {
                SAXParser saxParser = factory.newSAXParser();
                XMLReader xmlReader = saxParser.getXMLReader();
                try {
                    // Turns off external entity resolution before parsing; a parser that rejects
                    // these features throws SAXException, which is ignored so the parse still
                    // runs.
                    xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException ignored) {
                    // parser does not support turning these features off
                }
                DefaultResponseParser responseParser = new DefaultResponseParser(mResponseObject);
                xmlReader.setContentHandler(responseParser);
                InputSource inputSource = new InputSource(new StringReader(xml));
                xmlReader.parse(inputSource);
                // Reached only when the parse finished without an exception.
                mListener.onSuccess();
            } catch (BreakParsingException e) {
                mListener.onFailure();
            } catch (ParserConfigurationException e) {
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

        @Override
        protected void onPostExecute(String message) {
        }
    }

    /**
     * Reads values only from attributes of matching start tags, compared by qName since this
     * factory is not namespace-aware; text content is ignored, and a repeated element overwrites
     * the earlier value.
     */
    private class DefaultResponseParser extends DefaultHandler {
        private DefaultAPIResponse mResponseObject;

        public DefaultResponseParser(DefaultAPIResponse responseObject) {
            mResponseObject = responseObject;
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);

            AppConstants.longInfo("localName " + localName);
            AppConstants.longInfo("qName " + qName);

            if (qName.equals("message")) {
                // getValue returns null when the attribute is absent, so an element with no
                // message attribute sets the field to null.
                mResponseObject.message = attributes.getValue("message");
            }
            if (qName.equals("errorcode")) {
                mResponseObject.errorCode = attributes.getValue("message");
            }
        }
    }
}
