/*
 * Holds an RSS item's guid text and its permalink flag, which is true unless set otherwise.
 */
package ph.gov.ralsalor.noah.android.models.rss;

public class Guid {

	private boolean isPermalink = true;
	public void setIsPermalink(boolean value) {
		this.isPermalink = value;
	}

	private String value;
	public void setValue(String value) {
		this.value = value;
	}
}
