/*
 * Holds a name, a list of PropertyNode entries and a parse status that starts at 1.
 */
package com.zenvetia.camera;

import java.util.ArrayList;

public class VNode
{
	public String VName;
	public ArrayList<PropertyNode> propList;
	public int parseStatus;
	
	public VNode()
	{
		this.propList = new ArrayList<PropertyNode>();
		this.parseStatus = 1;
	}
}
