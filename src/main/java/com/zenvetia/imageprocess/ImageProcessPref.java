/*
 * Serializable holder for the settings passed between image-processing screens: image paths,
 * language lists and their order, processing type, chosen and default languages, and which screen
 * to show.
 */
package com.zenvetia.imageprocess;

import java.io.Serializable;
import java.util.ArrayList;

public class ImageProcessPref implements Serializable {

	public ArrayList<String> mPath;		//存放影像處理圖片路徑
	public ArrayList<Integer> mLanguage;	//存放語言種類語言種類
	public ArrayList<Byte> mLanguageOrder;	//存放語言種類語言順序
	public int mType;					//影像處理種類(光投歸，裁切或全部)
	public byte mTraslateLanguage;		//要完整辨識那一種語言
	public byte mDafultLanguage;		//系統原使利語言
	public int mDafultLanguageName;		//系統原使利語言
	/**
	 * Static, so every instance shares one value, each constructor call overwrites it, and Java
	 * serialization does not carry it.
	 */
	public static String mConnet_Database_Path;
	public int mWhichShow;					//decide use launch or finish 
	public byte mDafultNearLanguage;		//鄰近的預設語言
	public int mDafultNearLanguageName; 
	
	public ImageProcessPref(ArrayList<String> path, ArrayList<Integer> language, ArrayList<Byte> languageOrder, int type, byte traslateLanguage, byte DafultLanguage, int DafultLanguageName, String Connet_Database_Path, int WhichShow, byte DafultNearLanguage, int DafultNearLanguageName) {
		mPath = path;
		mLanguage = language;
		mLanguageOrder = languageOrder;
		mType = type;
		mTraslateLanguage= traslateLanguage;
		mDafultLanguage= DafultLanguage;
		mDafultLanguageName= DafultLanguageName;
		mConnet_Database_Path= Connet_Database_Path;
		mWhichShow= WhichShow;
		mDafultNearLanguage= DafultNearLanguage;
		mDafultNearLanguageName= DafultNearLanguageName;
	}
	
	/**
	 * Sets only the paths, the type and the shared database path; the other instance fields keep
	 * null or 0.
	 */
	public ImageProcessPref(ArrayList<String> path, int type, String Connet_Database_Path) {
		mConnet_Database_Path = Connet_Database_Path;
		mPath = path;
		mType = type;
	}
}
