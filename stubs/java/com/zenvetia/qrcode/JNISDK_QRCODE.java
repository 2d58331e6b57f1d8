/*
 * Stand-in for the QR code wrapper com.zenvetia.qrcode.JNISDK_QRCODE. Plain Java, no native
 * library: it decodes nothing.
 */
package com.zenvetia.qrcode;

public class JNISDK_QRCODE
{
	/**
	 * Never finds a code: returns -1 (the callers treat only 0 as decoded) and leaves result
	 * untouched.
	 */
	public static int deQRCode_Unicode_YUV(byte[] yuv, int width, int height, boolean unicode,
			int option, char[] result)
	{
		return -1;
	}
}
