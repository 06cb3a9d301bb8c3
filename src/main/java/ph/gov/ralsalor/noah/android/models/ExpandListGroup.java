/*
 * A list item that also holds its child items; the list starts empty rather than null, so a group
 * with no children counts as zero.
 */
package ph.gov.ralsalor.noah.android.models;

import java.util.ArrayList;

public class ExpandListGroup extends ExpandListChild {
	private ArrayList<ExpandListChild> items = new ArrayList<ExpandListChild>();
	public ArrayList<ExpandListChild> getItems() {
		return items;
	}
	public void setItems(ArrayList<ExpandListChild> value) {
		items = value;
	}
}
