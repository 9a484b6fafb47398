/*
 * Replaces Robolectric's android.util.Xml.parse for tests: the stream is read by the JDK's SAX
 * parser with namespace support on, and every event goes straight to the caller's ContentHandler.
 */
package com.teltario.aicam.aicam_android;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Robolectric has no native expat for android.util.Xml.parse: this shadow parses with the JDK's
 * namespace-aware SAX parser, as the platform's parser does.
 */
@Implements(Xml.class)
public class ShadowXml {
    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler) throws IOException, SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(handler);
            InputSource source = new InputSource(in);
            // The platform's enum names use underscores where the charset names use hyphens, so
            // UTF_8 becomes "UTF-8" and ISO_8859_1 becomes "ISO-8859-1".
            source.setEncoding(encoding.name().replace('_', '-'));
            reader.parse(source);
        } catch (ParserConfigurationException e) {
            // The platform signature declares only IOException and SAXException, so a parser-setup
            // failure is wrapped to fit it.
            throw new SAXException(e);
        }
    }
}
