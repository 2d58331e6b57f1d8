/*
 * Holds one recognized or typed card field: type codes, value, contact slots and sync parts for
 * name, department and job title. The String arrays have fixed sizes but start with null slots,
 * and the three Rect values stay null until set, so readers must handle both.
 */
package com.zenvetia.bcr.worldcard.models.card;

import android.graphics.Rect;

public class CardFieldModel {
    public String    mCardID           = "";
    public int       mID               = -1;
    public int       mSource           = 0;       /* 表示当前字段是OCR识别还是用户输入的 */
    public int       mType             = 0;
    public int       mSubtype          = 0;
    public String    mValue            = "";
    public int       mValueType        = 0;
    public String[]  mData             = new String[13];       /*表明条目中所拥有的联系方式 如QQ,电话..... 0-11为电话 12为QQ*/
    public String[]  mSyncData         = new String[4];        /* 用于Google同步錄名字處理*/
    public String[]  mDepartmentSyncData = new String[4];        /* 用于Google同步課部處理*/
    public String[]  mJobTitleSyncData = new String[4];        /* 用于Google同步职位处理*/
    public boolean   mIsMain;
    public int mOrder;
    public Rect mRect;
    public Rect mDepartmentRect;
    public Rect mJobTitleRect;
}
