/*
 * Checks that the licence check fails on a freshly prepared app and passes once AppHost.purchase
 * has recorded a purchase on the same application.
 */
package com.zenvetia.bcr.worldcard.utilities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvetia.testing.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtectionUtilTest {
	@Test
	public void licenceRefusedUntilThePurchaseIsVerifiedByPayment() {
		assertFalse(ProtectionUtil.checkLicense(AppHost.app()));
		AppHost.purchase();
		assertTrue(ProtectionUtil.checkLicense(AppHost.app()));
	}
}
