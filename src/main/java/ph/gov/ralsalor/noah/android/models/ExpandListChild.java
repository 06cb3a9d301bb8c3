/*
 * Plain item for the expandable list: a numeric index, a string id and the name that the adapter
 * writes into each row.
 */
package ph.gov.ralsalor.noah.android.models;

public class ExpandListChild {
	private int index;
	public int getIndex() {
		return index;
	}
	public void setIndex(int value) {
		index = value;
	}

	private String id;
	public String getId() {
		return id;
	}
	public void setId(String value) {
		id = value;
	}

	private String name;
	public String getName() {
		return name;
	}
	public void setName(String value) {
		name = value;
	}
}
