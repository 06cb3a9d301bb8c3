/*
 * Plain holder for one cached download: its row id, name, source url, content type, body, and the
 * times it was first added and last updated. The tests check that a second save of the same url
 * keeps the id and added time while moving the updated time forward.
 */
package ph.gov.ralsalor.noah.android.models;

/**
 * A downloaded page as stored in NOAHProvider's cache table
 */
public class DBCache {
	private long id;
	public long getId() {
		return id;
	}
	public void setId(long value) {
		id = value;
	}

	private String name;
	public String getName() {
		return name;
	}
	public void setName(String value) {
		name = value;
	}

	private String url;
	public String getUrl() {
		return url;
	}
	public void setUrl(String value) {
		url = value;
	}

	private String contentType;
	public String getContentType() {
		return contentType;
	}
	public void setContentType(String value) {
		contentType = value;
	}

	private String contentBody;
	public String getContentBody() {
		return contentBody;
	}
	public void setContentBody(String value) {
		contentBody = value;
	}

	/**
	 * Timestamps are longs that the tests compare after a few milliseconds' sleep, so an update
	 * must store a strictly larger value.
	 */
	private long timestampAdded;
	public long getTimestampAdded() {
		return timestampAdded;
	}
	public void setTimestampAdded(long value) {
		timestampAdded = value;
	}

	private long timestampUpdated;
	public long getTimestampUpdated() {
		return timestampUpdated;
	}
	public void setTimestampUpdated(long value) {
		timestampUpdated = value;
	}
}
