/*
 * Plain data holder for one group: ID, name, extra name, order and card count.
 */
package com.zenvetia.bcr.worldcard.models.group;

/**
 * Model for group info.
 */
public class GroupModel {
    public int mID;
    public String mName = "";
    public String mNameExt = "";
    public int mOrder = 0;
    public int mNumberOfCards = 0;
}
