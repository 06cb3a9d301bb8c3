/*
 * Stand-in for Android's own SAX parser factory, which reports element names as local names (its
 * parsers process namespaces unless told otherwise). Under the JVM the JDK's parser is used, so
 * this factory hands out the JDK's parsers with namespace processing on.
 */
package stubs;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class AndroidSAXParserFactory extends SAXParserFactory {
	private final SAXParserFactory factory = SAXParserFactory.newDefaultInstance();

	/** Makes SAXParserFactory.newInstance() answer with this factory. */
	public static void install() {
		System.setProperty(SAXParserFactory.class.getName(), AndroidSAXParserFactory.class.getName());
	}

	public AndroidSAXParserFactory() {
		factory.setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return factory.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		factory.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return factory.getFeature(name);
	}
}
