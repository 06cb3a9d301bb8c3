/*
 * A base record for map items with a string id, an integer index and a display name. DopplerItem
 * and OverviewItem extend it.
 */
package ph.gov.ralsalor.noah.android.models;

public class NoahItem {
	private String id;
	/**
	 * Defaults to 0 until setIndex is called.
	 */
	private int index;
	private String verboseName;

	public String getId() {
		return id;
	}

	public void setId(String value) {
		id = value;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int value) {
		index = value;
	}

	public String getVerboseName() {
		return verboseName;
	}

	public void setVerboseName(String value) {
		verboseName = value;
	}
}
