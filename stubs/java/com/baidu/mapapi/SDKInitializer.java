/*
 * Stand-in for the Baidu Maps SDK's SDKInitializer. There is no Baidu key server and the map
 * stand-in needs no key: initialize answers, as the SDK does, with the "permission check ok"
 * broadcast to the app's own package, sent from the main looper after the caller has had the
 * chance to register its receiver.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class SDKInitializer
{
	private SDKInitializer()
	{
	}

	public static void initialize(final Context context)
	{
		Looper mainLooper = Looper.getMainLooper();
		if (context == null || mainLooper == null)
		{
			return;
		}
		new Handler(mainLooper).post(new Runnable()
		{
			public void run()
			{
				Intent intent = new Intent("permission check ok");
				intent.setPackage(context.getPackageName());
				context.sendBroadcast(intent);
			}
		});
	}
}
