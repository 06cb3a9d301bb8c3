/*
 * Builds a KML Document object from SAX callbacks, one Placemark at a time. Each element start
 * clears a shared text buffer, characters() fills it, and endElement routes the text by element
 * name and by currentState. In the document state, name text goes to the Document; in the
 * placemark state, name, description, href, coordinates, address, color and width text go to the
 * Placemark. Parsing ends early by throwing SAXException once maxItems placemarks are stored, so
 * callers should read getDocument() even when parse() throws.
 */
package ph.gov.ralsalor.noah.android.handlers;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ph.gov.ralsalor.noah.android.models.kml.Document;
import ph.gov.ralsalor.noah.android.models.kml.Placemark;
import ph.gov.ralsalor.noah.android.utils.LogHelper;
import ph.gov.ralsalor.noah.android.utils.StringHelper;

public class KmlHandler extends DefaultHandler {

	/**
	 * Parser states.
	 */
	private static final int KML_DOCUMENT = 1;
	/**
	 * KML_DOCUMENT sends name text to the Document. KML_PLACEMARK sends field text to the current
	 * Placemark until its end tag switches the state back.
	 */
	private static final int KML_PLACEMARK = 2;

	private Document document;
	private Placemark placemark;
	private int currentState = KML_DOCUMENT;

	/**
	 * Text collected for the current element.
	 */
	private StringBuffer sb;
	
	/**
	 * The limit is checked with equality right after each add, so a value of zero or less never
	 * stops the parse.
	 */
	private int maxItems = 100;
	/**
	 * Holds the last Document, Placemark or description start tag seen. It is not cleared at
	 * </description>, so it stays "description" until the next Document or Placemark starts.
	 */
	private String previousElementName = "";

	public KmlHandler(int maxItems) {
		this.maxItems = maxItems;
	}

	public Document getDocument() {
		return document;
	}

	@Override
	public void startDocument() throws SAXException {}

	/**
	 * The buffer is kept only for a <p> start (any case) while inside a placemark after a
	 * description start. Paragraph text then joins the description text, so
	 * <description>A<p>B</p></description> collects "AB\n" before removeNewlines runs.
	 */
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		// Keep collecting text across <p> elements inside a placemark description
		if (!localName.toLowerCase().equals("p") || 
				(currentState !=KML_PLACEMARK || !previousElementName.toLowerCase().equals("description"))) {
			sb = new StringBuffer();
		}
		
		// A second Document element would replace the object and drop the placemarks already
		// collected.
		if (localName.equals("Document")) {
			document = new Document();
			currentState = KML_DOCUMENT;
			previousElementName = localName;
		} else if (localName.equals("Placemark")) {
			placemark = new Placemark();
			currentState = KML_PLACEMARK;
			previousElementName = localName;
		} else if (localName.toLowerCase().equals("description")) {
			previousElementName = localName;
		}
	}

	/**
	 * "name", "description", "href", "coordinates", "address" and "Placemark" match
	 * case-sensitively. "p", color and width tags are compared in lower case.
	 */
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if (localName.equals("name")) {
			String nameVal = StringHelper.removeNewlines(sb);
			if (currentState == KML_DOCUMENT) {
				document.setName(nameVal);
			} else if (currentState == KML_PLACEMARK) {
				placemark.setName(nameVal);
			}
		} else if (localName.equals("description")) {
			String description = StringHelper.removeNewlines(sb);
			if (currentState == KML_PLACEMARK) {
				placemark.setDescription(description);
			}
		} else if (localName.equals("href")) {
			String href = StringHelper.removeNewlines(sb);
			if (currentState == KML_PLACEMARK) {
				placemark.setIcon(href);
			}
		} else if (localName.equals("coordinates")) {
			String coordinates = StringHelper.removeNewlines(sb);
			if (currentState == KML_PLACEMARK) {
				placemark.setCoordinates(coordinates);
			}
		} else if (localName.equals("address")) {
			String address = StringHelper.removeNewlines(sb);
			if (currentState == KML_PLACEMARK) {
				placemark.setAddress(address);
			}
		} else if (localName.equals("Placemark")) {
			// The placemark is added before the limit check, so the maxItems-th placemark is kept
			// in the document when the parse aborts.
			document.getPlacemarks().add(placemark);
			currentState = KML_DOCUMENT;
			if (document.getPlacemarks().size() == this.maxItems) {
				LogHelper.i("Reaching maximum items (" + this.maxItems + "). Stop parsing.");
				throw new SAXException("Max # of items reached.");
			}
		} else if (localName.toLowerCase().equals("p") &&
				currentState == KML_PLACEMARK && previousElementName.toLowerCase().equals("description")) {
			// The newline marks a paragraph boundary in the still-growing description buffer.
			sb.append("\n");
		} else if (localName.toLowerCase().equals("geomcolor") || localName.toLowerCase().equals("color")) {
			String color = StringHelper.removeNewlines(sb);
			if (currentState == KML_PLACEMARK) {
				placemark.setColor(color);
			}
		} else if (localName.toLowerCase().equals("geomscale") || localName.toLowerCase().equals("width")) {
			String width = StringHelper.removeNewlines(sb);
			if (currentState == KML_PLACEMARK) {
				// Width must be a plain integer such as "3". On failure the error is logged, the
				// width stays unset, and parsing goes on.
				try {
					placemark.setWidth(Integer.parseInt(width));
				} catch (Exception ex) {
					LogHelper.e("Error parsing width: "+width, ex);
				}
			}
		}
	}

	/**
	 * SAX may split one text run over several calls, so text is appended, not assigned.
	 */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		sb.append(ch, start, length);
	}
}
