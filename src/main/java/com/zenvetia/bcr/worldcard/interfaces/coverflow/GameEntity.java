/*
 * Holds a card ID and a title, both public and set by the constructor.
 */
package com.zenvetia.bcr.worldcard.interfaces.coverflow;

public class GameEntity {
    public String mCardId;
    public String mTitle;

    public GameEntity(String cardId, String title) {
        mCardId = cardId;
        mTitle = title;
    }
}
