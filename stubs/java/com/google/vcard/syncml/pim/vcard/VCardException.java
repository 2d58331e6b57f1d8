/*
 * Stand-in for the old android.syncml.pim VCardException (checked): the text is not a well-formed
 * vCard.
 */
package com.google.vcard.syncml.pim.vcard;

public class VCardException extends Exception
{
	private static final long serialVersionUID = 1L;

	public VCardException(String message)
	{
		super(message);
	}
}
