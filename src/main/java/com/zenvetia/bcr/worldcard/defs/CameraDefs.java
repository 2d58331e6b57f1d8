/*
 * Capture mode codes: none, single and duplex, as 0, 1 and 2.
 */
package com.zenvetia.bcr.worldcard.defs;

public class CameraDefs {
	public final static class CAPTURE_MODE{
		public final static int NONE = 0x0000;
		public final static int SINGLE = 0x0001;
		public final static int DUPLEX = 0x0002;
	}
}
