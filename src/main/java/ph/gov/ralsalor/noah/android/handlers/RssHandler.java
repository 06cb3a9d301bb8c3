/*
 * Builds an Rss object graph (feed, channel, items) from SAX callbacks. startElement resets the
 * shared text buffer and creates objects as rss, channel and item open, moving currentState from
 * feed to channel to item. endElement reads the cleaned text and sends it to the current item or
 * to the channel depending on that state. When an item closes, it is appended and the state drops
 * back to channel. Reaching maxItems items throws SAXException, so getRss() must be read even
 * after an aborted parse.
 */
package ph.gov.ralsalor.noah.android.handlers;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ph.gov.ralsalor.noah.android.models.rss.Guid;
import ph.gov.ralsalor.noah.android.models.rss.Rss;
import ph.gov.ralsalor.noah.android.models.rss.RssChannel;
import ph.gov.ralsalor.noah.android.models.rss.RssItem;
import ph.gov.ralsalor.noah.android.utils.LogHelper;

public class RssHandler extends DefaultHandler {

	/**
	 * Parser states.
	 */
	private static final int RSS_FEED = 1;
	private static final int RSS_CHANNEL = 2;
	/**
	 * These states pick where title, link, pubDate and description text goes: to the current item
	 * in RSS_ITEM, or to the channel in RSS_CHANNEL.
	 */
	private static final int RSS_ITEM = 3;

	private Rss feed;
	private RssItem item;
	private int currentState = RSS_FEED;
	private StringBuffer sb;
	/**
	 * Compared with equality after each add, so the default 0, or any value below 1, never stops
	 * the parse.
	 */
	private int maxItems = 0;

	public RssHandler(int maxItems) {
		this.maxItems = maxItems;
	}

	public Rss getRss() {
		return feed;
	}

	@Override
	public void startDocument() throws SAXException {}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		// Every start tag clears the buffer, so only text after the last child start survives for
		// a parent element. Leaf elements get their whole text.
		sb = new StringBuffer();

		if (localName.equals("rss")) {
			feed = new Rss();
			// The version attribute is parsed as a Double. A missing or non-numeric value makes
			// Double.valueOf throw and ends the parse.
			feed.setVersion(Double.valueOf(attributes.getValue("version")));
			currentState = RSS_FEED;
		} else if (localName.equals("channel")) {
			feed.setChannel(new RssChannel());
			currentState = RSS_CHANNEL;
		} else if (localName.equals("item")) {
			item = new RssItem();
			currentState = RSS_ITEM;
		} else if (localName.equals("guid") && currentState == RSS_ITEM) {
			Guid guid = new Guid();
			guid.setIsPermalink(true);
			if (attributes.getValue("isPermalink") != null) {
				if (!attributes.getValue("isPermalink").equals("true")) {
					guid.setIsPermalink(false);
				}
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if (localName.equals("title")) {
			// Remove additional surrounding tags in some RSS elements
			String title = this.cleanUpText(sb).replaceAll("<[^>]*?>", "");
			if (currentState == RSS_ITEM) {
				item.setTitle(title);
			} else if (currentState == RSS_CHANNEL) {
				feed.getChannel().setTitle(title);
			}
		} else if (localName.equals("link")) {
			String link = this.cleanUpText(sb);
			if (currentState == RSS_ITEM) {
				item.setLink(link);
			} else if (currentState == RSS_CHANNEL) {
				feed.getChannel().setLink(link);
			}
		} else if (localName.equals("guid")) {
			String value = this.cleanUpText(sb);
			if (currentState == RSS_ITEM) {
				item.getGuid().setValue(value);
			}
		} else if (localName.equals("pubDate")) {
			String pubDate = this.cleanUpText(sb);
			if (currentState == RSS_ITEM) {
				item.setPubDate(pubDate);
			} else if (currentState == RSS_CHANNEL) {
				feed.getChannel().setPubDate(pubDate);
			}
		} else if (localName.equals("description")) {
			String description = this.cleanUpText(sb);
			if (currentState == RSS_ITEM) {
				// The trailer is cut only when the marker appears after position 0. A description
				// that starts with the marker is kept whole.
				int pos = description.indexOf("<sub><i>-- Delivered by");
				if (pos > 0) {
					description = description.substring(0, pos);
				}
				item.setDescription(description);
			} else if (currentState == RSS_CHANNEL) {
				feed.getChannel().setDescription(description);
			}
		} else if (localName.equals("language")) {
			if (currentState == RSS_CHANNEL) {
				feed.getChannel().setLanguage(this.cleanUpText(sb));
			}
		} else if (localName.equals("item")) {
			feed.getChannel().getItems().add(item);
			// The state returns to channel so that later channel-level elements are routed to the
			// channel again.
			currentState = RSS_CHANNEL;
			if (feed.getChannel().getItems().size() == this.maxItems) {
				LogHelper.i("Reaching maximum items (" + this.maxItems + "). Stop parsing.");
				throw new SAXException("Max # of items reached.");
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Appended because SAX can deliver one text run in several chunks.
		sb.append(ch, start, length);
	}

	/**
	 * Strips every carriage return and tab, then trims the ends. A null buffer gives null.
	 */
	private String cleanUpText(StringBuffer sb) {
		return sb == null ? null : sb.toString().replace("\r", "").replace("\t", "").trim();
	}
}
