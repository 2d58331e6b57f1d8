package com.zenvetia.fileexplorer;

import java.io.Serializable;

/**
 * Result of the file explorer, returned in the "FERESULT" extra: the chosen paths in the order
 * they were picked ({""} when the user left without a choice) and, when language identification
 * is on, the language chosen in the explorer.
 */
public class FEResult implements Serializable {

	private static final long serialVersionUID = 1L;

	public String[] mAllPath;
	/** The chosen recognition language; 0 when the explorer had no language choice. */
	public byte mLanguage;

	public FEResult(String[] allPath) {
		mAllPath = allPath;
	}

	public FEResult(String[] allPath, byte language) {
		mAllPath = allPath;
		mLanguage = language;
	}
}
