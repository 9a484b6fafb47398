/*
 * Parses an entry-list XML response with SAX into a SqlQueryResponse. Each entry start tag creates
 * a new FileEntry and sets inEntry. While inEntry is set, end tags copy the trimmed element text
 * into that entry, and the closing entry tag appends it to the result and clears the flag. Outside
 * entries, only status and total are read. Every end tag empties the inherited text buffer
 * afterwards, so each value holds only text gathered since the previous end tag.
 */
package e.a.a.a.xml;

import app.cloud.xml.FileEntry;
import app.cloud.xml.SqlQueryResponse;
import app.cloud.xml.XmlResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class EntryListHandler extends BaseXmlHandler {

	FileEntry currentEntry;

	private SqlQueryResponse result = new SqlQueryResponse();
	boolean inEntry = false;

	@Override
	public XmlResponse getResult() {

		return result;
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		super.endElement(uri, localName, qName);

		if (inEntry) {

			if (localName.equalsIgnoreCase("entry")) {

				/* Adiciona um lancamento no resultado */
				result.getEntries().add(currentEntry);
				inEntry = false;
			}

			else if (localName.equalsIgnoreCase("id")) {

				currentEntry.setFileName(text.toString().trim());
			}

			else if (localName.equalsIgnoreCase("parent")) {

				currentEntry.setOwnerId(text.toString().trim());
			}

			else if (localName.equalsIgnoreCase("rawentryname")) {

				currentEntry.setFolderId(text.toString().trim());
			}

			else if (localName.equalsIgnoreCase("kind")) {

				// kind is stored with setVersion. parseInt throws NumberFormatException on empty
				// or non-numeric text, and that exception propagates out of endElement.
				currentEntry.setVersion(Integer.parseInt(text.toString().trim()));
			}

			else if (localName.equalsIgnoreCase("isinfected")) {

				// These flags are true only when the trimmed text is exactly 1, so 0, true or an
				// empty element all give false.
				currentEntry.setBackup("1".equalsIgnoreCase(text.toString().trim()));
			}

			else if (localName.equalsIgnoreCase("time")) {

				currentEntry.setMarkId(text.toString().trim());
			}

			else if (localName.equalsIgnoreCase("ispublic")) {

				currentEntry.setInfected("1".equalsIgnoreCase(text.toString().trim()));
			}

			else if (localName.equalsIgnoreCase("isorigdeleted")) {

				currentEntry.setPlaceholder("1".equalsIgnoreCase(text.toString().trim()));
			}

			else if (localName.equalsIgnoreCase("marks")) {

				currentEntry.setCreatedTime(text.toString().trim());
			}

			else if (localName.equalsIgnoreCase("size")) {

				// size is parsed as a long, so values beyond the int range are kept.
				currentEntry.setSize(Long.parseLong(text.toString().trim()));
			}

			else if (localName.equalsIgnoreCase("lastchangetime")) {

				currentEntry.setPath(text.toString().trim());
			}
		}

		else {

			if (localName.equalsIgnoreCase("status")) {

				result.setStatus(Integer.parseInt(text.toString().trim()));
			}

			else if (localName.equalsIgnoreCase("total")) {

				result.setTotal(Integer.parseInt(text.toString().trim()));
			}
		}

		/* Limpa o buffer para a coleta de proximo valor */
		text.setLength(0);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		super.startElement(uri, localName, qName, attributes);

		if (localName.equalsIgnoreCase("entry")) {

			currentEntry = new FileEntry();

			inEntry = true;
		}
	}
}
