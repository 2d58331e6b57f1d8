package com.zenvetia.fileexplorer;

import android.os.Handler;

import com.zenvetia.fileexplorer.FileExplorerMainActivity.chooseFilePath;
import com.zenvetia.fileexplorer.FileExplorerMainActivity.fileItem;

import java.util.ArrayList;

/**
 * Rows of the file explorer's external SD card list; the same rows as FileAdapter, built with
 * list type 1 so a thumbnail tap posts show_external_pic.
 */
public class FEExternalFileAdapter extends FileAdapter {

	public FEExternalFileAdapter(FileExplorerMainActivity activity, ArrayList<fileItem> fileItems, Handler handler,
			ArrayList<chooseFilePath> allFilePath, int listType, int layout, boolean dynamicTextSize) {
		super(activity, fileItems, handler, allFilePath, listType, layout, dynamicTextSize);
	}
}
