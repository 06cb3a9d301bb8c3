/*
 * Backs an expandable list with a list of groups, each holding its own child items. Counts and
 * lookups index into the groups list and then into the chosen group's items. Group and child rows
 * are both single text views, each inflated from its own layout and filled with the item's name by
 * one shared routine. That routine reuses a recycled view when one is passed in.
 */
package ph.gov.ralsalor.noah.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ph.gov.ralsalor.noah.android.R;
import ph.gov.ralsalor.noah.android.models.ExpandListChild;
import ph.gov.ralsalor.noah.android.models.ExpandListGroup;

public class ExpandListAdapter extends BaseExpandableListAdapter {
	private final Context context;
	private final ArrayList<ExpandListGroup> groups;

	public ExpandListAdapter(Context context, ArrayList<ExpandListGroup> groups) {
		this.context = context;
		this.groups = groups;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).getItems().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getItems().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The group id is the group's position, and a child id is the child's position within its
		// group, so children of different groups share ids.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		return getRow(R.layout.list_item_expand_group, groups.get(groupPosition), convertView);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		return getRow(R.layout.list_item_expand_child, groups.get(groupPosition).getItems().get(childPosition), convertView);
	}

	/**
	 * A group can be passed here as an ExpandListChild because ExpandListGroup extends it. Both
	 * the recycled and the freshly inflated view are cast to TextView, so each layout's root must
	 * be a TextView.
	 */
	private View getRow(int resource, ExpandListChild item, View convertView) {
		TextView row = (TextView) convertView;
		if (row == null) {
			row = (TextView) LayoutInflater.from(context).inflate(resource, null);
		}
		row.setText(item.getName());
		return row;
	}
}
