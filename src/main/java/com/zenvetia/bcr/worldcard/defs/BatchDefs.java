/*
 * Integer codes for batch capture: the image source, the card side, the status of a batch item,
 * and fixed column positions in a batch record.
 */
package com.zenvetia.bcr.worldcard.defs;

public class BatchDefs{
	public final static class IMAGE_SOURCE{
		public final static int CAMERA 	= 0;
		public final static int DOCK 	= 1;
		public final static int ALBUM 	= 2;
	}

	public final static class CARD_SIDE{
		/**
		 * FRONT is 0 and REAR is 1 here, unlike CardDefs.CARD_SIDE, where they are 0x01 and 0x02
		 * and 0 means NONE.
		 */
		public final static int FRONT 	= 0;
		public final static int REAR 	= 1;
	}

	public final static class BATCH_STATUS{
		public final static int UNRECOGNIZE = 0;
		public final static int UNVERIFIED = 1;
		public final static int FAILED = 2;
		public final static int DELETED = 3;
	}

	public final static class BATCH_TABLE{
		/**
		 * Column indexes run from 0 to 10 in order, so inserting one shifts every later index.
		 */
		public final static int RECORD_ID = 0;
		public final static int CARD_ID = 1;
		public final static int STATUS = 2;
		public final static int ANGLE = 3;
		public final static int ZOOM_SIZE = 4;
		public final static int LANGUAGE = 5;
		public final static int IMAGE_PROCESS_TYPE = 6;
		public final static int GROUP_ID = 7;
		public final static int TRANS_LANG = 8;
		public final static int CARD_SIDE = 9;
		public final static int DOCK_MODE = 10;
	}
}
