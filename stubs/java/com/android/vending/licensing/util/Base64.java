/*
 * Stand-in for the License Verification Library's com.android.vending.licensing.util.Base64, used
 * by VCard_IO for vCard photos. Standard Base64 (RFC 4648 alphabet, padded), handed on to
 * java.util.Base64.
 */
package com.android.vending.licensing.util;

public class Base64
{
	private Base64()
	{
	}

	/** Encodes on one line, with padding and no line breaks. */
	public static String encode(byte[] source)
	{
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	/**
	 * Decodes, skipping white space (line breaks and folding indents). Missing padding is
	 * accepted; any other character outside the alphabet, or a bad length, throws.
	 */
	public static byte[] decode(String s) throws Base64DecoderException
	{
		if (s == null)
		{
			throw new Base64DecoderException("null input");
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c != ' ' && c != '\t' && c != '\r' && c != '\n' && c != '\f')
			{
				sb.append(c);
			}
		}
		try
		{
			return java.util.Base64.getDecoder().decode(sb.toString());
		}
		catch (IllegalArgumentException e)
		{
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
