/*
 * Parses a file-list XML response with SAX into a FileListResponse. A file start tag creates a
 * fresh ShareItem and sets inFile. While inFile is set, end tags copy the trimmed text of id,
 * rawfilename, createdtime and size into that item, and the closing file tag appends it to the
 * result. Outside a file, only status is read. getResult returns the same response object that
 * these callbacks fill.
 */
package e.a.a.a.xml;

import app.cloud.xml.FileListResponse;
import app.cloud.xml.ShareItem;
import app.cloud.xml.XmlResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FileListHandler extends BaseXmlHandler {

	ShareItem currentFile;

	private FileListResponse result = new FileListResponse();
	boolean inFile = false;

	@Override
	public XmlResponse getResult() {

		return result;
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		super.endElement(uri, localName, qName);

		// While inFile is set, a status element is ignored. Names are matched by local name,
		// case-insensitively, at any nesting depth inside the file element.
		if (inFile) {

			if (localName.equalsIgnoreCase("file")) {

				/* Adiciona um lancamento no resultado */
				result.getFiles().add(currentFile);
				inFile = false;
			}

			else if (localName.equalsIgnoreCase("id")) {

				currentFile.setName(text.toString().trim());
			}

			else if (localName.equalsIgnoreCase("rawfilename")) {

				currentFile.setPath(text.toString().trim());
			}

			else if (localName.equalsIgnoreCase("createdtime")) {

				currentFile.setCode(text.toString().trim());
			}

			else if (localName.equalsIgnoreCase("size")) {

				// Integer.valueOf throws NumberFormatException if the trimmed size text is empty
				// or not a decimal int, and the exception propagates out of endElement.
				currentFile.setSize(Integer.valueOf(text.toString().trim()));
			}
		}

		else {

			if (localName.equalsIgnoreCase("status")) {

				result.setStatus(Integer.parseInt(text.toString().trim()));
			}
		}

		/* Limpa o buffer para a coleta de proximo valor */
		text.setLength(0);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		super.startElement(uri, localName, qName, attributes);

		if (localName.equalsIgnoreCase("file")) {

			currentFile = new ShareItem();

			inFile = true;
		}
	}
}
