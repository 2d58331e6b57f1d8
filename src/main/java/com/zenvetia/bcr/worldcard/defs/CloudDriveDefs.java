/*
 * Integer codes for cloud storage services; NONE is -1, outside the 0 to 2 range.
 */
package com.zenvetia.bcr.worldcard.defs;

public class CloudDriveDefs {
	public static final class CLOUD_TYPE{
		public static final int DROPBOX = 0;
		public static final int HUAWEI = 1;
		public static final int GDRIVE = 2;
		public static final int NONE = -1;
	}
}
