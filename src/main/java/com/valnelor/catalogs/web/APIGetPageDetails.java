/*
 * Fetches the links of one page of a document and stores each one as a Link row tied to that Page.
 * executeAPI requests the page by its 1-based number. ParseTask parses the body on a worker thread
 * with PageDetailsParser, and onPostExecute reports success or the error message to the listener
 * when one is set. The document's pages must already be loaded, because the page is looked up in
 * document.getPages() by its number. The document's default link color and opacity fill in any
 * missing attributes.
 */
package com.valnelor.catalogs.web;

import android.os.AsyncTask;

import com.valnelor.catalogs.ds.Document;
import com.valnelor.catalogs.ds.Link;
import com.valnelor.catalogs.ds.Page;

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
 * <br>Class Wrapper for getting Page details for the given Page of a document.
 */
public class APIGetPageDetails {
	public abstract class PageDetailsListener{
		/**
		 * <b>Description</b>
		 * <br>onSuccess event will fired if Page api will executed successfully
		 */
		protected abstract void onSuccess();
		
		/**
		 * <b>Description</b>
		 * <br>onFailure event will fired if error occurred during execution of Page api
		 * <br><br><b>Parameter:</b>
		 * <br>errorMsg	:	Error message string
		 */
		protected abstract void onFailure(String errorMsg);
	}
	
	/**
	 * Replaced on each executeAPI call. Both callbacks check it for null, so passing null just
	 * discards the result.
	 */
	private PageDetailsListener mListener;

	public APIGetPageDetails() {
		super();
	}

	/**
	 * <b>Description</b>
	 * <br>Get Page API give the a list of links on the give page of a document
	 * <br> 
	 * @param document : get link from this document
	 * @param pageNo : get links for this page
	 * @param listener : an event listener for success or failure details 
	 */
	public void executeAPI(final Document document, final int pageNo, PageDetailsListener listener) {
		mListener = listener;

		WebService service = new WebService("http://apiv1.dcatalog.com/?method=get_page&doc_id=" + document.getDocID() + 
				"&page_num=" + pageNo);
		service.getRequest(service.new WebResultsHandler() {

			@Override
			protected void onWebSuccess(String result) {
				new ParseTask(document, pageNo).execute(result);
			}

			@Override
			protected void onWebFailure(String errorMsg) {
				if(mListener != null){
					mListener.onFailure(errorMsg);
				}
			}
		});
	}	

	
	class ParseTask extends AsyncTask<String, Void, String>{
		private int mPageNo;
		private Document mDocument;
		
		public ParseTask(Document document, int pageNo) {
			mDocument = document;
			mPageNo = pageNo;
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
				// A pageNo of 1 reads index 0. pageNo must be between 1 and the size of the pages
				// list, or get throws before parsing starts.
				xmlReader.setContentHandler(new PageDetailsParser(mDocument, mDocument.getPages().get(mPageNo - 1))); //Page numbers are 1-n, so replace it with 0-n
				xmlReader.parse(new InputSource(new StringReader(response)));
			}catch(BreakParsingException e){
				// The parser stops at the closing links element by throwing this, and that stop
				// counts as success.
				return null;
			}catch (ParserConfigurationException e) {
				e.printStackTrace();
				return e.getLocalizedMessage();
			} catch (SAXException e) {
				e.printStackTrace();
				return e.getLocalizedMessage();
			}catch (IOException e) {
				e.printStackTrace();
				return e.getLocalizedMessage();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String message) {
			if (mListener != null) {
				if(message == null){
					mListener.onSuccess();
				}else{
					mListener.onFailure(message);
				}
			}
		}
	}
	
	/**
	 * <b>Description:</b>
	 * <br>To parse the retrieved xml content
	 * <br>
	 */
	private class PageDetailsParser extends DefaultHandler{

		private Page mPage;
		Document mDocument;

		public PageDetailsParser(Document document, Page page) {
			super();

			mPage = page;
			mDocument = document;
		}

		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);

			if (localName.equals("link")) {
				Link link = new Link();
				
				// loc holds four space-separated numbers: x, y, width and height. "12.7 30 100.2
				// 40" gives 12, 30, 100 and 40, because the int cast truncates. Any other count of
				// numbers leaves the Link's coordinates at their defaults.
				String loc = attributes.getValue("loc");
				if(loc != null){
					String locs[] = loc.split(" ");
					
					if(locs.length == 4){
						link.setStartX((int) Double.parseDouble(locs[0]));
						link.setStartY((int) Double.parseDouble(locs[1]));
						link.setWidth((int) Double.parseDouble(locs[2]));
						link.setHeight((int) Double.parseDouble(locs[3]));
					}
				}
				
				if(attributes.getValue("color") != null){
					// "0xFF0000" becomes "#FF0000". Without a color attribute, the document's
					// default color is used.
					link.setColor("#" + attributes.getValue("color").replace("0x", ""));
				} else{
					link.setColor(mDocument.getDefaultLinkColor());
				}
				if(attributes.getValue("linktype") != null){
					// linktype must be integer text that fits a short for parseShort.
					link.setLinkType(Short.parseShort(attributes.getValue("linktype")));
				}
				if(attributes.getValue("url") != null){
					link.setURL(attributes.getValue("url"));
				}
				
				// Opacity likewise falls back to the document default, and a given value must be
				// decimal text.
				if(attributes.getValue("opacity") != null){
					link.setOpacity(Double.parseDouble(attributes.getValue("opacity")));
				} else{
					link.setOpacity(mDocument.getDefaultLinkOpacity());
				}

				// Each link is inserted as soon as its element starts. A returned id of 0 or less
				// leaves the Link id unset.
				long linkID = link.insertLinkForPage(mPage);
				if(linkID > 0){
					link.setID(linkID);
				}
			}
		}

		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);

			// hasLinks is set once the links element closes, even if it held no link elements, and
			// it is saved through updateLinkState before parsing stops.
			if (localName.equals("links")) {
				mPage.setHasLinks(true);				
				mPage.updateLinkState();
				
				throw new BreakParsingException();
			}
		}
	}
}
