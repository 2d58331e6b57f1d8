/*
 * Holds one shared instance of each database helper in public static fields so that any code can
 * reach them through DBManager. Nothing here creates them, so each stays null until other code
 * assigns it.
 */
package com.zenvetia.bcr.worldcard.managers;

import com.zenvetia.bcr.worldcard.managers.database.Batch;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Group;
import com.zenvetia.bcr.worldcard.managers.database.Mapping;
import com.zenvetia.bcr.worldcard.managers.database.Notify;
import com.zenvetia.bcr.worldcard.managers.database.Sync;
import com.zenvetia.bcr.worldcard.managers.database.WCXF;

public class DBManager {
    public static Card mCard;
    public static Batch mBatch;
    public static Sync mSync;
    public static Mapping mMapping;
    public static Group mGroup;
    public static Notify mNotify;
    public static WCXF mWcxf;
}
