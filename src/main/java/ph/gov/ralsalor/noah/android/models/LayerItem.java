/*
 * A node in a tree of layers, with an id, a display name, an index, a selection flag and a list of
 * child nodes. Every constructor but the no-arg one chains down to the five-argument one. Every
 * constructor starts the child list empty.
 */
package ph.gov.ralsalor.noah.android.models;

import java.util.ArrayList;
import java.util.List;

public class LayerItem {
	private int index;
	private String id;
	private String name;
	private boolean selected;
	/**
	 * Set only through the constructor or hasChild(boolean). It is not derived from subLayers, so
	 * it can disagree with hasSubLayers().
	 */
	private boolean hasChild;
	private List<LayerItem> subLayers;

	/**
	 * Leaves id and name null, index 0 and both flags false.
	 */
	public LayerItem() {
		subLayers = new ArrayList<LayerItem>();
	}

	public LayerItem(String id, String name) {
		this(id, name, false, false);
	}

	public LayerItem(String id, String name, boolean selected) {
		this(id, name, selected, false);
	}

	public LayerItem(String id, String name, boolean selected, boolean hasChild) {
		// The index defaults to 0.
		this(0, id, name, selected, hasChild);
	}

	public LayerItem(int index, String id, String name, boolean selected, boolean hasChild) {
		this.index = index;
		this.id = id;
		this.name = name;
		this.selected = selected;
		subLayers = new ArrayList<LayerItem>();
		this.hasChild = hasChild;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int value) {
		index = value;
	}

	public String getId() {
		return id;
	}

	public void setId(String value) {
		id = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		name = value;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean value) {
		selected = value;
	}

	public List<LayerItem> getSublayers() {
		return subLayers;
	}

	/**
	 * Accepts null. hasSubLayers() treats null the same as an empty list.
	 */
	public void setSubLayers(List<LayerItem> values) {
		subLayers = values;
	}

	public boolean hasSubLayers() {
		return (subLayers != null && !subLayers.isEmpty());
	}

	public boolean hasChild() {
		return hasChild;
	}

	/**
	 * A setter overload that shares the getter's name.
	 */
	public void hasChild(boolean value) {
		this.hasChild = value;
	}
}
