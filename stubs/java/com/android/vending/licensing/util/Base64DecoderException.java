/*
 * Stand-in for the License Verification Library's Base64DecoderException (checked), thrown by
 * Base64.decode on bad input.
 */
package com.android.vending.licensing.util;

public class Base64DecoderException extends Exception
{
	private static final long serialVersionUID = 1L;

	public Base64DecoderException()
	{
		super();
	}

	public Base64DecoderException(String s)
	{
		super(s);
	}
}
