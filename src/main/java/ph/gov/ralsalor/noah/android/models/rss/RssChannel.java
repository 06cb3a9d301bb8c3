/*
 * Holds an RSS channel's text fields as raw strings, plus its list of items.
 */
package ph.gov.ralsalor.noah.android.models.rss;

import java.util.ArrayList;
import java.util.List;

public class RssChannel {
	
	private String title;
	public String getTitle() {
		return this.title;
	}
	public void setTitle(String value) {
		this.title = value;
	}
	
	private String link;
	public String getLink() {
		return this.link;
	}
	public void setLink(String value) {
		this.link = value;
	}
	
	private String description;
	public String getDescription() {
		return this.description;
	}
	public void setDescription(String value) {
		this.description = value;
	}
	
	private String language;
	public String getLanguage() {
		return this.language;
	}
	public void setLanguage(String value) {
		this.language = value;
	}
	
	/**
	 * Kept as the unparsed string. No date conversion happens here.
	 */
	private String pubDate;
	public String getPubDate() {
		return this.pubDate;
	}
	public void setPubDate(String value) {
		this.pubDate = value;
	}
	
	/**
	 * Starts empty. The getter returns the live list, so items are added through it, while the
	 * setter replaces the reference.
	 */
	private List<RssItem> items = new ArrayList<RssItem>();
	public List<RssItem> getItems() {
		return this.items;
	}
	public void setItems(List<RssItem> value) {
		this.items = value;
	}

}
