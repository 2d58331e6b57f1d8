package com.zenvetia.tipsmanager;

import android.os.Handler;

import java.util.LinkedList;

/**
 * Plays tip windows one after another, in the order they were added: each one appears when the
 * previous one is dismissed. When the last one is gone the handler (if any) receives a message
 * with what == R.id.click_tips.
 */
public class TipsManager {
	private Handler mHandler = null;
	private LinkedList<TipsWindow> mWindows = new LinkedList<TipsWindow>();

	public TipsManager(){
		this(null);
	}

	public TipsManager(Handler handler){
		mHandler = handler;
	}

	public void add(TipsWindow window){
		if(window != null){
			mWindows.add(window);
		}
	}

	/**
	 * With nothing queued this only sends the end message.
	 */
	public void play(){
		showNext();
	}

	/**
	 * Windows that fail to show are dropped and the next is tried; each is removed before showing,
	 * so none is shown twice.
	 */
	private void showNext(){
		while(!mWindows.isEmpty()){
			TipsWindow window = mWindows.removeFirst();
			if(window.show(new Runnable() {
				@Override
				public void run() {
					showNext();
				}
			})){
				return;
			}
		}
		// All tips are done (or could not be shown): report the end of the sequence.
		if(mHandler != null){
			mHandler.obtainMessage(R.id.click_tips).sendToTarget();
		}
	}
}
