/*
 * Abstract SAX base that collects character data into a shared buffer. Subclasses read that buffer
 * in endElement and expose the parsed XmlResponse through getResult.
 */
package e.a.a.a.xml;

import app.cloud.xml.XmlResponse;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 定义了对应的文档该处理的方式以及适合对外提供结果的新的方法<br/>
 * */
public abstract class BaseXmlHandler extends DefaultHandler {
    protected StringBuilder text;

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
	super.characters(ch, start, length);
	text.append(ch, start, length);
    }

    @Override
    public void startDocument() throws SAXException {
	super.startDocument();
	text = new StringBuilder();
    }

    public abstract XmlResponse getResult();
}
