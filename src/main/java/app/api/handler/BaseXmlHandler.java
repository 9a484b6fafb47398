/*
 * SAX base for response parsers: characters() gathers text into a buffer that subclasses read and
 * clear in endElement.
 */
package app.api.handler;

import app.api.model.XmlMessage;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class BaseXmlHandler extends DefaultHandler {
    protected StringBuilder buffer;

    public abstract XmlMessage getModel();

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        buffer.append(ch, start, length);
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        // The buffer is created only here, so characters() needs startDocument() to run first.
        buffer = new StringBuilder();
    }
}
