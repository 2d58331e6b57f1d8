package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.zenvetia.testing.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Before
	public void setUp() {
		AppHost.prepare();
	}

	@Test
	public void startsFromLauncher() {
		MainActivity activity = AppHost.launch().get();
		assertNotNull(activity.mMainFragmentPagerAdapter.mCardHolderFragment);
	}
}
