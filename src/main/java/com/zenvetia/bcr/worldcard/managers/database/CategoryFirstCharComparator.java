/*
 * Orders groups by the first character of mNameExt alone, case-sensitively, so "Apple" and "Axe"
 * tie; both names must be non-empty, or charAt throws.
 */
package com.zenvetia.bcr.worldcard.managers.database;

import com.zenvetia.bcr.worldcard.models.group.GroupModel;

import java.util.Comparator;

/**
 * Category first character comparator.
 *
 */
public class CategoryFirstCharComparator implements Comparator<GroupModel> {
	public int compare(GroupModel o1, GroupModel o2) {
		return String.valueOf(o1.mNameExt.charAt(0)).compareTo(String.valueOf(o2.mNameExt.charAt(0)));
	}

}
