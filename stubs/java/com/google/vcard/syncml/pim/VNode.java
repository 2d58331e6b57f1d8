/*
 * Stand-in for the old android.syncml.pim VNode: one vCard, its properties in file order.
 */
package com.google.vcard.syncml.pim;

import java.util.ArrayList;

public class VNode
{
	public ArrayList<PropertyNode> propList = new ArrayList<PropertyNode>();

	public VNode()
	{
	}
}
