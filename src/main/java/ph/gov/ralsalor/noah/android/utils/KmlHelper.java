package ph.gov.ralsalor.noah.android.utils;

import com.github.droidfu.http.CachedHttpResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import ph.gov.ralsalor.noah.android.handlers.KmlHandler;
import ph.gov.ralsalor.noah.android.models.kml.Document;

/**
 * This helper will include methods for accessing KML remotely
 */
public class KmlHelper {

	/**
	 * Return Document using provided KML url
	 * 
	 * @param url
	 * @param limit
	 * @return
	 */
	public static Document getDocument(String url, int limit) {
		return getDocument(url, limit, true);
	}
	
	/**
	 * Return Document using provided KML url
	 * 
	 * @param url
	 * @param limit
	 * @param useCache
	 * @return
	 */
	public static Document getDocument(String url, int limit, boolean useCache) {
		Document doc = null;

		try {
			CachedHttpResponse.ResponseData responseData = WebHelper.requestWebData(url, useCache);
			if (responseData.getStatusCode() == HttpURLConnection.HTTP_OK) {
				InputStream responseStream = new ByteArrayInputStream(responseData.getResponseBody());
				doc = getDocument(responseStream, limit);
			}
		} catch (Exception e) {
			LogHelper.e("NOAH", "KML General Exception", e);
		}

		return doc;
	}

	/**
	 * Return Document using provided InputStream with KML source
	 * 
	 * @param is
	 * @param limit
	 * @return
	 */
	public static Document getDocument(InputStream is, int limit) {
		Document doc = null;
		try {
			if (is != null) {
				KmlHandler kmlHandler = new KmlHandler(limit);
				SAXParserFactory factory = SAXParserFactory.newInstance();
				try {
					SAXParser parser = factory.newSAXParser();
					XMLReader xmlReader = parser.getXMLReader();
					/* do not resolve external entities from remote documents */
					try {
						xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (Exception e) {
						LogHelper.e("NOAH", "XML feature not supported", e);
					}
					xmlReader.setContentHandler(kmlHandler);
					xmlReader.parse(new InputSource(is));
					is.close();
				} catch (Exception e) {
					LogHelper.e("NOAH", "Parsing Exception", e);
				}

				doc = kmlHandler.getDocument();
			}
		} catch (Exception e) {
			LogHelper.e("NOAH", e.getMessage(), e);
		}

		return doc;
	}
}
