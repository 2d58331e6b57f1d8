/*
 * Stand-in for the old android.syncml.pim VDataBuilder (com.google.vcard.syncml.pim), used by
 * VCard_IO: collects the VNodes that VCardParser builds, one per BEGIN:VCARD in file order
 * (a nested card, such as a vCard 2.1 AGENT, is a node of its own).
 */
package com.google.vcard.syncml.pim;

import java.util.ArrayList;
import java.util.List;

public class VDataBuilder
{
	public List<VNode> vNodeList = new ArrayList<VNode>();

	public VDataBuilder()
	{
	}
}
