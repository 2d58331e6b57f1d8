/*
 * Holds a typed date value; the constructor starts it as a DateTime set to zero rather than null,
 * so mValue is never null on a new instance.
 */
package com.google.api.services.contact;

import com.google.gdata.data.DateTime;

public class ContactDateTimeInfo {
    public static final String ANNIVERSARY_LABEL = "anniversary";
    public static final String OTHER_LABEL = "other";

    public int mType;
    public DateTime mValue = null;

    public ContactDateTimeInfo() {
        this.mValue = new DateTime();
        this.mValue.setValue(0L);
    }
}
