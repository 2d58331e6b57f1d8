/*
 * Plain data holder for one notification, with its ID, type, card ID, value, creation date and an
 * attached CardModel.
 */
package com.zenvetia.bcr.worldcard.models.notify;

import com.zenvetia.bcr.worldcard.models.card.CardModel;

/**
 * Model for notification service related data.
 */
public class NotifyModel {
    public String mNotifyID;
    public int mNotifyType;
    public String mNotifyCardID;
    public String mNotifyValue;
    public String mCreateDate;
    public CardModel mCardModel;
}
