/*
 * Orders groups by mNameExt ignoring case, placing null groups and null or empty names after named
 * ones, with results clamped to -1, 0 or 1.
 */
package com.zenvetia.bcr.worldcard.managers.database;

import com.zenvetia.bcr.worldcard.models.group.GroupModel;

import java.util.Comparator;

/**
 * Category name comparator.
 *
 */
public class CategoryNameComparator implements Comparator<GroupModel> {
  @Override
  public int compare(GroupModel groupModel001, GroupModel groupModel002) {
    // This also covers two null groups, and a null group against one with no name compares equal
    // too.
    if (groupModel001 == groupModel002) {
      return 0;
    } else if (groupModel001 == null && groupModel002 != null) {
      if (groupModel002.mNameExt == null || groupModel002.mNameExt.length() == 0) {
        return 0;
      }
      return 1;
    } else if (groupModel002 == null && groupModel001 != null) {
      if (groupModel001.mNameExt == null || groupModel001.mNameExt.length() == 0) {
        return 0;
      }
      return -1;
    }

    // Null names are replaced by an empty string in the group itself, so sorting changes the
    // models.
    if (groupModel001 != null && (groupModel001.mNameExt == null || groupModel001.mNameExt.length() == 0)) {
      groupModel001.mNameExt = "";
      if (groupModel002 != null && (groupModel002.mNameExt == null || groupModel002.mNameExt.length() == 0)) {
        groupModel002.mNameExt = "";
      } else {
        return 1;
      }
    } else if (groupModel002 != null && (groupModel002.mNameExt == null || groupModel002.mNameExt.length() == 0)) {
      groupModel002.mNameExt = "";
      return -1;
    }

    // Clamping turns, for example, "zeta" against "Alpha" from 25 into 1.
    int ret = 0;
    ret = groupModel001.mNameExt.compareToIgnoreCase(groupModel002.mNameExt);
    if (ret > 0) {
      ret = 1;
    } else if (ret < 0) {
      ret = -1;
    } else {
      ret = 0;
    }

    return ret;
  }
}
