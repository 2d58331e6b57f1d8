/*
 * Orders notifications newest first by comparing their creation-date strings case-insensitively in
 * reverse.
 */
package com.zenvetia.bcr.worldcard.interfaces.notify;

import com.zenvetia.bcr.worldcard.models.notify.NotifyModel;

import java.util.Comparator;

public class CreateDateComparator implements Comparator<NotifyModel> {

    @Override
    public int compare(NotifyModel o1, NotifyModel o2) {
        return o2.mCreateDate.compareToIgnoreCase(o1.mCreateDate);
    }

}
