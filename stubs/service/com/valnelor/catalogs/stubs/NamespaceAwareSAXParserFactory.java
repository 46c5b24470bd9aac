// Stand-in for the host's XML parser, used by tests and the start command (test class path only).
// Android's SAXParserFactory.newInstance() gives a parser that reports local names; the JDK's
// default one is not namespace-aware (localName is ""). Registered through
// META-INF/services/javax.xml.parsers.SAXParserFactory, this hands out the JDK's parsers with
// namespace awareness on.
package com.valnelor.catalogs.stubs;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class NamespaceAwareSAXParserFactory extends SAXParserFactory {
    private final SAXParserFactory mDelegate = SAXParserFactory.newDefaultInstance();

    public NamespaceAwareSAXParserFactory() {
        mDelegate.setNamespaceAware(true);
        super.setNamespaceAware(true);
    }

    @Override
    public void setNamespaceAware(boolean awareness) {
        // Always on, as on the platform.
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        mDelegate.setValidating(isValidating());
        return mDelegate.newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        mDelegate.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return mDelegate.getFeature(name);
    }
}
