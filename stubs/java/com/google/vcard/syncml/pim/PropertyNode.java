/*
 * Stand-in for the old android.syncml.pim PropertyNode: one vCard property as VCardParser leaves
 * it.
 * - propName: the name in upper case, without its group ("item1.URL" gives "URL").
 * - propValue_vector: the decoded value split on unescaped ';', each part unescaped.
 * - propValue: those parts joined again with ';' (never null; "" for an empty value). For a
 *   binary property (PHOTO, LOGO, KEY, SOUND) in BASE64 it is the Base64 text with white space
 *   removed, for the caller to decode.
 * - paramMap_TYPE: the TYPE parameter values in the order written ("TEL;TYPE=WORK,FAX",
 *   "TEL;WORK;FAX" and "TEL;TYPE=WORK;TYPE=FAX" all give WORK, FAX), case as written.
 */
package com.google.vcard.syncml.pim;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PropertyNode
{
	public String propName;
	public String propValue = "";
	public List<String> propValue_vector = new ArrayList<String>();
	public Set<String> paramMap_TYPE = new LinkedHashSet<String>();

	public PropertyNode()
	{
	}
}
