/*
 * Fetches the publication's document archive as XML and parses it inside the web success callback.
 * Each doc element becomes a Document that is stored in the database and collected in a list.
 * GetDocumentParser calls onSuccess with that list when the archive element closes. A parse error,
 * or an image path outside the app folder, ends in onFailure with the exception message. Documents
 * inserted before an error stay in the database.
 */
package com.valnelor.catalogs.web;

import com.valnelor.catalogs.core.AppConstants;
import com.valnelor.catalogs.core.AppContext;
import com.valnelor.catalogs.ds.Document;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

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
 * <br>Class Wrapper for getting document details through archive API
 */
public class APIGetDocuments {
	public abstract class GetDocumentListener{
		/**
		 * <b>Description:</b>
		 * <br>onSuccess event will fired if archive (Document) api will execute successfully
		 * <br><br><b>Parameter:</b>
		 * <br>documents	:	List of @Document. (response of api)
		 */
		protected abstract void onSuccess(ArrayList<Document> documents);
		
		/**
		 * <b>Description</b>
		 * <br>onFailure event will fired if error occurred during execution of Archive (Document) api
		 * <br><br><b>Parameter:</b>
		 * <br>errorMsg	:	Error message string
		 */
		public abstract void onFailure(String errorMsg);
	}

	/**
	 * Replaced by every executeAPI call. The parser reads it through the outer instance, so it
	 * must be set before parsing begins, which executeAPI does first.
	 */
	public GetDocumentListener mListener;
	public GetDocumentListener getListener() {
		return mListener;
	}

	public APIGetDocuments() {
		super();
	}

	/**
	 * Same check as in APIDocumentDetails: it returns true when the canonical path lies in or
	 * below the canonical folder of AppContext.mFolderPath, and false on any IOException.
	 */
	private static boolean isInFolder(String path) {
		try {
			File base = new File(AppContext.mFolderPath + "x").getCanonicalFile().getParentFile();
			for (File f = new File(path).getCanonicalFile().getParentFile(); f != null; f = f.getParentFile()) {
				if (f.equals(base)) {
					return true;
				}
			}
		} catch (IOException e) {
		}
		return false;
	}
	
	/**
	 * <b>Description:</b>
	 * <br>Get Document (Archive) api wrapper. 
	 * <br>
	 * @param listener : an event listener
	 */
	public void executeAPI(GetDocumentListener listener) {
		mListener = listener;
		
		WebService service = new WebService("http://apiv1.dcatalog.com/?method=get_documents&publication_id=YOUR_PUBLICATION_ID");
		service.getRequest(service.new WebResultsHandler() {
			@Override
			protected void onWebSuccess(String result) {
				// The body is parsed as received, without trimming text before the first '<'. It
				// is parsed without an AsyncTask, on whatever thread WebService uses for this
				// callback.
				AppConstants.longInfo("response is : " + result);
				
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
				SAXParser saxParser;
				
				try {
					saxParser = factory.newSAXParser();
					XMLReader xmlReader = saxParser.getXMLReader();
					// Do not resolve external entities from the server response
					xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					xmlReader.setContentHandler(new GetDocumentParser());
					// Success is reported from inside this call, by the parser, not after it
					// returns.
					xmlReader.parse(new InputSource(new StringReader(result)));
				}catch (ParserConfigurationException e) {
					e.printStackTrace();
					mListener.onFailure(e.getLocalizedMessage());
				} catch (SAXException e) {
					e.printStackTrace();
					mListener.onFailure(e.getLocalizedMessage());
				} catch (IOException e) {
					e.printStackTrace();
					mListener.onFailure(e.getLocalizedMessage());
				}
			}

			@Override
			protected void onWebFailure(String errorMsg) {
				mListener.onFailure(errorMsg);
			}
		});
	}
	
	/**
	 * <b>Description:</b>
	 * <br>The custom parser to parse retrieved archive xml string
	 * <br>
	 */
	public class GetDocumentParser extends DefaultHandler{

		private ArrayList< Document> mDocuments;
		public GetDocumentParser() {
			super();
			
			mDocuments = new ArrayList<Document>();
		}

		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);

			// Matched by qName, so a prefixed doc element would not match, while endElement
			// matches archive by localName.
			if (qName.equals("doc")) {
				Document document = new Document();
				document.setDocID(attributes.getValue("docid"));
				document.setTitle(attributes.getValue("title"));
				// An empty NumberOfPages gives 0 instead of a NumberFormatException, and a value
				// of "12" gives a count of 12.
				document.setPageCount(attributes.getValue("NumberOfPages").length() > 0
						? Integer.parseInt(attributes.getValue("NumberOfPages")) : 0);
				document.setBaseURL(attributes.getValue("baseUrl"));
				document.setThumbURL(attributes.getValue("thumbUrl"));
				document.setPageURL(attributes.getValue("pageUrl"));
				document.setPageHighResURL(attributes.getValue("pageHiResUrl"));
				
				// Example: folder /f/, doc D1 and a thumbUrl ending in t.jpg give /f/D1_t.jpg. The
				// full image path uses the file name of pageHiResUrl in the same way.
				String imagePrefix = AppContext.mFolderPath + document.getDocID() + "_";
				document.setThumbImagePath(imagePrefix + AppConstants.getFileNameFromURL(document.getThumbURL()));
				document.setFullImagePath(imagePrefix + AppConstants.getFileNameFromURL(document.getPageHighResURL()));
				
				if(!isInFolder(document.getThumbImagePath()) || !isInFolder(document.getFullImagePath())){
					throw new SAXException("Invalid image path for document " + document.getDocID());
				}
				
				// Each document is inserted as soon as it is parsed, before the rest of the
				// archive is checked. An id of 0 or less leaves the Document id unset.
				long documentID = document.insertDocument();
				if(documentID > 0){
					document.setID(documentID);
				}
				
				mDocuments.add(document);
			}
		}

		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
		}

		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);
			
			if(localName.equals("archive")){
				// If the response never closes an archive element, neither onSuccess nor onFailure
				// is called.
				mListener.onSuccess(mDocuments);
			}
		}
	}
}
