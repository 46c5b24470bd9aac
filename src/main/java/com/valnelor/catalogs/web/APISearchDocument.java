/*
 * Runs a text search inside one document through a web service and delivers the matches as
 * SearchItem objects. executeAPI URL-encodes the query, sends a GET request and, on success,
 * starts ParseTask, which SAX-parses the XML reply with SearchParser into a list. onPostExecute
 * reports that list through onSuccess when parsing returned no message, and reports the exception
 * message through onFailure otherwise. While parsing, each item also gets a local thumbnail path
 * built from the document id, the id of the page found for its page number, and the last segment
 * of its thumbnail URL.
 */
package com.valnelor.catalogs.web;

import android.os.AsyncTask;

import com.valnelor.catalogs.core.AppContext;
import com.valnelor.catalogs.ds.Document;
import com.valnelor.catalogs.ds.Page;
import com.valnelor.catalogs.ds.SearchItem;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class APISearchDocument {

    /**
     * Shared by the web callbacks and ParseTask; each executeAPI call replaces it.
     */
    private SearchResultListener mListener;

    public SearchResultListener getListener() {
        return mListener;
    }

    public APISearchDocument() {
    }

    public void executeAPI(final Document document, SearchResultListener listener, String searchText) {
        mListener = listener;

        String methodURL = "http://apiv1.service.example/?method=search&doc_id="
                + document.getDocID() + "&query=";
        String encodedSearchText;
        try {
            // Spaces and reserved characters are escaped, e.g. "red shoes" becomes "red+shoes".
            encodedSearchText = URLEncoder.encode(searchText, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            mListener.onFailure("Invalid search criteria");
            return;
        }

        methodURL += encodedSearchText + "&search=0";

        WebService service = new WebService(methodURL);
        service.getRequest(service.new WebResultsHandler() {
            @Override
            protected void onWebSuccess(String result) {
                // The document is captured so SearchParser can build each thumbnail's local file
                // name.
                new ParseTask(document).execute(result);
            }

            @Override
            protected void onWebFailure(String result) {
                // The web layer's failure text is passed on unchanged as the error message.
                mListener.onFailure(result);
            }
        });
    }

    /**
     * An inner class, so instances are made through an APISearchDocument, e.g. api.new
     * SearchResultListener() { ... }.
     */
    public abstract class SearchResultListener {
        protected abstract void onSuccess(ArrayList<SearchItem> items);

        protected abstract void onFailure(String errorMessage);
    }

    /**
     * Each task owns a new item list, which SearchParser fills on the worker thread and
     * onPostExecute hands to the listener on the UI thread.
     */
    class ParseTask extends AsyncTask<String, Void, String> {
        private ArrayList<SearchItem> mItems;
        private Document mDocument;

        public ParseTask(Document document) {
            mItems = new ArrayList<SearchItem>();
            mDocument = document;
        }

        @Override
        protected String doInBackground(String... params) {
            String xml = params[0];
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // SearchParser matches on localName, which SAX parsers may leave empty when namespace
            // processing is off.
            factory.setNamespaceAware(true);
            try {
                SAXParser saxParser = factory.newSAXParser();
                XMLReader xmlReader = saxParser.getXMLReader();
                try {
                    xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException ignored) {
                    // parser does not support turning these features off
                }
                SearchParser searchParser = new SearchParser(mItems, mDocument);
                xmlReader.setContentHandler(searchParser);
                InputSource inputSource = new InputSource(new StringReader(xml));
                xmlReader.parse(inputSource);

            } catch (ParserConfigurationException e) {

                e.printStackTrace();
                return e.getLocalizedMessage();
            } catch (SAXException e) {

                e.printStackTrace();
                return e.getLocalizedMessage();
            } catch (IOException e) {

                e.printStackTrace();
                return e.getLocalizedMessage();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String message) {
            // A null result means the parse completed; a reply with no item elements still
            // succeeds with an empty list.
            if (message == null) {
                mListener.onSuccess(mItems);
            } else {
                mListener.onFailure(message);
            }
        }
    }

    private class SearchParser extends DefaultHandler {
        /**
         * Holds the text of the element being read: it is cleared at each start tag and appended
         * across characters calls, since SAX may deliver one text node in several chunks.
         */
        StringBuilder mBuilder;
        SearchItem mItem;
        ArrayList<SearchItem> mItems;
        Document mDocument;

        public SearchParser(ArrayList<SearchItem> items, Document document) {
            mItems = items;
            mDocument = document;
            mBuilder = new StringBuilder();
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);
            mBuilder.setLength(0);//reset
            //<item>
            if (localName.equals("item")) {
                mItem = new SearchItem();
            }
        }

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            super.characters(ch, start, length);
            mBuilder.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            super.endElement(uri, localName, qName);
            // Child values are read at their end tag, when the builder holds their whole text.
            if (localName.equals("thumbnail")) {
                mItem.setThumbURL(mBuilder.toString());

            } else if (localName.equals("pagenum")) {
                // Text such as "12" becomes page number 12.
                mItem.setPageNumber(Integer.parseInt(mBuilder.toString()));

            } else if (localName.equals("resulttext")) {
                mItem.setResultText(mBuilder.toString());

            } else if (localName.equals("item")) {
                Page page = new Page().readPageForPageIndex(mItem.getPageNumber());
                // Example: thumbnail "x/thumbs/p12.jpg", doc id 7 and page id 40 give the file
                // name "7_40_p12.jpg", which is appended to AppContext.mFolderPath.
                String[] thumbArray = mItem.getThumbURL().split("/");
                String fileName = mDocument.getDocID() + "_"
                        + page.getPageID() + "_";
                fileName += thumbArray[thumbArray.length - 1];
                String absPath = AppContext.mFolderPath + fileName;
                mItem.setThumbFullPath(absPath);

                mItems.add(mItem);
                // Cleared so the next item starts from a new SearchItem.
                mItem = null;
            }
        }

    }
}
