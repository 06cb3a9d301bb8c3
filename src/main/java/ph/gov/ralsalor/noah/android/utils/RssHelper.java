package ph.gov.ralsalor.noah.android.utils;

import com.github.droidfu.http.CachedHttpResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import ph.gov.ralsalor.noah.android.handlers.RssHandler;
import ph.gov.ralsalor.noah.android.models.rss.Rss;

/**
 * This helper will include methods for accessing RSS feeds remotely
 */
public class RssHelper {

	/**
	 * Return RSS parsed elements using provided feed url
	 * 
	 * @param feedUrl
	 * @param limit
	 * @return
	 */
	public static Rss getRss(String feedUrl, int limit) {
		return getRss(feedUrl, limit, true);
	}
	
	/**
	 * Return RSS parsed elements using provided feed url
	 * 
	 * @param feedUrl
	 * @param limit
	 * @param useCache
	 * @return
	 */
	public static Rss getRss(String feedUrl, int limit, boolean useCache) {
		Rss rss = null;

		try {
			CachedHttpResponse.ResponseData responseData = WebHelper.requestWebData(feedUrl, useCache);
			if (responseData.getStatusCode() == HttpURLConnection.HTTP_OK) {
				InputStream responseStream = new ByteArrayInputStream(responseData.getResponseBody());
				rss = getRss(responseStream, limit);
			}
		} catch (Exception e) {
			LogHelper.e("NOAH", "RSS General Exception", e);
		}

		return rss;
	}

	/**
	 * Return RSS parsed elements using provided InputStream
	 * 
	 * @param is
	 * @param limit
	 * @return
	 */
	public static Rss getRss(InputStream is, int limit) {
		Rss rss = null;
		try {
			if (is != null) {
				RssHandler rssHandler = new RssHandler(limit);
				SAXParserFactory factory = SAXParserFactory.newInstance();
				try {
					SAXParser parser = factory.newSAXParser();
					XMLReader xmlReader = parser.getXMLReader();
					/* do not resolve external entities from remote feeds */
					try {
						xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (Exception e) {
						LogHelper.e("NOAH", "XML feature not supported", e);
					}
					xmlReader.setContentHandler(rssHandler);
					xmlReader.parse(new InputSource(is));
				} catch (Exception e) {
					LogHelper.e("NOAH", "Parsing Exception", e);
				}

				rss = rssHandler.getRss();
			}
		} catch (Exception e) {
			LogHelper.e("NOAH", e.getMessage(), e);
		}

		return rss;
	}
}
