/*
 * Downloads a document's page list as XML, parses it off the UI thread and turns each page element
 * into a Page. Each Page is added to the document and inserted into the database. executeAPI
 * issues the request, and the web success callback hands the body to ParseTask. Its doInBackground
 * runs DocumentDetailsParser and returns null for success or an error message, and onPostExecute
 * reports that to the listener. Every image path built for a page must resolve inside the app
 * folder, or parsing stops with a failure.
 */
package com.valnelor.catalogs.web;

import android.os.AsyncTask;

import com.valnelor.catalogs.core.AppConstants;
import com.valnelor.catalogs.core.AppContext;
import com.valnelor.catalogs.ds.Document;
import com.valnelor.catalogs.ds.Page;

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
 * <br>Class Wrapper for getting publication pages for the given document
 */

public class APIDocumentDetails {

	/**
	 * <b>Description</b>
	 * <br>DocumentDetailsListener class is used to notify, when Pages api call executed successfully or having any error.
	 * <br>	
	 */
	public abstract class DocumentDetailsListener{
		/**
		 * <b>Description</b>
		 * <br>onSuccess event will fired if Pages api will executed successfully
		 * <br><br><b>Parameter:</b>
		 * <br>pages	:	Array list of @Page
		 */
		protected abstract void onSuccess(ArrayList<Page> pages);
		
		/**
		 * <b>Description</b>
		 * <br>onFailure event will fired if error occurred during execution of Pages api
		 * <br><br><b>Parameter:</b>
		 * <br>errorMsg	:	Error message string
		 */
		protected abstract void onFailure(String errorMsg);
	}

	/**
	 * Shared by the whole instance: every executeAPI call replaces it, so a result from an earlier
	 * request that is still pending goes to the latest listener.
	 */
	public DocumentDetailsListener mListener;
	public DocumentDetailsListener getListener() {
		return mListener;
	}

	public APIDocumentDetails() {
		super();
	}

	/**
	 * Canonicalises both paths, then walks up the parents of path until one equals the folder of
	 * AppContext.mFolderPath. When mFolderPath ends in a separator, the parent of the dummy child
	 * "x" is that folder itself. For folder /data/files/, the path /data/files/D1_p2_a.jpg gives
	 * true, while /data/files/../a.jpg becomes /data/a.jpg and gives false. An IOException also
	 * gives false.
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
	 * <b>Description</b>
	 * <br>Get Pages api to get a list of @Page for the given document.
	 * <br>
	 * @param document :  Get @Page for this document
	 * @param listener : an event listener
	 */
	public void executeAPI(final Document document, DocumentDetailsListener listener) {
		mListener = listener;
		
		WebService service = new WebService("https://dc-docs.dcatalog.com/Dwyer-Inst/Dwyer-Catalog/"
				+ document.getDocID() + "/document.xml");
		service.getRequest(service.new WebResultsHandler() {

			@Override
			protected void onWebSuccess(String result) {
				// Drops anything before the first '<' so the parser starts at the markup. The
				// result must contain a '<', because indexOf would give -1 and substring would
				// throw.
				String response = result.substring(result.indexOf("<"));
				
				AppConstants.longInfo("response : " + response);
				
				// Parsing and the database inserts run on the AsyncTask worker thread, and the
				// listener is called back from onPostExecute on the UI thread.
				new ParseTask(document).execute(response);
			}

			@Override
			protected void onWebFailure(String errorMsg) {
				mListener.onFailure(errorMsg);
			}
		});
	}

	/**
	 * <b>Description</b>
	 * <br>ParseTask used to parse the retrieved xml string from AsyncTask
	 * <br>
	 */
	class ParseTask extends AsyncTask<String, Void, String>{

		private Document mDocument;
		public ParseTask(Document document) {
			mDocument = document;
		}
		
		@Override
		protected String doInBackground(String... params) {
			String response = params[0];

			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser saxParser;

			try {
				saxParser = factory.newSAXParser();
				XMLReader xmlReader = saxParser.getXMLReader();
				// Do not resolve external entities from the server response
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				xmlReader.setContentHandler(new DocumentDetailsParser(mDocument));
				xmlReader.parse(new InputSource(new StringReader(response)));
			}catch(BreakParsingException e){
				// The parser throws this at the closing pages element to stop early, and catching
				// it ahead of the other handlers makes that early stop count as success.
				return null;
			}
			catch (ParserConfigurationException e) {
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

		/**
		 * A null message means the parse ended without error, so the pages gathered in mDocument
		 * are delivered. Any other value is the exception message.
		 */
		protected void onPostExecute(String message) {
			if(message == null){
				mListener.onSuccess(mDocument.getPages());
			}else{
				mListener.onFailure(message);
			}
		}
	}
	
	/**
	 * <b>Description</b>
	 * <br>DocumentDetailsParser class is used to parse the retrieved xml string
	 * <br>
	 */
	public class DocumentDetailsParser extends DefaultHandler{
		private Page mPage;
		private Document mDocument;
		
		/**
		 * These hold the sizes from the latest normal and hiimage elements of the current page.
		 * They are reset at each new page, so a page that lacks one of those elements reports 0
		 * for that size.
		 */
		private int mNormalWidth = 0;
		private int mNormalHeight = 0;
		private int mHiWidth = 0;
		private int mHiHeight = 0;
		
		public DocumentDetailsParser(Document document) {
			super();
			
			mDocument = document;
			// Clearing the list first keeps a repeated fetch for the same document from appending
			// duplicate pages.
			mDocument.getPages().clear();
		}

		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);

			if(localName.equals("page")){
				// A page with no intro attribute, or with an intro other than 1, becomes a Page
				// object. An intro of 1 only lowers the document's page count by one and leaves
				// mPage null, so that page's thumbnail, normal and hiimage children are skipped.
				if(attributes.getValue("intro")==null){
					this.mPage = new Page();
					this.mPage.setPageID(attributes.getValue("id"));
					this.mPage.setPageIndex(Integer.parseInt(attributes.getValue("num")));

					mNormalWidth = 0;
					mNormalHeight = 0;
					mHiWidth = 0;
					mHiHeight = 0;
				} else if(Integer.parseInt(attributes.getValue("intro")) == 1){
					mDocument.setPageCount(mDocument.getPageCount() - 1);
				} else{
					this.mPage = new Page();
					this.mPage.setPageID(attributes.getValue("id"));
					this.mPage.setPageIndex(Integer.parseInt(attributes.getValue("num")));

					mNormalWidth = 0;
					mNormalHeight = 0;
					mHiWidth = 0;
					mHiHeight = 0;
				}
			}
			else if(qName.equals("thumbnail")){
				if(this.mPage != null){
					this.mPage.setThumbImageName(AppConstants.swfToJpg(attributes.getValue("file")));
				} 
			}
			else if(qName.equals("normal")){
				if(this.mPage != null){		//Normal has normal image width
					// Child elements are used only while a page is open, and their width and
					// height must be integer text for parseInt.
					mNormalWidth = Integer.parseInt(attributes.getValue("width"));
					mNormalHeight = Integer.parseInt(attributes.getValue("height"));
					this.mPage.setNormalImageName(AppConstants.swfToJpg(attributes.getValue("file")));
				} 
			}
			else if(qName.equals("hiimage")){
				if(this.mPage != null){	//Hires has hires image width
					mHiWidth = Integer.parseInt(attributes.getValue("width"));
					mHiHeight = Integer.parseInt(attributes.getValue("height"));
						
					this.mPage.setHiResImageName(AppConstants.swfToJpg(attributes.getValue("file")));
				} 
			}
		}

		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);

			if(mPage != null && localName.equals("page")){
				// Example: folder /f/, doc D1, page p7 and thumbnail t.jpg give /f/D1_p7_t.jpg.
				String imagePrefix = AppContext.mFolderPath + mDocument.getDocID() + "_" + this.mPage.getPageID()+ "_";
				this.mPage.setThumbImagePath(imagePrefix + this.mPage.getThumbImageName());
				
				// Tablets use the hires image and its size when the page has one. Phones, and
				// pages without a hiimage, use the normal image and its size.
				if(!AppContext.mIsTablet || this.mPage.getHiResImageName() == null){
					this.mPage.setFullImagePath(imagePrefix + this.mPage.getNormalImageName());
					
					this.mPage.setWidth(mNormalWidth);
					this.mPage.setHeight(mNormalHeight);
				} else{
					this.mPage.setFullImagePath(imagePrefix + this.mPage.getHiResImageName());
					
					this.mPage.setWidth(mHiWidth);
					this.mPage.setHeight(mHiHeight);
				}
				
				// Rejects the page when a path built from feed values lands outside the app
				// folder. The SAXException ends the parse, and its message reaches onFailure.
				if(!isInFolder(this.mPage.getThumbImagePath()) || !isInFolder(this.mPage.getFullImagePath())){
					throw new SAXException("Invalid image path for page " + this.mPage.getPageID());
				}
				
				// This runs after the full image path is chosen, so copying the normal name here
				// does not change the path set above.
				if(this.mPage.getHiResImageName() == null){
					mPage.setHiResImageName(mPage.getNormalImageName());
				}
				this.mDocument.getPages().add(mPage);
				
				// The page row is tied to the document's database id. A result of 0 or less leaves
				// the Page id unchanged.
				long pageID = this.mPage.insertPageForDocumentID(this.mDocument.getID());
				if(pageID > 0){
					this.mPage.setID(pageID);
				}
				
				// Clearing mPage makes children that appear outside an open page, such as those of
				// an intro page, get skipped.
				this.mPage = null;
			}
			else if(localName.equals("pages")){	//All pages are read, stop parsing
				// Nothing after the pages element is read, and ParseTask treats this exception as
				// a normal end.
				throw new BreakParsingException();
			}
		}
	}
}
