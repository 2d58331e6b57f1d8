/*
 * Checks that convertDateFormat writes the T…Z form with two-digit parts, leaves that form
 * unchanged, and writes 00 for any part it cannot parse.
 */
package com.zenvetia.bcr.worldcard.utilities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DateTimeUtilTest {
	@Test
	public void convertDateFormatPadsEachPartAndKeepsUnparsedOnesZero() {
		assertEquals("2021-03-05T07:08:09Z", DateTimeUtil.convertDateFormat("2021-3-5 7:8:9"));
		assertEquals("2021-03-05T07:08:09Z", DateTimeUtil.convertDateFormat("2021-03-05T07:08:09Z"));
		assertEquals("2021-12-00T00:00:00Z", DateTimeUtil.convertDateFormat("2021-12-x"));
	}
}
