/*
 * A SAXException subtype that callers catch apart from other parse errors.
 */
package com.valnelor.catalogs.web;

import org.xml.sax.SAXException;

public class BreakParsingException extends SAXException 
{ 
}
