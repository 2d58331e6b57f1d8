/*
 * Stand-in for the supermarket order wrapper com.zenvetia.supermarket.JNISDK_SUPERMARKET. Plain
 * Java, no native library. The keys are the plain names of the order lines SuperStoreUtility
 * builds ("key:value" per line); the server URL is a placeholder on the reserved .example
 * domain, so no order is ever sent anywhere. UrlEasyEncodeEx_Bin is URL-safe base64.
 */
package com.zenvetia.supermarket;

public class JNISDK_SUPERMARKET
{
	public static final String PP_INFO_CMD = "CMD";
	public static final String PP_CMD_order = "order";
	public static final String PP_INFO_ProductName = "ProductName";
	public static final String PP_INFO_Price = "Price";
	public static final String PP_INFO_BuyCount = "BuyCount";
	public static final String PP_INFO_UserName = "UserName";
	public static final String PP_INFO_UserMobile = "UserMobile";
	public static final String PP_INFO_Need_UN = "Need_UN";
	public static final String PP_INFO_UN = "UN";
	public static final String PP_INFO_UN_Title = "UN_Title";
	public static final String PP_INFO_StoreNo = "StoreNo";
	public static final String PP_INFO_Info = "Info";
	public static final String PP_INFO_UserMemo = "UserMemo";

	/** Ends with a query so that the caller can append "&cc=1". */
	public static final String SERVER_URL_EZ = "http://supermarket.example/order?v=1";

	private static final char[] B64URL =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

	/**
	 * Encodes in[0..inLen) as URL-safe base64 without padding into out. Returns the encoded
	 * length, 0 for empty input, or -1 when out is too small.
	 */
	public static int UrlEasyEncodeEx_Bin(byte[] in, int inLen, byte[] out)
	{
		if (in == null || out == null)
			return -1;
		int n = Math.min(Math.max(inLen, 0), in.length);
		if (n == 0)
			return 0;
		int need = (n / 3) * 4 + (n % 3 == 0 ? 0 : n % 3 + 1);
		if (need > out.length)
			return -1;
		int o = 0;
		int i = 0;
		for (; i + 2 < n; i += 3) {
			int v = ((in[i] & 0xFF) << 16) | ((in[i + 1] & 0xFF) << 8) | (in[i + 2] & 0xFF);
			out[o++] = (byte) B64URL[(v >> 18) & 63];
			out[o++] = (byte) B64URL[(v >> 12) & 63];
			out[o++] = (byte) B64URL[(v >> 6) & 63];
			out[o++] = (byte) B64URL[v & 63];
		}
		if (n - i == 1) {
			int v = (in[i] & 0xFF) << 16;
			out[o++] = (byte) B64URL[(v >> 18) & 63];
			out[o++] = (byte) B64URL[(v >> 12) & 63];
		} else if (n - i == 2) {
			int v = ((in[i] & 0xFF) << 16) | ((in[i + 1] & 0xFF) << 8);
			out[o++] = (byte) B64URL[(v >> 18) & 63];
			out[o++] = (byte) B64URL[(v >> 12) & 63];
			out[o++] = (byte) B64URL[(v >> 6) & 63];
		}
		return o;
	}
}
