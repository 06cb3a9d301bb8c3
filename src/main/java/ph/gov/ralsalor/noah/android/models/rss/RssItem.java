/*
 * One RSS entry: title, link, description, author and publication date as plain strings, plus a
 * Guid object.
 */
package ph.gov.ralsalor.noah.android.models.rss;

public class RssItem {
	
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
	
	private String author;
	public String getAuthor() {
		return this.author;
	}
	public void setAuthor(String value) {
		this.author = value;
	}
	
	/**
	 * Starts as a fresh Guid, so getGuid returns an object even before any setGuid call. setGuid
	 * replaces that instance.
	 */
	private Guid guid = new Guid();
	public Guid getGuid() {
		return this.guid;
	}
	public void setGuid(Guid value) {
		this.guid = value;
	}
	
	private String pubDate;
	public String getPubDate() {
		return this.pubDate;
	}
	public void setPubDate(String value) {
		this.pubDate = value;
	}

}
