/*
 * Holds one batch record: IDs, status, group, translation language, image source and a list of
 * ModelInfo settings.
 */
package com.zenvetia.bcr.worldcard.models.batch;

import java.util.ArrayList;

public class BatchModel {
	public String mRecordID = "";
	public String mCardID = "";
	public int mStatus = 0;
	public int mGroupID = 0;
	public int mTransLang = 0;
	public int mImageSource = 0;
	public ArrayList<ModelInfo> mInfos = new ArrayList<ModelInfo>();
}
