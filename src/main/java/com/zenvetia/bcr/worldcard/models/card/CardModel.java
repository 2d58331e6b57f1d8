/*
 * Carries one card's display strings, timestamps, sync identifiers, groups, normalized fields and
 * front and rear image data. Field initializers run before the constructor body, so mGroups,
 * mNormalizedFields and mImage already exist when it starts. The body then sets every String field
 * to "" and the ints to 0, so callers get empty text rather than null.
 */
package com.zenvetia.bcr.worldcard.models.card;

import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;

import java.util.ArrayList;

public class CardModel {

    public String          mID             ="";
    public ArrayList<GroupModel> mGroups = new ArrayList<GroupModel>();

    public int     mType;
    public String  mDisplayName;
    public String  mFirstName;
    public String  mLastName;
    public String  mDisplayCompany;
    public String  mDisplayAddress;
    public String  mDisplayGPS;
    public String  mFirstNameSectionTitle;
    public String  mLastNameSectionTitle;
    public String  mCompanySectionTitle;
    public String  mCreatedTime;
    public String  mModifiedTime;
    public String  mRecognizedTime;
    public String  mFrontRecognizedLang;
    public String  mRearRecognizedLang;

    public int     mLastAction;
    public String  mLastActionTime;

    public String  mDisplayJobTitle;

    public String  mRawContactID;
    public String  mReserved1;
    public String  mReserved2;
    public String  mRawId;
    public String  mSync1;

    public String  mLetter;

    public String  mEncodedID;

    public String mUDID1;
    public String mUDID2;
    public String mUDID3;

    public String mFieldString;

    /**
     * Each instance gets its own structure, built by CardModelManager from a fresh empty field
     * list.
     */
    public  ArrayList<ArrayList<CardFieldModel>> mNormalizedFields = CardModelManager.createNormalizedFields(new ArrayList<CardFieldModel>());

    public int     mPrefAction;

    /**
     * Leaves mGroups, mNormalizedFields and mImage as the initializers made them and resets the
     * rest to empty defaults.
     */
    public CardModel(){
        mID = "";

        mType = 0;
        mDisplayName = "";
        mFirstName = "";
        mLastName = "";
        mDisplayCompany = "";
        mDisplayAddress = "";
        mDisplayGPS = "";
        mFirstNameSectionTitle = "";
        mLastNameSectionTitle = "";
        mCompanySectionTitle = "";
        mCreatedTime = "";
        mModifiedTime = "";
        mRecognizedTime = "";
        mFrontRecognizedLang = "";
        mRearRecognizedLang = "";
        mLastAction = 0;
        mLastActionTime = "";
        mDisplayJobTitle = "";

        mRawContactID = "";
        mReserved1 = "";
        mReserved2 = "";
        mRawId = "";
        mSync1 = "";

        mLetter = "";
        mEncodedID = "";

        mUDID1 = "";
        mUDID2 = "";
        mUDID3 = "";
        mFieldString = "";
        mPrefAction = 0;
    }


    /**
     * Declared after the constructor but still initialized before its body runs, so mImage is
     * never null on a new CardModel.
     */
    public ImageInfo mImage = new ImageInfo();

    /**
     * The inner class is non-static and its constructor private, so an ImageInfo is created only
     * from inside CardModel. Its image bytes stay null until loaded, and both directions start at
     * 0.
     */
    public class ImageInfo{
        public byte[] mFrontImageBytes = null;
        public byte[] mRearImageBytes = null;
        public byte mFrontImageDirection = 0;
        public byte mRearImageDirection = 0;

        private ImageInfo() {}
    }
}
